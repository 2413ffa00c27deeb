/*
 * Handles an incoming request frame as a commons-chain command: when the context holds this exact
 * request, it stores the board generation, replies with the response frame, receives an image,
 * saves a byte-swapped copy to fileName, then word-swaps the received buffer and reads two 4-byte
 * values per page at fldbAddress(i) and fldbAddress(i) + 4. Pages whose second value differs from
 * the first are reported as outdated and grouped into Flash blocks of eight pages to estimate the
 * update time. Returning true claims the request; false lets later commands in the chain try it.
 */
package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.constant.ExecutionTime;
import com.ixrato.clupdate.file.Module;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.FileUtil;
import com.ixrato.clupdate.tools.FormatUtil;

import java.nio.ByteBuffer;
import java.util.Map;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ExportCorrFldb handler class
 *
 */
public final class ExportCorrFldbHandlerCommand implements Command {
	private static final Logger	logger	= LogManager.getLogger(ExportCorrFldbHandlerCommand.class);
	
	private final SerialProtocol	serialProtocol;
	private final ProtocolFrame		request;
	private final ProtocolFrame		response;
	private final String			fileName;
	private final BoardGeneration boardGeneration;
	/**
	 * May be null, since the constructor does not assert it; execute treats null as an unsupported
	 * board and only prints a warning.
	 */
	private final Map<Integer, Module> moduleMap;
	
	/**
	 * Constructor
	 * @param serialProtocol the serial protocol handler
	 * @param request the request frame to be received
	 * @param response the response frame to be sent
	 * @param fileName the name of image file being saved
	 * @param boardGeneration the board generation
	 * @param moduleMap the modules map
	 */
	public ExportCorrFldbHandlerCommand(SerialProtocol serialProtocol, ProtocolFrame request, ProtocolFrame response, String fileName, BoardGeneration boardGeneration, Map<Integer, Module> moduleMap) {
		assert serialProtocol 		 != null;
		assert request		 		 != null;
		assert response		 		 != null;
		assert fileName				 != null;
		assert boardGeneration != null;
		
		this.serialProtocol = serialProtocol;
		this.request 		= request;
		this.response 		= response;
		this.fileName 		= fileName;
		this.boardGeneration = boardGeneration;
		this.moduleMap = moduleMap;
	}
	
	@Override
	public boolean execute(Context context) throws Exception {
		assert context != null;
		
		final String METHOD_NAME = "execute"; 
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.enter(METHOD_NAME));
		
		// Return value. Setting return value to false means 
		// we are allowing the other commands to take control
		boolean result = false;
		
		final ProtocolFrame requestReceived = (ProtocolFrame)context.get(ProtocolContextKeys.REQUEST);
		
		// Identity comparison, not equals: only the frame instance passed to the constructor
		// triggers this handler, so whatever stores REQUEST in the context must put that same
		// object there.
		if (requestReceived == this.request) {
			result = true;
			
			System.out.print(FormatUtil.header("Received", requestReceived));	
			if (logger.isInfoEnabled())
				logger.info(FormatUtil.action(METHOD_NAME, "Received", requestReceived.toString()));
			
			// Set before the moduleMap check, so the board is in the context even when the
			// unsupported-board warning is taken.
			context.put(ProtocolContextKeys.BOARD,  this.boardGeneration);
			if (logger.isDebugEnabled())
				logger.debug(FormatUtil.action(METHOD_NAME, "info", String.format("[boardGeneration: %s]", boardGeneration.name())));

			// The response is sent only in this branch, so for an unsupported board the request is
			// claimed but never answered.
			if (moduleMap != null) {

				// Send the response frame
				this.serialProtocol.sendProtocolFrame(this.response);				
				System.out.print(FormatUtil.header("Sent", this.response));
				if (logger.isInfoEnabled())
					logger.info(FormatUtil.action(METHOD_NAME, "Sent", this.response.toString()));
				
				// Receive complete image file data
				final byte[] imageBuffer = this.serialProtocol.waitForImageFile();
				
				// Save the received image file
				final byte[] savedImageBuffer = imageBuffer.clone();		
				if (logger.isDebugEnabled())
					logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:Before", String.format("[ %s]", ByteUtil.toAsciiHex(savedImageBuffer, savedImageBuffer.length))));
				ByteUtil.swapBytes(savedImageBuffer);
				if (logger.isDebugEnabled())
					logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:After ", String.format("[ %s]", ByteUtil.toAsciiHex(savedImageBuffer, savedImageBuffer.length))));
				FileUtil.write(savedImageBuffer, this.fileName);
				System.out.print(FormatUtil.file(this.fileName, "Saved"));
				if (logger.isInfoEnabled())
					logger.info(FormatUtil.action(METHOD_NAME, "Saved", String.format("[fileName: %s]", this.fileName)));
				
				if (logger.isDebugEnabled())
					logger.debug(FormatUtil.action(METHOD_NAME, "swapWords:Before", String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));
				// ByteBuffer.getInt below reads big-endian, so the FLDB values are decoded from
				// this word-swapped layout.
				ByteUtil.swapWords(imageBuffer);
				if (logger.isDebugEnabled())
					logger.debug(FormatUtil.action(METHOD_NAME, "swapWords:After ", String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));
				
				String message = String.format("Outdated ROM images [BoardGeneration: %s]", boardGeneration.name().toLowerCase());
				System.out.print(FormatUtil.header("Report", message));
				if (logger.isInfoEnabled())
					logger.info(FormatUtil.action(METHOD_NAME, "Report", message));
				
				int pagesToProgram = 0;
				int flashBlocks = 0;
				int flashBlock = -1;
				for (int i = 0; i < boardGeneration.getFldbEntries(); i++) {
					final Module module = moduleMap.get(i);				
					
					// Pages with no loaded image are skipped, so they are never counted as
					// outdated whatever the FLDB holds.
					if (module != null && module.getImage() != null) {
						final int calcYcrc 		= ByteBuffer.wrap(imageBuffer, boardGeneration.fldbAddress(i)	, 4).getInt();
						final int correctYcrc 	= ByteBuffer.wrap(imageBuffer, boardGeneration.fldbAddress(i) + 4	, 4).getInt();

						// A stored value of -1 or 0 is taken as no reference value; for example
						// calc 0x1234 with correct 0x5678 counts the page, while correct 0 skips
						// it.
						if (correctYcrc != -1 && correctYcrc != 0 && correctYcrc != calcYcrc) {				
				        	pagesToProgram++;
				        	// A Flash block holds 8 pages
				        	int tmpFlashBlock = (i / 8);
				        	// flashBlock starts at -1 so the first outdated page always opens a
				        	// block, and because i only grows each block is counted once; outdated
				        	// pages 3, 5 and 9 give blocks 0, 0, 1 and flashBlocks = 2.
				        	if (tmpFlashBlock != flashBlock) {
				        		flashBlocks ++;
				        		flashBlock = tmpFlashBlock;
				        	}
							message = module.toShortString();
				        	System.out.print(FormatUtil.header("Report", message));
				        	if (logger.isInfoEnabled())
				        		logger.info(FormatUtil.action(METHOD_NAME, "Report", message));
						}			
					}
				}
				// Block-level cost is paid once per touched Flash block, while PGIMP is paid once
				// per outdated page.
				final long totalProgrammingTime = ExecutionTime.P8BFR.value() + ExecutionTime.P8ERASE.value() + ExecutionTime.P8UPD.value();
				final long executionTime = (totalProgrammingTime * flashBlocks + ExecutionTime.PGIMP.value() * pagesToProgram);
				// executionTime is split as seconds; for 3725, seconds = 5, minutes = (3720 / 60)
				// % 60 = 2 and hours = (3725 - 120 - 5) / 3600 = 1, printed as "01h 02m 05s".
				final long seconds = executionTime % 60;
			    final long minutes = ((executionTime - seconds) / 60) % 60;
			    final long hours = (executionTime - minutes * 60 - seconds) / 3600;
			    final String executionTimeStr = String.format("%02dh %02dm %02ds", hours, minutes, seconds);
			    
			    message = String.format( "%d outdated pages, out of %d pages, spread over %d Flash blocks, estimated update time: %s", pagesToProgram, boardGeneration.getFldbEntries(), flashBlocks, executionTimeStr);
				System.out.print(FormatUtil.header("Report", message));
				if (logger.isInfoEnabled())
					logger.info(FormatUtil.action(METHOD_NAME, "Report", message));

			} else {
				final String message = String.format("%s generation board is currently not supported", boardGeneration.name().toLowerCase());
				System.out.print(FormatUtil.header("Warning", message));
				if (logger.isInfoEnabled())
					logger.info(FormatUtil.action(METHOD_NAME, "Warning", message));
			}
		}
		
		if (logger.isDebugEnabled())
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", FormatUtil.commandReturn(result)));	
		if (logger.isTraceEnabled())
			logger.trace(FormatUtil.leave(METHOD_NAME));
		
		// Stays false when the request is not this handler's, so the chain keeps looking for
		// another command.
		return result;
	}
}
