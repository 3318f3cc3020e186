/*
 * Keeps a byte payload as Base64 text. The stream constructor reads a 32-bit length and the raw
 * bytes and encodes them into the value string, while write_value decodes the string back into
 * bytes and writes the length followed by the bytes. Both directions use the same 64-character
 * alphabet and its reverse table.
 */
package ru.pp.w5277c.wprot2;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

public class WBase64 extends WObject {
  private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
  /**
   * Reverse lookup indexed by character code; characters outside the alphabet, including '=', map
   * to 0.
   */
  private static int[]  toInt = new int[128];
  static {
    for(int i=0; i< ALPHABET.length; i++){
      toInt[ALPHABET[i]]= i;
    }
  }
  
  //Из потока
  WBase64(short l_id, WLink l_link, AtomicLong l_max_datasize) throws IOException, ParseException {
    super();
    id=l_id;
    type=EOT.BASE64;
    
    int size=read_int(l_link);
    if(0>size) {
      throw new ParseException("Negative value of object size: " + size, 0);
    }
    if(0>l_max_datasize.addAndGet(-4)) {
      throw new ParseException("Max allowable size has been reached", 0);
    }
    
    if(0==size) value="";
    else {
      // Charges the encoded length rather than the raw size, so 5 bytes cost ((5+2)/3)*4 = 8; the
      // 2L keeps the sum in long range for sizes near Integer.MAX_VALUE.
      if(0>l_max_datasize.addAndGet(((size+2L)/3)*4*(-1))) {
        throw new ParseException("Max allowable size has been reached", 0);
      }
      
      byte[] data=read_bytes(l_link, size);
      char[] buffer = new char[((size+2)/3)*4];
      int index=0,pos=0;
      while(pos<size) {
        // Bytes missing from the last group are taken as zero, and their characters are replaced
        // by padding afterwards.
        byte b0=data[pos++], b1 = (pos<size)?data[pos++]:0, b2 = (pos<size)?data[pos++]:0;
        int mask = 0x3F;
        buffer[index++] = ALPHABET[(b0 >> 2) & mask];
        // Masking b1 with 0xFF before the shift keeps sign-extended bits out, and the final 0x3F
        // mask drops the high bits of the shifted b0.
        buffer[index++] = ALPHABET[((b0 << 4) | ((b1 & 0xFF) >> 4)) & mask];
        buffer[index++] = ALPHABET[((b1 << 2) | ((b2 & 0xFF) >> 6)) & mask];
        buffer[index++] = ALPHABET[b2 & mask];
      }
      // Deliberate fall-through: 4 bytes (4%3=1) overwrite the last two characters with '=', while
      // 5 bytes (5%3=2) overwrite only the last one.
      switch (size % 3) {
        case 1:   buffer[--index] = '=';
        case 2:   buffer[--index] = '=';
      }
      value=new String(buffer);
    }
  }
  
  public WBase64(String l_value) throws UnsupportedEncodingException { this(null, l_value); }
  
  public WBase64(IObjId l_id, String l_value) throws UnsupportedEncodingException {
    id=(null==l_id?-1:l_id.get_id());
    value=l_value;
    type=EOT.BASE64;
  }
  
  @Override
  void write_value(WLink l_link) throws IOException {
    int delta = ((String)value).endsWith("==")?2:((String)value).endsWith("=")?1:0;
    // Decoded length example: 8 characters ending in == give 8*3/4-2 = 4 bytes; the string length
    // is expected to be a multiple of four.
    byte[] data=new byte[((String)value).length()*3/4-delta];
    int mask = 0xFF,index=0;
    for(int i=0; i<((String)value).length(); i+=4) {
      int c0=toInt[((String)value).charAt(i)], c1=toInt[((String)value).charAt(i+1)];
      data[index++] = (byte)(((c0 << 2) | (c1 >> 4)) & mask);
      if(index>=data.length)break;//Отсекаем последние символы, если есть
      
      int c2=toInt[((String)value).charAt(i+2)];
      data[index++] = (byte)(((c1 << 4) | (c2 >> 2)) & mask);
      if(index>=data.length)break;
      
      int c3=toInt[((String)value).charAt(i+3)];
      data[index++] = (byte)(((c2 << 6) | c3) & mask);
    }
    
    write_int(l_link, data.length);
    if(0!=data.length) write_bytes(l_link, data);
  }
  
  @Override
  public String toString() {
    return super.toString()+(null==value?"":(String)value);
  }

  @Override
  public String toJSON(IObjId l_dict) {
    return super.toJSON(l_dict)+"\""+(null==value?"null":(String)value)+"\"";
  }
}
