package com.ixrato.clupdate.tools;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FileUtil {

    //*****************************************************
    //* CONSTANTS/VARIABLES
    //*****************************************************

    private static final Logger logger = LogManager.getLogger(FileUtil.class);


    //******************************************************
    //* PUBLIC METHODS
    //******************************************************

    /**
     * Reads a <code>count</code> number of bytes from the given
     * <code>InputStream</code> object.
     *
     * @param   input
     *          The data source.
     * @param   count
     *          The number of bytes to be read.
     *
     * @return  A <code>byte[]</code> containing the data read.
     *
     * @exception   Exception
     *   Any <code>Exception</code> thrown by the <code>InputStream</code> object,
     *   or an <code>EOFException</code> if the stream ends early.
     */
    public static byte[] read(final InputStream input, final int count) throws Exception {
        assert logger != null;
        assert input != null;
        assert count >= 0;

        final String METHOD_NAME = "read";

        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }

        byte[] result = new byte[count];

        int totalBytesRead = 0;

        // InputStream.read may return fewer bytes than asked for, so keep reading until the array
        // is full.
        while (totalBytesRead < result.length) {

            int bytesRemaining = result.length - totalBytesRead;

            // Reads only into the still unfilled tail of the array.
            int bytesRead = input.read(result, totalBytesRead, bytesRemaining);

            // A return of 0 adds nothing and the loop simply tries again.
            if (bytesRead > 0) {
                totalBytesRead = totalBytesRead + bytesRead;
            }
            else if (bytesRead < 0) {
                // -1 means the stream ended early. The partial data is discarded and the count
                // reached is reported.
                throw new EOFException(String.format("end of stream after %d of %d bytes", totalBytesRead, result.length));
            }
        }

        // The hex dump covers the whole buffer and is built only when debug is enabled.
        if (logger.isDebugEnabled()) {
            logger.debug(FormatUtil.action(METHOD_NAME,
                    "parameter(s)",
                    String.format("input [length: %d] = [ %s]", result.length, ByteUtil.toAsciiHex(result, result.length))));
        }

        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.leave(METHOD_NAME));
        }

        return result;
    }

    /**
     * Writes <code>byte</code>s to the specified file.
     *
     * @param   input
     *          The <code>byte[]</code> of data to write.
     *
     * @param outputFileName
     *          the name of the file to write the data to.
     */
    public static void write(final byte[] input, final String outputFileName) throws Exception {
        assert logger != null;
        assert input != null;
        assert outputFileName != null;

        final String METHOD_NAME = "write";

        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.enter(METHOD_NAME));
        }

        if (logger.isDebugEnabled()) {
            logger.debug(FormatUtil.action(METHOD_NAME,
                    "parameter(s)",
                    String.format("input [length: %d] = [ %s]", input.length, ByteUtil.toAsciiHex(input, input.length))));
        }

        OutputStream output = null;

        try {
            // FileOutputStream replaces any existing content of the file.
            output = new BufferedOutputStream(new FileOutputStream(outputFileName));

            output.write(input);
        }
        finally {
            // Closing flushes the buffered bytes. It runs even when write throws, so the file
            // handle is released.
            if (output != null) {
                output.close();
            }
        }

        if (logger.isTraceEnabled()) {
            logger.trace(FormatUtil.leave(METHOD_NAME));
        }
    }
}
