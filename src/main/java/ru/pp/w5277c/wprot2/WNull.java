/*
 * Represents a null value: it has no payload, charges no budget when read, writes nothing and
 * renders as null in JSON.
 */
package ru.pp.w5277c.wprot2;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

class WNull extends WObject {
  //Из потока
  WNull(short l_id, AtomicLong l_max_datasize) {
    super();
    id=l_id;
    type=EOT.NULL;
    value=null;
  }
  
  @Override
  void write_value(WLink l_link) throws IOException { }

  @Override
  public String toJSON(IObjId l_dict) {
    return super.toJSON(l_dict)+"null";
  }
}
