/*
 * Pairs each one-byte protocol code with a two-letter name; get_id turns a constant into its byte
 * and from turns a byte back into its constant.
 */
package ru.pp.w5277c.wprot2.enums;

public enum ECode {
	AUTH((byte)0x00, "AU"),
	ECHO((byte)0x01, "EC"),
	DATA((byte)0x02, "DT"),
	ENDP((byte)0x03, "EP");

	private byte id;
	private String name;

	ECode(byte l_id, String l_name) {
		this.id = l_id;
		this.name = l_name;
	}

	public byte get_id() {
		return id;
	}
	
	public String get_name() {
		return name;
	}

	/**
	 * Any byte outside 0 to 3 falls through the switch and yields null, so callers must check the
	 * result.
	 */
	public static ECode from(byte l_id) {
		switch (l_id) {
		case 0:
			return ECode.AUTH;
		case 1:
			return ECode.ECHO;
		case 2:
			return ECode.DATA;
		case 3:
			return ECode.ENDP;
		}
		return null;
	}
	
	/**
	 * Именем
	 */
	@Override
	public String toString() {
		return name;
	}
}
