package com.ixrato.clupdate.serial;

import com.ixrato.clupdate.tools.ByRef;

import java.io.IOException;

/**
 * Byte-level access to a serial link. Counts returned by read and write are the bytes actually
 * transferred and may be less than requested. A 0 count means nothing moved. Callers must check
 * the count before using an out parameter or buffer content. open and close report success as a
 * boolean. The implementations shown return true when the port is already in the requested state.
 */
public interface SerialPort {
	/**
	 * Open the serial port
	 *
	 * @return
	 *     boolean success: success = true, false otherwise
	 *
	 * @throws IOException
	 *     Port is closed or in failure state
	 */
	public boolean open() throws IOException;
	/**
	 * Close the serial port
	 *
	 * @return
	 *     boolean success: success = true, false otherwise
	 *
	 * @throws IOException
	 *     Port is opened or in failure state
	 */
	public boolean close() throws IOException;
	/**
	 * Check if the serial port is opened or closed
	 *
	 * @return
	 *     boolean success: boolean = true (opened), false otherwise
	 */
	public boolean isOpen();
	/**
	 * Clear input buffer
	 *
	 */
	public void clearInputBuffer();
	/**
	 * Read a byte from the input buffer
	 *
	 * @param value
	 *     out parameter containing a byte value (only if return = 1).
	 *
	 * @return
	 *     int: number of bytes actually read
	 *
	 * @throws IOException
	 *     Port is closed or in failure state
	 *     Read operation failed
	 */
	public int readByte(ByRef<Byte> value) throws IOException;
	/**
	 * Read number of bytes from the input buffer
	 *
	 * @param buffer
	 *     out parameter containing the byte values
	 *
	 * @param length
	 *     the length to read
	 *
	 * @return
	 *     int: number of bytes actually read
	 *
	 * @throws IOException
	 *     Port is closed or in failure state
	 *     Read operation failed
	 */
	public int readBytes(byte[] buffer, int length) throws IOException;
	/**
	 * Write a byte to the serial port
	 *
	 * @param value
	 *     The byte value to send
	 *
	 * @return
	 *     int: number of bytes actually written
	 *
	 * @throws IOException
	 *     Port is closed or in failure state
	 *     Write operation failed
	 */
	public int writeByte(byte value) throws IOException;
	/**
	 * Write a number of bytes to the serial port
	 *
	 * @param buffer
	 *     The byte values to send
	 *
	 * @param length
	 *     the length to write (from the first byte to send in buffer)
	 *
	 * @return
	 *     int: number of bytes actually written
	 *
	 * @throws IOException
	 *     Port is closed or in failure state
	 *     Write operation failed
	 */
	public int writeBytes(byte[] buffer, int length) throws IOException;
}
