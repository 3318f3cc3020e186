/*
 * String node of the WObject tree: on the wire a 2-byte unsigned length followed by that many
 * UTF-8 bytes, read by the package constructor and written by write_value.
 */
package ru.pp.w5277c.wprot2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

public class WString extends WObject {
	/**
	 * Implicitly runs WObject() first, so indexes is an empty map and id, type and value are then
	 * overwritten. Both the 2-byte length and the payload size are charged to the budget before
	 * the bytes are read.
	 */
	WString(short id, WLink link, AtomicLong max_datasize) throws IOException, ParseException {
		this.id=id;
		type=EOT.UTF8_STRING;
		
		int size=read_short(link) & 0xFFFF;

		if(0>max_datasize.addAndGet(-2)) {
			throw new ParseException("Max allowable size has been reached", 0);
		}
		
		if(0==size) {
			this.value="";
		}
		else {
			if(0>max_datasize.addAndGet(size*-1)) {
				throw new ParseException("Max allowable size has been reached", 0);
			}
		
			this.value=new String(read_bytes(link,size), "UTF-8");
		}
	}

	public WString(String l_value) throws UnsupportedEncodingException {
		this(null, l_value);
	}

	public WString(IObjId l_id, String l_value) throws UnsupportedEncodingException {
		this.id=null==l_id?-1:l_id.get_id();
		this.value=l_value;
		this.type=EOT.UTF8_STRING;
	}

	@Override
	void write_value(WLink link) throws IOException {
		byte[] data=((String)value).getBytes("UTF-8");
		
		// The length field is the UTF-8 byte count, not the character count.
		write_short(link, (short)data.length);
		if(0!=data.length) {
			write_bytes(link, data);
		}
	}
	
	@Override
	public String toString() {
		return super.toString()+"\""+(null==value?"":(String)value)+"\"";
	}
	
	@Override
	public String toJSON(IObjId l_dict) {
		return super.toJSON(l_dict)+"\""+(null==value?"null":wObject.json_escape((String)value))+"\"";
	}
}
