/*
 * Maps each protocol frame type to its one-byte wire code and back. Senders use byteValue to get
 * the code, and receivers use parse to turn a received byte into a constant. UNKNOW both marks an
 * unset context slot and absorbs every code that is not listed.
 */
package com.ixrato.clupdate.protocol;

public enum ProtocolFrame {
	OPEN_CHANNEL_REQUEST(0x41),
	OPEN_CHANNEL_RESPONSE(0x42),
	FLDB_2MB_IMPORT_REQUEST(0x43),
	FLDB_4MB_IMPORT_REQUEST(0x45),
	FLDB_8MB_IMPORT_REQUEST(0x47),
	CORR_FLDB_2MB_EXPORT_REQUEST(0x4B),
	CORR_FLDB_2MB_EXPORT_RESPONSE(0x4C),
	CORR_FLDB_4MB_EXPORT_REQUEST(0x4D),
	CORR_FLDB_4MB_EXPORT_RESPONSE(0x4E),
	CORR_FLDB_8MB_EXPORT_REQUEST(0x4F),
	CORR_FLDB_8MB_EXPORT_RESPONSE(0x50),
	PAGE_IMPORT_REQUEST(0x53),
	PAGE_EXPORT_REQUEST(0x55),
	PAGE_EXPORT_RESPONSE(0x56),
	CLOSE_CHANNEL_REQUEST(0x57),
	CLOSE_CHANNEL_RESPONSE(0x58),

	KEEP_ALIVE(0x59),

	UNKNOW(0x00);

	private final int value;

	private ProtocolFrame(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	public byte byteValue() {
		// Keeps the low eight bits, so 0x59 becomes byte 0x59, while codes above 0x7F turn
		// negative as Java bytes.
		return (byte) (0xFF & value);
	}

	@Override
	public String toString() {
		// Prints the name with the two-digit code, for example KEEP_ALIVE(0x59).
		return String.format("%s(0x%02X)", super.toString(), 0xFF & value);
	}

	/**
	 * Linear scan of the constants; an unlisted value such as 0x44 returns UNKNOW rather than
	 * null.
	 */
	public static ProtocolFrame parse(int value) {
		for (ProtocolFrame protocol : ProtocolFrame.values()) {
			if (protocol.value == value) {
				return protocol;
			}
		}
		return ProtocolFrame.UNKNOW;
	}

	public static ProtocolFrame parse(byte value) {
		// Widens without sign extension, so byte 0xC1 is looked up as 193, not -63.
		return parse(Byte.toUnsignedInt(value));
	}
}
