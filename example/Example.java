import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;
import ru.pp.w5277c.wprot.interfaces.ICode;
import ru.pp.w5277c.wprot.interfaces.IObjId;

//Пример: тело в сжатом пакете, записанное в массив байт и прочитанное обратно
public class Example
{
	//Имена полей (часть вызывающего кода)
	enum Field implements IObjId
	{
		ID, NAME, TAGS, OWNER;

		public short get_id() { return (short)ordinal(); }
		public IObjId from_id(short l_id) { return 0<=l_id&&l_id<values().length?values()[l_id]:null; }
	}

	//Коды пакетов (часть вызывающего кода)
	enum Code implements ICode
	{
		HELLO, DATA;

		public short get_id() { return (short)ordinal(); }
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
		packet.write(baos);

		wPacket read=new wPacket(new ByteArrayInputStream(baos.toByteArray()));
		System.out.println(read.toString(Code.DATA));
		System.out.println(read.get_body().toJSON(Field.ID));
	}
}
