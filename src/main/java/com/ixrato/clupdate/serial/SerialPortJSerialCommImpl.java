/*
 * Adapts a jSerialComm port to the serial port contract. The constructor looks the port up by name
 * and sets 8 data bits, 1 stop bit, no parity, no flow control and fixed timeouts, but leaves the
 * port closed. open and close then call jSerialComm's openPort and closePort. Every read and write
 * first asks jSerialComm whether the port is open. If it is not, the call returns 0 with a
 * warning; otherwise it passes the count jSerialComm reports straight back. clearInputBuffer
 * drains pending input through the class's own readBytes.
 */
package com.ixrato.clupdate.serial;

import com.ixrato.clupdate.tools.ByRef;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SerialPortJSerialCommImpl implements SerialPort{
	private static final Logger logger = LogManager.getLogger(SerialPortJSerialCommImpl.class);

	/**
	 * The only state; all open, closed and availability answers come from this object rather than
	 * a local flag.
	 */
	private com.fazecast.jSerialComm.SerialPort port;

	/**
	 * Creates a serial port instance (8 data bits, 1 stop bit, no parity, no flow control).
	 *
	 * The created object is in 'connection closed' state.
	 *
	 * @param portName
	 *     the system name of the serial port.<br/>
	 *
	 * @param baudRate
	 *     the baud rate, one of the {@link BaudRate} values.<br/>
	 */
	public SerialPortJSerialCommImpl(final String portName, final int baudRate) {
		assert logger != null;
		assert portName != null;
		// The baud rate must match one of the BaudRate values, checked only when assertions are
		// enabled; for example 9600 passes, while 0 or 9601 map to INVALID.
		assert BaudRate.parse(baudRate) != BaudRate.INVALID;

		port = com.fazecast.jSerialComm.SerialPort.getCommPort(portName);
		assert port != null;

		port.setComPortParameters(baudRate, 8, 1, com.fazecast.jSerialComm.SerialPort.NO_PARITY);
		port.setFlowControl(com.fazecast.jSerialComm.SerialPort.FLOW_CONTROL_DISABLED);
		// The first argument is the timeout mode, passed to jSerialComm as is; read and write
		// timeouts are both 5000, which jSerialComm takes in milliseconds.
		port.setComPortTimeouts(4352, 5000, 5000);
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action("ctor", "parameter(s)",
					FormatUtil.parm("portName", portName) + FormatUtil.parm("baudRate", Integer.toString(baudRate))));
		}
	}

	/**
	 * Exposes the wrapped jSerialComm port, so a caller can configure or use it outside this
	 * class.
	 */
	public com.fazecast.jSerialComm.SerialPort getSerialPort() {
		return port;
	}

	// --- SerialPort Interface implementation ---
	@Override
	@SuppressWarnings("squid:S2228") // Console logging should not be used
	public boolean open() {
		final String METHOD_NAME = "open";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		// Stays true when the port is already open; otherwise it is whatever openPort returns.
		boolean result = true;
		if (!port.isOpen()) {
			result = port.openPort();
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn(FormatUtil.action(METHOD_NAME, "Warning", "port is already opened"));
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", result ? "true (opened)" :  "false (failed to open)"));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
		return result;
	}

	@Override
	@SuppressWarnings("squid:S2228") // Console logging should not be used
	public boolean close() {
		final String METHOD_NAME = "close";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		boolean result = true;
		if (port.isOpen()) {
			// Wait a while before closing the port.
			try {
				// Waits 2000 ms before each close of an open port, so such a close normally blocks
				// about two seconds.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// Restores the interrupt flag the sleep cleared, then goes on to close the port
				// anyway.
				Thread.currentThread().interrupt();
			}
			result = port.closePort();
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn(FormatUtil.action(METHOD_NAME, "Warning", "port is already closed"));
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", result ? "true (closed)" :  "false (failed to close)"));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
		return result;
	}

	@Override
	public boolean isOpen() {
		return port.isOpen();
	}

	@Override
	@SuppressWarnings("squid:S2228") // Console logging should not be used
	public void clearInputBuffer() {
		final String METHOD_NAME = "clearInputBuffer";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		// Clear the buffer
		byte[] buffer = new byte[256];
		// Reads in 256-byte chunks until jSerialComm reports no bytes available; for example, 600
		// pending bytes take three passes of 256, 256 and 88 if each read takes all it can.
		while (port.bytesAvailable() > 0) {
			// Read the remaining data from the serial port
			readBytes(buffer, buffer.length);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "info", "input buffer cleared"));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
	}

	@Override
	@SuppressWarnings("squid:S2228") // Console logging should not be used
	public int readByte(ByRef<Byte> output){
		assert output != null;
		final String METHOD_NAME = "readByte";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		// The count from jSerialComm is returned unchanged, and output is set only when that count
		// is positive.
		int result = 0;
		if (port.isOpen()) {
			byte[] buffer = new byte[1];
			result = port.readBytes(buffer, 1);
			if (result > 0) {
				output.value = buffer[0];
			}
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn(FormatUtil.action(METHOD_NAME, "Warning", "read failed, port is closed"));
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns",
					String.format("[read: %d byte]", result) + ((result == 0) ? "" : String.format(" [value: 0x%02X]", output.value))
					));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
		return result;
	}

	@Override
	@SuppressWarnings("squid:S2228") // Console logging should not be used
	public int readBytes(byte[] buffer, int length) {
		assert buffer != null;
		assert length > 0;
		assert length <= buffer.length;
		final String METHOD_NAME = "readBytes";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "parameter(s)", FormatUtil.parm("length", Integer.toString(length))));
		}

		// Read response from the serial port
		int result = 0;
		// Reads into buffer from index 0 and returns jSerialComm's count unchanged; how long the
		// call waits depends on the timeouts set in the constructor.
		if (port.isOpen()) {
			// Read the byte on the opened connection only!
			result = port.readBytes(buffer, length);
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn(FormatUtil.action(METHOD_NAME, "Warning", "read failed, port is closed"));
			}
		}
		if (logger.isDebugEnabled()) {
			// Only the first result bytes are hex-dumped; a zero count logs an empty list.
			logger.debug(FormatUtil.action(METHOD_NAME, "returns",
					String.format("[read: %d bytes] [ %s]",
							result,
							((result == 0) ? "" : ByteUtil.toAsciiHex(buffer, result))
							)
							)
					);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
		return result;
	}

	@Override
	@SuppressWarnings("squid:S2228") // Console logging should not be used
	public int writeByte(byte value) {
		final String METHOD_NAME = "writeByte";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		int result = 0;
		if (port.isOpen()) {
			// Write the byte on the opened connection only!
			byte[] buffer = {value};
			// The byte is sent as a one-element array, the same call writeBytes makes.
			result = port.writeBytes(buffer, buffer.length);
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn(FormatUtil.action(METHOD_NAME, "Warning", "write failed, port is closed"));
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns",
					String.format("[write: %d byte]", result) + ((result == 0) ? "" : String.format(" [value: 0x%02X]", value))
					));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
		return result;
	}

	@Override
	@SuppressWarnings("squid:S2228") // Console logging should not be used
	public int writeBytes(byte[] buffer, int length) {
		assert buffer != null;
		assert length > 0;
		assert length <= buffer.length;
		final String METHOD_NAME = "writeBytes";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "parameter(s)", FormatUtil.parm("length", Integer.toString(length))));
		}

		int result = 0;
		// Writes the first length bytes of buffer; the count jSerialComm reports is returned, or 0
		// when the port is closed.
		if (port.isOpen()) {
			// Write the bytes on the opened connection only!
			result = port.writeBytes(buffer, length);
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn(FormatUtil.action(METHOD_NAME, "Warning", "write failed, port is closed"));
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns",
					String.format("[write: %d bytes] [ %s]",
							result,
							((result == 0) ? "" : ByteUtil.toAsciiHex(buffer, result))
							)
					));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
		return result;
	}
}
