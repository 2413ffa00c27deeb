/*
 * Checks one ROM image file and the serial settings given on the command line, then sends that
 * image to a 41CL over a serial port. executeImpl checks the path, the file size and the baud rate
 * before it opens anything. It then reads the whole file, computes its YCRC for display, swaps the
 * buffer's bytes and hands the buffer to a SerialProtocol. An ExitRequestHandler is installed
 * around the transfer so the user can stop it, and the finally block closes the port and
 * uninstalls the handler.
 */
package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.crc.CRC;
import com.ixrato.clupdate.crc.YCRC;
import com.ixrato.clupdate.exception.AbortException;
import com.ixrato.clupdate.exception.InvalidBaudRateException;
import com.ixrato.clupdate.exception.InvalidFileTypeException;
import com.ixrato.clupdate.exception.InvalidImageSizeException;
import com.ixrato.clupdate.exception.MissingFileException;
import com.ixrato.clupdate.serial.BaudRate;
import com.ixrato.clupdate.serial.SerialPort;
import com.ixrato.clupdate.serial.SerialPortJSerialCommImpl;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.ExitRequestHandler;
import com.ixrato.clupdate.tools.FileUtil;
import com.ixrato.clupdate.tools.FormatUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.attribute.FileTime;

import javax.naming.CommunicationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * UploadCommand - upload a ROM image file to a 41CL.
 *
 */
public class UploadCommand extends AbstractCommand {
	public static final String OPTION_CMD       = "--upload";
	public static final String OPTION_HELP_SHORT= "--upload filename serial-port baud-rate";
	public static final String OPTION_HELP_LONG = "--upload    filename serial-port baud-rate      | upload ROM image to a 41CL";
	public static final String OPTION_NAME      = "upload";
	/**
	 * Full help text for this command; unlike OPTION_HELP_SHORT, it also gives the argument ranges
	 * and examples for each platform.
	 */
	public static final String OPTION_MANUAL    = "\n" + 
			"Command ...: --upload\n" +
			"Description: Upload a 4K Word (8KB) ROM image to a 41CL\n" + 
			"Summary ...: --upload filename serial-port baud-rate\n" + 
			"Argument #1: filename of the ROM image\n" + 
			"Argument #2: serial communication port, valid values are COM[*] or /dev/tty[*]\n" +
			"Argument #3: baud rate, valid values are: 1200, 2400, 4800, 9600\n" + 
			"Windows ex.: java -jar clupdate-1.1.0.jar --upload UPDAT-3B.ROM COM3 9600\n" +
			"Linux   ex.: java -jar clupdate-1.1.0.jar --upload UPDAT-3B.ROM /dev/ttyUSB0 4800\n" + 
			"macOS   ex.: java -jar clupdate-1.1.0.jar --upload UPDAT-3B.ROM /dev/tty.usbserial 9600";

	/**
	 * The argument count includes the command token itself, so args[0] is "--upload" and the file,
	 * port and speed follow at indexes 1 to 3.
	 */
	public static final int     OPTION_ARGC     = 4;
	public static final int     OPTION_CMD_INDEX  = 0;
	public static final int     OPTION_FILE_INDEX = 1;
	public static final int     OPTION_PORT_INDEX = 2;
	public static final int     OPTION_SPEED_INDEX = 3;
	
	private static final Logger logger = LogManager.getLogger(UploadCommand.class);
	
	/**
	 * Delay applied after the port is opened and before the image is sent; zero skips the pause.
	 */
	private final long sleepBeforeSendingMS;
	
	/**
	 * Constructor.
	 * 
	 * @param sleepBeforeSendingMS: ms (0 = no sleep)
	 */
	public UploadCommand(final long sleepBeforeSendingMS) {
		super(
			OPTION_ARGC, 
			CliContextKeys.ARGUMENTS, 
			OPTION_CMD, 
			OPTION_CMD_INDEX, 
			OPTION_HELP_SHORT, logger
			);
		assert(logger != null);
		// Negative delays are rejected only when assertions are enabled; otherwise the check at
		// the sleep step still skips them, because it requires a value above zero.
		assert(sleepBeforeSendingMS >= 0);
		this.sleepBeforeSendingMS = sleepBeforeSendingMS;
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
		// These checks rely on the argument array already having four entries; they run only with
		// assertions enabled.
		assert(args != null);
		assert(args[1] != null);
		assert(args[2] != null);
		assert(args[3] != null);

		// Assume success
		boolean result = true;

		// Initialize constants
		final String 	  METHOD_NAME  = "executeImpl";

		// Log method header
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));;
		}

		// Display method parameter(s) on the console
		final String parameters = FormatUtil.parm("fileName", args[OPTION_FILE_INDEX]) + 
				FormatUtil.parm("portName", args[OPTION_PORT_INDEX]) +
				FormatUtil.parm("baudRate", args[OPTION_SPEED_INDEX]);  
		// Echoes the arguments before any of them is checked, so the console shows what was typed
		// even if a check below throws.
		System.out.print(FormatUtil.header(OPTION_CMD) + parameters);

		// Log method parameter(s)
		if (logger.isInfoEnabled()) {
			logger.info(FormatUtil.action(METHOD_NAME, "parameter(s)", parameters));
		}

		// Check validity of the filename
		final String 	fileName = args[OPTION_FILE_INDEX];
		final File 		file = new File(fileName);
		// The three file checks run in order, so each exception names one cause: the path is
		// missing, it is a directory or another non-regular entry, or it does not have the exact
		// image length.
		if (!file.exists()) {
			throw new MissingFileException("--upload : " + fileName + " not found");
		}
		if (!file.isFile()) {
			throw new InvalidFileTypeException("--upload : " + fileName + " is not a file");
		}
		if (file.length() != Value.ROM_IMAGE_SIZE) {
			throw new InvalidImageSizeException("--upload : " + fileName + " size is " + file.length());
		}

		// Get the serial communication port
		final String portName = args[OPTION_PORT_INDEX];

		// Check validity of the speed   
		final BaudRate baudRate = BaudRate.parse(args[OPTION_SPEED_INDEX]);
		// The baud rate is checked before the file is loaded and the port is opened, so a bad
		// speed fails without touching the serial line.
		if (baudRate == BaudRate.INVALID) {
			throw new InvalidBaudRateException("--upload : baud rate is " + args[OPTION_SPEED_INDEX]);
		}

		// Load image buffer into memory
		System.out.print(FormatUtil.file(fileName,  "loading ..."));
		byte[] imageBuffer = FileUtil.read(new FileInputStream(fileName), Value.ROM_IMAGE_SIZE);
		// A second size check on the buffer itself catches a read that returns fewer bytes than
		// file.length() reported.
		if (imageBuffer.length != Value.ROM_IMAGE_SIZE) {
			throw new InvalidImageSizeException("--upload : image file size = " + imageBuffer.length);
		}
		
		// Calculate YCRC (calc.)
		final CRC 		crc         = new YCRC();
		// The YCRC is computed before the byte swap, so the printed value matches the file as
		// stored on disk and not the swapped buffer that is sent.
		final int 		calcCrc     = crc.calculate(imageBuffer);
		// Keeps the first ten characters of the ISO-8601 text from FileTime, that is the
		// yyyy-MM-dd date part of the file's last-modified time, and shows it as the revision.
		final String 	revision    = FileTime.fromMillis(file.lastModified()).toString().substring(0, 10);
		System.out.format(" %s [YCRC=0x%08X Rev:%s]", " done", calcCrc, revision);
		if (logger.isInfoEnabled()) {
			logger.info(FormatUtil.action(METHOD_NAME, "fileLoaded", String.format("[fileName: %s] [YCRC: 0x%08X] [Rev: %s]", fileName, calcCrc, revision)));
		}
		
		// Swap each bytes within memory buffer
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:Before", String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));
		}
		// Swaps the bytes in place, so from here on imageBuffer holds the order that is sent on
		// the wire, not the file's order.
		ByteUtil.swapBytes(imageBuffer);
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:After ", String.format("[ %s]", ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));
		}
		
		// Open the serial port
		final SerialPort serialPort = new SerialPortJSerialCommImpl(portName,	baudRate.value());
		// Opening happens after all local checks, so an invalid file or speed never leaves the
		// port open.
		if (!serialPort.open()) {
			throw new CommunicationException("--upload : failed to open serial port "	+ portName);
		}
		System.out.print(FormatUtil.header("Serial") + portName + " opened.");
		
		// Install ExitRequestHandler to allow a clean exit on user request
		final ExitRequestHandler exitRequestHandler = new ExitRequestHandler(5000, 2000, 30*1000);
		exitRequestHandler.install();
		try {
			
			// Create SerialProtocol
			final SerialProtocol  protocol = new SerialProtocol(serialPort, 
				Value.REQUEST_TIMEOUT_MS, Value.RESPONSE_TIMEOUT_MS, Value.PAGE_TIMEOUT_MS,
				Value.FILE_TIMEOUT_MS, 
				Value.FILE_WAIT_AFTER_SENT_MS, 
				exitRequestHandler);
			
			// Optional sleep before starting the transfer
			if (sleepBeforeSendingMS > 0) {
				// Integer division truncates the figure shown, e.g. 2500 ms prints "2 seconds",
				// while the sleep below still waits the full 2500 ms.
				System.out.print(FormatUtil.header("Sleeping",String.format("%d seconds before starting file transfer", sleepBeforeSendingMS/1000)));
				try {
					Thread.sleep(sleepBeforeSendingMS);
				} catch (final InterruptedException e) { }
			}
			
			// Upload the file to the 41
			protocol.sendImageFile(imageBuffer);
		} catch (AbortException e) {
		}
		finally {
			// Close port
			serialPort.close();
			
			// If exit procedure was requested by the user, acknowledge its completion to the handler 
			if (exitRequestHandler.isAbortRequested()) {
				// The port is already closed at this point, so a pending exit request is
				// acknowledged only after the serial line has been released.
				exitRequestHandler.abortHandled();
			}
			
			// Uninstall the exit request handler
			exitRequestHandler.uninstall();
			System.out.print(FormatUtil.header("Serial") + portName + " closed.");
		}

		// Log method return value and exit
		if (logger.isDebugEnabled()) {
			// result is never set to false in this method, so it returns true whenever no
			// exception escapes; a stop requested by the user ends the AbortException path quietly
			// and still reports true.
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", FormatUtil.commandReturn(result)));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
		return result;
	}
}
