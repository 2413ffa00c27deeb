/*
 * Receives one ROM image over a serial port and saves it to a file. executeImpl echoes the
 * parameters and rejects an invalid baud rate before the port is created. It then opens the port,
 * installs a CTRL-C handler and waits for an image through SerialProtocol. A received image has
 * its bytes swapped, is written to the named file and has its YCRC printed. Once the handler is
 * installed, the finally block closes the port and removes the handler, whether the transfer
 * completed, was aborted or failed.
 */
package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.crc.CRC;
import com.ixrato.clupdate.crc.YCRC;
import com.ixrato.clupdate.exception.AbortException;
import com.ixrato.clupdate.exception.InvalidBaudRateException;
import com.ixrato.clupdate.serial.BaudRate;
import com.ixrato.clupdate.serial.SerialPort;
import com.ixrato.clupdate.serial.SerialPortJSerialCommImpl;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.ExitRequestHandler;
import com.ixrato.clupdate.tools.FileUtil;
import com.ixrato.clupdate.tools.FormatUtil;

import javax.naming.CommunicationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Download command support.
 * Downloads a ROM image from a connected 41CL and
 * saves it in the specified <em>fileName</em>.
 */
public class DownloadCommand extends AbstractCommand {
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Data
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	/** 
	 * Declare commands options and associated configuration data.
	 * Configuration settings are used to launch this command.
	 */
	public static final String OPTION_CMD = "--download";
	public static final String OPTION_HELP_SHORT =
			"--download filename serial-port baud-rate";
	public static final String OPTION_HELP_LONG =
			"--download  filename serial-port baud-rate" +
					"      | dwnload ROM image from a 41CL";
	public static final String OPTION_NAME = "download";
	public static final String OPTION_MANUAL =
			"\nCommand ...: --download\n" +
					"Description: Download a 4K Word (8KB) ROM image from the 41CL\n" +
					"Summary ...: --download filename serial-port baud-rate\n" +
					"Argument #1: filename of the ROM image\n" +
					"Argument #2: serial communication port, valid values are COM[*] or /dev/tty[*]\n" +
					"Argument #3: baud rate, valid values are: 1200, 2400, 4800, 9600\n" +
					"Windows ex.: java -jar clupdate-1.1.0.jar --download ROM_IMG.ROM COM11 4800\n" +
					"Linux   ex.: java -jar clupdate-1.1.0.jar --download ROM_IMG.ROM /dev/ttyUSB0 9600\n" +
					"macOS   ex.: java -jar clupdate-1.1.0.jar --download ROM_IMG.ROM /dev/tty.usbserial 4800";
	/**
	 * The command token plus the file name, port name and baud rate, at indexes 1 to 3.
	 */
	public static final int OPTION_ARGC = 4;
    public static final int OPTION_CMD_INDEX = 0;
    public static final int OPTION_FILE_INDEX = 1;
    public static final int OPTION_PORT_INDEX = 2;
    public static final int OPTION_SPEED_INDEX = 3;
    
	/**
	 * Command logger.
	 */
	private static final Logger logger
		= LogManager.getLogger (DownloadCommand.class);

	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Constructor
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * Initializes object's internals.
     * It sets command options and sets help message.
     */
    public DownloadCommand() {
		super (OPTION_ARGC, CliContextKeys.ARGUMENTS, OPTION_CMD,
				OPTION_CMD_INDEX, OPTION_HELP_SHORT, logger);
		assert logger != null;
	}
	
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// AbstractCommand
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
    protected boolean executeImpl(final String[] inArgs) throws Exception {
    	final String METHOD_NAME = "executeImpl";
		assert inArgs != null;
		assert inArgs[OPTION_FILE_INDEX] != null;
		assert inArgs[OPTION_PORT_INDEX] != null;
		assert inArgs[OPTION_SPEED_INDEX] != null;

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}
        
		// The parameters are echoed to the console and logged before any of them is checked.
		String parms = FormatUtil.parm("fileName", inArgs[OPTION_FILE_INDEX]) +
				FormatUtil.parm("portName", inArgs[OPTION_PORT_INDEX]) +
				FormatUtil.parm("baudRate", inArgs[OPTION_SPEED_INDEX]);
		System.out.print(FormatUtil.header(OPTION_CMD) + parms);
		if (logger.isInfoEnabled()) {
			logger.info(FormatUtil.action(METHOD_NAME, "parameter(s)", parms));
		}

    	boolean result = true;
        final String fileName = inArgs[OPTION_FILE_INDEX];
        final String portName = inArgs[OPTION_PORT_INDEX]; 
        BaudRate br = BaudRate.parse(inArgs[OPTION_SPEED_INDEX]);
        // The rate is checked before the port object is created, so a bad rate never opens the
        // port.
        if (br == BaudRate.INVALID) {
        	throw new InvalidBaudRateException(
        			OPTION_CMD + " : baud rate is " + inArgs[OPTION_SPEED_INDEX]);
        }
        SerialPort sp =  new SerialPortJSerialCommImpl(portName, br.value());
        if (sp.open()) {
        	System.out.print(FormatUtil.header("Serial") +
					portName + " opened.");
        } else {
        	// Thrown before the exit handler is installed and outside the try, so the finally
        	// block's close and uninstall do not run in this case.
        	throw new CommunicationException(
        			OPTION_CMD + " : failed to open serial port " + portName);
        }
        // CTRL-C handler, installed for the duration of the transfer.
        final ExitRequestHandler exitRequestHandler =
        		new ExitRequestHandler(5000L, 2000L, 30000L);
        // Installed only after the port has opened; from here on, the finally block below always
        // uninstalls it.
        exitRequestHandler.install();
        try {
        	// The exit handler is passed to the protocol, so a CTRL-C during the wait reaches the
        	// transfer.
        	final SerialProtocol sProtocol = new SerialProtocol(sp,
            		Value.REQUEST_TIMEOUT_MS, Value.RESPONSE_TIMEOUT_MS, Value.PAGE_TIMEOUT_MS,
            		Value.FILE_TIMEOUT_MS, Value.SKIP_FILE_WAIT_AFTER_SENT_MS, exitRequestHandler);
        	final byte[] imageBuffer = sProtocol.waitForImageFile();
        	// A null buffer means no image arrived; nothing is written and the command still
        	// returns true.
        	if (imageBuffer != null) {
        		if (logger.isDebugEnabled()) {
        			logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:Before",
        				String.format("[ %s]",
        						ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));
        		}
            	// Swaps in place, so the file written and the YCRC below both use the swapped
            	// order. The two debug dumps show the buffer before and after the swap.
            	ByteUtil.swapBytes(imageBuffer);
            	if (logger.isDebugEnabled()) {
					logger.debug(FormatUtil.action(METHOD_NAME, "swapBytes:After ",
						String.format("[ %s]",
								ByteUtil.toAsciiHex(imageBuffer, imageBuffer.length))));
				}
        		System.out.print(
        				FormatUtil.file(fileName, "saving ..."));
        		FileUtil.write(imageBuffer, fileName);
        		System.out.print(" done");
        		CRC crc = new YCRC();
        		// The CRC is computed over the same bytes that were just written to disk.
        		final int ycrc = crc.calculate(imageBuffer);
        		System.out.format(" [YCRC=0x%08X]", ycrc);
        		if (logger.isInfoEnabled()) {
        			logger.info(FormatUtil.action(METHOD_NAME, "fileSaved",
        				String.format("[fileName: %s] [YCRC: 0x%08X]", fileName, ycrc)));
        		}
            }
        } catch (final AbortException ae) {
            // Do nothing.
        } finally {
            // Runs on success, on an AbortException and on any other exception. An AbortException
            // caught above ends the transfer quietly and leaves result true. Here the port is
            // closed, a pending abort is acknowledged, and the handler is uninstalled before the
            // closed message is printed.
            sp.close();
            if (exitRequestHandler.isAbortRequested()) {
            	exitRequestHandler.abortHandled();
            }
            exitRequestHandler.uninstall();
			System.out.print(FormatUtil.header("Serial") +
					portName + " closed.");
		}
		

		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns",
					FormatUtil.commandReturn(result)));
		}

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}

        // Always true when the method returns normally; failures leave through exceptions.
        return result;
    }
}
