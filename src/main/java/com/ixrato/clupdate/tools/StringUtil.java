package com.ixrato.clupdate.tools;

/**
 * Null and empty string helpers for the CSV fields and the report lines.
 */
public final class StringUtil {

    /**
     * Returns null for a null or empty string, otherwise the string itself.
     *
     * @param value the string, may be null
     * @return null or a non-empty string
     */
    public static String emptyToNull(final String value) {
        return (value == null || value.isEmpty()) ? null : value;
    }

    /**
     * Returns an empty string for null, otherwise the string itself.
     *
     * @param value the string, may be null
     * @return a non-null string
     */
    public static String nullToEmpty(final String value) {
        return (value == null) ? "" : value;
    }

    /**
     * Returns value, or fallback when value is null.
     *
     * @param value the preferred string, may be null
     * @param fallback the string used when value is null
     * @return value or fallback
     */
    public static String chooseNonNull(final String value, final String fallback) {
        return (value != null) ? value : fallback;
    }

    /**
     * Removes the control characters from a string; null stays null.
     *
     * @param value the string, may be null
     * @return the string without its control characters
     */
    public static String stripNonPrintable(final String value) {
        return (value == null) ? null : value.replaceAll("\\p{Cntrl}", "");
    }
}
