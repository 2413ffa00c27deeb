/*
 * Implements the serial port contract in memory over two byte ring buffers. Reads take bytes from
 * the input buffer and writes append to the output buffer, so another component can feed in
 * traffic and inspect what was sent. A single opened flag, set by open and cleared by close, gates
 * every read and write. While it is false, those calls log a warning and return 0 without touching
 * the buffers. clearInputBuffer is the exception and discards input in either state. None of the
 * methods throw IOException.
 */
package com.ixrato.clupdate.serial;

import com.ixrato.clupdate.tools.ByRef;
import com.ixrato.clupdate.tools.ByteRingBuffer;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.FormatUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SerialPortBufferImpl implements SerialPort {
	private static final Logger logger = LogManager.getLogger(SerialPortBufferImpl.class);

	/**
	 * Package-private state shared by all methods; it starts false and only open and close change
	 * it.
	 */
	boolean opened;
	/**
	 * Source of every read and the target of clearInputBuffer.
	 */
	ByteRingBuffer inputByteBuffer;
	/**
	 * Destination of every write; nothing in this class reads it back.
	 */
	ByteRingBuffer outputByteBuffer;

	/**
	 * Create a serial port backed by byte ring buffers.
	 *
	 * The created object is in 'port closed' state.
	 *
	 * @param inputByteBuffer
	 *     the buffer the port reads from.<br/>
	 *
	 * @param outputByteBuffer
	 *     the buffer the port writes to.<br/>
	 */
	public SerialPortBufferImpl(final ByteRingBuffer inputByteBuffer, final ByteRingBuffer outputByteBuffer) {
		assert logger != null;
		assert inputByteBuffer != null;
		assert outputByteBuffer != null;
		this.inputByteBuffer = inputByteBuffer;
		this.outputByteBuffer = outputByteBuffer;
		// A new port starts closed, so reads and writes return 0 until open is called.
		opened = false;
	}

	// --- SerialPort Interface implementation ---
	@Override
	@SuppressWarnings("squid:S2228") // Console logging should not be used
	public boolean open() {
		final String METHOD_NAME = "open";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		// Always true: opening an already open port only logs a warning.
		boolean result = true;
		if (!opened) {
			opened = true;
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn(FormatUtil.action(METHOD_NAME, "Warning", "port is already opened"));
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", "true (opened)"));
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

		// Like open, close reports true even when the port was already closed.
		boolean result = true;
		if (opened) {
			opened = false;
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn(FormatUtil.action(METHOD_NAME, "Warning", "port is already closed"));
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", "true (closed)"));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
		return result;
	}

	@Override
	public boolean isOpen() {
		return opened;
	}


	@Override
	@SuppressWarnings("squid:S2228") // Console logging should not be used
	public void clearInputBuffer() {
		final String METHOD_NAME = "clearInputBuffer";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		// Discards exactly the number of bytes currently held, and does so whether or not the port
		// is open.
		inputByteBuffer.discard(inputByteBuffer.getUsed());
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "info", "input buffer cleared"));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
	}

	@Override
	@SuppressWarnings("squid:S2228") // Console logging should not be used
	public int readByte(ByRef<Byte> output) {
		assert output != null;
		final String METHOD_NAME = "readByte";
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		// Stays 0 when the port is closed, so output.value is left as it was.
		int result = 0;
		if (opened) {
			// Reads through a one-byte array because the ring buffer works on arrays; output is
			// set only when a byte actually came back.
			byte[] buffer = new byte[1];
			result = inputByteBuffer.read(buffer, 0, 1);
			if (result > 0) {
				output.value = buffer[0];
			}
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn(FormatUtil.action(METHOD_NAME, "Warning", "read failed, port is closed"));
			}
		}
		if (logger.isDebugEnabled()) {
			// The value is appended only for a non-zero count, so an empty read never prints the
			// untouched output.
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

		// The count from the ring buffer read, filling buffer from index 0, is returned unchanged;
		// it is 0 when the port is closed.
		int result = 0;
		if (opened) {
			// Read the byte on the opened connection only!
			result = inputByteBuffer.read(buffer, 0, length);
		} else {
			if (logger.isWarnEnabled()) {
				logger.warn(FormatUtil.action(METHOD_NAME, "Warning", "read failed, port is closed"));
			}
		}
		if (logger.isDebugEnabled()) {
			// Only the first result bytes are hex-dumped, so bytes past the read count stay out of
			// the log.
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
		if (opened) {
			// Wrapped in a one-element array so the single byte goes through the same array write
			// as writeBytes.
			byte[] buffer = {value};
			// Write the byte on the opened connection only!
			result = outputByteBuffer.write(buffer, 0, buffer.length);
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

		// Writes the first length bytes of buffer into the output ring buffer and returns the
		// count it reports, or 0 when closed.
		int result = 0;
		if (opened) {
			// Write the bytes on the opened connection only!
			result = outputByteBuffer.write(buffer, 0, length);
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
