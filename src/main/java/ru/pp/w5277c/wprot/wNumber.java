package ru.pp.w5277c.wprot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

/**
 * wdp number object.
 */
public class wNumber extends wObject {

/**
 * Конструктор для чтения wdp-пакета.
 * @param l_id идентификатор
 * @param l_type тип
 * @param l_is входной поток
 * @param l_max_datasize максимальный размер данных
 * @throws IOException при ошибке ввода/вывода
 * @throws ParseException  при ошибке парсинга wdp-пакета
 */
wNumber(short l_id, EOT l_type, InputStream l_is,AtomicLong l_max_datasize) throws IOException, ParseException {
	id=l_id;
	type=l_type;
	// Each case reads a fixed width and deducts it from the budget after reading. The widths are:
	// boolean and byte 1, short 2, int and float 4, long, double and percentage 8.
	switch(type) {
		// NULL reads nothing and leaves value null.
		case NULL: {
			break;
			}
		case BOOLEAN: {
			// Any nonzero octet counts as true.
			value=(0!=read_octet(l_is));
			if(0L>l_max_datasize.addAndGet(-1L)) {throw new ParseException("Max allowable size has been reached",0);}
			break;
			}
		case BYTE: {
			value=read_octet(l_is);
			if(0L>l_max_datasize.addAndGet(-1L)) {throw new ParseException("Max allowable size has been reached",0);}
			break;
			}
		case SHORT: {
			value=read_short(l_is);
			if(0L>l_max_datasize.addAndGet(-2L)) {throw new ParseException("Max allowable size has been reached",0);}
			break;
			}
		case INT: {
			value=read_int(l_is);
			if(0L>l_max_datasize.addAndGet(-4L)) {throw new ParseException("Max allowable size has been reached",0);}
			break;
			}
		case LONG: {
			value=read_long(l_is);
			if(0L>l_max_datasize.addAndGet(-8L)) {throw new ParseException("Max allowable size has been reached",0);}
			break;
			}
		case FLOAT: {
			ByteBuffer bb=ByteBuffer.allocate(4);
			// Big-endian is set explicitly. ByteBuffer.allocate also defaults to big-endian, and
			// the writers rely on that.
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put(read_bytes(l_is,4));
			bb.flip();
			value=bb.getFloat();
			if(0L>l_max_datasize.addAndGet(-4L)) {throw new ParseException("Max allowable size has been reached",0);}
			break;
			}
		case DOUBLE: {
			ByteBuffer bb=ByteBuffer.allocate(8);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put(read_bytes(l_is,8));
			bb.flip();
			value=bb.getDouble();
			if(0L>l_max_datasize.addAndGet(-8L)) {throw new ParseException("Max allowable size has been reached",0);}
			break;
			}
		case PERCAENTAGE: {
			ByteBuffer bb=ByteBuffer.allocate(8);
			bb.order(ByteOrder.BIG_ENDIAN);
			bb.put(read_bytes(l_is,8));
			bb.flip();
			// Java evaluates arguments left to right, so the first float is the amount and the
			// second the total. This matches the order the writers use.
			value=new Percentage(bb.getFloat(),bb.getFloat());
			if(0L>l_max_datasize.addAndGet(-8L)) {throw new ParseException("Max allowable size has been reached",0);}
			break;
			}
		// Any type other than those listed above is rejected here.
		default: {
			throw new UnsupportedOperationException();
			}
		}
	}

/**
 * Конструктор по умолчанию.
 * @param l_value значение аргумента
 */
public wNumber(Boolean l_value) {
	this(null,l_value);
	}

/**
 * Конструктор по умолчанию.
 * @param l_id идентификатор
 * @param l_value значение аргумента
 */
public wNumber(IObjId l_id,Boolean l_value) {
	// Without an id, -1 is stored.
	id=(null==l_id?-1:l_id.get_id());
	value=l_value;
	type=EOT.BOOLEAN;
	}

/**
 * Конструктор по умолчанию.
 * @param l_value значение аргумента
 */
public wNumber(Byte l_value) {
	this(null,l_value);
	}

/**
 * Конструктор по умолчанию.
 * @param l_id идентификатор
 * @param l_value значение аргумента
 */
public wNumber(IObjId l_id,Byte l_value) {
	id=(null==l_id?-1:l_id.get_id());
	value=l_value;
	type=EOT.BYTE;
	}

/**
 * Конструктор по умолчанию.
 * @param l_value значение аргумента
 */
public wNumber(Short l_value) {
	this(null,l_value);
	}

/**
 * Конструктор по умолчанию.
 * @param l_id идентификатор
 * @param l_value значение аргумента
 */
public wNumber(IObjId l_id,Short l_value) {
	id=(null==l_id?-1:l_id.get_id());
	value=l_value;
	type=EOT.SHORT;
	}

/**
 * Конструктор по умолчанию.
 * @param l_value значение аргумента
 */
public wNumber(Integer l_value) {
	this(null,l_value);
	}

/**
 * Конструктор по умолчанию.
 * @param l_id идентификатор
 * @param l_value значение аргумента
 */
public wNumber(IObjId l_id,Integer l_value) {
	id=(null==l_id?-1:l_id.get_id());
	value=l_value;
	type=EOT.INT;
	}

/**
 * Конструктор по умолчанию.
 * @param l_value значение аргумента
 */
public wNumber(Long l_value) {
	this(null,l_value);
	}

/**
 * Конструктор по умолчанию.
 * @param l_id идентификатор
 * @param l_value значение аргумента
 */
public wNumber(IObjId l_id,Long l_value) {
	id=(null==l_id?-1:l_id.get_id());
	value=l_value;
	type=EOT.LONG;
	}

/**
 * Конструктор по умолчанию.
 * @param l_value значение аргумента
 */
public wNumber(Float l_value) {
	this(null,l_value);
	}

/**
 * Конструктор по умолчанию.
 * @param l_id идентификатор
 * @param l_value значение аргумента 
 */

public wNumber(IObjId l_id,Float l_value) {
	id=(null==l_id?-1:l_id.get_id());
	value=l_value;
	type=EOT.FLOAT;
	}

/**
 * Конструктор по умолчанию.
 * @param l_value значение аргумента
 */
public wNumber(Double l_value) {
	this(null,l_value);
	}

/**
 * Конструктор по умолчанию.
 * @param l_id идентификатор
 * @param l_value значение аргумента
 */
public wNumber(IObjId l_id,Double l_value) {
	id=(null==l_id?-1:l_id.get_id());
	value=l_value;
	type=EOT.DOUBLE;
	}

/**
 * Конструктор по умолчанию.
 * @param l_value значение аргумента
 */
public wNumber(Percentage l_value) {
	this(null,l_value);
	}

/**
 * Конструктор по умолчанию.
 * @param l_id идентификатор
 * @param l_value значение аргумента
 */
public wNumber(IObjId l_id,Percentage l_value) {
	id=(null==l_id?-1:l_id.get_id());
	value=l_value;
	type=EOT.PERCAENTAGE;
	}

//-----------------------------------------------------------------------------

@Override
void write_value(OutputStream l_os) throws IOException {
	switch(type) {
		case NULL: {
			break;
			}
		case BOOLEAN: {
			// A boolean goes out as a single byte, 1 or 0.
			write_byte(l_os,(((Boolean)value)?(byte)1:(byte)0));
			break;
			}
		case BYTE: {
			write_byte(l_os,((Byte)value).byteValue());
			break;
			}
		case SHORT: {
			write_short(l_os,(Short)value);
			break;
			}
		case INT: {
			write_int(l_os,(Integer)value);
			break;
			}
		case LONG: {
			write_long(l_os,(Long)value);
			break;
			}
		case FLOAT: {
			ByteBuffer bb=ByteBuffer.allocate(4);
			// The buffer keeps the default big-endian order, matching the reader's explicit
			// setting.
			bb.putFloat(((Float)value).floatValue());
			// The backing array is written whole, so no flip is needed here.
			l_os.write(bb.array());
			break;
			}
		case PERCAENTAGE: {
			ByteBuffer bb=ByteBuffer.allocate(8);
			// The amount goes before the total. The reader takes them in that order.
			bb.putFloat(((Percentage)value).getAmount());
			bb.putFloat(((Percentage)value).getTotal());
			l_os.write(bb.array());
			break;
			}
		case DOUBLE: {
			ByteBuffer bb=ByteBuffer.allocate(8);
			bb.putDouble(((Double)value).doubleValue());
			l_os.write(bb.array());
			break;
			}
		default: {
			throw new UnsupportedOperationException();
			}
		}
	}

@Override
void write_value(SocketChannel l_sc) throws IOException {
	switch(type) {
		case NULL: {
			break;
			}
		case BOOLEAN: {
			write_byte(l_sc,(((Boolean)value)?(byte)1:(byte)0));
			break;
			}
		case BYTE: {
			write_byte(l_sc,((Byte)value).byteValue());
			break;
			}
		case SHORT: {
			write_short(l_sc,(Short)value);
			break;
			}
		case INT: {
			write_int(l_sc,(Integer)value);
			break;
			}
		case LONG: {
			write_long(l_sc,(Long)value);
			break;
			}
		case FLOAT: {
			ByteBuffer bb=ByteBuffer.allocate(4);
			bb.putFloat(((Float)value).floatValue());
			// Without the flip, position equals limit after the put, and the channel would see no
			// bytes to write.
			bb.flip();
			l_sc.write(bb);
			break;
			}
		case PERCAENTAGE: {
			ByteBuffer bb=ByteBuffer.allocate(8);
			bb.putFloat(((Percentage)value).getAmount());
			bb.putFloat(((Percentage)value).getTotal());
			bb.flip();
			l_sc.write(bb);
			break;
			}
		case DOUBLE: {
			ByteBuffer bb=ByteBuffer.allocate(8);
			bb.putDouble(((Double)value).doubleValue());
			bb.flip();
			l_sc.write(bb);
			break;
			}
		default: {
			throw new UnsupportedOperationException();
			}
		}
	}

@Override
public String toString() {
	return super.toString()+(null==value?"":value.toString());
	}

@Override
public String toJSON(IObjId l_dict) {
	// A percentage is quoted because its text form "amount/total" is not a valid JSON number.
	return super.toJSON(l_dict)+(null==value?"null":(EOT.PERCAENTAGE==type?"\""+value+"\"":value.toString()));
	}

}
