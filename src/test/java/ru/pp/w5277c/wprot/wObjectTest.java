package ru.pp.w5277c.wprot;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import ru.pp.w5277c.wprot.enums.EOT;

public class wObjectTest
{
	static wObject tree() throws Exception
	{
		wObject root=new wObject();
		root.add(new wNumber(Field.BOOL,true));
		root.add(new wNumber(Field.BYTE,(byte)-5));
		root.add(new wNumber(Field.SHORT,(short)-300));
		root.add(new wNumber(Field.INT,70000));
		root.add(new wNumber(Field.LONG,1L<<40));
		root.add(new wNumber(Field.FLOAT,1.5f));
		root.add(new wNumber(Field.DOUBLE,-2.25d));
		root.add(new wString(Field.STR,"привет"));
		root.add(new wBase64(Field.B64,"AQID"));
		root.add(new wBytes(Field.BYTES,new byte[]{9,8,7}));
		wArray arr=new wArray(Field.ARR);
		arr.add(new wNumber(3));
		arr.add(new wNumber(4));
		root.add(arr);
		wObject obj=new wObject(Field.OBJ);
		obj.add(new wString(Field.STR,"inner"));
		root.add(obj);
		root.add(new wString(Field.NUL,null));
		return root;
	}

	static void check_tree(wObject l_wobj)
	{
		assertEquals(true,l_wobj.get(Field.BOOL).getBoolean());
		assertEquals(Byte.valueOf((byte)-5),l_wobj.get(Field.BYTE).getByte());
		assertEquals(Short.valueOf((short)-300),l_wobj.get(Field.SHORT).getShort());
		assertEquals(Integer.valueOf(70000),l_wobj.get(Field.INT).getInteger());
		assertEquals(Long.valueOf(1L<<40),l_wobj.get(Field.LONG).getLong());
		assertEquals(Float.valueOf(1.5f),l_wobj.get(Field.FLOAT).getFloat());
		assertEquals(Double.valueOf(-2.25d),l_wobj.get(Field.DOUBLE).getDouble());
		assertEquals("привет",l_wobj.get(Field.STR).getString());
		assertEquals(EOT.BASE64,l_wobj.get(Field.B64).get_type());
		assertEquals("AQID",l_wobj.get(Field.B64).getString());
		assertArrayEquals(new byte[]{9,8,7},l_wobj.get(Field.BYTES).getBytes());
		wObject arr=l_wobj.get(Field.ARR);
		assertEquals(EOT.ARRAY,arr.get_type());
		assertEquals(EOT.INT,((wArray)arr).get_elements_type());
		assertEquals(Integer.valueOf(4),arr.getItems().get(1).getInteger());
		assertEquals(EOT.OBJECT,l_wobj.get(Field.OBJ).get_type());
		assertEquals("inner",l_wobj.get(Field.OBJ).get(Field.STR).getString());
		assertEquals(EOT.NULL,l_wobj.get(Field.NUL).get_type());
		assertNull(l_wobj.get(Field.NUL).get_value());
		assertEquals(13,l_wobj.getItems().size());
	}

	static byte[] to_bytes(wObject l_wobj) throws Exception
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		l_wobj.write(baos);
		return baos.toByteArray();
	}

	@Test
	public void stream_round_trip_keeps_values_and_types() throws Exception
	{
		check_tree(wObject.parse(new ByteArrayInputStream(to_bytes(tree()))));
	}

	@Test
	public void socket_channel_round_trip() throws Exception
	{
		try(ServerSocketChannel server=ServerSocketChannel.open())
		{
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(),0));
			try(SocketChannel client=SocketChannel.open(server.getLocalAddress()); SocketChannel peer=server.accept())
			{
				tree().write(client);
				check_tree(wObject.parse(peer.socket().getInputStream()));
			}
		}
	}

	@Test
	public void parse_errors()
	{
		try
		{
			wObject.parse(new ByteArrayInputStream(to_bytes(tree())),new AtomicLong(20));
			fail();
		}
		catch(Exception e)
		{
			assertEquals("Max allowable size has been reached",e.getMessage());
		}
		try
		{
			wObject.parse(new ByteArrayInputStream(new byte[]{0,1,99}));
			fail();
		}
		catch(Exception e)
		{
			assertTrue(e instanceof ParseException);
			assertEquals("Unknown type:99",e.getMessage());
		}
		try
		{
			//base64 объявляет 2e9 байт
			wObject.parse(new ByteArrayInputStream(new byte[]{0,1,21,0x77,0x35,(byte)0x94,0}),new AtomicLong(1<<20));
			fail();
		}
		catch(Exception e)
		{
			assertEquals("Max allowable size has been reached",e.getMessage());
		}
	}

	@Test
	public void put_adds_or_replaces() throws Exception
	{
		wObject root=new wObject();
		assertNull(root.put(new wString(Field.STR,"a")));
		assertEquals("a",root.put(new wString(Field.STR,"b")).getString());
		assertEquals(1,root.getItems().size());
		assertEquals("b",wObject.parse(new ByteArrayInputStream(to_bytes(root))).get(Field.STR).getString());
	}

	@Test
	public void percentage_round_trip() throws Exception
	{
		wObject root=new wObject();
		root.add(new wNumber(Field.PCT,new Percentage(1,4)));
		wArray arr=new wArray(Field.ARR);
		arr.add(new wNumber(new Percentage(3,6)));
		root.add(arr);
		wObject read=wObject.parse(new ByteArrayInputStream(to_bytes(root)));
		Percentage p=(Percentage)read.get(Field.PCT).get_value();
		assertEquals(1f,p.getAmount(),0f);
		assertEquals(4f,p.getTotal(),0f);
		p=(Percentage)read.get(Field.ARR).getItems().getFirst().get_value();
		assertEquals(3f,p.getAmount(),0f);
		assertEquals(6f,p.getTotal(),0f);
	}

	@Test
	public void to_json() throws Exception
	{
		wObject root=new wObject();
		root.add(new wString(Field.STR,"s\"\\\n"));
		root.add(new wBase64(Field.B64,"AQID"));
		root.add(new wNumber(Field.INT,5));
		root.add(new wNumber(Field.PCT,new Percentage(1,4)));
		wArray arr=new wArray(Field.ARR);
		arr.add(new wString("a\""));
		arr.add(new wString("b"));
		root.add(arr);
		wArray pcts=new wArray(Field.OBJ);
		pcts.add(new wNumber(new Percentage(3,6)));
		root.add(pcts);
		assertEquals("{\"STR\":\"s\\\"\\\\\\u000a\",\"B64\":\"AQID\",\"INT\":5,\"PCT\":\"1.0/4.0\",\"ARR\":[\"a\\\"\",\"b\"],\"OBJ\":[\"3.0/6.0\"]}",root.toJSON(Field.STR));
	}

	@Test
	public void percentage_parse()
	{
		Percentage p=Percentage.parsePercentage("1,5/3");
		assertEquals(1.5f,p.getAmount(),0f);
		assertEquals(3f,p.getTotal(),0f);
		assertEquals(50,p.intValue());
		try
		{
			Percentage.parsePercentage("abc");
			fail();
		}
		catch(NumberFormatException e)
		{
		}
	}
}
