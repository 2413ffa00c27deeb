/*
 * Describes each flash layout generation: flash and ROM image sizes, FLDB, CFLDB, IMDB and CSV
 * file names, and FLDB and IMDB page numbers, all taken from Value. A caller maps a Board to its
 * generation with parse(Board) and then reads the getters. The constructor derives the entry
 * count, and fldbAddress turns entry numbers into byte offsets using the wrap-around threshold.
 * UNKNOW carries zeros and nulls.
 */
package com.ixrato.clupdate.constant;

import com.ixrato.clupdate.exception.InvalidBoardException;

public enum BoardGeneration {
    /**
     * All three real generations use the same ROM image size and page numbers, and SECOND and
     * THIRD differ only in flash size and CSV file name.
     */
    UNKNOW(0, 0, 0, 0, null, 0, null, null, 0, null), FIRST(1, Value.FLASH_2MB, Value.ROM_IMAGE_SIZE,
            Value.FLDB_2MB_WRAP_AROUND_THRESHOLD, Value.FLDB_2MB_FILENAME, Value.FLDB_2MB_PAGE_NUMBER,
            Value.CFLDB_2MB_FILENAME, Value.IMDB_2MB_FILENAME, Value.IMDB_2MB_PAGE_NUMBER, Value.CSV_2MB_FILENAME),
    SECOND(2, Value.FLASH_4MB, Value.ROM_IMAGE_SIZE, Value.FLDB_4MB_WRAP_AROUND_THRESHOLD, Value.FLDB_4MB_FILENAME,
            Value.FLDB_4MB_PAGE_NUMBER, Value.CFLDB_4MB_FILENAME, Value.IMDB_4MB_FILENAME, Value.IMDB_4MB_PAGE_NUMBER,
            Value.CSV_4MB_FILENAME), THIRD(3, Value.FLASH_8MB, Value.ROM_IMAGE_SIZE,
            Value.FLDB_8MB_WRAP_AROUND_THRESHOLD, Value.FLDB_8MB_FILENAME, Value.FLDB_8MB_PAGE_NUMBER,
            Value.CFLDB_8MB_FILENAME, Value.IMDB_8MB_FILENAME, Value.IMDB_8MB_PAGE_NUMBER, Value.CSV_8MB_FILENAME);

    private final int value;
    private final int flashSize;
    private final int romSize;
    /**
     * Used by fldbAddress: entries below it sit 16 bytes apart from offset 0, and later entries
     * wrap to offset 8 of those same steps. With threshold 512, entry 10 maps to 160 and entry 515
     * to 3*16+8 = 56. SECOND's 512 entries never reach the wrap, while THIRD's entries 512 to 1023
     * do.
     */
    private final int wrapAroundThreshold;
    private final String fldbFileName;
    private final int fldbPageNumber;
    private final String corrFldbFileName;
    private final String imdbFileName;
    private final int imdbPageNumber;
    private final String csvFileName;
    /**
     * Number of ROM image slots in flash, flashSize / romSize: FIRST 2097152 / 8192 = 256, SECOND
     * 512, THIRD 1024; UNKNOW's zero sizes give 0 instead of a division by zero.
     */
    private final int fldbEntries;

    private BoardGeneration(int val, int size, int rom, int thres, String fldbName, int fldbPage, String corrFldbName,
            String imdbName, int imdbPage, String csvName) {
        // Private constructor
        this.value = val;
        this.flashSize = size;
        this.romSize = rom;
        this.wrapAroundThreshold = thres;
        this.fldbFileName = fldbName;
        this.fldbPageNumber = fldbPage;
        this.corrFldbFileName = corrFldbName;
        this.imdbFileName = imdbName;
        this.imdbPageNumber = imdbPage;
        this.csvFileName = csvName;

        // Calculate the amount of entries
        this.fldbEntries = this.flashSize != 0 && this.romSize != 0 ? this.flashSize / this.romSize : 0;
    }

    public int value() {
        return value;
    }

    public int getFlashSize() {
        return flashSize;
    }

    public int getRomSize() {
        return romSize;
    }

    public int getFldbEntries() {
        return fldbEntries;
    }

    // Return address of a FLDB entry by number
    public int fldbAddress(int entryNumber) {
        // Set address pointer accounting for wrap-around
        return (entryNumber < wrapAroundThreshold) ? entryNumber * 16 : (entryNumber - wrapAroundThreshold) * 16 + 8;
    }

    public String getFldbFileName() {
        return fldbFileName;
    }

    public int getFldbPageNumber() {
        return fldbPageNumber;
    }

    public String getCorrFldbFileName() {
        return corrFldbFileName;
    }

    public String getImdbFileName() {
        return imdbFileName;
    }

    public int getImdbPageNumber() {
        return imdbPageNumber;
    }

    public String getCsvFileName() {
        return csvFileName;
    }

    @Override
    public String toString() {
        // Sizes print as 8 and 4 hex digits and page numbers as 3, so FIRST's flashSize shows as
        // 0x00200000.
        return String.format(
                "{%s: name=%s value=%d flashSize=0x%08X romSize=0x%04X flashEntries=%d fldbFileName=%s fldbPageNumber=0x%03X corrFldbFileName=%s imdbFileName=%s imdbPageNumber=0x%03X csvFileName=%s}",
                this.getClass().getSimpleName(), name(), value, flashSize, romSize, fldbEntries, fldbFileName,
                fldbPageNumber, corrFldbFileName, imdbFileName, imdbPageNumber, csvFileName);
    }

    // Find the board generation from an int value
    public static BoardGeneration parse(int boardGenVal) throws Exception {
        // Matches on the generation number only; no match throws InvalidBoardException, the same
        // exception Board.parse uses.
        for (BoardGeneration boardGen : BoardGeneration.values()) {
            if (boardGen.value == boardGenVal)
                return boardGen;
        }
        throw new InvalidBoardException();
    }

    // Find the board generation from a string
    public static BoardGeneration parse(String boardGenVal) throws Exception {
        return parse(Integer.parseInt(boardGenVal));
    }

    // Find the board generation from a board
    public static BoardGeneration parse(Board boardVal) throws Exception {
        // A null board throws NullPointerException from the switch. BETA and V2 share FIRST and V3
        // and V4 share SECOND, so this mapping cannot be reversed.
        switch (boardVal) {
        case BETA:
        case V2:
            return FIRST;
        case V3:
        case V4:
            return SECOND;
        case V5:
            return THIRD;
        case UNKNOW:
            return UNKNOW;
        default:
            throw new InvalidBoardException();
        }
    }
}
