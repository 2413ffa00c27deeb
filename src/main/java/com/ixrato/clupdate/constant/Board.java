/*
 * Numbers the known board revisions, with UNKNOW as 0, and turns an int or a decimal string back
 * into a board; BoardGeneration.parse(Board) then groups these boards into generations.
 */
package com.ixrato.clupdate.constant;

import com.ixrato.clupdate.exception.InvalidBoardException;

public enum Board {
    UNKNOW(0), BETA(1), V2(2), V3(3), V4(4), V5(5);

    private final int value;

    private Board(int val) {
        // Private constructor
        this.value = val;
    }

    public int value() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("{%s: name=%s value=%d}", this.getClass().getSimpleName(), name(), value);
    }

    // Find the board from an int value
    public static Board parse(int boardVal) throws Exception {
        // Linear scan over all constants; a number that matches none throws InvalidBoardException.
        for (Board board : Board.values()) {
            if (board.value == boardVal)
                return board;
        }
        throw new InvalidBoardException();
    }

    // Find the board from a string
    public static Board parse(String boardVal) throws Exception {
        return parse(Integer.parseInt(boardVal));
    }
}
