/*
 * Builds and parses the fixed 16-byte packet header laid out in the comment below, which ends with
 * a CRC8 over the preceding fields. The outgoing constructor takes the payload and derives
 * datasize from it, and write then sends fill_buffer's bytes followed by the payload. The stream
 * constructor reads every header field, rebuilds the bytes with fill_buffer and compares their CRC
 * with the received one; it does not read the payload.
 */
package ru.pp.w5277c.wprot2;

import java.text.ParseException;

import ru.pp.w5277c.wprot2.enums.ECode;

//SIGN:1:VER:1:SN:2:SESSION_ID:8:CODE:1:DATASIZE:2:CRC:1:<данные>  16 байт
public class WHeader {
  public static final int HEADER_SIZE = 16; //байт
  
  private static final byte VERSION = 1; //Версия протокола
  private static final byte SIGN    = 0x57; //Сигнатура ('W')
  
  private byte   version  = VERSION;
  private short  sn;
  private long   session_id;
  private ECode  code;
  private byte[] data;
  private short  datasize; //Длина тела данных пакета т.е. без учета заголовка и кода
  
  public WHeader(short l_sn, long l_session_id, ECode l_code, byte[] l_data) throws Exception {
    sn=l_sn;
    session_id=l_session_id;
    code=l_code;
    data=l_data;
    // Payloads longer than 32767 bytes are rejected because datasize is a signed short.
    datasize=(short)((null==data)?0:data.length);
    if(null!=data && data.length>Short.MAX_VALUE) {
      throw new Exception("WH,incorrect datasize(must be less 32K):"+Integer.toString(data.length));
    }
  }
  
  //Из потока
  public WHeader(WLink l_link) throws Exception {
    // Masked to 0..255 so the comparison with SIGN and the hex text in the error use the unsigned
    // value.
    int octet=WObject.read_byte(l_link)&0xFF;
    if(SIGN!=octet) {
      throw new ParseException("WH,absent sign, got:0x"+Integer.toHexString(octet), 0);
    }
    version=WObject.read_byte(l_link);
    switch(version) {
      case 0x01:
        sn=WObject.read_short(l_link);
        session_id=WObject.read_long(l_link);
        code=ECode.from(WObject.read_byte(l_link));
        datasize=WObject.read_short(l_link);
        
        //Проверяем CRC8
        byte[] buffer=fill_buffer();
        // The CRC is recomputed from the parsed fields, so a change in any of them makes it differ
        // from the received byte.
        byte crc8=WObject.read_byte(l_link);
        if(crc8!=buffer[HEADER_SIZE-1]){
          throw new ParseException("WH,wrong CRC", HEADER_SIZE);
        }
        break;
      default:
        throw new ParseException("WH,unsupported version:"+Integer.toString(version), 1);
    }
  }
    
  /**
   * Serializes the fields big-endian into 16 bytes; the CRC slot is still zero when CRC8_1w runs
   * over all 16 bytes, and it is then overwritten with the result.
   */
  final byte[] fill_buffer() {
    byte[] buffer=new byte[HEADER_SIZE];
    buffer[0]=SIGN;
    buffer[1]=VERSION;
    buffer[2]=(byte)(sn>>8&0xFF);
    buffer[3]=(byte)(sn&0xFF);
    buffer[4]=(byte)((session_id>>56)&0xFF);
    buffer[5]=(byte)((session_id>>48)&0xFF);
    buffer[6]=(byte)((session_id>>40)&0xFF);
    buffer[7]=(byte)((session_id>>32)&0xFF);
    buffer[8]=(byte)((session_id>>24)&0xFF);
    buffer[9]=(byte)((session_id>>16)&0xFF);
    buffer[10]=(byte)((session_id>>8)&0xFF);
    buffer[11]=(byte)(session_id&0xFF);
    buffer[12]=code.get_id();
    buffer[13]=(byte)(datasize>>8&0xFF);
    buffer[14]=(byte)(datasize&0xFF);
    buffer[HEADER_SIZE-1]=CRC8_1w(buffer, 0, HEADER_SIZE);
    return buffer;
  }
  
  public void write(WLink l_link) throws Exception {
    byte[] buffer=fill_buffer();
    l_link.write(buffer);
    if(0!=datasize)  l_link.write(data);
  }
  
  public int get_version() { return version&0xFF; }
  public short get_sn() { return sn; }
  public void set_sn(short l_sn) { sn = l_sn; }
  public ECode get_code() { return code; }
  public long get_session_id() { return session_id; }
  
  //CRC8 (1-Wire)
  private byte CRC8_1w(byte[] l_data, int l_pos, int l_length) {
    // Handles each byte least-significant bit first; the branch is the same as shifting sum right
    // and XORing with 0x8C whenever the low bit of octet XOR sum is set.
    int f,g, sum = 0;
    for(f=0; f<l_length; f++) {
      int octet=(l_data[l_pos+f])&0xFF;
      for(g=0; g<8; g++) {
        if(((octet ^ sum) & 0x01)==1) {
          sum = ((sum ^ 0x18) >>> 1) | 0x80;
        }
        else {
          sum = (sum >>> 1);
        }
        octet = octet >>> 1;
      }
    }
    return (byte)sum;
  }
  
  @Override
  public String toString() {
    return "WH["+String.format("%02X",(version&0xFF))+"|"
            +String.format("%08X",session_id)+"|"
            +String.format("%04X",(sn&0xFFFF))+"|"
            +code+(null==data?"":":"+String.format("%04X",(data.length&0xFFFF)))+"]";
  }
}
