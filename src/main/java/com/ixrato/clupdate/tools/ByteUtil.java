package com.ixrato.clupdate.tools;

public class ByteUtil {

    /**
     * Swaps endianness of the supplied byte[] (within 16-bit word boundaries)
     *
     * @param byteArray
     *          byte[] to swap ([0,1] = [1,0], [2,3] = [3,2], etc.)
     */
    public static void swapBytes(byte[] byteArray) {
        assert byteArray != null;

        // With an odd length the last byte has no partner and stays put. For example, 5 bytes swap
        // 0-1 and 2-3 and leave 4. An empty array gives -1 and the loop never runs.
        final int length = byteArray.length - 1;

        // swap each even byte with the odd byte following it
        for (int i = 0; i < length; i += 2) {
            byte b = byteArray[i];

            byteArray[i] = byteArray[i+1];
            byteArray[i+1] = b;
        }

    }

    /**
     * Swaps 16-bit words of the supplied byte[] (within 32-bit word boundaries)
     *
     * @param byteArray
     *          byte[] to swap ([0,1,2,3] = [2,3,0,1], [4,5,6,7] = [6,7,4,5], etc.)
     */
    public static void swapWords(byte[] byteArray) {
        assert byteArray != null;

        // Only complete 4-byte groups are swapped, and 1 to 3 trailing bytes stay unchanged. For 6
        // bytes only indices 0-3 move.
        final int length = byteArray.length - 3;

        // swap each even 16-bit word with the odd 16-bit word following it
        for (int i = 0; i < length; i += 4) {
            byte b0 = byteArray[i];
            byte b1 = byteArray[i+1];

            byteArray[i]   = byteArray[i+2];
            byteArray[i+1] = byteArray[i+3];

            byteArray[i+2] = b0;
            byteArray[i+3] = b1;
        }

    }

    /**
     * Converts the supplied byte[] to an ASCII <code>String (hex)</code> of
     * form "XX " for each byte in the given byte[] argument, but only process
     * the first <code>maxCount</code> bytes.
     *
     * @param   bytes
     *          byte[] to convert.
     * @param   maxCount
     *          number of bytes of the array to process.
     *
     * @return  ASCII <code>String (hex)</code> of form "XX " for each byte.
     */

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static String toAsciiHex(final byte[] bytes, int maxCount) {
        assert bytes != null;
        assert bytes.length > 0;
        assert maxCount > 0;
        assert maxCount <= bytes.length;

        // Three chars per byte, so the result always ends with a space. Bytes 0x0A, 0xFF give "0A
        // FF ".
        final char[] asciiHexArray = new char[maxCount*3];

        // j is recomputed after i advances, so byte 1 is written at 3 and byte 2 at 6.
        for (int v, i = 0, j = 0; i < maxCount; i++, j = i*3) {
            // Masking to 0..255 keeps negative bytes from producing a negative index into
            // hexArray.
            v = bytes[i] & 0xFF;

            asciiHexArray[j] = hexArray[v >>> 4];
            asciiHexArray[j + 1] = hexArray[v & 0x0F];
            asciiHexArray[j + 2] = ' ';
        }

        return new String(asciiHexArray);
    }

    /**
     * Converts the supplied byte[] to an ASCII <code>String (hex)</code> of
     * form "XX " for each byte in the given byte[] argument.
     *
     * @param   bytes
     *          byte[] to convert.
     *
     * @return  ASCII <code>String (hex)</code> of form "XX " for
     *     each byte.
     */
    public static String toAsciiHex(final byte[] bytes) {
        assert bytes != null;

        return toAsciiHex(bytes, bytes.length);
    }

}
