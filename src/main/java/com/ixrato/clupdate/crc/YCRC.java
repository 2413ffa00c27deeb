/*
 * Computes a 32-bit CRC over 8192 bytes bit by bit, most significant bit first, keeping the
 * register and each data word as 16-bit halves.
 */
package com.ixrato.clupdate.crc;

public class YCRC implements CRC {

    @Override
    public int calculate(byte[] byteBuffer) {
        // CRC variables
        int CRCL = 0;
        int CRCH = 0;
        int CRYCL = 0;
        int CRYCH = 0;
        int CRY = 0;
        int COUNT = 0;
        byte BYTEL = 0;
        byte BYTEH = 0;
        int FBL = 0;
        int FBH = 0;
        int FB = 0;
        int CRYBL = 0;
        int CRYBH = 0;

        // Init CRC and polynomial FB
        CRCL = 0xFFFF;
        // The register starts as all ones, and FBH with FBL forms 0x04C11DB7.
        CRCH = 0xFFFF;
        FBL = 0x1DB7;
        FBH = 0x04C1;

        // Calculate CRC for 8192 bytes
        for (COUNT = 0; COUNT < 8192; COUNT += 2) {
            // Debug trips for break point
            if (COUNT == 0x1f3e || COUNT == 0x1f3f) {
                int i = 0;
            }

            // Get two bytes from buffer
            BYTEH = byteBuffer[COUNT];
            // Shorter buffers throw ArrayIndexOutOfBoundsException; the even byte is the high
            // half.
            BYTEL = byteBuffer[COUNT + 1];

            for (int b = 0; b < 16; b++) {
                // Line 1 //
                CRYCL = ((CRCL + CRCL) & 0x10000);
                // Shifts the register left, carrying bit 15 into the high half.
                CRYCH = ((CRCH + CRCH) & 0x10000);
                CRCL = ((CRCL + CRCL) & 0xFFFF);
                CRCH = ((CRCH + CRCH) & 0xFFFF);

                if (CRYCL != 0)
                    CRCH++;

                // Line 2 //
                CRYBL = ((BYTEL + BYTEL) & 0x100);
                // Doubling a signed byte sets bit 8 exactly when its top bit is 1, as 0x80 is -128
                // and -256 has bit 8 set.
                CRYBH = ((BYTEH + BYTEH) & 0x100);
                BYTEL = (byte) ((BYTEL + BYTEL) & 0xFF);
                BYTEH = (byte) ((BYTEH + BYTEH) & 0xFF);

                if (CRYBL != 0)
                    BYTEH++;

                CRY = CRYBH != 0 ? 0x10000 : 0x00000;
                // Differing shifted-out bits XOR in the polynomial.
                FB = (CRY ^ CRYCH);

                if (FB != 0)
                    CRCL ^= FBL;

                if (FB != 0)
                    CRCH ^= FBH;
            }
        }

        return CRCH << 16 | CRCL;
    }
}
