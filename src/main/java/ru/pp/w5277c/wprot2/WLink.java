/*
 * Abstract byte transport bound to a session id, whose subclasses supply the read and write
 * primitives. It hands out packet serial numbers and, when run, sends a 7-byte echo packet.
 */
package ru.pp.w5277c.wprot2;

import java.util.Arrays;

public abstract class WLink implements Runnable {
  protected int ECHO_PERIOD  = 1000;
  
  protected long timestamp=0;
  protected long session_id;
  
  private short sn_cntr=0;    //Счетчик серийных номеров
  private Short approved_sn=null;
  
  public WLink(long l_session_id) {
    session_id=l_session_id;
  }
  
  public abstract void write(byte b);
  public abstract void write(byte[] data);
  public abstract int read();
  public abstract int read(byte[] buffer, int offset, int length);
  
  /**
   * Synchronized so concurrent callers get distinct numbers; after 32767 the short wraps to
   * -32768, which run masks to 0x8000.
   */
  public synchronized short get_sn() {
    return sn_cntr++;
  }
  
  @Override
  public void run() {
    byte[] echo_data = new byte[256];
    int index=0;
      
    //Формируем пакет
    int sn =get_sn()&0xFFFF;
    echo_data[index++]=WPacket.SIGN;  //Signature
    echo_data[index++]=WPacket.VERSION; //Version
    echo_data[index++]=(byte)33;   //Code
    echo_data[index++]=(byte)(sn>>8); //Serial number
    echo_data[index++]=(byte)(sn&0xFF); //Serial number
    echo_data[index++]=(byte)0xFF;     //Datalength
    echo_data[index++]=(byte)0xFF;     //Datalength
    // Only the 7 filled bytes of the 256-byte buffer are sent.
    write(Arrays.copyOf(echo_data, index));
  }
}
