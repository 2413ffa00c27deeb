/*
 * Runs a serial slave session that answers import and export requests from the connected device.
 * Unlike the other commands, it implements Command directly. execute reads the command line from
 * the context, checks the option and argument count itself, and passes a matching line to
 * doCommand. doCommand validates the baud rate, opens the port, and wraps a SerialProtocol in a
 * ProtocolHandlerFacade with the import/export slave commands. It runs the facade until it returns
 * and then closes the port. The CRC calculator and CTRL-C handler are injected once and reused for
 * every run.
 */
package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.crc.CRC;
import com.ixrato.clupdate.exception.InvalidBaudRateException;
import com.ixrato.clupdate.exception.MissingArgumentException;
import com.ixrato.clupdate.exception.TooManyArgumentsException;
import com.ixrato.clupdate.protocol.ProtocolCommandFactory;
import com.ixrato.clupdate.protocol.ProtocolHandlerFacade;
import com.ixrato.clupdate.serial.BaudRate;
import com.ixrato.clupdate.serial.SerialPort;
import com.ixrato.clupdate.serial.SerialPortJSerialCommImpl;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ExitRequestHandler;
import com.ixrato.clupdate.tools.FormatUtil;

import javax.naming.CommunicationException;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

/**
 * Import/export command support.
 * When started, clupdate listens on the serial port for Import (PGIMP)
 * and Export (PGEXP) commands from a connected 41CL and transfers
 * ROM images from/to the current folder.
 */
public class ImpExpCommand implements Command {
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Data
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

	/** 
	 * Declare commands options and associated configuration data.
	 * Configuration settings are used to launch this command.
	 */
	public static final String OPTION_CMD = "--impexp";
	public static final String OPTION_HELP_SHORT = "--impexp serial-port baud-rate";
	public static final String OPTION_HELP_LONG = "--impexp    serial-port baud-rate" +
			"               | import/export flash content";
	public static final String OPTION_NAME = "impexp";
	public static final String OPTION_MANUAL = "\nCommand ...: --impexp\n" +
			"Description: Import/export from/to connected 41CL ROM images to the current folder. " +
			"(CL: PGEXP & PGIMP functions used)\n" +
			"Summary ...: --impexp serial-port baud-rate\n" +
			"Argument #1: serial communication port, valid values are COM[*] or /dev/tty[*]\n" +
			"Argument #2: baud rate, valid values are: 1200, 2400, 4800, 9600\n" +
			"Windows ex.: zip file: java -jar clupdate-1.1.0.jar --impexp COM2 4800\n" +
			"Linux   ex.:   folder: java -jar clupdate-1.1.0.jar --impexp /dev/ttyUSB0 9600\n" +
			"macOS   ex.: zip file: java -jar clupdate-1.1.0.jar --impexp /dev/tty.usbserial 9600";
    /**
     * The command token plus the port name and baud rate.
     */
    public static final int OPTION_ARGC = 3;
    public static final int OPTION_CMD_INDEX = 0;
    public static final int OPTION_PORT_INDEX = 1;
    public static final int OPTION_SPEED_INDEX = 2;
    
    /**
	 * CRC calculator.
	 */
	private final CRC crc;
	
	/**
	 * CTRL-C management object.
	 */
	private final ExitRequestHandler exitRequestHandler;
	
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Constructor
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    /**
     * Initializes object's internals.
     * @param inCrc CRC calculator to use.
     * @param inExitRequestHandler CTRL-C handler to use.
     */
    public ImpExpCommand(final CRC inCrc, final ExitRequestHandler inExitRequestHandler) {
		assert inCrc != null;
		assert inExitRequestHandler != null;

		// Both are kept for the object's lifetime: the CRC goes to the slave command set, and the
		// handler goes to each SerialProtocol.
		crc = inCrc;
		exitRequestHandler = inExitRequestHandler;
	}
	
    // ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++
	// Command implementation
	// ++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    @Override
	public boolean execute(final Context inCtx) throws Exception {
		assert inCtx != null;

		// This class does its own argument checks, reading the command line stored under
		// CliContextKeys.ARGUMENTS. A null or empty array returns false so another command can
		// claim it.
		final String[] cliParms = (String[]) inCtx.get(CliContextKeys.ARGUMENTS);
        // A null or empty argument array is not an error here; returning false lets the chain try
        // its next command.
        if (cliParms != null && cliParms.length > 0) {
        	// The option match ignores case, so "--IMPEXP" is accepted. Any other first token
        	// declines with false before the argument count is checked.
        	if (!OPTION_CMD.equalsIgnoreCase(cliParms[OPTION_CMD_INDEX]))
                return false;
        	else if (cliParms.length < OPTION_ARGC) {
        		// Once the option has matched, too few arguments, e.g. "--impexp COM2", is an
        		// error rather than a decline.
        		throw new MissingArgumentException(OPTION_HELP_SHORT);
        	} else if (cliParms.length > OPTION_ARGC) {
        		// The whole command line, joined with single spaces, becomes the exception
        		// message.
        		StringBuffer sb = new StringBuffer();
        		if (cliParms != null) {
        			for (String s : cliParms) {
        				sb.append(s).append(" ");
        			}
        		}
            	throw new TooManyArgumentsException(sb.toString());
        	} else {
        		// Returns whatever doCommand returns, which is true unless it throws.
        		return doCommand(cliParms);
            }
        }
        return false;
    }
    
    private boolean doCommand(final String[] cliParms) throws Exception {
    	assert cliParms != null;
    	final String portName = cliParms[OPTION_PORT_INDEX];
        BaudRate baudRate = BaudRate.parse(cliParms[OPTION_SPEED_INDEX]);
        
        // The started header is printed before the baud rate check, so it also appears when the
        // rate is rejected.
        System.out.print(FormatUtil.header("Command", OPTION_CMD + " started ..."));
        
        if (baudRate == BaudRate.INVALID) {
        	throw new InvalidBaudRateException(
        		OPTION_CMD + " : baud rate is " + cliParms[OPTION_SPEED_INDEX]);
        }
        final SerialPort sp = new SerialPortJSerialCommImpl(portName, baudRate.value());
        if (!sp.open()) {
        	// Thrown before the try block, so the finally block's close and status lines do not
        	// run when the port never opened.
        	throw new CommunicationException(
        		OPTION_CMD + " : failed to open serial port " + portName);
        }
        try {
        	System.out.print(FormatUtil.header("Serial") + portName +
					" opened at " + baudRate.value() + " baud.");
        	System.out.print(FormatUtil.header("Waiting", "for 41CL commands ..."));
            final SerialProtocol sProtocol = new SerialProtocol(sp, Value.REQUEST_TIMEOUT_MS, Value.RESPONSE_TIMEOUT_MS,
            		Value.PAGE_TIMEOUT_MS, Value.FILE_TIMEOUT_MS, Value.SKIP_FILE_WAIT_AFTER_SENT_MS, exitRequestHandler);
            final ProtocolHandlerFacade protocolHandlerFacade = new ProtocolHandlerFacade(
            		sProtocol, ProtocolCommandFactory.createImportExportSlave(sProtocol, crc));
            // Blocks until the slave session ends, either normally or through an abort seen via
            // the shared exit handler.
            protocolHandlerFacade.execute(ProtocolCommandFactory.createSlaveContext());
        } finally {
				// Runs on any exit from the try. The status line reads "aborted." when the handler
				// reports an abort request and "completed." otherwise.
				sp.close();
				System.out.print(FormatUtil.header("Serial") + portName + " closed.");
				System.out.print(FormatUtil.header("Command", OPTION_CMD +
						(!exitRequestHandler.isAbortRequested() ? " completed." : " aborted.")));
		}
		// Abort request processing ends here.
		exitRequestHandler.abortHandled();
		// Reached only when the session returned without an exception; in that case abortHandled
		// has just been called, whether or not an abort was requested.
		return true;
    }
    
}
