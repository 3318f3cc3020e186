/*
 * Wraps a raw byte array that is read as a 32-bit length followed by that many bytes and written
 * back the same way. In text and JSON it shows only the length with a b suffix, such as 3b.
 */
package ru.pp.w5277c.wprot2;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

public class WBytes extends WObject {
  //Из потока
  WBytes(short l_id, WLink l_link, AtomicLong l_max_datasize) throws IOException, ParseException {
    super();
    id=l_id;
    type=EOT.BYTES;
    
    int size=read_int(l_link);
    if(0>size) {
      throw new ParseException("Negative value of object size: " + size, 0);
    }
    // The four length bytes are charged even when the size is zero, and the payload is charged
    // before it is read, so a length over budget fails before any bytes are read.
    if(0>l_max_datasize.addAndGet(-4)) {
      throw new ParseException("Max allowable size has been reached", 0);
    }
    
    // Zero size gives an empty array rather than null, so write_value can still take its length.
    if(0==size) value=new byte[0];
    else {
      if(0>l_max_datasize.addAndGet(size*(-1))) {
        throw new ParseException("Max allowable size has been reached", 0);
      }
      value=read_bytes(l_link, size);
    }
  }
  
  public WBytes(byte[] l_value) { this(null, l_value); }
  
  public WBytes(IObjId l_id, byte[] l_value) {
    id=(null==l_id?-1:l_id.get_id());
    value=l_value;
    type=EOT.BYTES;
  }
  
  @Override
  void write_value(WLink l_link) throws IOException {
    write_int(l_link, ((byte[])value).length);
    if(0!=((byte[])value).length) write_bytes(l_link, (byte[])value);
  }
  
  @Override
  public String toString() {
    return super.toString()+(null==value?"":Integer.toString(((byte[])value).length)+"b");
  }

  @Override
  public String toJSON(IObjId l_dict) {
    return super.toJSON(l_dict)+(null==value?"null":Integer.toString(((byte[])value).length)+"b");
  }
}
