/*
 * Holds a list of wdp objects. On the wire it is an unsigned 16-bit count, then, only when the
 * count is non-zero, one type byte shared by every element, then each element's value bytes
 * without its own id or type. The reading constructor charges each header byte to the
 * l_max_datasize counter and passes the same counter to every nested reader, so one limit covers
 * the whole tree. toJSON expands nested objects and arrays by one level.
 */
package ru.pp.w5277c.wprot;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

/**
 * wdp array object.
 */
public class wArray extends wObject {

/**
 * Set only by the reading constructor from the wire type byte; stays null for empty arrays and for
 * arrays built locally.
 */
private EOT elements_type=null;

/**
 * Конструктор для чтения wdp-пакета.
 * @param l_id идентификатор
 * @param l_is входной поток
 * @param l_max_datasize максимальный размер данных
 * @throws ParseException при ошибке парсинга wdp-пакета
 * @throws IOException  при ошибке ввода/вывода
 */
wArray(short l_id, InputStream l_is,AtomicLong l_max_datasize) throws ParseException, IOException {
	id=l_id;
	type=EOT.ARRAY;
	value=new LinkedList<wObject>();
	// The mask reads the count as unsigned, so 0xFFFF becomes 65535, not -1.
	int items_size=read_short(l_is)&0x0000ffff;
	// Subtracts the two count bytes from the budget shared with all nested readers; a negative
	// result aborts parsing.
	if(0>l_max_datasize.addAndGet(-2L)) {throw new ParseException("Max allowable size has been reached",0);}
	if(0!=items_size) {
		elements_type=EOT.fromInt(read_octet(l_is));
		if(0>l_max_datasize.addAndGet(-1L)) {throw new ParseException("Max allowable size has been reached",0);}
		for(int index=0;index<items_size;index++) {
			wObject wobj=null;
			switch(elements_type) {
				case BOOLEAN:
				case BYTE:
				case SHORT:
				case INT:
				case LONG:
				case FLOAT:
				case DOUBLE:
				case PERCAENTAGE: {
					// Elements get id 0 because the array stores no per-element ids; each element
					// reads only its value bytes.
					wobj=new wNumber((short)0,elements_type,l_is,l_max_datasize);
					break;
					}
				case UTF8_STRING: {
					wobj=new wString((short)0,l_is,l_max_datasize);
					break;
					}
				case BASE64: {
					wobj=new wBase64((short)0,l_is,l_max_datasize);
					break;
					}
				case BYTES: {
					wobj=new wBytes((short)0,l_is,l_max_datasize);
					break;
					}
				case ARRAY: {
					wobj=new wArray((short)0,l_is,l_max_datasize);
					break;
					}
				case OBJECT: {
					wobj=new wObject((short)0,l_is,l_max_datasize);
					break;
					}
				default: {
					throw new UnsupportedOperationException();
					}
				}
			((LinkedList<wObject>)value).add(wobj);
			}
		}
	}

/**
 * Конструктор по умолчанию.
 */
public wArray() {
	this(null);
	}

/**
 * Конструктор по умолчанию.
 * @param l_id идентификатор
 */
public wArray(IObjId l_id) {
	id=(null==l_id?-1:l_id.get_id());
	type=EOT.ARRAY;
	value=new LinkedList<wObject>();
	}

@Override
void write_value(OutputStream l_os) throws IOException  {
	LinkedList<wObject> wobjs=(LinkedList<wObject>)value;
	write_short(l_os,(short)wobjs.size());
	if(false==wobjs.isEmpty()) {
		// The type byte comes from the first element alone, and a reader decodes every element
		// with it. All elements must therefore share that type, and the 16-bit count limits a
		// round trip to 65535 elements.
		write_byte(l_os,(byte)(wobjs.getFirst().get_type().get_id()));
		for(wObject wobj:wobjs) {wobj.write_value(l_os);}
		}
	}

@Override
void write_value(SocketChannel l_sc) throws IOException {
	LinkedList<wObject> wobjs=(LinkedList<wObject>)value;
	write_short(l_sc,(short)wobjs.size());
	if(false==wobjs.isEmpty()) {
		write_byte(l_sc,(byte)(wobjs.getFirst().get_type().get_id()));
		for(wObject wobj:wobjs) {wobj.write_value(l_sc);}
		}
	}

/**
 * Возвращает типа элементов массива
 * @return тип элемента
 */
public EOT get_elements_type() {
	return elements_type;
	}

@Override
public String toJSON(IObjId l_dict) {
	StringBuilder sb;
	// The dictionary maps the numeric id back to a name; with no match the array is written bare,
	// without a "name": key.
	IObjId iobjid=l_dict.from_id(id);
	sb=new StringBuilder(null==iobjid?"":"\""+iobjid.toString()+"\":");
	sb.append("[");
	if(false==((LinkedList<wObject>)value).isEmpty()) {
		for(wObject wobj:(LinkedList<wObject>)value) {
			if(EOT.OBJECT==wobj.get_type()) {
				sb.append("{");
				if(false==((LinkedList<wObject>)wobj.get_value()).isEmpty()) {
					for(wObject _wobj:(LinkedList<wObject>)wobj.get_value()) {
						sb.append(_wobj.toJSON(l_dict));
						sb.append(",");
						}
					// Drops the trailing comma left by the loop; the emptiness check keeps "{}"
					// intact.
					sb.deleteCharAt(sb.length()-1);
					}
				sb.append("}");
				}
			else if(EOT.ARRAY==wobj.get_type()) {
				sb.append("[");
				if(false==((LinkedList<wObject>)wobj.get_value()).isEmpty()) {
					for(wObject _wobj:(LinkedList<wObject>)wobj.get_value()) {
						sb.append(_wobj.toJSON(l_dict));
						sb.append(",");
						}
					sb.deleteCharAt(sb.length()-1);
					}
				sb.append("]");
				}
			else if(EOT.UTF8_STRING==wobj.get_type() || EOT.BASE64==wobj.get_type() || EOT.PERCAENTAGE==wobj.get_type()) {
				// Strings, base64 text and percentages are quoted and escaped; a Percentage
				// renders as "amount/total" through its toString.
				sb.append("\"").append(json_escape(wobj.get_value().toString())).append("\"");
				}
			else {
				sb.append(wobj.get_value().toString());
				}
			sb.append(",");
			}
		sb.deleteCharAt(sb.length()-1);
		}
	sb.append("]");
	return sb.toString();
	}

}
