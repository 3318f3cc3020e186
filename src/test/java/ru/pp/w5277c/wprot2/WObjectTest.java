package ru.pp.w5277c.wprot2;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import ru.pp.w5277c.wprot.Field;
import ru.pp.w5277c.wprot.enums.EOT;

public class WObjectTest {
  static WObject tree() throws Exception {
    WObject root=new WObject();
    root.add(new WNumber(Field.BOOL, true));
    root.add(new WNumber(Field.BYTE, (byte)-5));
    root.add(new WNumber(Field.SHORT, (short)-300));
    root.add(new WNumber(Field.INT, 70000));
    root.add(new WNumber(Field.LONG, 1L<<40));
    root.add(new WNumber(Field.FLOAT, 1.5f));
    root.add(new WNumber(Field.DOUBLE, -2.25d));
    root.add(new WNumber(Field.PCT, new WPercentage(1, 4)));
    root.add(new WString(Field.STR, "привет"));
    root.add(new WBase64(Field.B64, "AQID"));
    root.add(new WBytes(Field.BYTES, new byte[]{9, 8, 7}));
    WArray arr=new WArray(Field.ARR);
    arr.add(new WNumber(new WPercentage(3, 6)));
    root.add(arr);
    WObject obj=new WObject(Field.OBJ);
    obj.add(new WString(Field.STR, "inner"));
    root.add(obj);
    root.add(new WString(Field.NUL, null));
    return root;
  }
  
  static void check_tree(WObject l_wobj) {
    assertEquals(true, l_wobj.get(Field.BOOL).getBoolean());
    assertEquals(Byte.valueOf((byte)-5), l_wobj.get(Field.BYTE).getByte());
    assertEquals(Short.valueOf((short)-300), l_wobj.get(Field.SHORT).getShort());
    assertEquals(Integer.valueOf(70000), l_wobj.get(Field.INT).getInteger());
    assertEquals(Long.valueOf(1L<<40), l_wobj.get(Field.LONG).getLong());
    assertEquals(Float.valueOf(1.5f), l_wobj.get(Field.FLOAT).getFloat());
    assertEquals(Double.valueOf(-2.25d), l_wobj.get(Field.DOUBLE).getDouble());
    WPercentage p=(WPercentage)l_wobj.get(Field.PCT).get_value();
    assertEquals(1f, p.getAmount(), 0f);
    assertEquals(4f, p.getTotal(), 0f);
    assertEquals("привет", l_wobj.get(Field.STR).getString());
    assertEquals(EOT.BASE64, l_wobj.get(Field.B64).get_type());
    assertEquals("AQID", l_wobj.get(Field.B64).getString());
    assertArrayEquals(new byte[]{9, 8, 7}, l_wobj.get(Field.BYTES).getBytes());
    p=(WPercentage)l_wobj.get(Field.ARR).getItems().getFirst().get_value();
    assertEquals(3f, p.getAmount(), 0f);
    assertEquals(6f, p.getTotal(), 0f);
    assertEquals("inner", l_wobj.get(Field.OBJ).get(Field.STR).getString());
    assertEquals(EOT.NULL, l_wobj.get(Field.NUL).get_type());
    assertEquals(14, l_wobj.getItems().size());
  }
  
  @Test
  public void stream_link_round_trip_keeps_values_and_types() throws Exception {
    ByteArrayOutputStream baos=new ByteArrayOutputStream();
    tree().write(new WStreamLink(1, null, baos));
    check_tree(WObject.parse(new WStreamLink(1, new ByteArrayInputStream(baos.toByteArray()), null)));
  }
  
  @Test
  public void to_json() throws Exception {
    WObject root=new WObject();
    root.add(new WString(Field.STR, "s\"\\\n"));
    root.add(new WNumber(Field.PCT, new WPercentage(1, 4)));
    WArray arr=new WArray(Field.ARR);
    arr.add(new WString("a\""));
    root.add(arr);
    WArray pcts=new WArray(Field.OBJ);
    pcts.add(new WNumber(new WPercentage(3, 6)));
    root.add(pcts);
    assertEquals("{\"STR\":\"s\\\"\\\\\\u000a\",\"PCT\":\"1.0/4.0\",\"ARR\":[\"a\\\"\"],\"OBJ\":[\"3.0/6.0\"]}", root.toJSON(Field.STR));
  }
  
  @Test
  public void put_adds_or_replaces() throws Exception {
    WObject root=new WObject();
    assertNull(root.put(new WString(Field.STR, "a")));
    assertEquals("a", root.put(new WString(Field.STR, "b")).getString());
    assertEquals(1, root.getItems().size());
  }
  
  @Test
  public void base64_size_over_budget() throws Exception {
    //base64 объявляет 2e9 байт
    try {
      WObject.parse(new WStreamLink(1, new ByteArrayInputStream(new byte[]{0, 1, 21, 0x77, 0x35, (byte)0x94, 0}), null), new AtomicLong(1<<20));
      fail();
    }
    catch(ParseException e) {
      assertEquals("Max allowable size has been reached", e.getMessage());
    }
  }
}
