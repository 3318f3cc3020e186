/*
 * Models a tree of typed values and reads and writes it in a binary form over a WLink; an object
 * node keeps its children in an ordered list plus an id-to-child map. parse reads a 2-byte id and
 * a 1-byte type, charges a size budget shared by the whole tree, and dispatches to the constructor
 * for that type, which reads the payload and recurses for nested objects. write emits the same
 * header and then calls write_value, which subclasses override for their own payloads. Multi-byte
 * fields are big-endian, the ByteBuffer default.
 */
package ru.pp.w5277c.wprot2;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

public class WObject {
	protected EOT type;
	protected short id;
	protected Object value;
	
	/**
	 * Maps child id to child and is updated by every add method; when ids repeat, the map holds
	 * the last one added while the list keeps all of them.
	 */
	private HashMap<Short, WObject> indexes=null;
	
	protected WObject(short id, WLink link) throws ParseException, IOException {
		this(id, link, new AtomicLong(1073741824L));
	}
		
	/**
	 * Reads an object payload: an unsigned 2-byte child count (0 to 65535), charged 2 against the
	 * budget, then each child through parse with the same AtomicLong, so the limit covers the
	 * whole tree rather than each level.
	 */
	@SuppressWarnings("unchecked")
	protected WObject(short id, WLink link, AtomicLong max_datasize) throws ParseException, IOException {
		this.id=id;
		type=EOT.OBJECT;

		value=new LinkedList<WObject>();
		
		indexes=new HashMap<Short, WObject>();

		int items_size=read_short(link) & 0xFFFF;
		
		if(0>max_datasize.addAndGet(-2)) {
			throw new ParseException("Max allowable size has been reached", 0);
		}
		
		for(int index=0;index<items_size;index++) {
			WObject wobj=WObject.parse(link, max_datasize);
			((LinkedList<WObject>)value).add(wobj);
			indexes.put(wobj.get_id(), wobj);
		}
	}
	
	public WObject() {
		this(null);
	}
	
	public WObject(IObjId l_id) {
		id=null==l_id?-1:l_id.get_id();
		type=EOT.OBJECT;

		value=new LinkedList<WObject>();
		
		indexes=new HashMap<Short, WObject>();

	}

	public static WObject parse(WLink link) throws IOException, ParseException {
		return parse(link, new AtomicLong(Long.MAX_VALUE));
	}

	/**
	 * Each element header is charged 4 against the budget before its payload is read; once the
	 * counter drops below zero the parse fails.
	 */
	public static WObject parse(WLink link, AtomicLong max_datasize) throws IOException, ParseException {
		short id=read_short(link);
		
		int type_id=read_byte(link); 
		EOT type=EOT.fromInt(type_id);
		
		if(0>max_datasize.addAndGet(-4)) {
			throw new ParseException("Max allowable size has been reached", 0);
		}
		
		try {
			switch(type) {
				case OBJECT: return new WObject(id, link, max_datasize);
				case BOOLEAN: case BYTE: case SHORT: case INT: case LONG: case FLOAT: case DOUBLE: case PERCAENTAGE: return new WNumber(id, type, link, max_datasize);
				case UTF8_STRING: return new WString(id, link, max_datasize);
				case BASE64: return new WBase64(id, link, max_datasize);
				case BYTES: return new WBytes(id, link, max_datasize);
				case ARRAY: return new WArray(id, link, max_datasize);
				case NULL: return new WNull(id, max_datasize);

				default: throw new ParseException("Unknown type:"+Integer.toString(type_id), 0);
			}
		}
		catch(StackOverflowError e) {
			throw new ParseException("Max allowable nesting has been reached", 0);
		}
	}
	
	/**
	 * Returns a signed byte; callers that need 0..255 mask it with 0xFF. End of stream raises
	 * EOFException instead of returning -1.
	 */
	public static byte read_byte(WLink link) throws IOException {
		int result=link.read();
		
		if(-1==result) {
			throw new EOFException();
		}
		
		return (byte)result;
	}

	public static void write_byte(WLink link, byte value) throws IOException {
		link.write(value);
	}

	public static short read_short(WLink link) throws IOException {
		ByteBuffer bb=ByteBuffer.allocate(2);
		bb.put(read_bytes(link,2));
		bb.flip();
		return bb.getShort();
	}

	public static void write_short(WLink link, Short value) throws IOException {
		ByteBuffer bb=ByteBuffer.allocate(2);
		bb.putShort(value);
		link.write(bb.array());
	}

	public static int read_int(WLink link) throws IOException {
		ByteBuffer bb=ByteBuffer.allocate(4);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.put(read_bytes(link,4));
		bb.flip();
		return bb.getInt();
	}

	public static void write_int(WLink link, Integer value) throws IOException {
		ByteBuffer bb=ByteBuffer.allocate(4);
		bb.putInt(value);
		link.write(bb.array());
	}
	
	public static long read_long(WLink link) throws IOException {
		ByteBuffer bb=ByteBuffer.allocate(8);
		bb.order(ByteOrder.BIG_ENDIAN);
		bb.put(read_bytes(link,8));
		bb.flip();
		return bb.getLong();
	}
	
	public static void write_long(WLink link, Long value) throws IOException {
		ByteBuffer bb=ByteBuffer.allocate(8);
		bb.putLong(value);
		link.write(bb.array());
	}

	/**
	 * Loops because one read may return fewer bytes than asked; if the stream ends first, the
	 * short count raises EOFException. A size of 0 returns an empty array without reading.
	 */
	public static byte[] read_bytes(WLink link, int size) throws IOException {
		byte[] data=new byte[size];
		
		int offset=0;
		while(size!=offset) {
			int rcv_size=link.read(data, offset, size-offset);
			if(-1==rcv_size) {
				break;
			}
			offset+=rcv_size;
		}
		
		if(offset!=size) {
			throw new EOFException();
		}
		
		return data;
	}
	
	public static void write_bytes(WLink link, byte[] value) throws IOException {
		link.write(value);
	}

	/**
	 * A node whose value is null is written with the NULL type and no payload, whatever its own
	 * type.
	 */
	public void write(WLink link) throws IOException {
		write_short(link, id);
		write_byte(link, (byte)(null==value?EOT.NULL.get_id():type.get_id()));
		if(null!=value) {
			write_value(link);
		}
	}
	
	@SuppressWarnings("unchecked")
	void write_value(WLink link) throws IOException {
		write_short(link, (short)((LinkedList<WObject>)value).size());
		
		for(WObject wobj:(LinkedList<WObject>)value) {
			wobj.write(link);
		}		
	}

	public boolean contains(IObjId l_id) {
		return null!=indexes && indexes.containsKey(l_id.get_id());
	}
	
	public WObject get(IObjId l_id) {
		return null==indexes?null:indexes.get(l_id.get_id());
	}

	@SuppressWarnings("unchecked")
	public void add(WObject l_wobj) {
		((LinkedList<WObject>)value).add(l_wobj);
		indexes.put(l_wobj.get_id(), l_wobj);
	}

	@SuppressWarnings("unchecked")
	public void addFirst(WObject l_wobj) {
		((LinkedList<WObject>)value).addFirst(l_wobj);
		indexes.put(l_wobj.get_id(), l_wobj);
	}

	@SuppressWarnings("unchecked")
	public void addLast(WObject l_wobj) {
		((LinkedList<WObject>)value).addLast(l_wobj);
		indexes.put(l_wobj.get_id(), l_wobj);
	}

	/**
	 * Replaces the first child with the same id and returns it, or appends and returns null: with
	 * children 1 and 2, putting id 2 swaps the second element and putting id 3 adds a third. The
	 * map is updated either way.
	 */
	@SuppressWarnings("unchecked")
	public WObject put(WObject l_wobj) {
		WObject result=null;
		
		LinkedList<WObject> list=(LinkedList<WObject>)value;
		
		for(int index=0;index<list.size();index++) {
			WObject wobj=list.get(index);
			if(wobj.get_id()==l_wobj.get_id()) {
				result=list.get(index);
				list.set(index, l_wobj);
				break;
			}
		}
		if(null==result) {
			list.add(l_wobj); //Нового id в списке нет
		}

		indexes.put(l_wobj.get_id(), l_wobj);
		
		return result;
	}

	public short get_id() {
		return id;
	}
	
	public void set_id(IObjId l_id) {
		id=null==l_id?-1:l_id.get_id();
	}
	
	public EOT get_type() {
		return type;
	}
	
	public Object get_value() {
		return value;
	}
	
	public Boolean getBoolean() {
		return (Boolean)value;
	}

	public Byte getByte() {
		return (Byte)value;
	}

	public Short getShort() {
		return (Short)value;
	}
	
	/**
	 * Also accepts a Long by keeping its low 32 bits, so 4294967297 gives 1.
	 */
	public Integer getInteger() {
		if(value instanceof Long) {
			return null==value?null:((Long)value).intValue();
		}
		
		return (Integer)value;
	}
	
	public Long getLong() {
		if(value instanceof Integer) {
			return null==value?null:((Integer)value).longValue();
		}

		return (Long)value;
	}

	public Float getFloat() {
		return (Float)value;
	}

	public Double getDouble() {
		return (Double)value;
	}

	public String getString() {
		return (String)value;
	}
	
	/**
	 * A String value is decoded as hex text, so "0aFF" gives {10, -1}.
	 */
	public byte[] getBytes() {
		if(value instanceof String) {
			return null==value?null:parseHexBinary((String)value);
		}
		
		return (byte[])value;
	}
	
	@SuppressWarnings("unchecked")
	public LinkedList<WObject> getItems() {
		return (LinkedList<WObject>)value;
	}

	/**
	 * Null, an empty child list or an empty string count as empty; numbers and other values do
	 * not. WPacket sets its empty flag from this result.
	 */
	@SuppressWarnings("rawtypes")
	public boolean isEmpty() {
		if(null==value) return true;
		
		if(value instanceof LinkedList) {
			return ((LinkedList)value).isEmpty();
		}
		
		if(value instanceof String) {
			return ((String)value).isEmpty();
		}
		
		return false;
	}
	
	/**
	 * The dictionary maps the id to a name; an object renders as "name":{children joined by
	 * commas}, or without the prefix when no name is found. Other types return only the key,
	 * "name": or null:, and subclasses append their value.
	 */
	@SuppressWarnings("unchecked")
	public String toJSON(IObjId l_dict) {
		IObjId iobjid=l_dict.from_id(id);
		
		if(EOT.OBJECT==type) {
			StringBuilder sb=new StringBuilder(null==iobjid?"":"\""+iobjid.toString()+"\":").append("{");
			
			if(!((LinkedList<WObject>)value).isEmpty()) {
				for(WObject wobj:(LinkedList<WObject>)value) {
					sb.append(wobj.toJSON(l_dict));
					sb.append(",");
				}
				sb.deleteCharAt(sb.length()-1);
			}
			sb.append("}");
			return sb.toString();
		}
		
		return ((null==iobjid)?"null":"\""+iobjid.toString()+"\"")+":";
	}
	
	/**
	 * Takes two hex characters per byte, so an odd length drops the last one: "abc" gives a single
	 * 0xab. Null or empty input gives an empty array.
	 */
	byte[] parseHexBinary(String l_hex_string) {
		if(null==l_hex_string || l_hex_string.isEmpty()) {
			return new byte[0];
		}
		
        byte[] result=new byte[l_hex_string.length()/2];
        
        for(int pos=0;pos<result.length;pos++) {
            String substr=l_hex_string.substring(pos*2, pos*2+2).toLowerCase();
            result[pos]=(byte)Integer.parseInt(substr, 16);
        }
        
        return result;
    }
}
