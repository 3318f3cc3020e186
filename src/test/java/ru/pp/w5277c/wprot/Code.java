package ru.pp.w5277c.wprot;

import ru.pp.w5277c.wprot.interfaces.ICode;

//Коды пакетов для тестов, как их пишет вызывающий код
public enum Code implements ICode
{
	ECHO, DATA;

	/**
	 * Ids are ordinals, so reordering the constants changes them.
	 */
	public short get_id() { return (short)ordinal(); }
	/**
	 * Unknown ids yield null.
	 */
	public ICode from_id(short l_id) { return 0<=l_id&&l_id<values().length?values()[l_id]:null; }
}
