package com.ixrato.clupdate.protocol;

import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.constant.ExecutionTime;
import com.ixrato.clupdate.file.Module;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.FormatUtil;

import java.util.Map;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a FLDB image to the CU board.
 * <p>
 * The FLDB image is picked from the module map by the board generation's FLDB page number.
 * <p>
 * Component: Responder
 */
public final class ImportFldbImageHandlerCommand implements Command {

	/** The logger for this class. */
	private static final Logger logger = LogManager.getLogger(ImportFldbImageHandlerCommand.class);
	
	/** The serial interface used for communication. */
	private final SerialProtocol	serialProtocol;

	/** The frame indicating the image has been requested. */
	private final ProtocolFrame	request;
	
	/** The board generation instance. */
	private final BoardGeneration boardGeneration;
	
	/** A map that associates FLDB module# to module instance. */
	private final Map<Integer, Module> moduleMap;
	
	/**
	 * Creates a new handler command.
	 * 
	 * @param serialProtocol	the serial interface used for communication
	 * @param request			the frame indicating the image has been requested
	 * @param boardGeneration	the board generation instance
	 * @param moduleMap			the map of modules by page number, or null if not supported
	 */
	public ImportFldbImageHandlerCommand(
			final SerialProtocol serialProtocol,
			final ProtocolFrame request,
			final BoardGeneration boardGeneration,
			final Map<Integer, Module> moduleMap) {
		
		assert serialProtocol != null;
		assert request != null;
		assert boardGeneration != null;
		
		this.serialProtocol = serialProtocol;
		this.request = request;
		this.boardGeneration = boardGeneration;
		this.moduleMap = moduleMap;
	}
	
	
	/**
	 * When the context's "request" entry is this command's frame instance, sends the FLDB module
	 * image and returns true, ending the chain. Otherwise it returns false and does nothing.
	 */
	@Override
	public boolean execute(final Context context) throws Exception  {
		assert context != null;
		
		final String METHOD_NAME = "execute";
		
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}
		
		boolean result = false;
		
		final ProtocolFrame requestReceived = (ProtocolFrame)context.get(ProtocolContextKeys.REQUEST);
		if (requestReceived == request) {
			result = true;

			// The board generation is stored in the context under "board" even when that
			// generation is not supported.
			context.put(ProtocolContextKeys.BOARD, boardGeneration);
			
			// Estimated full scan: CdbImpTime + (FdbChkTime * FLDB entries) + CdbExpTime
			long scanTimeValue = ExecutionTime.CDBIMP.value() + (ExecutionTime.FDBCHK.value() * boardGeneration.getFldbEntries()) + ExecutionTime.CDBEXP.value();
			// The estimate is split from seconds; for example, 3725 gives 01h 02m 05s. Hours are
			// not wrapped, so 100 hours or more prints three digits.
			final long scanTimeSeconds = scanTimeValue % 60;
			final long scanTimeMinutes = ((scanTimeValue  - scanTimeSeconds) / 60) % 60;
			final long scanTimeHours = ((scanTimeValue  - (scanTimeMinutes * 60) - scanTimeSeconds) / 3600);
			final String scanTime = String.format("%02dh %02dm %02ds", scanTimeHours, scanTimeMinutes, scanTimeSeconds);
				
			System.out.print(	
					FormatUtil.header("Received", requestReceived) + 
					String.format(
						" [Page: 0x%03X] [BoardGeneration: %s] [EstimatedFullScan: %s]", 
						boardGeneration.getFldbPageNumber(),
						boardGeneration.name().toLowerCase(),
						scanTime));
			if (logger.isInfoEnabled()) {
				logger.info(
					FormatUtil.action(
						METHOD_NAME, 
						"Received", 
						String.format(
								"%s [Page: 0x%03X] [BoardGeneration: %s] [EstimatedFullScan: %s]", 
								requestReceived.toString(),
								boardGeneration.getFldbPageNumber(),
								boardGeneration.name().toLowerCase(),
								scanTime)));
			}
			
			// A null module map marks an unsupported generation: only a warning is printed, no
			// image is sent, and the method still returns true.
			if (moduleMap != null) {
				// Provide the FLDB image.
				final Module fldbModule = moduleMap.get(boardGeneration.getFldbPageNumber());
				
				// A module must be mapped under the generation's FLDB page number. Its name, CRC
				// and revision are shown before the image is sent.
				String message = String.format("[FileName: %s] [YCRC:0x%08X] [Rev: %s]", fldbModule.getFilename(), fldbModule.getCalcYcrc(), fldbModule.getImageRevision());
				System.out.format(FormatUtil.header("File", message));
				if (logger.isInfoEnabled()) {
					logger.info(FormatUtil.action(METHOD_NAME, "File", message));
				}
							
				// The image is cloned because the swap works in place; the copy keeps the swap
				// from altering the array held by the module.
				byte[] moduleImage = fldbModule.getImage().clone();				
				if (logger.isDebugEnabled()) {
					logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:Before", String.format("[ %s]", ByteUtil.toAsciiHex(moduleImage, moduleImage.length))));					
				}
				ByteUtil.swapBytes(moduleImage);
				if (logger.isDebugEnabled()) {
					logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:After ", String.format("[ %s]", ByteUtil.toAsciiHex(moduleImage, moduleImage.length))));					
				}
				// Only the image is sent here; no response frame precedes it.
				serialProtocol.sendImageFile(moduleImage);
			} else {
				String message = String.format("%s generation board is currently not supported", boardGeneration.name().toLowerCase());
				System.out.print(FormatUtil.header("Warning", message));
				if (logger.isInfoEnabled()) {
					logger.info(FormatUtil.action(METHOD_NAME, "Warning", message));
				}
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
