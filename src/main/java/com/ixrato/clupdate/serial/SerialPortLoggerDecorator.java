/*
 * Wraps another serial port and appends a text trace of each open, close, read and write, with its
 * arguments and result, to a file in the working directory. Every call is passed through
 * unchanged. The file writer is opened in the constructor, closed and cleared by close, and
 * recreated by open. After a close, the port must therefore be opened again before any logged read
 * or write. isOpen and clearInputBuffer are passed through without logging.
 */
package com.ixrato.clupdate.serial;

import com.ixrato.clupdate.tools.ByRef;

import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;

public class SerialPortLoggerDecorator implements SerialPort {
	private final SerialPort serialPort;
	private final String filename;
	private final String filepath;
	private FileWriter fileWriter;

	/**
	 * Creates a serial port logger decorator instance.
	 *
	 * @param serialPort
	 *     the decorated serial port.
	 *
	 * @param filename
	 *     the name of the file used for logging, in the current directory (appended to).
	 *
	 * @param openTag
	 *     a text written to the file on creation. Can be null.
	 *
	 * @throws IOException
	 *     if the log file could not be opened or written
	 */
	public SerialPortLoggerDecorator(final SerialPort serialPort, final String filename, final String openTag) throws IOException {
		assert serialPort != null;
		assert filename != null;
		this.serialPort = serialPort;
		this.filename = filename;
		// The directory is resolved once, here, so every reopen targets the same file.
		filepath = Paths.get(".").toAbsolutePath().normalize().toString();
		// The true flag appends, so earlier traces in the same file are kept.
		fileWriter = new FileWriter(filepath + "/" + this.filename, true);
		if (openTag != null) {
			fileWriter.write(String.format("\n==========\n\n[%s]", openTag));
		}
	}

	@Override
	public boolean open() throws IOException {
		// close() releases the writer, so a port opened again appends to the same file anew.
		if (fileWriter == null) {
			fileWriter = new FileWriter(filepath + "/" + this.filename, true);
		}
		fileWriter.write("\nserialPort.open() - enter");
		boolean result = serialPort.open();
		fileWriter.write(String.format(" / leave [result: %b]", result));
		fileWriter.flush();
		return result;
	}

	@Override
	public boolean close() throws IOException {
		fileWriter.write("\nserialPort.close() - enter");
		boolean result = serialPort.close();
		fileWriter.write(String.format(" / leave [result: %b]", result));
		fileWriter.flush();
		// The writer is closed after the final flush and set to null, which is what open checks
		// before reopening it.
		fileWriter.close();
		fileWriter = null;
		return result;
	}

	@Override
	public boolean isOpen() {
		return serialPort.isOpen();
	}

	@Override
	public void clearInputBuffer() {
		serialPort.clearInputBuffer();
	}

	@Override
	public int readByte(ByRef<Byte> output) throws IOException {
		fileWriter.write("\nserialPort.readByte(ByRef<Byte>) - enter");
		int bytesRead = serialPort.readByte(output);
		// The value is logged whatever the count, so a read of 0 shows whatever output held before
		// the call.
		fileWriter.write(String.format("/ leave [return: %d, value: 0x%02X]", bytesRead, output.value));
		fileWriter.flush();
		return bytesRead;
	}

	@Override
	public int readBytes(byte[] buffer, int length) throws IOException {
		fileWriter.write(String.format("\nserialPort.readByte(byte[], int) - enter [length: %d]", length));
		int bytesRead = serialPort.readBytes(buffer, length);
		// Dumps the bytes actually read, 16 per line with a hex offset; 20 bytes give a line at
		// 0000 with 16 values and one at 0010 with 4.
		for (int i = 0; i < bytesRead; i++) {
			if (i % 16 == 0) {
				fileWriter.write(String.format("\n%04X : ", i));
			}
			fileWriter.write(String.format("%02X ", buffer[i]));
		}
		fileWriter.write(String.format("\nserialPort.readByte(byte[], int) - leave [return: %d]", bytesRead));
		fileWriter.flush();
		return bytesRead;
	}

	@Override
	public int writeByte(byte value) throws IOException {
		fileWriter.write(String.format("\nserialPort.writeByte(byte) - enter [value: 0x%02X]", value));
		int bytesWritten = serialPort.writeByte(value);
		fileWriter.write(String.format(" / leave [return: %d]", bytesWritten));
		fileWriter.flush();
		return bytesWritten;
	}

	@Override
	public int writeBytes(byte[] buffer, int length) throws IOException {
		fileWriter.write(String.format("\nserialPort.writeBytes(byte[], int) - enter [length: %d]", length));
		int bytesWritten = serialPort.writeBytes(buffer, length);
		// Dumps only the count the wrapped port reports as written, using the same 16-per-line
		// layout as readBytes.
		for (int i = 0; i < bytesWritten; i++) {
			if (i % 16 == 0) {
				fileWriter.write(String.format("\n%04X : ", i));
			}
			fileWriter.write(String.format("%02X ", buffer[i]));
		}
		fileWriter.write(String.format("\nserialPort.writeBytes(byte[], int) - leave [return: %d]", bytesWritten));
		fileWriter.flush();
		return bytesWritten;
	}
}
