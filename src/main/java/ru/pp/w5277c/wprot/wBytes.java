package ru.pp.w5277c.wprot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

/**
 * wdp bytes object.
 */
public class wBytes extends wObject {

/**
 * Конструктор для чтения wdp-пакета.
 * @param l_id идентификатор
 * @param l_is входной поток
 * @param l_max_datasize максимальный размер данных
 * @throws IOException при ошибке ввода/вывода
 * @throws ParseException  при ошибке парсинга wdp-пакета
 */
wBytes(short l_id, InputStream l_is,AtomicLong l_max_datasize) throws IOException,ParseException {
	id=l_id;
	type=EOT.BYTES;
	// The length is a signed 32-bit value. Negative values are rejected, and the 4 length bytes
	// are charged.
	int size=read_int(l_is);
	if(0>size) {throw new ParseException("Negative value of object size: "+size,0);}
	if(0L>l_max_datasize.addAndGet(-4L)) {throw new ParseException("Max allowable size has been reached",0);}
	// A zero length gives an empty array rather than null.
	if(0==size) {
		value=new byte[0];
		}
	else {
		// The size is already known to be non-negative, so the budget charge is exactly the
		// payload length.
		if(0L>l_max_datasize.addAndGet(size*(-1))) {throw new ParseException("Max allowable size has been reached",0);}
		value=read_bytes(l_is, size);
		}
	}

/**
 * Конструктор по умолчанию.
 * @param l_value значение аргумента
 */
public wBytes(byte[] l_value) {
	this(null,l_value);
	}

/**
 * Конструктор по умолчанию.
 * @param l_id идентификатор
 * @param l_value значение аргумента
 */
public wBytes(IObjId l_id,byte[] l_value) {
	id=(null==l_id?-1:l_id.get_id());
	value=l_value;
	type=EOT.BYTES;
	}

@Override
void write_value(OutputStream l_os) throws IOException {
	write_int(l_os, ((byte[])value).length);
	// An empty array writes only the length prefix.
	if(0!=((byte[])value).length) {write_bytes(l_os,(byte[])value);}
	}

@Override
void write_value(SocketChannel l_sc) throws IOException {
	write_int(l_sc, ((byte[])value).length);
	if(0!=((byte[])value).length) {write_bytes(l_sc,(byte[])value);}
	}

@Override
public String toString() {
	// Shows only the length, e.g. "12b", never the contents.
	return super.toString()+(null==value?"":(Integer.toString(((byte[])value).length)+"b"));
	}

@Override
public String toJSON(IObjId l_dict) {
	return super.toJSON(l_dict)+(null==value?"null":(Integer.toString(((byte[])value).length)+"b"));
	}

}
