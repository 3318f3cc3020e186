/*
 * Models one node of a tagged binary tree. Each node is encoded as a 2-byte id, a 1-byte type tag
 * and a type-specific value, all big-endian. The static parse reads the id and tag and hands the
 * stream to the matching subclass constructor. An OBJECT node recursively parses its children into
 * a list plus an id-keyed map. All parsing shares one AtomicLong byte budget that each step
 * decrements, failing with ParseException once it goes negative. Writing mirrors this: write emits
 * the id and tag, then calls write_value, which subclasses override for their own values. The
 * other static helpers read and write primitives over either an InputStream or a SocketChannel.
 */
package ru.pp.w5277c.wprot;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

public class wObject
{
	protected EOT     type;
	protected short   id;
	protected Object  value;

	/**
	 * Mirror of the child list keyed by id. When ids repeat, the list keeps every child, but the
	 * map holds only the last one stored.
	 */
	private HashMap<Short,wObject> indexes = null; //Индексированный доступ к объектам
	
	
	protected wObject(short l_id, InputStream l_is) throws ParseException, IOException
	{
		// When no limit is passed, the budget is 1073741824 bytes (2^30).
		this(l_id, l_is, new AtomicLong(1073741824L));
	}

	protected wObject(short l_id, InputStream l_is, AtomicLong l_max_datasize) throws ParseException, IOException
	{	
		id=l_id;
		type=EOT.OBJECT;
		value=new LinkedList<wObject>();

		indexes=new HashMap<Short,wObject>();

		// Masked to an unsigned count, so 0..65535 children; a count of 0 yields an empty object.
		int items_size=read_short(l_is)&0xFFFF;
		wObject wobj=null;
		// The count field is charged 2 bytes, and only after it has already been read.
		if(0>l_max_datasize.addAndGet(-2L)) throw new ParseException("Max allowable size has been reached",0);
		
		for(int index=0;index<items_size;index++)
		{
			// Children draw from the same budget, so a nested tree is limited as a whole, not per
			// level.
			wobj=parse(l_is,l_max_datasize);
			((LinkedList<wObject>)value).add(wobj);
			indexes.put(wobj.get_id(),wobj);
		}		
	}


	public wObject()
	{
		this(null);
	}

	public wObject(IObjId l_id)
	{	
		// A null id is stored as -1.
		id=null==l_id?-1:l_id.get_id();
		type=EOT.OBJECT;
		value=new LinkedList<wObject>();
		indexes=new HashMap<Short,wObject>();
	}

	public static wObject parse(InputStream l_is) throws IOException, ParseException
	{
		// A budget of Long.MAX_VALUE means the size limit is in practice never reached.
		return parse(l_is,new AtomicLong(Long.MAX_VALUE));
	}

	public static wObject parse(InputStream l_is, AtomicLong l_max_datasize) throws IOException, ParseException
	{
		// The id and tag are read before the budget check, so a node that fails the check has
		// already consumed its 3 header bytes from the stream.
		short id=read_short(l_is);
		int type_id=read_octet(l_is);
		EOT type=EOT.fromInt(type_id);
		
		// Each node header is charged 4 against the budget before its value is read.
		if(0>l_max_datasize.addAndGet(-4L)) throw new ParseException("Max allowable size has been reached",0);
		
		switch(type)
		{
			case NULL:
				return new wNull(id,l_max_datasize);
			case OBJECT:
				return new wObject(id,l_is,l_max_datasize);
			case BOOLEAN:
			case BYTE:
			case SHORT:
			case INT:
			case LONG:
			case FLOAT:
			case DOUBLE:
			case PERCAENTAGE:
				return new wNumber(id,type,l_is,l_max_datasize);			
			case UTF8_STRING:
				return new wString(id,l_is,l_max_datasize);
			case BASE64:
				return new wBase64(id,l_is,l_max_datasize);
			case BYTES:
				return new wBytes(id,l_is,l_max_datasize);
			case ARRAY:
				return new wArray(id,l_is,l_max_datasize);				
			default:
				// Any tag not listed in this switch ends parsing here.
				throw new ParseException("Unknown type:"+Integer.toString(type_id),0);
		}
	}

	public static byte read_octet(InputStream l_is) throws IOException
	{
		int result=l_is.read();
		// InputStream.read returns -1 at end of stream; that becomes EOFException rather than a
		// 0xFF byte.
		if(-1==result) throw new EOFException();
		
		// The int 0..255 is narrowed, so 200 comes back as -56; callers mask with 0xFF where they
		// need an unsigned value.
		return (byte)result;
	}

	public static byte read_octet(SocketChannel l_sc) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(1);
		// Only one read is attempted; -1 means the channel has reached end of stream.
		int result=l_sc.read(bb);
		if(-1==result) throw new EOFException();
		
		bb.flip();			
		return bb.get();
	}

	public static void write_byte(OutputStream l_os, byte l_value) throws IOException
	{
		l_os.write(l_value);
	}

	public static void write_byte(SocketChannel l_sc, byte l_value) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(1);
		bb.put(l_value);
		bb.flip();

		l_sc.write(bb);
	}

	public static short read_short(InputStream l_is) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(2);
		// read_bytes returns exactly 2 bytes or throws EOFException. ByteBuffer is big-endian by
		// default, so bytes 0x01 0x02 give 258.
		bb.put(read_bytes(l_is,2));
		bb.flip();
		
		return bb.getShort();
	}

	public static short read_short(SocketChannel l_sc) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(2);
		while(bb.hasRemaining()) if(-1==l_sc.read(bb)) throw new EOFException(); //Канал может отдать часть байт
			
		bb.flip();			
		return bb.getShort();
	}

	public static void write_short(OutputStream l_os, Short l_value) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(2);
		// Big-endian, so 258 is written as 0x01 0x02.
		bb.putShort(l_value);

		l_os.write(bb.array());
	}

	public static void write_short(SocketChannel l_sc, Short l_value) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(2);
		bb.putShort(l_value);
		// flip sets the limit to the 2 bytes just put, so write sends exactly those.
		bb.flip();
		l_sc.write(bb);
	}

	public static int read_int(InputStream l_is) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(4);
		bb.order(ByteOrder.BIG_ENDIAN);
		
		bb.put(read_bytes(l_is,4));
		bb.flip();				
		return bb.getInt();
	}

	public static int read_int(SocketChannel l_sc) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(4);
		while(bb.hasRemaining()) if(-1==l_sc.read(bb)) throw new EOFException(); //Канал может отдать часть байт
			
		bb.flip();			
		return bb.getInt();
	}

	public static void write_int(OutputStream l_os, Integer l_value) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(4);
		bb.putInt(l_value);

		l_os.write(bb.array());
	}

	public static void write_int(SocketChannel l_sc, Integer l_value) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(4);
		bb.putInt(l_value);
		bb.flip();

		l_sc.write(bb);
	}

	public static long read_long(InputStream l_is) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(8);
		bb.order(ByteOrder.BIG_ENDIAN);

		bb.put(read_bytes(l_is,8));
		bb.flip();			
		return bb.getLong();
	}

	public static long read_long(SocketChannel l_sc) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(8);
		while(bb.hasRemaining()) if(-1==l_sc.read(bb)) throw new EOFException(); //Канал может отдать часть байт
		
		bb.flip();			
		return bb.getLong();
	}

	public static void write_long(OutputStream l_os, Long l_value) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(8);
		bb.putLong(l_value);

		l_os.write(bb.array());
	}

	public static void write_long(SocketChannel l_sc, Long l_value) throws IOException
	{
		ByteBuffer bb=ByteBuffer.allocate(8);
		bb.putLong(l_value);
		bb.flip();
		l_sc.write(bb);
	}

	public static byte[] read_bytes(InputStream l_is, int l_size) throws IOException
	{
		byte[] data=new byte[l_size];
		int offset=0;
		int size=0;
		// InputStream.read may return fewer bytes than asked. The loop keeps reading at the
		// current offset until l_size bytes arrive; l_size 0 returns an empty array at once.
		while(l_size!=offset)
		{
			size=l_is.read(data,offset,l_size-offset);
			// The stream ended early: leave the loop and report it below as EOFException.
			if(-1==size) break;
			offset+=size;
		}

		if(offset!=l_size) throw new EOFException();
		
		return data;
	}
	
	public static void write_bytes(OutputStream l_os, byte[] l_value) throws IOException
	{
		l_os.write(l_value);
	}
	
	public static void write_bytes(SocketChannel l_sc, byte[] l_value) throws IOException
	{
		l_sc.write(ByteBuffer.wrap(l_value));
	}

	public void write(OutputStream l_os) throws IOException
	{
		write_short(l_os,id);

		// A null value is written as the NULL tag with no value bytes, whatever the node's own
		// type.
		write_byte(l_os,(byte)(null==value?EOT.NULL.get_id():type.get_id()));		
		if(null!=value) write_value(l_os);
	}

	public void write(SocketChannel l_sc) throws IOException
	{
		write_short(l_sc,id);
		write_byte(l_sc,(byte)(null==value?EOT.NULL.get_id():type.get_id()));
		if(null!=value) write_value(l_sc);
	}

	void write_value(OutputStream l_os) throws IOException
	{
		// The count is written as 16 bits; the reader masks it back to 0..65535.
		write_short(l_os,(short)((LinkedList<wObject>)value).size());
		// Each child writes its own id, tag and value, recursing through nested objects.
		for(wObject wobj:(LinkedList<wObject>)value) wobj.write(l_os);
	}

	void write_value(SocketChannel l_sc) throws IOException
	{
		write_short(l_sc,(short)((LinkedList<wObject>)value).size());
		for(wObject wobj:(LinkedList<wObject>)value) wobj.write(l_sc);		
	}

	public boolean contains(IObjId l_id)
	{
		// Checks only the id map; the value list is not consulted.
		return null!=indexes&&indexes.containsKey(l_id.get_id());
	}

	public wObject get(IObjId l_id)
	{
		return null==indexes?null:indexes.get(l_id.get_id());
	}

	/**
	 * Appends without checking for an existing id. A duplicate id gives two list entries, while
	 * get returns the newer one.
	 */
	public void add(wObject l_wobj) 
	{
		((LinkedList<wObject>)value).add(l_wobj);
		indexes.put(l_wobj.get_id(),l_wobj);
	}
	
	public void addFirst(wObject l_wobj) 
	{
		((LinkedList<wObject>)value).addFirst(l_wobj);
		indexes.put(l_wobj.get_id(),l_wobj);
	}
	
	public void addLast(wObject l_wobj) 
	{
		((LinkedList<wObject>)value).addLast(l_wobj);
		indexes.put(l_wobj.get_id(),l_wobj);
	}

	/**
	 * Replaces the first list entry with the same id in place, keeping its position, and returns
	 * the old entry; if none matches, it appends and returns null. Example: with children ids
	 * [5,7], putting a new id 7 gives [5, new 7] and returns the old 7.
	 */
	public wObject put(wObject l_wobj) 
	{
		wObject result=null;
		
		LinkedList<wObject> list=((LinkedList<wObject>)value);
		for(int index=0;index<list.size();index++)
		{
			if(list.get(index).get_id()==l_wobj.get_id())
			{
				result=list.get(index);
				list.set(index,l_wobj);
				break;
			}
		}
		if(null==result) list.add(l_wobj); //Нового id в списке нет
		
		// The map now points to the new node whether it replaced an entry or was appended.
		indexes.put(l_wobj.get_id(),l_wobj);
		
		return result;
	}

	public short get_id()
	{
		return id;
	}

	public void set_id(IObjId l_id)
	{
		id=null==l_id?-1:l_id.get_id();
	}

	public EOT get_type() 
	{
		return type;
	}

	public Object get_value() 
	{
		return value;
	}

	public Boolean getBoolean()
	{
		return null==value?null:(Boolean)value;
	}

	public Byte getByte()
	{
		return null==value?null:(Byte)value;
	}

	public Short getShort()
	{
		return null==value?null:(Short)value;
	}

	public Integer getInteger()
	{
		// A Long value is narrowed with intValue, keeping only its low 32 bits, so 4294967297L
		// gives 1. Any other type must already be an Integer, or the cast throws
		// ClassCastException.
		if(value instanceof Long) return null==value?null:((Long)value).intValue();
		return null==value?null:(Integer)value;
	}

	public Long getLong()
	{
		// An Integer is widened, so both integer widths can be read as Long.
		if(value instanceof Integer) return null==value?null:((Integer)value).longValue();
		return null==value?null:(Long)value;
	}

	public Float getFloat() 
	{
		return null==value?null:(Float)value;
	}

	public Double getDouble() 
	{
		return null==value?null:(Double)value;
	}

	public String getString()
	{
		return null==value?null:(String)value;
	}

	public byte[] getBytes()
	{
		// A String value is read as hex text, two characters per byte: "0aFF" gives {0x0A,
		// (byte)0xFF}.
		if(value instanceof String) return null==value?null:parseHexBinary((String)value);
		return null==value?null:(byte[])value;
	}

	@SuppressWarnings("unchecked")
	public LinkedList<wObject> getItems()
	{
		return null==value?null:(LinkedList<wObject>)value;
	}
	
	public boolean isEmpty()
	{
		// Counts as empty: a null value, an empty child list or an empty string. Any other value
		// is non-empty.
		if(null==value) return true;
		if(value instanceof LinkedList) return ((LinkedList<wObject>)value).isEmpty();
		if(value instanceof String) return ((String)value).isEmpty();
		return false;
	}

	@SuppressWarnings("unchecked")
	public String toJSON(IObjId l_dict)
	{
		// The dictionary maps the numeric id back to a name; a null result means the id has no
		// name.
		IObjId iobjid=l_dict.from_id(id);
		
		if(EOT.OBJECT==type)
		{
			// An unnamed object gets no key, so a root object prints as a bare {...}.
			StringBuilder sb=new StringBuilder(null==iobjid?"":"\""+iobjid.toString()+"\":").append("{");
			
			if(!((LinkedList<wObject>)value).isEmpty())
			{
				for(wObject wobj:(LinkedList<wObject>)value)
				{
					sb.append(wobj.toJSON(l_dict));
					sb.append(",");
				}
				// Removes the comma left after the last child.
				sb.deleteCharAt(sb.length()-1);
			}
			
			sb.append("}");
			return sb.toString();
		}
		
		// Non-object nodes return only the key and colon, or null: when unnamed; subclasses append
		// their value after it.
		return (null==iobjid?"null":"\""+iobjid.toString()+"\"")+":";
	}

	//Экранирование строки для JSON
	public static String json_escape(String l_str)
	{
		StringBuilder sb=new StringBuilder();
		for(char ch:l_str.toCharArray())
		{
			if('"'==ch||'\\'==ch) sb.append('\\').append(ch);
			else if(0x20>ch) sb.append(String.format("\\u%04x",(int)ch));
			else sb.append(ch);
		}
		return sb.toString();
	}
	
	byte[] parseHexBinary(String l_hex_string)
	{
		if(null==l_hex_string||l_hex_string.isEmpty()) return new byte[0];
		// An odd length drops the last character: "abc" yields one byte, 0xAB.
		byte[] result=new byte[l_hex_string.length()/2];

		String substr=null;
		for(int pos=0;pos<result.length;pos++)
		{
			substr=l_hex_string.substring(pos*2,(pos*2)+2).toLowerCase();
			// Each pair is parsed with radix 16; a pair such as "zz" throws NumberFormatException.
			result[pos]=(byte)Integer.parseInt(substr,16);
		}

		return result;
	}
}
