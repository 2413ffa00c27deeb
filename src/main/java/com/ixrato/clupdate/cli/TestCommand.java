/*
 * Runs a full update session inside one process, with no serial hardware, by joining both protocol
 * sides through two in-memory byte ring buffers. ROM modules are loaded from a zip file or folder
 * once per board generation, then two threads start. The "comp" thread runs the slave chain, which
 * serves those modules. The "calc" thread runs the controller chain, using the chosen board's
 * generation and the numeric test pattern. Each thread builds its own buffer-backed port over the
 * same two buffers in swapped order, so bytes written by one side are read by the other. Both
 * threads share one `ExitRequestHandler`, and the caller waits for both before returning.
 */
package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.constant.Board;
import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.crc.CRC;
import com.ixrato.clupdate.crc.YCRC;
import com.ixrato.clupdate.file.Module;
import com.ixrato.clupdate.file.ModulesLoader;
import com.ixrato.clupdate.protocol.ProtocolCommandFactory;
import com.ixrato.clupdate.protocol.ProtocolHandlerFacade;
import com.ixrato.clupdate.serial.SerialPort;
import com.ixrato.clupdate.serial.SerialPortBufferImpl;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ByteRingBuffer;
import com.ixrato.clupdate.tools.ExitRequestHandler;
import com.ixrato.clupdate.tools.FormatUtil;

import java.util.Map;

import org.apache.commons.chain.Context;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TestCommand extends AbstractCommand {

	public static final String OPTION_CMD          = "--test";
	public static final String OPTION_HELP_SHORT   = "--test file-or-dir-name board pattern";
	public static final String OPTION_HELP_LONG    = "--test      file-or-dir-name board pattern      | ";
	public static final String OPTION_NAME         = "test";
	public static final String OPTION_MANUAL       = 
"\n" +
"Command ...: --test\n" +
"Description: tbd.\n" +
"Summary ...: --test file-or-dir-name board pattern\n" +
"Argument #1: zip filename or folder name (containing: mem_ref.txt, mem_ref_v2.txt, mem_ref_v5.txt  and *.ROM files)\n" +
"Argument #2: board type\n" +
"Argument #3: test pattern -> 1:open+close \\ 2:open+close+keepalive\n" +
"Windows ex.: zip file: java -jar clupdate-1.1.0.jar --test c:\\clupdate\\rom_files_YYMMDD.zip 2 1\n" +
"Linux   ex.:   folder: java -jar clupdate-1.1.0.jar --test ~/tmp/rom_files_YYMMDD 3 2\n" +
"macOS   ex.: zip file: java -jar clupdate-1.1.0.jar --test rom_files_YYMMDD.zip 4 1" +
"";

	/**
	 * Four tokens: the option plus file-or-folder, board and pattern at indexes 1 to 3.
	 */
	public static final int OPTION_ARGC          = 4;
	public static final int OPTION_CMD_INDEX     = 0;
	public static final int OPTION_FILE_INDEX    = 1;
	public static final int OPTION_BOARD_INDEX   = 2;
	public static final int OPTION_PATTERN_INDEX = 3;

	private static final Logger logger = LogManager.getLogger(TestCommand.class);

	public TestCommand() {
		//@formatter:off
		super(OPTION_ARGC, CliContextKeys.ARGUMENTS, OPTION_CMD, OPTION_CMD_INDEX, OPTION_HELP_SHORT, logger);
		//@formatter:on

		assert logger != null;

	}

	@Override
	protected boolean executeImpl(String[] args) throws Exception {

		assert args != null;
		assert args[OPTION_FILE_INDEX] != null;
		assert args[OPTION_BOARD_INDEX] != null;
		assert args[OPTION_PATTERN_INDEX] != null;

		final String fileName = args[OPTION_FILE_INDEX];
		final Board board = Board.parse(args[OPTION_BOARD_INDEX]);
		// A non-numeric pattern throws `NumberFormatException` here, before any file is loaded or
		// thread started.
		final int testPattern = Integer.parseInt(args[OPTION_PATTERN_INDEX]);
		
		final BoardGeneration boardGeneration = BoardGeneration.parse(board);

		System.out.print(FormatUtil.header("Command", "--test started ..."));

		// Each buffer holds 24 * 1024 = 24576 bytes; one carries traffic in each direction.
		final ByteRingBuffer inputByteBuffer = new ByteRingBuffer(24 * 1024);
		final ByteRingBuffer outputByteBuffer = new ByteRingBuffer(24 * 1024);
		
		System.out.print(FormatUtil.file(fileName, "loading ..."));
		ModulesLoader modulesLoader = new ModulesLoader();
		// The same source is read three times, once per generation, and all three maps go to the
		// slave. Load failures throw from `executeImpl` itself, since no thread exists yet.
		final Map<Integer,Module> modulesMap1G = modulesLoader.load(fileName, BoardGeneration.FIRST);
		final Map<Integer,Module> modulesMap2G = modulesLoader.load(fileName, BoardGeneration.SECOND);
		final Map<Integer,Module> modulesMap3G = modulesLoader.load(fileName, BoardGeneration.THIRD);
		System.out.print(" done");
		
		// One handler instance is shared by both protocols, so both threads report the same
		// aborted/completed state at the end.
		final ExitRequestHandler exitRequestHandler = new ExitRequestHandler(5000, 2000, 30000);

		Thread computerThread = new Thread(new Runnable() {
			public void run() {
				System.out.println("Computer   Thread - ENTER");
				CRC crc = new YCRC();
				// Buffer order is the reverse of the calculator thread's, which crosses the two
				// streams.
				SerialPort serialPort = new SerialPortBufferImpl(inputByteBuffer, outputByteBuffer);
				SerialProtocol serialProtocol = new SerialProtocol(serialPort, Value.REQUEST_TIMEOUT_MS, Value.RESPONSE_TIMEOUT_MS, Value.PAGE_TIMEOUT_MS, Value.FILE_TIMEOUT_MS, Value.SKIP_FILE_WAIT_AFTER_SENT_MS, exitRequestHandler);
				try {
					serialPort.open();
					System.out.print(FormatUtil.header("Waiting","for 41CL commands ..."));
					// The slave chain receives the CRC and the three per-generation module maps,
					// not the chosen board.
					ProtocolHandlerFacade protocolHandlerFacade = new ProtocolHandlerFacade(serialProtocol,ProtocolCommandFactory.createSlave(serialProtocol,crc, modulesMap1G, modulesMap2G, modulesMap3G));
					protocolHandlerFacade.execute(ProtocolCommandFactory.createSlaveContext());
				} catch(Exception e) {
					System.out.print(FormatUtil.error(e));
				} finally {
					// Close errors are swallowed so the final status and LEAVE lines are always
					// printed.
					try {
						serialPort.close();
					} catch (Exception ignored) {
					}
					System.out.print(FormatUtil.header("Command","--test" + (exitRequestHandler.isAbortRequested() ? " aborted." : " completed.")));
					System.out.println("Computer   Thread - LEAVE");
				}
			}
		}, "Computer Thread");

		Thread calculatorThread = new Thread(new Runnable() {
			public void run() {
				System.out.println("Calculator Thread - ENTER");
				CRC crc = new YCRC();
				// Swapped relative to the computer thread's port, so this side reads what the
				// slave writes and the slave reads what this side writes.
				SerialPort serialPort = new SerialPortBufferImpl(outputByteBuffer, inputByteBuffer);
				SerialProtocol serialProtocol = new SerialProtocol(serialPort, Value.REQUEST_TIMEOUT_MS, Value.RESPONSE_TIMEOUT_MS, Value.PAGE_TIMEOUT_MS, Value.FILE_TIMEOUT_MS, Value.SKIP_FILE_WAIT_AFTER_SENT_MS, exitRequestHandler);
				try {
					
					serialPort.open();
					Context context = ProtocolCommandFactory.createControllerContext();
					ProtocolHandlerFacade protocolHandlerFacade = new ProtocolHandlerFacade(serialProtocol,
							ProtocolCommandFactory.createController(serialProtocol, boardGeneration,testPattern,0L,crc));
					protocolHandlerFacade.execute(context);
				} catch(Exception e) {
					System.out.print(FormatUtil.error(e));
				} finally {
					try {
						serialPort.close();
					} catch (Exception ignored) {
					}
					System.out.print(FormatUtil.header("Command","--test" + (exitRequestHandler.isAbortRequested() ? " aborted." : " completed.")));
					System.out.println("Calculator Thread - LEAVE");
				}
			}
		}, "Calculator Thread");
		// These names replace the "Computer Thread" and "Calculator Thread" names given to the
		// constructors.
		computerThread.setName("comp");
		calculatorThread.setName("calc");

		computerThread.start();
		calculatorThread.start();
		// Blocks until both threads have ended; joining the calculator first does not change that
		// both must finish.
		calculatorThread.join();
		computerThread.join();

		// Called only after both threads are done, so neither side still reads the handler's
		// state.
		exitRequestHandler.abortHandled();

		return true;
	}
}
