/*
 * Builds wPacket requests around a body, writes them to a byte stream and parses them back with a
 * 1 MiB size budget and an optional key. It then checks the header fields and the body tree from
 * wObjectTest across plain, compressed, encrypted, empty-body and bad-sign cases.
 */
package ru.pp.w5277c.wprot;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class wPacketTest
{
	static wPacket packet(wObject l_body)
	{
		wPacket packet=new wPacket(wPacket.FLAG_REQUEST,(short)7,Code.DATA);
		// The id needs more than 32 bits, so the header check shows the session id is kept as a
		// full long.
		packet.set_session_id(0x1122334455L);
		packet.set_body(l_body);
		return packet;
	}

	//Пакет отправлен дважды в один поток и прочитан оттуда дважды
	static wPacket round_trip(wPacket l_packet, SecretKey l_key) throws Exception
	{
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		l_packet.write(baos);
		l_packet.write(baos);
		InputStream is=new ByteArrayInputStream(baos.toByteArray());
		// Reading the first copy before the second shows the constructor stops exactly at the end
		// of each packet.
		check_header(new wPacket(is,new AtomicLong(1<<20),l_key));
		wPacket read=new wPacket(is,new AtomicLong(1<<20),l_key);
		// End of stream here means the two reads consumed both copies, with no bytes left over.
		assertEquals(-1,is.read());
		return read;
	}

	static void check_header(wPacket l_packet)
	{
		assertTrue(l_packet.is_request());
		assertEquals(7,l_packet.get_sn());
		assertEquals(Code.DATA.get_id(),l_packet.get_code());
		assertEquals(0x1122334455L,l_packet.get_session_id());
	}

	@Test
	public void plain_and_compressed_round_trip() throws Exception
	{
		for(boolean compressed:new boolean[]{false,true})
		{
			wPacket packet=packet(wObjectTest.tree());
			if(compressed) packet.compress_enable();
			wPacket read=round_trip(packet,null);
			check_header(read);
			assertEquals(compressed,read.is_compressed());
			wObjectTest.check_tree(read.get_body());
		}
	}

	@Test
	public void encrypted_round_trip() throws Exception
	{
		SecretKey key=new SecretKeySpec(new byte[]{1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16},"AES");
		SecretKey other=new SecretKeySpec(new byte[16],"AES");
		for(boolean compressed:new boolean[]{false,true})
		{
			wPacket packet=packet(wObjectTest.tree());
			packet.encrypt_enable(key);
			if(compressed) packet.compress_enable();
			wPacket read=round_trip(packet,key);
			check_header(read);
			wObjectTest.check_tree(read.get_body());
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			packet.write(baos);
			// Reading with a key other than the one used for writing has to throw; any exception
			// type passes.
			try
			{
				new wPacket(new ByteArrayInputStream(baos.toByteArray()),new AtomicLong(1<<20),other);
				fail();
			}
			catch(Exception e)
			{
			}
		}
	}

	@Test
	public void empty_body_round_trip() throws Exception
	{
		wPacket read=round_trip(packet(new wObject()),null);
		check_header(read);
		assertTrue(read.get_body().isEmpty());
	}

	@Test
	public void absent_sign() throws Exception
	{
		try
		{
			// The first byte is 'x' where the packet sign is expected, so parsing fails and the
			// message reports that byte in hex as 0x78.
			new wPacket(new ByteArrayInputStream(new byte[]{'x',2,0}));
			fail();
		}
		catch(java.text.ParseException e)
		{
			assertEquals("Absent sign, got:0x78",e.getMessage());
		}
	}
}
