/*
 * Round-trip tests for WPacket over WStreamLink. A request with sequence number 7, code DATA, a
 * 40-bit session id and the WObjectTest body tree is written with optional compression and AES
 * encryption, then read back with a size budget and key. Wrong keys and too-small budgets must
 * fail.
 */
package ru.pp.w5277c.wprot2;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import ru.pp.w5277c.wprot.Code;

public class WPacketTest {
  /**
   * A 16-byte AES key that the writer and every reader in these tests share.
   */
  static final SecretKey KEY=new SecretKeySpec(new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, "AES");
  
  static byte[] write(boolean l_compressed, boolean l_encrypted) throws Exception {
    WPacket packet=new WPacket(WPacket.FLAG_REQUEST, (short)7, Code.DATA);
    packet.set_session_id(0x1122334455L);
    packet.set_body(WObjectTest.tree());
    if(l_compressed) packet.compress_enable();
    if(l_encrypted) packet.encrypt_enable(KEY);
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    packet.write(new WStreamLink(1, null, baos));
    return baos.toByteArray();
  }
  
  static WPacket read(byte[] l_data, long l_max_datasize, SecretKey l_key) throws Exception {
    return new WPacket(new WStreamLink(1, new ByteArrayInputStream(l_data), null), new AtomicLong(l_max_datasize), l_key);
  }
  
  @Test
  public void round_trip_plain_compressed_encrypted() throws Exception {
    // Bit 0 of mode turns on compression and bit 1 turns on encryption, so the four passes cover
    // plain, compressed, encrypted and both.
    for(int mode=0; mode<4; mode++) {
      boolean compressed=0!=(mode&1), encrypted=0!=(mode&2);
      //Два пакета подряд в одном канале
      ByteArrayOutputStream baos=new ByteArrayOutputStream();
      baos.write(write(compressed, encrypted));
      baos.write(write(compressed, encrypted));
      WLink link=new WStreamLink(1, new ByteArrayInputStream(baos.toByteArray()), null);
      // KEY is passed even in the unencrypted modes. The first packet is read only to move the
      // link past it.
      new WPacket(link, new AtomicLong(1<<20), KEY);
      WPacket read=new WPacket(link, new AtomicLong(1<<20), KEY);
      // A result of -1 shows the two reads used up both packets, with nothing left over.
      assertEquals(-1, link.read());
      assertTrue(read.is_request());
      assertEquals(7, read.get_sn());
      assertEquals(Code.DATA.get_id(), read.get_code());
      assertEquals(0x1122334455L, read.get_session_id());
      assertEquals(compressed, read.is_compressed());
      WObjectTest.check_tree(read.get_body());
    }
  }
  
  @Test
  public void errors() throws Exception {
    for(boolean compressed:new boolean[]{false, true}) {
      try {
        read(write(compressed, true), 1<<20, new SecretKeySpec(new byte[16], "AES"));
        fail();
      }
      catch(Exception e) {
      }
    }
    try {
      // A 20-byte budget is smaller than this packet needs, so reading must stop with the size
      // error.
      read(write(false, false), 20, null);
      fail();
    }
    catch(java.text.ParseException e) {
      assertEquals("Max allowable size has been reached", e.getMessage());
    }
  }
}
