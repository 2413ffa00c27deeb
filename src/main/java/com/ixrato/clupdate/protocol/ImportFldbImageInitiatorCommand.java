package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.FileUtil;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Requests FLDB image to the CU board.
 * <p>
 * Component: Initiator
 */
public class ImportFldbImageInitiatorCommand implements Command {

	/** The logger for this class. */
	private static final Logger logger = LogManager.getLogger(ImportFldbImageInitiatorCommand.class);
	
	/** The serial protocol instance. */
	private final SerialProtocol	serialProtocol;
	
	/** The request frame to send. */
	private final ProtocolFrame	request;
	
	/** The name of the file being saved. */
	private final String 			fileName;
	
	/**
	 * Creates a new Command.
	 * 
	 * @param serialProtocol	the serial protocol instance to use
	 * @param request			the request to send
	 * @param fileName			the name of the file being saved
	 */
	public ImportFldbImageInitiatorCommand(
			final SerialProtocol serialProtocol,
			final ProtocolFrame request,
			final String fileName) {
		
		assert serialProtocol != null;
		assert request != null;
		assert fileName != null;
		
		this.serialProtocol = serialProtocol;
		this.request = request;
		this.fileName = fileName;
	}


	/**
	 * Requests the FLDB image and saves it under fileName. It always returns false, so the chain
	 * continues with its next command.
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
		
		serialProtocol.sendProtocolFrame(request);
		System.out.print(FormatUtil.header("Sent", request));
		if (logger.isInfoEnabled()) {
			logger.info(FormatUtil.action(METHOD_NAME, "Sent", request.toString()));
		}
		
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "Waiting", "for FLDB image"));
		}
		
		// Only the request frame is sent before the image is awaited; unlike the page-image
		// exchange, no page number follows it.
		final byte[] imageBuffer = serialProtocol.waitForImageFile();
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:Before", String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));					
		}
		// The image is swapped in place before writing, so the file holds the swapped byte order,
		// as the page images saved by ExportImageHandlerCommand do.
		ByteUtil.swapBytes(imageBuffer);
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:After ", String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));					
		}
		FileUtil.write(imageBuffer, fileName);

		System.out.print(FormatUtil.file(fileName, "Saved"));
		if (logger.isInfoEnabled()) {
			logger.info(FormatUtil.action(METHOD_NAME, "Saved", String.format("[fileName: %s]", fileName)));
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
