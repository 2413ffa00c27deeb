package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.crc.CRC;
import com.ixrato.clupdate.exception.InvalidFileTypeException;
import com.ixrato.clupdate.exception.InvalidImageSizeException;
import com.ixrato.clupdate.exception.MissingFileException;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.FileUtil;
import com.ixrato.clupdate.tools.FormatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.attribute.FileTime;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Transmits a complete image file to the CU board.
 * <p>
 * This command will send the page number and then the image stored in PAGE-xxx.ROM
 * where the hex digits are obtained from the page number.
 * <p>
 * Component: Initiator
 */
public class ExportImageInitiatorCommand implements Command {

	/** The logger for this class. */
	private static final Logger logger = LogManager.getLogger(ExportImageInitiatorCommand.class);
	
	/** The serial protocol instance. */
	private final SerialProtocol	serialProtocol;
	
	/** The request frame to send. */
	private final ProtocolFrame	request;
	
	/** The response frame to receive. */
	private final ProtocolFrame	response;
	
	/** The page number sent to the CU board. */
	private final int				pageNumber;
	
	/** The CRC used to validate the image stream. */
	private final CRC			crc;
	
	/**
	 * Creates a new Command.
	 * 
	 * @param serialProtocol	the serial protocol instance to use
	 * @param request			the request to send
	 * @param response			the response to validate
	 * @param pageNumber		the page number of the image to send
	 * @param crc				the CRC calculator to use
	 */
	public ExportImageInitiatorCommand(
			final SerialProtocol serialProtocol,
			final ProtocolFrame request,
			final ProtocolFrame response,
			final int pageNumber,
			final CRC crc) {
		
		assert serialProtocol != null;
		assert request != null;
		assert response != null;
		assert crc != null;
		
		this.serialProtocol = serialProtocol;
		this.request = request;
		this.response = response;
		this.pageNumber = pageNumber;
		this.crc = crc;
	}


	/**
	 * Sends the request and the page number, waits for the response frame, then sends the image
	 * from PAGE-xxx.ROM. It always returns false, so the chain goes on to its next command.
	 */
	@Override
	public boolean execute(final Context context)
			throws Exception {
		assert context != null;
		
		final String METHOD_NAME = "execute";
		
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}
		
		boolean result = false;
		
		// The page number goes out right after the request frame, before waiting for any reply.
		serialProtocol.sendProtocolFrame(request);
		serialProtocol.sendPageNumber(pageNumber);
		System.out.print(FormatUtil.header("Sent", request) + String.format("[Page:0x%03X]", pageNumber));
		if (logger.isInfoEnabled()) {
			logger.info(FormatUtil.action(METHOD_NAME, "Sent", String.format("%s [Page:0x%03X]", request.toString(), pageNumber)));
		}
		
		// The file is checked only after this reply, so a missing or wrongly sized file throws
		// once the handshake has already taken place.
		serialProtocol.waitForProtocolFrame(response);
		System.out.print(FormatUtil.header("Received", response));
		if (logger.isInfoEnabled()) {
			logger.info(FormatUtil.action(METHOD_NAME, "Received", response.toString()));
		}

		
		final String fileName = String.format("PAGE-%03X.ROM", pageNumber);
		final File file = new File(fileName);
		
		// The checks run in this order so each exception names the first problem: the file is
		// absent, is not a regular file, or is not exactly 8192 bytes.
		if (!file.exists()) {
			throw new MissingFileException(fileName + " not found");
		} else if (!file.isFile()) {
			throw new InvalidFileTypeException(fileName + " is not a file");
		} else if (file.length() != Value.ROM_IMAGE_SIZE) {
			throw new InvalidImageSizeException(fileName + " size is " + file.length() + " while was expecting " + Value.ROM_IMAGE_SIZE);
		}

		// Reads 8192 bytes, the size checked above.
		byte[] imageBuffer = FileUtil.read(new FileInputStream(file), Value.ROM_IMAGE_SIZE);
		
		// The CRC is computed on the file bytes before the swap, matching the value printed when
		// the image was saved.
		int calcCrc = crc.calculate(imageBuffer);
		// Takes the first ten characters of FileTime's ISO-8601 text, which is the UTC date part
		// of the last-modified time.
		final String revision = FileTime.fromMillis(file.lastModified()).toString().substring(0, 10);
		System.out.format("%s [YCRC:0x%08X] [Rev: %s]", FormatUtil.file(fileName, "Loaded"), calcCrc, revision);
		if (logger.isInfoEnabled()) {
			logger.info(FormatUtil.action(METHOD_NAME, "fileLoaded", String.format("[fileName: %s] [YCRC: 0x%08X] [Rev: %s]", fileName, calcCrc, revision)));
		}

		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:Before", String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));					
		}
		// The buffer is swapped in place, so the image is sent in swapped order while the file on
		// disk stays unchanged.
		ByteUtil.swapBytes(imageBuffer);
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:After ", String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));					
		}
		serialProtocol.sendImageFile(imageBuffer);
		
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", FormatUtil.commandReturn(result)));
		}

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
		
		return result;
	}

	
	

}
