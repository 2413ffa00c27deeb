/*
 * Holds fixed words, grouped as directions, actions, items, statuses and other labels.
 */
package com.ixrato.clupdate.constant;

public class Word {
    // Direction constants
    public static final String ENTER = "enter";
    public static final String LEAVE = "leave";
    public static final String SLEEP = "sleep";

    // Action constants
    public static final String RECEIVED = "Received";
    public static final String RECEIVING = "Receiving";
    public static final String SENDING = "Sending";
    public static final String SENT = "Sent";
    public static final String READING = "Reading";
    public static final String WRITING = "Writing";
    /**
     * Starts with a space so it can follow another word directly, so SENDING + DONE gives "Sending
     * done".
     */
    public static final String DONE = " done";
    public static final String PARMS = "parameter(s)";
    public static final String RETURNS = "returns";
    public static final String INFO = "info";

    // Items constants
    public static final String IMAGE = "Image";
    public static final String FILE = "File";

    // Status constants
    public static final String SAVED = "Saved";
    public static final String INCOMPLETE = "Incomplete";
    public static final String LOADED = "Loaded";
    public static final String EXCEPTION = "Exception";

    // Other constants
    public static final String SERIAL = "Serial";
    public static final String OPTION = "Option";
    public static final String WAITING = "Waiting";
    /**
     * Spelled like the UNKNOW constants in Board and BoardGeneration.
     */
    public static final String UNKNOW = "Unknow";
    public static final String REPORT = "Report";
    public static final String OUTDATED = "Outdated";
    public static final String COMMAND = "Command";
    /**
     * Differs from Value.APPLICATION, the jar file name, though both are named APPLICATION; static
     * imports of both would be ambiguous when used.
     */
    public static final String APPLICATION = "Applicat.";
    public static final String TIMEOUT = "timeout";
    public static final String WARNING = "Warning";
    public static final String SLEEPING = "Sleeping";
}
