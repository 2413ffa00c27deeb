package com.ixrato.clupdate.serial;

/**
 * INVALID uses value 0, so parse(0) and parse("0") both return INVALID rather than a usable rate.
 */
public enum BaudRate {
	INVALID(0), B1200(1200), B2400(2400), B4800(4800), B9600(9600);

	private final int value;

	// Constructor
	BaudRate(int value) {
		this.value = value;
	}

	// Getter
	public int value() {
		return value;
	}

	// Static parsing method to convert integer value to BaudRate
	public static BaudRate parse(int baudRate) {
		for (BaudRate baudRateEnum : BaudRate.values()) {
			if (baudRateEnum.value == baudRate) {
				return baudRateEnum;
			}
		}
		return BaudRate.INVALID;
	}

	// Static parsing method to convert string value to BaudRate
	public static BaudRate parse(String baudRate) {
		// Null, empty or non-numeric text raises NumberFormatException, which is caught so the
		// method returns INVALID. Numbers not listed, such as "19200", return INVALID too.
		try {
			int baudRateValue = Integer.parseInt(baudRate);
			for (BaudRate baudRateEnum : BaudRate.values()) {
				if (baudRateEnum.value == baudRateValue) {
					return baudRateEnum;
				}
			}
		} catch (Exception e) {
			// Not a number: falls through to INVALID
		}
		return BaudRate.INVALID;
	}
}
