/*
 * Carries out a byte-level serial exchange over the given port: single-byte protocol frames, page
 * numbers sent as three hex ASCII digits, and whole image buffers written or read in chunks. Every
 * send and wait method works alone on the shared port, timeouts and exit handler, and keeps no
 * state between calls, so the caller decides the order of frames, page numbers and images. Each
 * wait polls the port until its data arrives, its own deadline passes or an abort is requested.
 * After the loop, abort is checked first and then the timeout.
 */
package com.ixrato.clupdate.serial;

import com.ixrato.clupdate.constant.Value;
import com.ixrato.clupdate.exception.AbortException;
import com.ixrato.clupdate.exception.IncompleteImageException;
import com.ixrato.clupdate.exception.InvalidPageNumberException;
import com.ixrato.clupdate.exception.ProtocolException;
import com.ixrato.clupdate.exception.SerialPortException;
import com.ixrato.clupdate.exception.TimeoutException;
import com.ixrato.clupdate.protocol.ProtocolFrame;
import com.ixrato.clupdate.tools.ByRef;
import com.ixrato.clupdate.tools.ByteUtil;
import com.ixrato.clupdate.tools.ExitRequestHandler;
import com.ixrato.clupdate.tools.FormatUtil;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only immutable configuration, so an instance can be reused for any number of exchanges on
 * the same port.
 */
public class SerialProtocol {

	private static final Logger logger = LogManager.getLogger(SerialProtocol.class);

	private final SerialPort serialPort;
	/**
	 * Bounds how long waitForProtocolFrame polls for a single frame byte.
	 */
	private final long requestTimeoutMS;
	private final long responseTimeoutMS;
	/**
	 * Bounds how long waitForPageNumber polls for all of the page number digits.
	 */
	private final long pageTimeoutMS;
	/**
	 * Shared deadline length for both sendImageFile and waitForImageFile, measured over the whole
	 * transfer rather than per chunk.
	 */
	private final long fileTimeoutMS;
	/**
	 * Pause taken after an image has been fully written, before sendImageFile returns; zero means
	 * no pause.
	 */
	private final long fileAfterSentWaitMS;
	private final ExitRequestHandler exitRequestHandler;

	public SerialProtocol(SerialPort serialPort, long requestTimeoutMS,
			long responseTimeoutMS, long pageTimeoutMS,
			long fileTimeoutMS, long fileAfterSentWaitMS,
			ExitRequestHandler exitRequestHandler) {
		// These checks run only when assertions are enabled, so with them off a null or
		// non-positive argument is stored as given.
		assert logger != null;
		assert serialPort != null;
		assert requestTimeoutMS > 0;
		assert responseTimeoutMS > 0;
		assert pageTimeoutMS > 0;
		assert fileTimeoutMS > 0;
		assert fileAfterSentWaitMS >= 0;
		assert exitRequestHandler != null;

		this.serialPort = serialPort;
		this.requestTimeoutMS = requestTimeoutMS;
		this.responseTimeoutMS = responseTimeoutMS;
		this.pageTimeoutMS = pageTimeoutMS;
		this.fileTimeoutMS = fileTimeoutMS;
		this.fileAfterSentWaitMS = fileAfterSentWaitMS;
		this.exitRequestHandler = exitRequestHandler;
	}

	public SerialPort getSerialPort() {
		return serialPort;
	}

	public ExitRequestHandler getExitRequestHandler() {
		return exitRequestHandler;
	}

	public void sendProtocolFrame(final ProtocolFrame protocolFrame)
			throws Exception {
		assert protocolFrame != null;
		final String METHOD_NAME = "sendProtocolFrame";

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME,
					"parameter(s)",
					FormatUtil.parm("protocolFrame",
							protocolFrame.toString())));
		}

		// writeByte reports how many bytes went out; zero is treated as a failed write.
		if (serialPort.writeByte(protocolFrame.byteValue()) == 0) {
			throw new SerialPortException("write-error");
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
	}

	public ProtocolFrame waitForProtocolFrame() throws Exception {
		ProtocolFrame protocolFrame;
		final String METHOD_NAME = "waitForProtocolFrame";

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		final ByRef<Byte> byRefByte = new ByRef<Byte>((byte) 0);
		int bytesRead = 0;
		long curTimeMS = System.currentTimeMillis();
		// The deadline is absolute, fixed once at entry, so time spent in readByte calls counts
		// against it.
		final long EXIT_TIMEOUT_MS = curTimeMS + requestTimeoutMS;

		// The loop ends as soon as one byte is read, so exactly one byte is consumed per call.
		while ((bytesRead == 0) && (curTimeMS < EXIT_TIMEOUT_MS)
				&& !exitRequestHandler.isAbortRequested()) {
			bytesRead = serialPort.readByte(byRefByte);
			curTimeMS = System.currentTimeMillis();
		}
		// Parsing happens before the abort and timeout checks, on whatever value the holder
		// contains at that point.
		protocolFrame = ProtocolFrame.parse(byRefByte.value);
		// Abort is checked before timeout, so an abort requested near the deadline is reported as
		// an abort.
		if (exitRequestHandler.isAbortRequested()) {
			throw new AbortException();
		}
		// A timeout is raised only if no byte arrived; a byte read on the last pass still counts
		// as success.
		if (bytesRead == 0 && curTimeMS >= EXIT_TIMEOUT_MS) {
			throw new TimeoutException(String.format(
					"wait-time > %d milliseconds", requestTimeoutMS));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns",
					FormatUtil.parm("protocolFrame", protocolFrame.toString())));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}

		return protocolFrame;
	}

	public ProtocolFrame waitForProtocolFrame(
			final ProtocolFrame expectedProtocolFrame) throws Exception {
		assert expectedProtocolFrame != null;
		final String METHOD_NAME = "waitForProtocolFrame";

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(
					METHOD_NAME,
					"parameter(s)",
					FormatUtil.parm("expectedProtocolFrame",
							expectedProtocolFrame.toString())));
		}
		ProtocolFrame protocolFrame = waitForProtocolFrame();
		// The comparison is by identity, so it matches only when the parsed frame is the same
		// instance as the expected one.
		if (expectedProtocolFrame != protocolFrame) {
			throw new ProtocolException("unexpected-protocolFrame ["
					+ protocolFrame.toString() + "]");
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns",
					FormatUtil.parm("protocolFrame", protocolFrame.toString())));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}

		return protocolFrame;
	}

	public void sendPageNumber(final int pageNumber) throws Exception {
		int byteCounter = 0;
		final String METHOD_NAME = "pageNumber";

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME,
					"parameter(s)",
					FormatUtil.parm("pageNumber",
							String.format("0x%03X", pageNumber))));
		}

		// Valid pages run from PAGE_NUMBER_MIN inclusive up to PAGE_NUMBER_MAX exclusive.
		if ((pageNumber < Value.PAGE_NUMBER_MIN) || (pageNumber >= Value.PAGE_NUMBER_MAX)) {
			throw new InvalidPageNumberException(
					String.format("pageNumber: 0x%03X", pageNumber));
		}

		// Zero-padded upper-case hex, e.g. 0x1A becomes "01A", and the digits are then sent lowest
		// first: 'A', '1', '0'.
		final byte[] pageNumberArray = String.format("%03X", pageNumber)
				.getBytes();
		byteCounter += serialPort.writeByte(pageNumberArray[2]);
		byteCounter += serialPort.writeByte(pageNumberArray[1]);
		byteCounter += serialPort.writeByte(pageNumberArray[0]);

		// The per-byte write counts are summed, so any single failed write makes the total fall
		// short.
		if (byteCounter != Value.PAGE_NUMBER_SIZE) {
			throw new SerialPortException("write-error");
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.message(METHOD_NAME, "page number sent"));
		}

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
	}

	public int waitForPageNumber() throws Exception {
		int pageNumber;
		final String METHOD_NAME = "waitForPageNumber";

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		int bytesRead = 0;
		ByRef<Byte> byRefByte = new ByRef<Byte>((byte) 0);
		byte[] pageArray = new byte[Value.PAGE_NUMBER_SIZE];

		long curTimeMS = System.currentTimeMillis();
		final long EXIT_TIMEOUT_MS = curTimeMS + pageTimeoutMS;

		// The index counts down, so digits are stored from the end of the array; receiving 'A',
		// '1', '0' rebuilds "01A", the reverse of the send order in sendPageNumber.
		int index = pageArray.length;
		while ((index > 0) && (curTimeMS < EXIT_TIMEOUT_MS)
				&& !exitRequestHandler.isAbortRequested()) {
			bytesRead = serialPort.readByte(byRefByte);

			if (bytesRead > 0) {
				--index;
				pageArray[index] = byRefByte.value.byteValue();
			}
			curTimeMS = System.currentTimeMillis();
		}
		if (exitRequestHandler.isAbortRequested()) {
			throw new AbortException();
		}
		// Only a still-incomplete page number is a timeout; digits completed on the last pass are
		// accepted.
		if (index > 0 && curTimeMS >= EXIT_TIMEOUT_MS) {
			throw new TimeoutException(String.format(
					"wait-time > %d milliseconds", pageTimeoutMS));
		}
		// Integer.parseInt throws NumberFormatException if any received byte is not a hex digit.
		pageNumber = Integer.parseInt(new String(pageArray), 16);
		// The same range rule as sendPageNumber is applied to what the peer sent.
		if ((pageNumber < Value.PAGE_NUMBER_MIN) || (pageNumber >= Value.PAGE_NUMBER_MAX)) {
			throw new InvalidPageNumberException(
					String.format("pageNumber: 0x%03X", pageNumber));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "returns", String
					.format("[pageNumber: 0x%03X]", pageNumber)));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}

		return pageNumber;
	}

	public void sendImageFile(final byte[] buffer) throws Exception {
		assert buffer != null;
		final String METHOD_NAME = "sendImageFile";

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME,
					"parameter(s)",
					FormatUtil.parm(
							String.format("buffer[%d]", buffer.length),
							ByteUtil.toAsciiHex(buffer, buffer.length))));
		}

		// Copy input byte array to output byte array..
		final byte[] outputBuffer = new byte[buffer.length];
		// Working on a copy keeps the caller's array unchanged when the leftover bytes are
		// reloaded at the front of outputBuffer.
		System.arraycopy(buffer, 0, outputBuffer, 0, outputBuffer.length);

		int receiverIndex = 0;
		int bytesWritten = 0;
		// writeBytes always starts from index 0 of outputBuffer, so after a partial write the
		// unsent tail is shifted to the front.
		int bytesToWrite = buffer.length;
		long curTimeMS = System.currentTimeMillis();
		final long EXIT_TIMEOUT_MS = curTimeMS + fileTimeoutMS;

		// Start Loop..
		System.out.print(FormatUtil.header("Sending"));
		while ((receiverIndex < buffer.length) && (curTimeMS < EXIT_TIMEOUT_MS)
				&& !exitRequestHandler.isAbortRequested()) {
			// Example: for a 1000-byte buffer, a first write of 600 leaves receiverIndex at 600,
			// sets bytesToWrite to 400 and moves bytes 600 to 999 to the front.
			bytesWritten = serialPort.writeBytes(outputBuffer, bytesToWrite);
			if (bytesWritten > 0) {
				// Update amount written..
				receiverIndex += bytesWritten;
				// Were fewer bytes written than requested?
				if (bytesWritten < bytesToWrite) {
					// Update number of bytes to write..
					bytesToWrite = buffer.length - receiverIndex;
					// Re-initialize output buffer and..
					Arrays.fill(outputBuffer, (byte) 0);
					// Re-load output buffer with the remaining bytes..
					System.arraycopy(buffer, receiverIndex, outputBuffer, 0,
							bytesToWrite);
				}
				// Display bytes written..
				System.out.print(FormatUtil.bytes(bytesWritten));
			}
			// Update the current time..
			curTimeMS = System.currentTimeMillis();
		}
		// The total is printed before the abort and timeout checks, so a partial count is shown
		// even when an exception follows.
		System.out.print(FormatUtil.bytes(receiverIndex, "Sent"));
		if (exitRequestHandler.isAbortRequested()) {
			throw new AbortException();
		}
		// A timeout is reported only if bytes are still unsent once the deadline has passed.
		if (receiverIndex < buffer.length && curTimeMS >= EXIT_TIMEOUT_MS) {
			throw new TimeoutException(String.format(
					"wait-time > %d milliseconds", fileTimeoutMS));
		}
		if (receiverIndex != buffer.length) {
			throw new IncompleteImageException(String.format(
					"transmitted [%d] != expected[%d]", receiverIndex,
					buffer.length));
		}
		// This pause runs only after a complete, successful send.
		if (fileAfterSentWaitMS > 0) {
			Thread.sleep(fileAfterSentWaitMS);
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}
	}

	public byte[] waitForImageFile() throws Exception {
		final String METHOD_NAME = "waitForImageFile";

		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.enter(METHOD_NAME));
		}

		int receiverIndex = 0;
		int bytesRead = 0;
		// returnBuffer gathers the image, while buffer is a scratch area that each readBytes call
		// fills from index 0.
		final byte[] returnBuffer = new byte[Value.ROM_IMAGE_SIZE];
		final byte buffer[] = new byte[Value.ROM_IMAGE_SIZE];

		long curTimeMS = System.currentTimeMillis();
		final long EXIT_TIMEOUT_MS = curTimeMS + fileTimeoutMS;

		// loopCounter is used only in the debug output to show how many read passes were made.
		int loopCounter = 1;
		System.out.print(FormatUtil.header("Receiving"));
		while (receiverIndex < Value.ROM_IMAGE_SIZE
				&& curTimeMS < EXIT_TIMEOUT_MS && !exitRequestHandler.isAbortRequested()) {
			if (logger.isDebugEnabled()) {
				logger.debug(FormatUtil.action(METHOD_NAME, "readBytes:in ",
						String.format(
								"[loopCounter: %2d] [bytes received: %4d :of: %4d] [timeLeftMS: %d]",
								loopCounter, receiverIndex,
								Value.ROM_IMAGE_SIZE, EXIT_TIMEOUT_MS
										- curTimeMS)));
			}
			// Only the remaining count is requested, so the bytes gathered never exceed
			// ROM_IMAGE_SIZE; e.g. after 300 bytes, at most ROM_IMAGE_SIZE minus 300 are asked
			// for.
			bytesRead = serialPort.readBytes(buffer,
					Value.ROM_IMAGE_SIZE - receiverIndex);
			if (bytesRead > 0) {
				// Copy bytes to the buffer..
				System.arraycopy(buffer, 0, returnBuffer, receiverIndex,
						bytesRead);
				receiverIndex += bytesRead;
				System.out.print(FormatUtil.bytes(bytesRead));
			}
			curTimeMS = System.currentTimeMillis();
			++loopCounter;
		} // end-while
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME, "readBytes:out",
					String.format(
							"[loopCounter: %2d] [bytes received: %4d :of: %4d] [timeLeftMS: %d]",
							loopCounter, receiverIndex,
							Value.ROM_IMAGE_SIZE, EXIT_TIMEOUT_MS
									- curTimeMS)));
		}
		System.out.print(FormatUtil.bytes(receiverIndex, "Received"));
		if (exitRequestHandler.isAbortRequested()) {
			throw new AbortException();
		}
		// A short image raises a timeout, so a normal return always carries exactly ROM_IMAGE_SIZE
		// received bytes.
		if (receiverIndex < Value.ROM_IMAGE_SIZE && curTimeMS >= EXIT_TIMEOUT_MS) {
			throw new TimeoutException(String.format(
					"wait-time > %d milliseconds", fileTimeoutMS));
		}
		if (logger.isDebugEnabled()) {
			logger.debug(FormatUtil.action(METHOD_NAME,
					"returns",
					String.format("byteArray [length: %d] = [ %s]",
							returnBuffer.length,
							ByteUtil.toAsciiHex(returnBuffer,
									returnBuffer.length))));
		}
		if (logger.isTraceEnabled()) {
			logger.trace(FormatUtil.leave(METHOD_NAME));
		}

		return returnBuffer;
	}

}
