package ru.pp.w5277c.wprot;

import ru.pp.w5277c.wprot.interfaces.IObjId;

//Имена полей для тестов, как их пишет вызывающий код
public enum Field implements IObjId
{
	/**
	 * Declaration order fixes each id, since get_id returns the ordinal.
	 */
	BOOL, BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, PCT, STR, B64, BYTES, ARR, OBJ, NUL;

	public short get_id() { return (short)ordinal(); }
	/**
	 * Out-of-range ids yield null.
	 */
	public IObjId from_id(short l_id) { return 0<=l_id&&l_id<values().length?values()[l_id]:null; }
}
