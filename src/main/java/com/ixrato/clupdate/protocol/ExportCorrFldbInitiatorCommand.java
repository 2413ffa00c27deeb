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
 * ExportCorrFldbInitiatorCommand class
 *
 */
public class ExportCorrFldbInitiatorCommand implements Command {
	private static final Logger logger = LogManager.getLogger(ExportCorrFldbInitiatorCommand.class);
	
	private final SerialProtocol	serialProtocol;
	private final ProtocolFrame		request;
	private final ProtocolFrame		response;
	private final String			fileName;
	private final CRC				crc;
	
	/**
	 * Constructor
	 * @param serialProtocol the serial protocol handler
	 * @param request the request frame to be sent
	 * @param response the response frame to be received
	 * @param fileName the name of the image file to be sent
	 * @param crc the Crc calculator
	 */
	public ExportCorrFldbInitiatorCommand(SerialProtocol serialProtocol, ProtocolFrame request, ProtocolFrame response, String fileName, CRC crc) {
		// The input file is checked here, so a bad file fails before any frame is sent.
		assert serialProtocol != null;
		assert request 		  != null;
		assert response 	  != null;
		assert fileName		  != null;
		assert crc			  != null;
		
		this.serialProtocol = serialProtocol;
		this.request		= request;
		this.response		= response;
		this.fileName		= fileName;
		this.crc			= crc;
		
		// Perform a quick check of the input file
		final File file = new File(this.fileName);
		if (!file.exists())
			throw new MissingFileException(this.fileName + " not found");
		if (!file.isFile())
			throw new InvalidFileTypeException(this.fileName + " is not a file");
		// The image must be exactly 8192 bytes, the same length execute reads.
		if (!(file.length() == Value.ROM_IMAGE_SIZE))
			throw new InvalidImageSizeException(this.fileName + " size is " + file.length() + " while was expecting " + Value.ROM_IMAGE_SIZE);	
	}

	/**
	 * The request and response are exchanged before the image is sent.
	 */
	@Override
	public boolean execute(Context context) throws Exception {
		assert context != null;
		
		final String METHOD_NAME = "execute"; 
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.enter(METHOD_NAME));
		
		// Return value. Setting return value to false means 
		// we are allowing the other commands to take control
		boolean result = false;
		
		// Send the request frame
		this.serialProtocol.sendProtocolFrame(request);
		System.out.print(FormatUtil.header("Sent", request));
		if (logger.isInfoEnabled())
			logger.info(FormatUtil.action(METHOD_NAME, "Sent", request.toString()));
					
		// Receive the response frame
		this.serialProtocol.waitForProtocolFrame(this.response);
		System.out.print(FormatUtil.header("Received", response));
		if (logger.isInfoEnabled())
			logger.info(FormatUtil.action(METHOD_NAME, "Received", response.toString()));
		
		// Load file image
		final File file				= new File(this.fileName);
		// The file is read again here. Its size was only checked in the constructor.
		final byte[] imageBuffer	= FileUtil.read(new FileInputStream(file), Value.ROM_IMAGE_SIZE);
		// The CRC is taken before the byte swap and is only logged.
		final int	calcCrc 		= this.crc.calculate(imageBuffer);
		// This keeps the first 10 characters of the ISO-8601 time, the yyyy-MM-dd part.
		final String revision 		= FileTime.fromMillis(file.lastModified()).toString().substring(0, 10);
	
		if (logger.isInfoEnabled())
			logger.info(FormatUtil.action(METHOD_NAME, "fileLoaded", String.format("[fileName: %s] [YCRC: 0x%08X] [Rev: %s]", fileName, calcCrc, revision)));

		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:Before", String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));
		// The swap is in place, so it must come after the CRC.
		ByteUtil.swapBytes(imageBuffer);
		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:After ", String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));
		
		// Send complete image data
		this.serialProtocol.sendImageFile(imageBuffer);

		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", FormatUtil.commandReturn(result)));	
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.leave(METHOD_NAME));
		
		// This always returns false, so the chain goes on to the next command.
		return result;
	}
}
