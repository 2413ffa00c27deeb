/*
 * Handles `--simulator` by driving a real serial port with the controller side of the update
 * protocol, to imitate a 41CL. `execute` checks that the first argument is the option and that
 * exactly three values follow, then `doCommand` parses the board type and baud rate. It opens a
 * jSerialComm port wrapped in a logging decorator and builds a `SerialProtocol` from the timeout
 * constants and the shared exit handler. That protocol drives a `ProtocolHandlerFacade` with a
 * controller chain for the board's generation. The port is closed in a `finally` block whether or
 * not the run succeeds.
 */
package com.ixrato.clupdate.cli;

import com.ixrato.clupdate.constant.Board;
import com.ixrato.clupdate.constant.BoardGeneration;
import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.crc.CRC;
import com.ixrato.clupdate.exception.InvalidBaudRateException;
import com.ixrato.clupdate.exception.InvalidBoardException;
import com.ixrato.clupdate.exception.MissingArgumentException;
import com.ixrato.clupdate.exception.TooManyArgumentsException;
import com.ixrato.clupdate.protocol.ProtocolCommandFactory;
import com.ixrato.clupdate.protocol.ProtocolHandlerFacade;
import com.ixrato.clupdate.serial.BaudRate;
import com.ixrato.clupdate.serial.SerialPort;
import com.ixrato.clupdate.serial.SerialPortJSerialCommImpl;
import com.ixrato.clupdate.serial.SerialPortLoggerDecorator;
import com.ixrato.clupdate.serial.SerialProtocol;
import com.ixrato.clupdate.tools.ExitRequestHandler;
import com.ixrato.clupdate.tools.FormatUtil;

import javax.naming.CommunicationException;

import org.apache.commons.chain.Command;
import org.apache.commons.chain.Context;

public class SimulatorCommand implements Command {

	public static final String OPTION_CMD   = "--simulator";
	public static final String OPTION_HELP_SHORT = "--simulator boardType serialPort baudRate";
	public static final String OPTION_HELP_LONG  = "--simulator boardType serialPort baudRate       | simulate 41CL update behaviour";
	public static final String OPTION_NAME  = "simulator";
	public static final String OPTION_MANUAL        =
"\n" +
"Command ...: --simulator\n" +
"Description: run a set of pre-determined actions a 41CL would do in a automatic update scenario\n" +
"Summary ...: --simulator boardType serialPort baudRate\n" +
"Argument #1: board type, valid values are: 1, 2, 3, 4, 5  [1=beta, 2=v2, 3=v3, 4=v4 & 5=v5 boards]\n" +
"Argument #2: serial communication port, valid values are COM[*] or /dev/tty[*]\n" +
"Argument #3: baud rate, valid values are: 1200, 2400, 4800, 9600\n" +
"Windows ex.: java -jar clupdate-1.1.0.jar --simulator 4 COM2 4800\n" +
"Linux   ex.: java -jar clupdate-1.1.0.jar --simulator 3 /dev/ttyUSB0 4800\n" +
"macOS   ex.: java -jar clupdate-1.1.0.jar --simulator 2 /dev/tty.usbserial 2400" +
"";

	/**
	 * Four tokens: the option itself plus board, port and baud rate, at indexes 1 to 3.
	 */
	public static final int OPTION_ARGC        = 4;
	public static final int OPTION_CMD_INDEX   = 0;
	public static final int OPTION_BOARD_INDEX = 1;
	public static final int OPTION_PORT_INDEX  = 2;
	public static final int OPTION_SPEED_INDEX = 3;

	/**
	 * Passed on unchanged to the controller chain built in `doCommand`.
	 */
	private final CRC crc;
	private final ExitRequestHandler exitRequestHandler;

	public SimulatorCommand(CRC crc,ExitRequestHandler exitRequestHandler) {
		assert crc != null;
		assert exitRequestHandler != null;

		this.crc = crc;
		this.exitRequestHandler = exitRequestHandler;
	}

	@Override
	public boolean execute(Context context) throws Exception {
		assert context != null;

		String[] args = (String[]) context.get(CliContextKeys.ARGUMENTS);

		// Matching ignores case, so "--SIMULATOR" is accepted; null or empty arguments fall
		// through to false, which in Commons Chain lets the next command in the chain try.
		if ((args != null) && (args.length > 0) && (OPTION_CMD.equalsIgnoreCase(args[0]))) {
			// For example, "--simulator 4 COM2" has length 3 < 4 and fails with the short usage
			// text as its message.
			if (args.length < OPTION_ARGC) {
				throw new MissingArgumentException(SimulatorCommand.OPTION_HELP_SHORT);
			} else {
				if (args.length > OPTION_ARGC) {
					// The message rebuilds the whole command line with a trailing space, e.g.
					// "--simulator 4 COM2 4800 x ".
					StringBuffer sb = new StringBuffer();
					if (args != null) {
						for (String arg:args) {
							sb.append(arg).append(" ");
						}
					}
					throw new TooManyArgumentsException(sb.toString());
				} else {
					return doCommand(args);
				}
			}
		} else {
			// not my job
			return false;
		}
	}

	private boolean doCommand(String[] args) throws Exception {

		assert args != null;

		// The port name is not checked here; a bad name only surfaces when `open()` fails below.
		final Board board = Board.parse(args[OPTION_BOARD_INDEX]);
		final String portName = args[OPTION_PORT_INDEX];
		final BaudRate baudRate = BaudRate.parse(args[OPTION_SPEED_INDEX]);
        // The board is checked before the baud rate, so when both are invalid the board error is
        // the one thrown.
        if (board == Board.UNKNOW) {
            throw new InvalidBoardException(OPTION_CMD + " : board type is " + args[OPTION_BOARD_INDEX]);
        }
        if (baudRate == BaudRate.INVALID) {
			throw new InvalidBaudRateException(OPTION_CMD + " : baud rate is " + args[OPTION_SPEED_INDEX]);
		}

		// The start banner is printed only after both arguments have been validated.
		System.out.print(FormatUtil.header("Option","41CL "+board.name()+" simulator started ..."));

		final BoardGeneration boardGeneration = BoardGeneration.parse(board);
		// The jSerialComm port is wrapped in a logging decorator, given "serial.log" and the
		// option name.
		SerialPort serialPort = new SerialPortLoggerDecorator(new SerialPortJSerialCommImpl(portName, baudRate.value()), "serial.log", OPTION_NAME);
		// Throwing before the `try` means `close()` is only ever called on a port that actually
		// opened.
		if (!serialPort.open()) {
			throw new CommunicationException(OPTION_CMD + " : failed to open serial port " + portName);
		} else {
			try {
				System.out.print(FormatUtil.header("Serial") + portName + " opened at " + baudRate.value() + " baud.");
				SerialProtocol serialProtocol = new SerialProtocol(serialPort, Value.REQUEST_TIMEOUT_MS, Value.RESPONSE_TIMEOUT_MS, Value.PAGE_TIMEOUT_MS, Value.FILE_TIMEOUT_MS, Value.SKIP_FILE_WAIT_AFTER_SENT_MS, exitRequestHandler);
				// Here the controller gets the fixed value 3 in the slot where `TestCommand`
				// passes the user's test pattern.
				ProtocolHandlerFacade protocolHandlerFacade = new ProtocolHandlerFacade(serialProtocol,
						ProtocolCommandFactory.createController(serialProtocol, boardGeneration,3,0L,crc));
				protocolHandlerFacade.execute(ProtocolCommandFactory.createControllerContext());
			} finally {
				serialPort.close();
				System.out.print(FormatUtil.header("Serial") + portName + " closed.");
				System.out.print(FormatUtil.header("Option","41CL "+board.name()+" simulator completed."));
			}
		}

		// Returning true tells the chain the option was handled, so processing stops here.
		return true;
	}
}
