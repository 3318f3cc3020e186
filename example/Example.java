/*
 * Builds one nested body with a number, a string, a two-number array and a nested object, first
 * with the wprot classes and then with the wprot2 classes. Each body goes into a DATA packet with
 * compression enabled and is written to a byte array. A new packet is then read back from those
 * bytes and printed, along with its body as JSON. The two enums supply field and packet ids from
 * their ordinals.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;
import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.interfaces.IObjId;
import ru.pp.w5277c.wprot2.WArray;
import ru.pp.w5277c.wprot2.WNumber;
import ru.pp.w5277c.wprot2.WObject;
import ru.pp.w5277c.wprot2.WPacket;
import ru.pp.w5277c.wprot2.WStreamLink;
import ru.pp.w5277c.wprot2.WString;

//Пример: тело в сжатом пакете, записанное в массив байт и прочитанное обратно
public class Example
{
	//Имена полей (часть вызывающего кода)
	enum Field implements IObjId
	{
		ID, NAME, TAGS, OWNER;

		public short get_id() { return (short)ordinal(); }
		/**
		 * Ids map back by ordinal, and an out-of-range id such as 4 or -1 gives null, so
		 * reordering the constants changes every id.
		 */
		public IObjId from_id(short l_id) { return 0<=l_id&&l_id<values().length?values()[l_id]:null; }
	}

	//Коды пакетов (часть вызывающего кода)
	enum Code implements ICode
	{
		HELLO, DATA;

		public short get_id() { return (short)ordinal(); }
		/**
		 * Same ordinal rule as Field: HELLO is 0 and DATA is 1, and any other id gives null.
		 */
		public ICode from_id(short l_id) { return 0<=l_id&&l_id<values().length?values()[l_id]:null; }
	}

	public static void main(String[] args) throws Exception
	{
		wObject body=new wObject();
		body.add(new wNumber(Field.ID,42));
		body.add(new wString(Field.NAME,"sensor"));
		wArray tags=new wArray(Field.TAGS);
		tags.add(new wNumber(1));
		tags.add(new wNumber(2));
		body.add(tags);
		wObject owner=new wObject(Field.OWNER);
		owner.add(new wString(Field.NAME,"w5277c"));
		body.add(owner);

		wPacket packet=new wPacket(Code.DATA);
		packet.set_body(body);
		packet.compress_enable();
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		// The whole packet must be in baos before toByteArray is called, since that call copies
		// only what has been written so far.
		packet.write(baos);

		wPacket read=new wPacket(new ByteArrayInputStream(baos.toByteArray()));
		System.out.println(read.toString(Code.DATA));
		System.out.println(read.get_body().toJSON(Field.ID));

		//То же тело в wprot2: сжатый WPacket через WStreamLink на массивах байт
		WObject body2=new WObject();
		body2.add(new WNumber(Field.ID,42));
		body2.add(new WString(Field.NAME,"sensor"));
		WArray tags2=new WArray(Field.TAGS);
		tags2.add(new WNumber(1));
		tags2.add(new WNumber(2));
		body2.add(tags2);
		WObject owner2=new WObject(Field.OWNER);
		owner2.add(new WString(Field.NAME,"w5277c"));
		body2.add(owner2);

		WPacket packet2=new WPacket(Code.DATA);
		packet2.set_body(body2);
		packet2.compress_enable();
		baos=new ByteArrayOutputStream();
		// Session id 0 is used, and the link has no input stream because it is only written to
		// here.
		packet2.write(new WStreamLink(0,null,baos));

		// This link only reads, so its output stream is null and it must not be written to.
		WPacket read2=new WPacket(new WStreamLink(0,new ByteArrayInputStream(baos.toByteArray()),null));
		System.out.println(read2.toString(Code.DATA));
		System.out.println(read2.get_body().toJSON(Field.ID));
	}
}
