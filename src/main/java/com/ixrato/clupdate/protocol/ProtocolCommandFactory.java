/*
 * Builds the Commons Chain command arrays and their starting context for both ends of the serial
 * update protocol. The controller side picks one of three fixed scripts by test pattern. Each
 * script opens the channel, runs its steps in array order with an optional pause after each, and
 * closes the channel. The slave side lists handlers that ProtocolHandlerFacade tries in array
 * order on every pass, rerunning the whole array until LEAVE turns true. Both sides must run
 * against a context from createControllerContext or createSlaveContext, because the commands cast
 * and unbox the seeded keys.
 */
package com.ixrato.clupdate.protocol;

import static com.ixrato.clupdate.protocol.ProtocolFrame.*;
import static com.ixrato.clupdate.protocol.ProtocolFrameSelector.*;

import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.crc.CRC;
import com.ixrato.clupdate.file.Module;
import com.ixrato.clupdate.serial.SerialProtocol;

import java.security.InvalidParameterException;
import java.util.Map;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;
import org.apache.commons.chain.impl.ContextBase;

public class ProtocolCommandFactory {

	/**
	 * Controller and slave contexts are seeded identically; see createContext.
	 */
	public static Context createControllerContext() {
		return createContext();
	}

	public static Command[] createController(SerialProtocol serialProtocol,
			BoardGeneration boardGeneration, int testPattern,
			long waitTimeAfterCommandMS, CRC crc) {
		// Patterns map one to one onto the private script builders: testPattern 2, for example,
		// yields open, four keep alives and close. Any other value, including 0, throws
		// InvalidParameterException before any frame is sent.
		switch (testPattern) {
		case 1:
			return createController1(serialProtocol, waitTimeAfterCommandMS);
		case 2:
			return createController2(serialProtocol, waitTimeAfterCommandMS);
		case 3:
			return createController3(serialProtocol, boardGeneration,
					waitTimeAfterCommandMS, crc);
		default:
			throw new InvalidParameterException(String.format("testPattern = "
					+ testPattern));
		}
	}

	// @formatter:off
	// open channel with reply open channel
	// close channel with reply close channel
	private static Command[] createController1(SerialProtocol serialProtocol,
			long waitTimeAfterCommandMS) {
		// Array order is wire order. Each RequestReplyInitiatorCommand returns false, so when run
		// as a ChainBase the close step still runs in the same pass, after open has been answered.
		Command[] chainOfResponsibility = {
				new WaitDecoratorCommand(new RequestReplyInitiatorCommand(
						serialProtocol, OPEN_CHANNEL_REQUEST,
						OPEN_CHANNEL_RESPONSE), waitTimeAfterCommandMS),
				//open channel request / response
				new LeaveDecoratorCommand(new RequestReplyInitiatorCommand(
						serialProtocol, CLOSE_CHANNEL_REQUEST,
						CLOSE_CHANNEL_RESPONSE))
				// close channel request / response
		};
		return chainOfResponsibility;
	}

	// open channel with reply open channel
	// four keep alive notifications
	// close channel with reply close channel
	private static Command[] createController2(SerialProtocol serialProtocol,
			long waitTimeAfterCommandMS) {
		// The four keep alives are separate elements, so each one is followed by its own pause of
		// waitTimeAfterCommandMS.
		Command[] chainOfResponsibility = {
				new WaitDecoratorCommand(new RequestReplyInitiatorCommand(
						serialProtocol, OPEN_CHANNEL_REQUEST,
						OPEN_CHANNEL_RESPONSE), waitTimeAfterCommandMS),
				//open channel request / response
				new WaitDecoratorCommand(
						new NotificationInitiatorCommand(serialProtocol,
								KEEP_ALIVE), waitTimeAfterCommandMS),
				//keep alive 1 notification
				new WaitDecoratorCommand(
						new NotificationInitiatorCommand(serialProtocol,
								KEEP_ALIVE), waitTimeAfterCommandMS),
				//keep alive 2 notification
				new WaitDecoratorCommand(
						new NotificationInitiatorCommand(serialProtocol,
								KEEP_ALIVE), waitTimeAfterCommandMS),
				//keep alive 3 notification
				new WaitDecoratorCommand(
						new NotificationInitiatorCommand(serialProtocol,
								KEEP_ALIVE), waitTimeAfterCommandMS),
				//keep alive 4 notification
				new LeaveDecoratorCommand(new RequestReplyInitiatorCommand(
						serialProtocol, CLOSE_CHANNEL_REQUEST,
						CLOSE_CHANNEL_RESPONSE))
				// close channel request / response
		};
		return chainOfResponsibility;
	}

	// open channel with reply open channel
	// fldb import
	// fldb export with reply
	// page import
	// page export with reply
	// close channel with reply close channel
	private static Command[] createController3(SerialProtocol serialProtocol,
			BoardGeneration boardGeneration, long waitTimeAfterCommandMS,
			CRC crc) {
		// The output name is the board's FLDB file name with .OUT appended, so a name X gives
		// X.OUT; the reference file likewise gets .REF. A null boardGeneration fails here with
		// NullPointerException.
		String fldbImageWriteToFileName = boardGeneration.getFldbFileName()
				+ ".OUT";
		String cfldbImageReadFromFileName = boardGeneration
				.getCorrFldbFileName() + ".REF";
		// The selector calls throw InvalidBoardException for any generation other than FIRST,
		// SECOND or THIRD, so the array is never built and nothing is sent. The FLDB frames follow
		// the board generation, while the page steps use fixed frames.
		Command[] chainOfResponsibility = {
				new WaitDecoratorCommand(new RequestReplyInitiatorCommand(
						serialProtocol, OPEN_CHANNEL_REQUEST,
						OPEN_CHANNEL_RESPONSE), waitTimeAfterCommandMS),
				//open channel request / response
				new WaitDecoratorCommand(
						new ImportFldbImageInitiatorCommand(serialProtocol,
								selectFldbImportRequest(boardGeneration),
								fldbImageWriteToFileName),
						waitTimeAfterCommandMS),
				//import fldb image request
				new WaitDecoratorCommand(
						new ExportCorrFldbInitiatorCommand(
								serialProtocol,
								selectFldbExportRequest(boardGeneration),
								selectFldbExportResponse(boardGeneration),
								cfldbImageReadFromFileName, crc),
						waitTimeAfterCommandMS),
				//export cfldb request / response
				new WaitDecoratorCommand(
						new ImportImageInitiatorCommand(serialProtocol,
								PAGE_IMPORT_REQUEST,
								130),
						waitTimeAfterCommandMS),
				//import page image request only
				new WaitDecoratorCommand(
						new ExportImageInitiatorCommand(serialProtocol,
								PAGE_EXPORT_REQUEST, PAGE_EXPORT_RESPONSE,
								130, crc),
						waitTimeAfterCommandMS),
				// export page request / response
				new LeaveDecoratorCommand(new RequestReplyInitiatorCommand(
						serialProtocol, CLOSE_CHANNEL_REQUEST,
						CLOSE_CHANNEL_RESPONSE))
				// close channel request / response
		};
		return chainOfResponsibility;
	}

	// @formatter:on

	public static Context createSlaveContext() {
		return createContext();
	}

	/**
	 * On each facade pass the context is offered to these handlers in order. A request-reply
	 * handler returns true only when REQUEST matches its frame, which ends that pass; otherwise
	 * the next handler is tried. Each generation gets its own import and export handlers bound to
	 * its map: moduleMap1G serves FIRST, moduleMap2G serves SECOND and moduleMap3G serves THIRD.
	 */
	public static Command[] createSlave(SerialProtocol serialProtocol, CRC crc,
			Map<Integer, Module> moduleMap1G, Map<Integer, Module> moduleMap2G,
			Map<Integer, Module> moduleMap3G) {
		Command[] chainOfCommand = {
				new WaitForRequestCommand(serialProtocol),
				new KeepAliveHandlerCommand(Value.MAX_SUCCESSIVE_KEEP_ALIVE),
				new RequestReplyHandlerCommand(serialProtocol,
						OPEN_CHANNEL_REQUEST, OPEN_CHANNEL_RESPONSE),
				new ImportFldbImageHandlerCommand(serialProtocol,
						FLDB_2MB_IMPORT_REQUEST, BoardGeneration.FIRST,
						moduleMap1G),
				new ImportFldbImageHandlerCommand(serialProtocol,
						FLDB_4MB_IMPORT_REQUEST, BoardGeneration.SECOND,
						moduleMap2G),
				new ImportFldbImageHandlerCommand(serialProtocol,
						FLDB_8MB_IMPORT_REQUEST, BoardGeneration.THIRD,
						moduleMap3G),
				new ExportCorrFldbHandlerCommand(
						serialProtocol,
						CORR_FLDB_2MB_EXPORT_REQUEST,
						CORR_FLDB_2MB_EXPORT_RESPONSE,
						BoardGeneration.FIRST.getCorrFldbFileName(),
						BoardGeneration.FIRST, moduleMap1G),
				new ExportCorrFldbHandlerCommand(
						serialProtocol,
						CORR_FLDB_4MB_EXPORT_REQUEST,
						CORR_FLDB_4MB_EXPORT_RESPONSE,
						BoardGeneration.SECOND.getCorrFldbFileName(),
						BoardGeneration.SECOND, moduleMap2G),
				new ExportCorrFldbHandlerCommand(
						serialProtocol,
						CORR_FLDB_8MB_EXPORT_REQUEST,
						CORR_FLDB_8MB_EXPORT_RESPONSE,
						BoardGeneration.THIRD.getCorrFldbFileName(),
						BoardGeneration.THIRD, moduleMap3G),
				new ImportImageHandlerCommand(serialProtocol,
						PAGE_IMPORT_REQUEST, BoardGeneration.FIRST, moduleMap1G),
				new ImportImageHandlerCommand(serialProtocol,
						PAGE_IMPORT_REQUEST, BoardGeneration.SECOND,
						moduleMap2G),
				new ImportImageHandlerCommand(serialProtocol,
						PAGE_IMPORT_REQUEST, BoardGeneration.THIRD, moduleMap3G),
				new ExportImageHandlerCommand(serialProtocol,
						PAGE_EXPORT_REQUEST, PAGE_EXPORT_RESPONSE, crc),
				new LeaveIfCompleteDecoratorCommand(
						new RequestReplyHandlerCommand(serialProtocol,
								CLOSE_CHANNEL_REQUEST, CLOSE_CHANNEL_RESPONSE))
		};
		return chainOfCommand;
	}

	/**
	 * A reduced slave chain. After open it handles only page import and export, with no FLDB or
	 * per-generation handlers, and the same CRC goes to both page handlers.
	 */
	public static Command[] createImportExportSlave(
			SerialProtocol serialProtocol, CRC crc) {
		Command[] chainOfCommand = {
				new WaitForRequestCommand(serialProtocol),
				new KeepAliveHandlerCommand(Value.MAX_SUCCESSIVE_KEEP_ALIVE),
				new RequestReplyHandlerCommand(serialProtocol,
						OPEN_CHANNEL_REQUEST, OPEN_CHANNEL_RESPONSE),
				new ImportImageFileHandlerCommand(serialProtocol,
						PAGE_IMPORT_REQUEST, crc),
				new ExportImageHandlerCommand(serialProtocol,
						PAGE_EXPORT_REQUEST, PAGE_EXPORT_RESPONSE, crc),
				new LeaveIfCompleteDecoratorCommand(
						new RequestReplyHandlerCommand(serialProtocol,
								CLOSE_CHANNEL_REQUEST, CLOSE_CHANNEL_RESPONSE))
		};
		return chainOfCommand;
	}

	/**
	 * Seeds every key the commands read. ProtocolHandlerFacade unboxes LEAVE, so a missing LEAVE
	 * would make its loop condition throw NullPointerException, and RequestReplyHandlerCommand
	 * casts REQUEST. Starting REQUEST at UNKNOW means neither open nor close handler matches until
	 * a real frame is stored.
	 */
	private static Context createContext() {
		Context context = new ContextBase();
		context.put(ProtocolContextKeys.REQUEST, ProtocolFrame.UNKNOW);
		context.put(ProtocolContextKeys.PREVIOUS_REQUEST, ProtocolFrame.UNKNOW);
		context.put(ProtocolContextKeys.BOARD, BoardGeneration.UNKNOW);
		context.put(ProtocolContextKeys.LEAVE, Boolean.FALSE);
		return context;
	}

}
