/*
 * Defines the numeric wire codes of the object kinds and maps a code read from a stream back to
 * its kind, falling back to UNKNOWN for any code it does not know.
 */
package ru.pp.w5277c.wprot.enums;

import java.util.HashMap;
import java.util.Map;

//Типы объектов 
public enum EOT {
  NULL(1),
  OBJECT(2),
  ARRAY(3),
  
  BOOLEAN(10),
  BYTE(11),
  SHORT(12),
  INT(13),
  LONG(14),
  FLOAT(15),
  DOUBLE(16),
  PERCAENTAGE(17), //2 float числа, величина и макс. значение
  
  UTF8_STRING(20),
  BASE64(21),
  BYTES(22),
  
  UNKNOWN(127);
  
  /**
   * Filled by the static block, which runs after every enum constant has been created.
   */
  private static final Map<Integer, EOT> ids = new HashMap();
  
  static {
    for(EOT type: EOT.values()) {
      ids.put(type.get_id(), type);
    }
  }
  private int id;
  EOT(int l_id) { id = l_id; }
  public int get_id() { return id; }
  public static EOT fromInt(int l_id) {
    EOT result=ids.get(l_id);
    if(null==result) {
      result=EOT.UNKNOWN;
    }
    return result; 
  }
}
