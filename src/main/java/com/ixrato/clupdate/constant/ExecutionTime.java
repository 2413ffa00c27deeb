/*
 * Gives each named operation an integer value and finds an operation again by that value.
 */
package com.ixrato.clupdate.constant;

import com.ixrato.clupdate.exception.InvalidBoardException;

public enum ExecutionTime {
    CMOPEN(1), CMCLOSE(1), CDBIMP(19), CDBEXP(19), FDBCHK(10), P8CPY(38), P8BFR(38), P8UPD(123), P8WR(123), PGIMP(18),
    P8ERASE(6), YCRC(10);

    private final int value;

    private ExecutionTime(int val) {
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

    // Find the execution time from an int value
    public static ExecutionTime parse(int timeVal) throws Exception {
        // Values repeat, so the first declared match wins: 1 gives CMOPEN, 19 CDBIMP, 10 FDBCHK,
        // 38 P8CPY and 123 P8UPD, and CMCLOSE, CDBEXP, P8BFR, P8WR and YCRC are never returned. No
        // match throws InvalidBoardException.
        for (ExecutionTime timing : ExecutionTime.values()) {
            if (timing.value == timeVal)
                return timing;
        }
        throw new InvalidBoardException();
    }

    // Find the execution time from a string
    public static ExecutionTime parse(String timeVal) throws Exception {
        return parse(Integer.parseInt(timeVal));
    }
}
