/*
 * Holds a list of protocol objects of one type. The stream constructor reads an unsigned 16-bit
 * count, then one element-type byte only when the count is nonzero, then that many element bodies
 * without their own ids or type bytes, charging each byte against a shared size budget.
 * write_value emits the same layout and takes the element type from the first element. toJSON
 * renders the list with a key looked up in the dictionary and inlines nested objects and arrays.
 */
package ru.pp.w5277c.wprot2;

import java.io.IOException;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

public class WArray extends WObject {
  /**
   * Set only by the stream constructor; stays null for arrays built in code or read with a count
   * of zero.
   */
  private EOT elements_type = null;
  
  //Из потока
  WArray(short l_id, WLink l_link, AtomicLong l_max_datasize) throws ParseException, IOException { 
    super();
    id=l_id;
    type=EOT.ARRAY;
    value = new LinkedList();
    
    // Masking makes the count unsigned, so 0xFFFF reads as 65535 rather than -1.
    int items_size = read_short(l_link)&0xFFFF;
    // The same AtomicLong is passed down to every element, so nested arrays and objects draw from
    // one budget; going below zero aborts parsing.
    if(0>l_max_datasize.addAndGet(-2)) {
      throw new ParseException("Max allowable size has been reached", 0);
    }
    
    if(0!=items_size) {
      elements_type=EOT.fromInt(read_byte(l_link));
      if(0>l_max_datasize.addAndGet(-1)) {
        throw new ParseException("Max allowable size has been reached", 0);
      }
        
      for(int index=0;index<items_size;index++) {
        // Elements are read with id 0 because the array carries no per-element ids; NULL, UNKNOWN
        // and any other unlisted type reach the default branch and throw.
        WObject wobj=null;
        switch(elements_type) {
          case BOOLEAN:
          case BYTE:
          case SHORT:
          case INT:
          case LONG:
          case FLOAT:
          case DOUBLE:
          case PERCAENTAGE: wobj = new WNumber((short)0, elements_type, l_link, l_max_datasize);   break;
          case UTF8_STRING:   wobj = new WString((short)0, l_link, l_max_datasize);    break;
          case BASE64:        wobj = new WBase64((short)0, l_link, l_max_datasize); break;
          case BYTES:         wobj = new WBytes((short)0, l_link, l_max_datasize);  break;
          case ARRAY:         wobj = new WArray((short)0, l_link, l_max_datasize);  break;
          case OBJECT:        wobj = new WObject((short)0, l_link, l_max_datasize); break;
          default: 
            throw new UnsupportedOperationException();
        }
        ((LinkedList)value).add(wobj);
      }
    }
  }
  
  public WArray() { this(null); }
  
  public WArray(IObjId l_id) { 
    id=(null==l_id?-1:l_id.get_id());
    type=EOT.ARRAY;
    value = new LinkedList();
  }
  
  @Override
  void write_value(WLink l_link) throws IOException {
    LinkedList<WObject> wobjs=(LinkedList<WObject>)value;
    // The reader applies one type byte to every element, so the list is expected to hold only
    // elements of the first element's type.
    write_short(l_link, (short)wobjs.size());
    if(!wobjs.isEmpty()) {
      write_byte(l_link, (byte)wobjs.getFirst().get_type().get_id());
      for(WObject wobj:wobjs) {
        wobj.write_value(l_link);
      }
    }
  }
  
  public EOT get_elements_type() { return elements_type; }
  
  @Override
  public String toJSON(IObjId l_dict) {
    IObjId iobjid=l_dict.from_id(id);
    // The prefix is the quoted dictionary name when from_id finds one and empty otherwise, so an
    // unnamed array starts with just [.
    StringBuilder sb=new StringBuilder(null==iobjid?"":"\"" + iobjid.toString() + "\":").append("[");
    if(!((LinkedList<WObject>)value).isEmpty()) {
      for(WObject wobj:((LinkedList<WObject>)value)) {
        if(EOT.OBJECT==wobj.get_type()) {
          sb.append("{");
          if(!((LinkedList<WObject>)wobj.get_value()).isEmpty()) {
            for(WObject _wobj:((LinkedList<WObject>)wobj.get_value())) {
              sb.append(_wobj.toJSON(l_dict));
              sb.append(",");
            }
            // Removes the trailing comma: children a and b build {a,b, which ends as {a,b}.
            sb.deleteCharAt(sb.length()-1);
          }
          sb.append("}");
        }
        else if(EOT.ARRAY==wobj.get_type()) {
          sb.append("[");
          if(!((LinkedList<WObject>)wobj.get_value()).isEmpty()) {
            for(WObject _wobj:((LinkedList<WObject>)wobj.get_value())) {
              sb.append(_wobj.toJSON(l_dict));
              sb.append(",");
            }
            sb.deleteCharAt(sb.length()-1);
          }
          sb.append("]");
        }
        else if((EOT.UTF8_STRING==wobj.get_type())||(EOT.BASE64==wobj.get_type())||(EOT.PERCAENTAGE==wobj.get_type())) {
          sb.append("\"").append(wObject.json_escape(wobj.get_value().toString())).append("\"");
        }
        else sb.append(wobj.get_value().toString());
        sb.append(",");
      }
      sb.deleteCharAt(sb.length()-1);
    }
    sb.append("]");
    return sb.toString();
  }
}
