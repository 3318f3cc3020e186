/*
 * Holds binary data as base64 text. The reading constructor takes a 4-byte length and that many
 * raw bytes, then encodes them with the standard alphabet and '=' padding. Both write_value
 * methods decode the stored text back to raw bytes and emit the same length-prefixed form. The
 * toInt table, built once in the static block, is the reverse of ALPHABET and is used by the
 * decoder. Locally built objects keep the given string as is, so it must already be padded base64
 * whose length is a multiple of 4.
 */
package ru.pp.w5277c.wprot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

/**
 * wdp base64 object.
 */
public class wBase64 extends wObject {

private static final char[] ALPHABET="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
/**
 * Indexed by character code 0 to 127; codes not in ALPHABET map to 0.
 */
private static int[] toInt;

static {
	toInt=new int[128];
	for (int i=0;i<ALPHABET.length;i++) {
        toInt[ALPHABET[i]]=i;
		}
	}

//-----------------------------------------------------------------------------

/**
 * Конструктор для чтения wdp-пакета.
 * @param l_id идентификатор
 * @param l_is входной поток
 * @param l_max_datasize максимальный размер данных
 * @throws IOException при ошибке ввода/вывода
 * @throws ParseException  при ошибке парсинга wdp-пакета
 */
wBase64(short l_id, InputStream l_is,AtomicLong l_max_datasize) throws IOException,ParseException {
	int size;
	byte[] data;
	char[] buffer;
	id=l_id;
	type=EOT.BASE64;
	size=read_int(l_is);
	if(0>size) {throw new ParseException("Negative value of object size: "+size,0);}
	if(0L>l_max_datasize.addAndGet(-4L)) {throw new ParseException("Max allowable size has been reached",0);}
	if(0==size) {
		value="";
		}
	else {
		// The budget is charged for the encoded length, four characters per three bytes rounded
		// up: 5 bytes cost ((5+2)/3)*4 = 8.
		if(0L>l_max_datasize.addAndGet(((size+2L)/3)*4*(-1L))) {throw new ParseException("Max allowable size has been reached",0);}
		data=read_bytes(l_is, size);
		buffer=new char[((size+2)/3)*4];
		int index=0, pos=0;
		// Each pass takes up to three bytes, using zero for missing ones, and always writes four
		// characters.
		while (pos < size) {
			byte b0 = data[pos++];
			byte b1 = (pos < size) ? data[pos++] : 0;
			byte b2 = (pos < size) ? data[pos++] : 0;
			int mask = 0x3F;
			buffer[index++] = ALPHABET[(b0 >> 2) & mask];
			// b1 is masked with 0xFF before shifting so the sign extension of a negative byte
			// cannot leak into the upper bits; any stray high bits from b0 are removed by the
			// final & 0x3F.
			buffer[index++] = ALPHABET[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
			buffer[index++] = ALPHABET[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
			buffer[index++] = ALPHABET[b2 & mask];
			}
		// The cases fall through: a remainder of 1 replaces the last two characters with '=', and
		// 2 replaces one. For example, 4 bytes end in "==" and 5 bytes end in "=".
		switch (size % 3) {
			case 1:--index;buffer[index]='=';
			case 2:--index;buffer[index]='=';
			case 0:
			default: {break;}
			}
		value=new String(buffer);
		}
	}

/**
 * Конструктор по умолчанию.
 * @param l_value значение аргумента
 * @throws UnsupportedEncodingException при ошибке кодирования значения
 */
public wBase64(String l_value) throws UnsupportedEncodingException {
	this(null,l_value);
	}

/**
 * Конструктор по умолчанию.
 * @param l_id идентификатор
 * @param l_value значение аргумента
 * @throws UnsupportedEncodingException при ошибке кодирования значения
 */
public wBase64(IObjId l_id,String l_value) throws UnsupportedEncodingException {
	id=(null==l_id?-1:l_id.get_id());
	value=l_value;
	type=EOT.BASE64;
	}

//-----------------------------------------------------------------------------

@Override
void write_value(OutputStream l_os) throws IOException {
	// Padding is subtracted from the length: an 8-character string ending in "==" gives 8*3/4-2 =
	// 4 bytes.
	int delta=(((String)value).endsWith("==") ? 2:(((String)value).endsWith("=") ? 1:0));
	byte[] data=new byte[((String)value).length() * 3 / 4 - delta];
	int mask = 0xFF;
	int index=0;
	for (int i=0;i<((String)value).length();i += 4) {
		int c0=toInt[((String)value).charAt(i)];
		int c1=toInt[((String)value).charAt(i+1)];
		data[index++]=(byte)(((c0 << 2) | (c1 >> 4)) & mask);
		// These breaks stop before padding characters are read, since the shorter data array has
		// no room for their bytes.
		if (index>=data.length) {break;}
		int c2=toInt[((String)value).charAt(i+2)];
		data[index++]=(byte)(((c1 << 4) | (c2 >> 2)) & mask);
		if (index>=data.length) {break;}
		int c3=toInt[((String)value).charAt(i+3)];
		data[index++]=(byte)(((c2 << 6) | c3) & mask);
		}
	// The decoded length, then the raw bytes: the layout the reading constructor expects.
	write_int(l_os, data.length);
	if(0!=data.length) {write_bytes(l_os,data);}
	}

@Override
void write_value(SocketChannel l_sc) throws IOException {
	int delta=(((String)value).endsWith("==") ? 2:(((String)value).endsWith("=") ? 1:0));
	byte[] data=new byte[((String)value).length() * 3 / 4 - delta];
	int mask = 0xFF;
	int index=0;
	for (int i=0;i<((String)value).length();i += 4) {
		int c0=toInt[((String)value).charAt(i)];
		int c1=toInt[((String)value).charAt(i+1)];
		data[index++]=(byte)(((c0 << 2) | (c1 >> 4)) & mask);
		if (index>=data.length) {break;}
		int c2=toInt[((String)value).charAt(i+2)];
		data[index++]=(byte)(((c1 << 4) | (c2 >> 2)) & mask);
		if (index>=data.length) {break;}
		int c3=toInt[((String)value).charAt(i+3)];
		data[index++]=(byte)(((c2 << 6) | c3) & mask);
		}
	write_int(l_sc, data.length);
	if(0!=data.length) {write_bytes(l_sc,data);}
	}

@Override
public String toString() {
	return super.toString()+(null==value?"":(String)value);
	}

@Override
public String toJSON(IObjId l_dict) {
	// The value is quoted without escaping; base64 characters and '=' need none in JSON.
	return super.toJSON(l_dict)+"\""+(null==value?"null":(String)value)+"\"";
	}

}
