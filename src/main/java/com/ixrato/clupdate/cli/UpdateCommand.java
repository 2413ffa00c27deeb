package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.crc.CRC;
import com.ixrato.clupdate.crc.YCRC;
import com.ixrato.clupdate.exception.AbortException;
import com.ixrato.clupdate.exception.InvalidBaudRateException;
import com.ixrato.clupdate.exception.MissingFileException;
import com.ixrato.clupdate.file.Module;
import com.ixrato.clupdate.file.ModulesLoader;
import com.ixrato.clupdate.protocol.ProtocolCommandFactory;
import com.ixrato.clupdate.protocol.ProtocolHandlerFacade;
import com.ixrato.clupdate.serial.BaudRate;
import com.ixrato.clupdate.serial.SerialPort;
import com.ixrato.clupdate.serial.SerialPortJSerialCommImpl;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ExitRequestHandler;
import com.ixrato.clupdate.tools.FormatUtil;

import java.io.File;
import java.util.Map;

import javax.naming.CommunicationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UpdateCommand - synchronize the ROM images of a connected 41CL with a rom_files zip file or folder.
 */
public class UpdateCommand extends AbstractCommand {
	/**
	 * UpdateCommand synchronizes ROM images with a 41CL: it loads up to three generation maps from
	 * a zip or folder, then answers the 41CL's requests over the serial port until the exchange
	 * ends or is aborted.
	 */
	public static final String OPTION_CMD       = "--update";
	public static final String OPTION_HELP_SHORT= "--update file-or-dir-name serial-port baud-rate";
	public static final String OPTION_HELP_LONG = "--update    file-dir-name serial-port baud-rate | update to rom_files content";
	public static final String OPTION_NAME      = "update";
	public static final String OPTION_MANUAL    = "\n" + 
		"Command ...: --update\n" + 
		"Description: Synchronize all ROM images of a connected 41CL with the files version contained in the specified zip file or folder.\n" + 
		"...........: read cl_update.pdf manual for detailed explanation of the process (ref.: http://systemyde.com/pdf/cl_update.pdf)\n" +
		"Summary ...: --update file-or-dir-name serial-port baud-rate\n" + 
		"Argument #1: zip filename or folder name (containing: mem_ref.txt, mem_ref_v2.txt, mem_ref_v5.txt and *.ROM files)\n" + 
		"Argument #2: serial communication port, valid values are COM[*] or /dev/tty[*]\n" +
		"Argument #3: baud rate, valid values are: 1200, 2400, 4800, 9600\n" + 
		"Windows ex.: zip file: java -jar clupdate-1.1.0.jar --update c:\\clupdate\\rom_files_YYMMDD.zip COM2 4800\n" +
		"Linux   ex.:   folder: java -jar clupdate-1.1.0.jar --update ~/tmp/rom_files_YYMMDD /dev/ttyUSB0 9600\n" + 
		"macOS   ex.: zip file: java -jar clupdate-1.1.0.jar --update rom_files_YYMMDD.zip /dev/tty.usbserial 9600";

	/**
	 * The command token plus three arguments; the OPTION_*_INDEX values below address them as 0 to
	 * 3.
	 */
	public static final int     OPTION_ARGC     = 4;
	public static final int     OPTION_CMD_INDEX  = 0;
	public static final int     OPTION_FILE_INDEX = 1;
	public static final int     OPTION_PORT_INDEX = 2;
	public static final int     OPTION_SPEED_INDEX = 3;
	
	private static final Logger logger = LogManager.getLogger(UpdateCommand.class);
	
	/**
	 * Constructor.
	 */
	public UpdateCommand() {
		super(
			OPTION_ARGC, 
			CliContextKeys.ARGUMENTS, 
			OPTION_CMD, 
			OPTION_CMD_INDEX, 
			OPTION_HELP_SHORT, logger
			);
		assert(logger != null);
	}

	/**
	 * Execute the command.
	 * 
	 * @param args array of command arguments.
	 * @return true if execution was successful, false otherwise.
	 * @throws Exception if an error occurred while executing the command.
	 */
	@Override
	protected boolean executeImpl(final String[] args) throws Exception {
		assert(args != null);
		assert(args[1] != null);
		assert(args[2] != null);
		assert(args[3] != null);

		final String 	  METHOD_NAME  = "executeImpl";
		
		// Log method header
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));;
		}
		
		// Display method parameter(s) on the console
		final String parameters = String.format("[fileName: %s] [portName: %s] [baudRate: %s]", 
			args[OPTION_FILE_INDEX],
			args[OPTION_PORT_INDEX],
			args[OPTION_SPEED_INDEX]);
		System.out.print(FormatUtil.header(OPTION_CMD, parameters));
		
		// Log method parameter(s)
		if (logger.isInfoEnabled()) {
			logger.info(FormatUtil.action(METHOD_NAME, "parameter(s)", parameters));
		}
		
		// Assume success
		boolean result = true;
		
		// Check validity of the filename or directory
		final String 	fileName = args[OPTION_FILE_INDEX];
		final File 		file = new File(fileName);
		// Only existence is checked, not isFile, because both a zip file and a folder are
		// accepted.
		if (!file.exists()) {
			throw new MissingFileException("--update : " + fileName + " not found");
		}
		
		// Load Modules map
		System.out.print(FormatUtil.file(fileName,  "loading ..."));
		// The two placeholders take the CSV file name and the lower-case generation name.
		final String fmt = "%s file not found, %s generation board will not be supported";
		
		// Load 1st generation Module map 
		final ModulesLoader loader = new ModulesLoader();
		// Each map stays null when its CSV file is missing; a null map means that board generation
		// is unsupported. Other exceptions from the loader propagate and end the command.
		Map<Integer, Module> map1g = null;
		Map<Integer, Module> map2g = null;
		Map<Integer, Module> map3g = null;
		try {
			map1g = loader.load(fileName, BoardGeneration.FIRST);
		} catch (MissingFileException e1) {}
		
		// Load 2nd generation Module map 
		try {
			map2g = loader.load(fileName, BoardGeneration.SECOND);
		} catch (MissingFileException e1) {}
		
		// Load 3rd generation Module map 
		try {
			map3g = loader.load(fileName, BoardGeneration.THIRD);
		} catch (MissingFileException e1) {}
		
		System.out.print(" done");
		
		// Warn if 1st generation CSV file wasn't found
		String msg;
		if (map1g == null) {
			msg = String.format(fmt, BoardGeneration.FIRST.getCsvFileName(), BoardGeneration.FIRST.name().toLowerCase());
			System.out.print(FormatUtil.header("Warning", msg));
			if (logger.isInfoEnabled()) {
				logger.info(FormatUtil.action(METHOD_NAME, "Warning", msg));
			}
		}
		
		// Warn if 2nd generation CSV file wasn't found
		if (map2g == null) {
			msg = String.format(fmt, BoardGeneration.SECOND.getCsvFileName(), BoardGeneration.SECOND.name().toLowerCase());
			System.out.print(FormatUtil.header("Warning", msg));
			if (logger.isInfoEnabled()) {
				logger.info(FormatUtil.action(METHOD_NAME, "Warning", msg));
			}
		}

		// Warn if 3rd generation CSV file wasn't found
		if (map3g == null) {
			msg = String.format(fmt, BoardGeneration.THIRD.getCsvFileName(), BoardGeneration.THIRD.name().toLowerCase());
			System.out.print(FormatUtil.header("Warning", msg));
			if (logger.isInfoEnabled()) {
				logger.info(FormatUtil.action(METHOD_NAME, "Warning", msg));
			}
		}

		// If none of the CSV files were found, display a warning and abort
		if (map1g == null && map2g == null && map3g == null) {
			msg = String.format("none of the board CSV files were found, abording program.");
			System.out.print(FormatUtil.header("Warning", msg));
			if (logger.isInfoEnabled()) {
				logger.info(FormatUtil.action(METHOD_NAME, "Warning", msg));
			}
		} else {
			// Get the serial communication port
			final String portName = args[OPTION_PORT_INDEX];

			// Check validity of the speed   
			final BaudRate baudRate = BaudRate.parse(args[OPTION_SPEED_INDEX]);
			// The baud rate is checked only after the maps have loaded, so a bad rate is reported
			// after the file loading has run.
			if (baudRate == BaudRate.INVALID) {
				throw new InvalidBaudRateException("--update : baud rate is " + args[OPTION_SPEED_INDEX]);
			}	   
			
			// Try to open the serial port
			final SerialPort serialPort = new SerialPortJSerialCommImpl(portName,	baudRate.value());
			// If opening fails, the exception is thrown before the try block, so there is no
			// handler to uninstall yet.
			if (!serialPort.open()) {
				throw new CommunicationException("--update : failed to open serial port "	+ portName);
			}
			System.out.print(FormatUtil.header("Serial") + portName + " opened at " + baudRate.value() + " baud.");
			
			// Install ExitRequestHandler to allow a clean exit on user request
			final ExitRequestHandler exitRequestHandler = new ExitRequestHandler(5000, 2000, 30*1000);
			// Installed only after the port is open, so the finally block always has an open port
			// to close and a handler to uninstall.
			exitRequestHandler.install();
			try {
				// Create SerialProtocol
				System.out.print(FormatUtil.header("Waiting", "for 41CL commands ..."));
				final CRC			  crc = new YCRC();
				// The same handler instance is given to the protocol, and the finally block later
				// acknowledges and uninstalls it.
				final SerialProtocol  protocol = new SerialProtocol(serialPort, 
					Value.REQUEST_TIMEOUT_MS, Value.RESPONSE_TIMEOUT_MS, Value.PAGE_TIMEOUT_MS,
					Value.FILE_TIMEOUT_MS, 
					Value.SKIP_FILE_WAIT_AFTER_SENT_MS, 
					exitRequestHandler);
				// The maps are passed as they are, nulls included. In slave mode this side waits
				// for the 41CL's commands rather than driving the exchange.
				final ProtocolHandlerFacade facade = new ProtocolHandlerFacade(protocol, ProtocolCommandFactory.createSlave(protocol, crc, map1g, map2g, map3g));
				facade.execute(ProtocolCommandFactory.createSlaveContext());
			} catch (AbortException e) {
				if (logger.isWarnEnabled()) {
					logger.warn(FormatUtil.action(METHOD_NAME, "Exception", e.getMessage()));
				}
			}
			finally {
				// Close serial port
				serialPort.close();
				
				// If exit procedure was requested by the user, acknowledge its completion to the handler 
				if (exitRequestHandler.isAbortRequested()) {
					// Order matters here: the port is closed first, then the abort is
					// acknowledged, then the handler is uninstalled.
					exitRequestHandler.abortHandled();
				}
				
				// Uninstall the exit request handler
				exitRequestHandler.uninstall();
				System.out.print(FormatUtil.header("Serial") + portName + " closed.");
			}
		}

		// Log method return value and exit
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", FormatUtil.commandReturn(result)));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
		// This method never sets result to false; failures surface as exceptions instead.
		return result;
	}

}
