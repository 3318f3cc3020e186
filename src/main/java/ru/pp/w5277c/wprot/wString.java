/*
 * Holds a UTF-8 text leaf whose value is encoded as a 2-byte unsigned byte length followed by that
 * many bytes; parsing charges both to the shared budget, and writing mirrors the layout.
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

public class wString extends wObject
{
	wString(short l_id, InputStream l_is, AtomicLong l_max_datasize) throws IOException, ParseException
	{	
		id=l_id;
		type=EOT.UTF8_STRING;
		
		int size=read_short(l_is)&0xFFFF;
		
		if(0>l_max_datasize.addAndGet(-2L)) throw new ParseException("Max allowable size has been reached",0);
		
		// A zero length skips the second budget charge and yields "", never null.
		if(0==size) value="";
		else
		{
			if(0>l_max_datasize.addAndGet(size*-1)) throw new ParseException("Max allowable size has been reached",0);
			
			value=new String(read_bytes(l_is,size),"UTF-8");
		}
	}
	
	public wString(String l_value) throws UnsupportedEncodingException
	{
		this(null,l_value);
	}

	public wString(IObjId l_id, String l_value) throws UnsupportedEncodingException
	{
		id=null==l_id?-1:l_id.get_id();
		value=l_value;
		type=EOT.UTF8_STRING;
	}

	@Override
	void write_value(OutputStream l_os) throws IOException
	{
		byte[] data=((String)value).getBytes("UTF-8");
			
		// The byte length, not the char count, is written; readers mask it back to 0..65535.
		write_short(l_os,(short)data.length); 
		if(0!=data.length) write_bytes(l_os,data);
	}

	@Override
	void write_value(SocketChannel l_sc) throws IOException
	{
		byte[] data=((String)value).getBytes("UTF-8");

		write_short(l_sc,(short)data.length); 
		if(0!=data.length) write_bytes(l_sc,data);
	}

	@Override
	public String toString()
	{
		return super.toString()+"\""+(null==value?"":(String)value)+"\"";
	}

	@Override
	public String toJSON(IObjId l_dict)
	{
		// Appends the quoted, escaped value after the key from wObject.toJSON; a null value prints
		// as the quoted text null.
		return super.toJSON(l_dict)+"\""+(null==value?"null":json_escape((String)value))+"\"";
	}
}
