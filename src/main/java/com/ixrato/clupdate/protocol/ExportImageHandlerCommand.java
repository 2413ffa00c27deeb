package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.crc.CRC;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.FileUtil;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Receives a complete image from the CU board and saves it to file.
 * <p>
 * This command will wait for a page number and save the received image as PAGE-xxx.ROM
 * where the hex digits are obtained from the page number.
 * <p>
 * Component: Responder
 */
public final class ExportImageHandlerCommand implements Command {

	/** The logger for this class. */
	private static final Logger	logger = LogManager.getLogger(ExportImageHandlerCommand.class);
	
	/** The serial interface used for communication. */
	private final SerialProtocol	serialProtocol;

	/** The frame indicating the image has been requested. */
	private final ProtocolFrame	request;

	/** The frame to send on image ready. */
	private final ProtocolFrame	response;
	
	/** The CRC used to validate the image stream. */
	private final CRC			crc;
	
	
	/**
	 * Creates a new handler command.
	 * 
	 * @param serialProtocol	the serial interface used for communication
	 * @param request			the frame indicating the image has been requested
	 * @param response			the frame to send on image ready
	 * @param crc				the CRC calculator to use
	 */
	public ExportImageHandlerCommand(
			final SerialProtocol serialProtocol,
			final ProtocolFrame request,
			final ProtocolFrame response,
			final CRC crc) {
		
		assert serialProtocol != null;
		assert request != null;
		assert response != null;
		assert crc != null;
		
		this.serialProtocol = serialProtocol;
		this.request = request;
		this.response = response;
		this.crc = crc;
	}
	
	
	/**
	 * Acts only when the context's "request" entry is this command's request frame, and then
	 * returns true so the chain stops here. Otherwise it returns false and does nothing.
	 */
	@Override
	public boolean execute(final Context context) throws Exception  {
		assert context != null;
		
		final String METHOD_NAME = "execute";
		
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}
		
		boolean result = false;
		
		ProtocolFrame requestReceived = (ProtocolFrame)context.get(ProtocolContextKeys.REQUEST);
		// This is a reference comparison, so the context must hold this exact frame instance; an
		// equal copy does not match.
		if (requestReceived == request) {
			result = true;

			// The exchange runs in this order: page number, then the response frame, then the
			// image. The response goes out only after the page number has been read.
			final int pageNumber = serialProtocol.waitForPageNumber();
			System.out.print(FormatUtil.header("Received", requestReceived) + String.format(" [Page:0x%03X]", pageNumber));
			if (logger.isInfoEnabled()) {
				logger.info(FormatUtil.action(METHOD_NAME, "Received", String.format("%s [Page:0x%03X]", requestReceived.toString(), pageNumber)));
			}
			serialProtocol.sendProtocolFrame(response);
			System.out.print(FormatUtil.header("Sent", response));
			if (logger.isInfoEnabled()) {
				logger.info(FormatUtil.action(METHOD_NAME, "Sent", response.toString()));
			}
			
			final byte[] imageBuffer = serialProtocol.waitForImageFile();
			if (logger.isDebugEnabled()) {
				logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:Before", String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));					
			}
			// The buffer is swapped in place, so both the saved file and the CRC below see the
			// swapped bytes.
			ByteUtil.swapBytes(imageBuffer);
			if (logger.isDebugEnabled()) {
				logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:After ", String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));					
			}
			// The page number takes at least three upper-case hex digits; for example, page 26
			// gives PAGE-01A.ROM.
			final String fileName = String.format("PAGE-%03X.ROM", pageNumber);
			FileUtil.write(imageBuffer, fileName);

			// The CRC covers the bytes exactly as saved, so it can be compared with the value
			// printed when the same file is loaded for sending.
			final String message = String.format(
					"%s [YCRC:0x%08X]", 
					FormatUtil.file(fileName, "Saved"),
					crc.calculate(imageBuffer));
			System.out.print(message);
			if (logger.isInfoEnabled()) {
				logger.info(FormatUtil.message(METHOD_NAME, message));
			}
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", FormatUtil.commandReturn(result)));
		}

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
		
		return result;
	}
}
