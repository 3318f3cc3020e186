/*
 * Adapts a pair of java.io streams to the WLink read and write methods, rethrowing each
 * IOException as UncheckedIOException. Either stream may be null when the link works in one
 * direction only, and using the missing direction then throws NullPointerException.
 */
package ru.pp.w5277c.wprot2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

//Канал поверх потоков (сокет, массив байт, сжатие, шифрование)
public class WStreamLink extends WLink {
  private InputStream is;
  private OutputStream os;
  
  public WStreamLink(long l_session_id, InputStream l_is, OutputStream l_os) {
    super(l_session_id);
    is=l_is;
    os=l_os;
  }
  
  @Override
  public void write(byte b) {
    try {
      // OutputStream.write keeps only the low eight bits, so a negative byte such as -1 is written
      // as 0xFF.
      os.write(b);
    }
    catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }
  
  @Override
  public void write(byte[] data) {
    try {
      os.write(data);
    }
    catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }
  
  @Override
  public int read() {
    try {
      // Returns 0 to 255 for a byte, or -1 at end of stream.
      return is.read();
    }
    catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }
  
  @Override
  public int read(byte[] buffer, int offset, int length) {
    try {
      // May fill fewer than length bytes and returns -1 at end of stream, so callers needing an
      // exact count must loop.
      return is.read(buffer, offset, length);
    }
    catch(IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
