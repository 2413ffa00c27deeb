package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.crc.CRC;
import com.ixrato.clupdate.exception.InvalidFileTypeException;
import com.ixrato.clupdate.exception.InvalidImageSizeException;
import com.ixrato.clupdate.exception.MissingFileException;
import com.ixrato.clupdate.file.DirFileHolder;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.FileUtil;
import com.ixrato.clupdate.tools.FormatUtil;

import java.io.File;
import java.nio.file.attribute.FileTime;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a complete image file to the CU board.
 * <p>
 * The file is selected according to the page number sent over serial.
 * <p>
 * Component: Responder
 */
public final class ImportImageFileHandlerCommand implements Command {

	/** The logger for this class. */
	private static final Logger logger = LogManager.getLogger(ImportImageFileHandlerCommand.class);
	
	/** The serial interface used for communication. */
	private final SerialProtocol	serialProtocol;

	/** The frame indicating the image has been requested. */
	private final ProtocolFrame	request;
	
	/** The CRC used to validate the image stream. */
	private final CRC			crc;
	
	/**
	 * Creates a new handler command.
	 * 
	 * @param serialProtocol	the serial interface used for communication
	 * @param request			the frame indicating the image has been requested
	 * @param crc				the CRC calculator to use
	 */
	public ImportImageFileHandlerCommand(
			final SerialProtocol serialProtocol,
			final ProtocolFrame request,
			final CRC crc) {
		
		assert serialProtocol != null;
		assert request != null;
		assert crc != null;
		
		this.serialProtocol = serialProtocol;
		this.request = request;
		this.crc = crc;
	}
	
	
	/**
	 * Serves a page image. When the context holds this command's request frame, it reads the page
	 * number, loads PAGE-xxx.ROM, sends it and returns true to end the chain. Otherwise it returns
	 * false.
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
		// This is a reference comparison; an equal but distinct frame does not match.
		if (requestReceived == request) {
			result = true;

			// The page number is read right after the frame, and no response frame is sent before
			// the image.
			final int pageNumber = serialProtocol.waitForPageNumber();
			System.out.print(FormatUtil.header("Received", requestReceived) + String.format(" [Page:0x%03X]", pageNumber));
			if (logger.isInfoEnabled()) {
				logger.info(FormatUtil.action(METHOD_NAME, "Received", String.format("%s [Page:0x%03X]", requestReceived.toString(), pageNumber)));
			}
			
			final DirFileHolder dirFileHolder = new DirFileHolder();
		
			// The checks resolve this name against the working directory, while the bytes are read
			// through dirFileHolder under the same name.
			final String fileName = String.format("PAGE-%03X.ROM", pageNumber);
			final File file = new File(fileName);
			
			// Any failed check throws before anything is sent, so the board receives no image.
			if (!file.exists()) {
				throw new MissingFileException(fileName + " not found");
			} else if (!file.isFile()) {
				throw new InvalidFileTypeException(fileName + " is not a file");
			} else if (file.length() != Value.ROM_IMAGE_SIZE) {
				throw new InvalidImageSizeException(fileName + " size is " + file.length() + " while was expecting " + Value.ROM_IMAGE_SIZE);
			}

			byte[] moduleImage = FileUtil.read(dirFileHolder.getInputStream(fileName), Value.ROM_IMAGE_SIZE);
			
			// The CRC and revision come from the unswapped file bytes, the same values
			// ExportImageInitiatorCommand prints when it loads such a file.
			int calcCrc = crc.calculate(moduleImage);
			final String revision = FileTime.fromMillis(file.lastModified()).toString().substring(0, 10);
			System.out.format("%s [YCRC:0x%08X] [Rev: %s]", FormatUtil.file(fileName, "Loaded"), calcCrc, revision);
			if (logger.isInfoEnabled()) {
				logger.info(FormatUtil.action(METHOD_NAME, "fileLoaded", String.format("[fileName: %s] [YCRC: 0x%08X] [Rev: %s]", fileName, calcCrc, revision)));
			}

			if (logger.isDebugEnabled()) {
				logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:Before", String.format("[ %s]", ByteUtil.toAsciiHex(moduleImage, moduleImage.length))));					
			}
			// The buffer is swapped in place; moduleImage is a fresh read, so the file itself is
			// not changed.
			ByteUtil.swapBytes(moduleImage);
			if (logger.isDebugEnabled()) {
				logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:After ", String.format("[ %s]", ByteUtil.toAsciiHex(moduleImage, moduleImage.length))));					
			}
			serialProtocol.sendImageFile(moduleImage);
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
