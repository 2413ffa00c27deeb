package com.ixrato.clupdate.crc;

/**
 * Each implementation decides how much of the buffer it reads.
 */
public interface CRC {
    /**
     * Calculate a CRC value
     * 
     * @param buffer
     *            Data buffer
     * @return CRC value
     */
    int calculate(byte[] buffer);
}
