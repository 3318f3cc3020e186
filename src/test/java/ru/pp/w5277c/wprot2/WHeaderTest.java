/*
 * Writes a WHeader with sequence number 3, session id 9 and two trailing bytes through a
 * WStreamLink, then parses it back. Also checks corrupted headers and the headers that run()
 * emits.
 */
package ru.pp.w5277c.wprot2;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;

import org.junit.Test;

import ru.pp.w5277c.wprot2.enums.ECode;

public class WHeaderTest {
  static byte[] write(ECode l_code) throws Exception {
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    new WHeader((short)3, 9L, l_code, new byte[]{1, 2}).write(new WStreamLink(9L, null, baos));
    return baos.toByteArray();
  }
  
  static WLink link(byte[] l_data) {
    return new WStreamLink(9L, new ByteArrayInputStream(l_data), null);
  }
  
  @Test
  public void round_trip_each_code() throws Exception {
    for(ECode code:ECode.values()) {
      WLink link=link(write(code));
      WHeader header=new WHeader(link);
      assertEquals(3, header.get_sn());
      assertEquals(9L, header.get_session_id());
      assertEquals(code, header.get_code());
      // The two payload bytes follow the header in the stream and are read through the same link.
      assertArrayEquals(new byte[]{1, 2}, WObject.read_bytes(link, 2));
    }
  }
  
  @Test
  public void wrong_crc_and_sign() throws Exception {
    byte[] data=write(ECode.DATA);
    // Flipping one bit of a header byte must make the CRC check fail.
    data[5]^=1;
    try {
      new WHeader(link(data));
      fail();
    }
    catch(ParseException e) {
      assertEquals("WH,wrong CRC", e.getMessage());
    }
    // Byte 5 is still flipped, yet the sign error is expected, so the sign has to be checked
    // before the CRC.
    data[0]=0;
    try {
      new WHeader(link(data));
      fail();
    }
    catch(ParseException e) {
      assertTrue(e.getMessage().startsWith("WH,absent sign"));
    }
  }
  
  @Test
  public void run_writes_echo() {
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    WLink link=new WStreamLink(9L, null, baos);
    link.run();
    link.run();
    byte[] data=baos.toByteArray();
    // Two calls give two 7-byte headers, with 'w' at offsets 0 and 7. The value at offsets 3-4 of
    // each goes from 0 to 1.
    assertEquals(14, data.length);
    assertEquals('w', data[0]);
    assertEquals(0, (data[3]<<8)|data[4]);
    assertEquals('w', data[7]);
    assertEquals(1, (data[10]<<8)|data[11]);
  }
}
