/*
 * Holds one fixed-size scalar, either a boolean, byte, short, int, long, float or double, or a
 * pair of floats, tagged by its EOT type. The stream constructor reads the width the type implies
 * and charges that width to the shared budget, and write_value writes the same widths in the same
 * order. The public constructors pick the type from the Java class of the argument and use id -1
 * when no IObjId is given.
 */
package ru.pp.w5277c.wprot2;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

public class WNumber extends WObject {
  //Из потока
  WNumber(short l_id, EOT l_type, WLink l_link, AtomicLong l_max_datasize) throws IOException, ParseException {
    super();
    id=l_id;
    // The type comes from the caller, for example the element type of an array, rather than from
    // the stream.
    type=l_type;
    switch(type) {
      // NULL reads nothing and leaves value null; UNKNOWN and the non-numeric types throw in the
      // default branch.
      case NULL:      break;
      case BOOLEAN:
        // Any nonzero byte is true, so 0x02 reads as true but is written back as 0x01.
        value=0!=read_byte(l_link);
        // Each case charges exactly its wire width, so the total charged equals the bytes
        // consumed.
        if(0>l_max_datasize.addAndGet(-1)) {
          throw new ParseException("Max allowable size has been reached", 0);
        }
        break;
      case BYTE:
        value=read_byte(l_link);
        if(0>l_max_datasize.addAndGet(-1)) {
          throw new ParseException("Max allowable size has been reached", 0);
        }
        break;
      case SHORT:
        value=read_short(l_link);
        if(0>l_max_datasize.addAndGet(-2)) {
          throw new ParseException("Max allowable size has been reached", 0);
        }
        break;
      case INT:
        value=read_int(l_link);
        if(0>l_max_datasize.addAndGet(-4)) {
          throw new ParseException("Max allowable size has been reached", 0);
        }
        break;
      case LONG:
        value=read_long(l_link);
        if(0>l_max_datasize.addAndGet(-8)) {
          throw new ParseException("Max allowable size has been reached", 0);
        }
        break;
      case FLOAT: {
        // The big-endian ByteBuffer reads the 4 bytes most significant first, and flip resets the
        // position to 0 before getFloat.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(read_bytes(l_link, 4));
        bb.flip();
        value=bb.getFloat();
        if(0>l_max_datasize.addAndGet(-4)) {
          throw new ParseException("Max allowable size has been reached", 0);
        }
        break;
      }
      case DOUBLE: {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(read_bytes(l_link, 8));
        bb.flip();
        value=bb.getDouble();
        if(0>l_max_datasize.addAndGet(-8)) {
          throw new ParseException("Max allowable size has been reached", 0);
        }
        break;
      }
      case PERCAENTAGE: {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.put(read_bytes(l_link, 8));
        bb.flip();
        // Java evaluates arguments left to right, so the first float on the wire becomes the first
        // constructor argument.
        value=new WPercentage(bb.getFloat(), bb.getFloat());
        if(0>l_max_datasize.addAndGet(-8)) {
          throw new ParseException("Max allowable size has been reached", 0);
        }
        break;
      }
      default: throw new UnsupportedOperationException();
    }
  }
  
  public WNumber(Boolean l_value) { this(null, l_value); }
  
  public WNumber(IObjId l_id, Boolean l_value) {
    id=(null==l_id?-1:l_id.get_id());
    value=l_value;
    type=EOT.BOOLEAN;
  }
  
  public WNumber(Byte l_value) { this(null, l_value); }
  
  public WNumber(IObjId l_id, Byte l_value) {
    id=(null==l_id?-1:l_id.get_id());
    value=l_value;
    type=EOT.BYTE;
  }
  
  public WNumber(Short l_value) { this(null, l_value); }
  
  public WNumber(IObjId l_id, Short l_value) {
    id=(null==l_id?-1:l_id.get_id());
    value=l_value;
    type=EOT.SHORT;
  }
  
  public WNumber(Integer l_value) { this(null, l_value); }
  
  public WNumber(IObjId l_id, Integer l_value) {
    id=(null==l_id?-1:l_id.get_id());
    value=l_value;
    type=EOT.INT;
  }
  
  public WNumber(Long l_value) { this(null, l_value); }
  
  public WNumber(IObjId l_id, Long l_value) {
    id=(null==l_id?-1:l_id.get_id());
    value=l_value;
    type=EOT.LONG;
  }
  
  public WNumber(Float l_value) { this(null, l_value); }
  
  public WNumber(IObjId l_id, Float l_value) {
    id=(null==l_id?-1:l_id.get_id());
    value=l_value;
    type=EOT.FLOAT;
  }
  
  public WNumber(Double l_value) { this(null, l_value); }
  
  public WNumber(IObjId l_id, Double l_value) {
    id=(null==l_id?-1:l_id.get_id());
    value=l_value;
    type=EOT.DOUBLE;
  }
  
  public WNumber(WPercentage l_value) { this(null, l_value); }
  
  public WNumber(IObjId l_id, WPercentage l_value) {
    id=(null==l_id?-1:l_id.get_id());
    value=l_value;
    type=EOT.PERCAENTAGE;
  }

  @Override
  void write_value(WLink l_link) throws IOException {
    switch(type) {
      case NULL:    break;
      // Booleans go out as a single 0x01 or 0x00 byte.
      case BOOLEAN:   write_byte(l_link, (((Boolean)value)?(byte)0x01:(byte)0x00)); break;
      case BYTE:      write_byte(l_link, ((Byte)value)); break;
      case SHORT:     write_short(l_link, ((Short)value)); break;
      case INT:       write_int(l_link, ((Integer)value)); break;
      case LONG:      write_long(l_link, ((Long)value)); break;
      case FLOAT: {
        // ByteBuffer defaults to big-endian, which matches the explicit order used when reading.
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.putFloat(((Float)value));
        l_link.write(bb.array());
        break;
      }
      case DOUBLE: {
        ByteBuffer bb = ByteBuffer.allocate(8);
        bb.putDouble(((Double)value));
        l_link.write(bb.array());
        break;
      }
      case PERCAENTAGE: {
        ByteBuffer bb = ByteBuffer.allocate(8);
        // Amount first and then total, 8 bytes in all.
        bb.putFloat(((WPercentage)value).getAmount());
        bb.putFloat(((WPercentage)value).getTotal());
        l_link.write(bb.array());
        break;
      }
      // Only the payload is written here, since WArray writes the type byte for its elements
      // itself.
      default: throw new UnsupportedOperationException();
    }
  }
  
  @Override
  public String toString() {
    // Appends the value's text to the base class's string, or nothing when value is null.
    return super.toString()+(null==value?"":value.toString());
  }

  @Override
  public String toJSON(IObjId l_dict) {
    // Only percentages are wrapped in quotes; other values use toString unchanged, and a null
    // value becomes null.
    return super.toJSON(l_dict)+(null==value?"null":(EOT.PERCAENTAGE==type?"\""+value+"\"":value.toString()));
  }
}
