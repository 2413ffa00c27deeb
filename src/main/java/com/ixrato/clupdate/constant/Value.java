/*
 * Holds shared constants: the command line that launches the application, timeouts and wait times,
 * page number limits, flash and ROM image sizes, the per-generation file names, thresholds and
 * page numbers that BoardGeneration reads, and separator lines for text output.
 */
package com.ixrato.clupdate.constant;

@SuppressWarnings("javadoc")
public class Value {
    // Java constants
    public static final String JAVA_APP = "java";
    public static final String JAVA_JAR = " -jar ";
    public static final String APPLICATION = "clupdate-1.1.0.jar";
    /**
     * Concatenates to "java -jar clupdate-1.1.0.jar", with JAVA_JAR supplying the spaces on both
     * sides.
     */
    public static final String JAVA_APPLICATION = JAVA_APP + JAVA_JAR + APPLICATION;

    // Functional constants
    public static final long REQUEST_TIMEOUT_MS = 30000L;
    public static final long RESPONSE_TIMEOUT_MS = 5000L;
    public static final long PAGE_TIMEOUT_MS = 5000L;
    public static final long FILE_TIMEOUT_MS = 60000L;
    public static final long FILE_WAIT_AFTER_SENT_MS = 5000L;
    public static final long SKIP_FILE_WAIT_AFTER_SENT_MS = 0L;
    public static final long SLEEP_BEFORE_SENDING_FILE_MS = 5000L;
    public static final int PAGE_NUMBER_SIZE = 3;
    /**
     * Page numbers span 0 to 512, while the FLDB and IMDB pages below are 0xDE (222) and 0xDF
     * (223).
     */
    public static final int PAGE_NUMBER_MIN = 0;
    public static final int PAGE_NUMBER_MAX = 512;
    /**
     * The same 8192 bytes that YCRC.calculate reads; dividing the flash sizes below (2^21, 2^22
     * and 2^23 bytes) by it gives 256, 512 and 1024 entries.
     */
    public static final int ROM_IMAGE_SIZE = 8192;
    public static final int FLASH_2MB = 2097152;
    public static final int FLASH_4MB = 4194304;
    public static final int FLASH_8MB = 8388608;
    public static final int MAX_SUCCESSIVE_KEEP_ALIVE = 32;

    // Image validation constants
    public static final long EMPTY_ROM_YCRC = 1406364626L;

    public final static String FLDB_2MB_FILENAME = "FLDB_V2.ROM";
    public final static String FLDB_4MB_FILENAME = "FLDB.ROM";
    public final static String FLDB_8MB_FILENAME = "FLDB.ROM";
    /**
     * The 2MB threshold equals its 256 entries and the 4MB one its 512, while the 8MB one stays at
     * 512 of 1024 entries, so only the 8MB layout wraps.
     */
    public final static int FLDB_2MB_WRAP_AROUND_THRESHOLD = 256;
    public final static int FLDB_4MB_WRAP_AROUND_THRESHOLD = 512;
    public final static int FLDB_8MB_WRAP_AROUND_THRESHOLD = 512;
    public final static int FLDB_2MB_PAGE_NUMBER = 0xDE;
    public final static int FLDB_4MB_PAGE_NUMBER = 0xDE;
    public final static int FLDB_8MB_PAGE_NUMBER = 0xDE;

    public final static String CFLDB_2MB_FILENAME = "CFLDB_V2.ROM";
    /**
     * The 4MB and 8MB generations share FLDB, CFLDB and IMDB names, and only their CSV names
     * differ.
     */
    public final static String CFLDB_4MB_FILENAME = "CFLDB.ROM";
    public final static String CFLDB_8MB_FILENAME = "CFLDB.ROM";

    public final static String IMDB_2MB_FILENAME = "IMDB_V2.ROM";
    public final static String IMDB_4MB_FILENAME = "IMDB.ROM";
    public final static String IMDB_8MB_FILENAME = "IMDB.ROM";
    public final static int IMDB_2MB_PAGE_NUMBER = 0xDF;
    public final static int IMDB_4MB_PAGE_NUMBER = 0xDF;
    public final static int IMDB_8MB_PAGE_NUMBER = 0xDF;
    public final static String CSV_2MB_FILENAME = "mem_ref_v2.txt";
    public final static String CSV_4MB_FILENAME = "mem_ref.txt";
    public final static String CSV_8MB_FILENAME = "mem_ref_v5.txt";

    // String constants
    public static final String DOUBLE_LINE = "==========================================================================================================================================";
    public static final String SINGLE_LINE = "------------------------------------------------------------------------------------------------------------------------------------------";
    public static final String EMPTY_LINE = "";
}
