/*
 * Builds the text lines this program prints and logs, each through String.format. The console
 * helpers stamp the current wall-clock time as HH:mm:ss from one shared, immutable formatter and
 * pad a label to ten characters; the trace helpers build short dot-prefixed strings naming a
 * method, as ExitRequestHandler uses them. No method keeps any other state.
 */
package com.ixrato.clupdate.tools;

import com.ixrato.clupdate.file.Module;
import com.ixrato.clupdate.protocol.ProtocolFrame;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/**
 * A wrapper for the {@code String} {@code format} method that allows for
 * simple formatting and message generation.
 */
public class FormatUtil {
    //*****************************************************
    //* CONSTANTS/VARIABLES
    //*****************************************************
    private static DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss");

    /**
     * Formats a timestamped action header.
     *
     * @param action
     *          the action to format
     *
     * @return
     *          a timestamped action string
     */
    public static String header(final String action) {
        // Ends with a space and no message, so whatever is printed next continues on the same line
        // after the padded label.
        return String.format("\n%s %-10s ",
                LocalDateTime.now().format(formatter),
                action);
    }

    public static String header(final String action, final String message) {
        // %-10s pads the label, so "Applicat." (nine characters) gets one pad space plus the
        // literal one before the message.
        return String.format("\n%s %-10s %s",
                LocalDateTime.now().format(formatter),
                action,
                message);
    }

    public static String header(final String action, final ProtocolFrame frame) {
        // frame must be non-null, since its toString is called directly.
        return String.format("\n%s %-10s %s",
                LocalDateTime.now().format(formatter),
                action,
                frame.toString());
    }

    public static String begin(final String action, final String message) {
        // Same layout as the two-argument header but without the leading newline, so it continues
        // the current line.
        return String.format("%s %-10s %s",
                LocalDateTime.now().format(formatter),
                action,
                message);
    }

    public static String image(final Module image) {
        // %X needs integral values from getPageValue and getYcrcValue; a page of 5 prints as
        // Page:0x005 and the CRC is zero-padded to eight hex digits.
        return String.format("\n%s %-10s Page:0x%03X File:%s Ycrc:0x%08X Rev:%s",
                LocalDateTime.now().format(formatter),
                "Image",
                image.getPageValue(),
                image.getFilename(),
                image.getYcrcValue(),
                image.getImageRevision());
    }

    public static String bytes(final int bytes) {
        return String.format("%d ", bytes);
    }

    public static String bytes(final int bytes, final String action) {
        // For example 512 and "Written" give "= 512 bytes written".
        return String.format("= %d bytes %s", bytes, action.toLowerCase());
    }

    public static String file(final String filename, final String action) {
        return String.format("\n%s %-10s %s %s",
                LocalDateTime.now().format(formatter),
                "File",
                filename,
                action.toLowerCase());
    }

    public static String error(final Exception e) {
        return String.format("\n%s %-10s %s [%s]",
                LocalDateTime.now().format(formatter),
                "Exception",
                e.getClass().getSimpleName(),
                e.getMessage());
    }

    public static String enter(final String methodName) {
        // With "install" this yields ".install:enter"; leave yields the matching ".install:leave".
        return String.format(".%s:%s", methodName, "enter");
    }

    public static String leave(final String methodName) {
        return String.format(".%s:%s", methodName, "leave");
    }

    public static String message(final String methodName, final String message) {
        return String.format(".%s %s", methodName, StringUtil.nullToEmpty(message));
    }

    public static String action(final String methodName, final String action, final String message) {
        return String.format(".%s:%s %s", methodName, StringUtil.nullToEmpty(action), StringUtil.nullToEmpty(message));
    }

    public static String exceptionCatch(final String methodName, final Throwable throwableObject) {
        // The stack trace goes after a newline, and stackTrace itself begins with another line
        // break, so a blank line separates the header from the trace.
        return String.format(".%s:catch %s [message: %s]\n%s",
                methodName, throwableObject.getClass().getSimpleName(),
                throwableObject.getMessage(),
                stackTrace(throwableObject));
    }

    public static String exception(final Throwable throwableObject) {
        return String.format("%s [message: %s]", throwableObject.getClass().getSimpleName(), throwableObject.getMessage());
    }

    public static String parm(final String name, final String value) {
        return String.format(" [%s: %s]", name, value);
    }

    public static String isNull(final Object object) {
        return object == null ? "null" : "notNull";
    }

    public static String commandReturn(final boolean result) {
        return result ? "PROCESSING_COMPLETE" : "CONTINUE_PROCESSING";
    }

    public static String stackTrace(final Throwable throwableObject) {
        // Prints the trace into an in-memory buffer instead of stderr and returns it as text; the
        // initial println puts the trace on its own line.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println();
        throwableObject.printStackTrace(pw);

        return sw.toString();
    }

}
