/*
 * Frames a WObject tree as a packet: sign, version, flags, sn, code and timestamp, a reserved
 * block carrying a session id, then an optional body. write serializes the body, deflates it when
 * the compressed flag is set and encrypts the result with AES/CBC when the encrypted flag is set.
 * The parsing constructor reverses this by stacking a cipher stream and an inflater stream over
 * the link before WObject.parse reads through them. A static counter tracks instances created and
 * not yet finalized.
 */
package ru.pp.w5277c.wprot2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.ICode;

public class WPacket {
	
	public final static byte VERSION=2;
	/**
	 * Sign, version and flags (1 byte each), sn and code (2 each) and the timestamp (8) add up to
	 * 15 bytes; the reserved block follows them.
	 */
	public final static int HEADER_SIZE=15;

	/**
	 * Flags are written as one byte, so only the low eight bits of these masks reach the wire.
	 */
	static final short FLAG_EMPTY=0x0001;
	public static final short FLAG_REQUEST=0x0002;
	public static final short FLAG_COMPRESSED=0x0004;
	public static final short FLAG_ENCRYPTED=0x0008;
	public static final short FLAG_AWAITING=0x0010;
	public static final short FLAG_ECHO=0x0020;
	
	static final byte SIGN=0x77;
	private static final AtomicInteger instance_qntr=new AtomicInteger(0);

	private byte version;
	private int flags=0;
	private short sn=0;
	private short code;
	private long timestamp;
	private WObject body;
	private int parse_time=0;
	private SecretKey key=null;
	
	private Deflater deflater=new Deflater(Deflater.BEST_COMPRESSION);
	private Inflater inflater=new Inflater();
	private long session_id=0;
	
	public WPacket(ICode l_code) {
		instance_qntr.incrementAndGet();
		
		version=VERSION;
		code=null==l_code?-1:l_code.get_id();
		timestamp=System.currentTimeMillis();
		body=new WObject();
	}
	
	public WPacket(short l_flags, short l_sn, ICode l_code) {
		instance_qntr.incrementAndGet();
		
		version=VERSION;
		flags=l_flags;
		sn=l_sn;
		code=null==l_code?-1:l_code.get_id();
		timestamp=System.currentTimeMillis();
		body=new WObject();
	}
	
	public WPacket(long l_timestamp, byte l_flags, short l_sn, short l_code, long l_session_id, WObject l_body) {
		instance_qntr.incrementAndGet();

		version=VERSION;
		flags=l_flags;
		sn=l_sn;
		code=l_code;
		session_id=l_session_id;
		timestamp=l_timestamp;
		body=l_body;
	}
	
	public WPacket(WLink link) throws Exception {
		this(link, new AtomicLong(1073741824L));
	}
	
	public WPacket(WLink link, AtomicLong max_datasize) throws Exception {
		this(link, max_datasize, null);
	}
	
	//Из канала, с ключом для расшифровки
	public WPacket(WLink link, AtomicLong max_datasize, SecretKey l_key) throws Exception {
		key=l_key;
		instance_qntr.incrementAndGet();

		int octet=WObject.read_byte(link) & 0xFF;
		if(SIGN!=octet) {
			throw new ParseException("Absent sign, got:0x"+Integer.toHexString(octet), 0);
		}
		
		// parse_time covers everything after the sign byte, header and body included.
		long time=System.currentTimeMillis();

		version=WObject.read_byte(link);
		flags=WObject.read_byte(link) & 0xFF;
		sn=WObject.read_short(link);
		code=WObject.read_short(link);
		timestamp=WObject.read_long(link);
		
		// Version 1 has no reserved block; version 2 requires a length of exactly 8 followed by
		// the session id; any other version reads the length as unsigned and skips that many
		// bytes.
		switch(version) {
			case 1: break;
			case 2: {
				int reserved_block_size=WObject.read_byte(link);
				if(8!=reserved_block_size) {
					throw new ParseException("Incorrect reserved block size:0x"+Integer.toHexString(reserved_block_size)+", version:"+version, 0);
				}
            	session_id=WObject.read_long(link);
				break;
			}
			default: {
				int reserved_block_size=WObject.read_byte(link) & 0xFF;
				WObject.read_bytes(link, reserved_block_size);
				break;
			}
		}
		
		if(0==(flags & FLAG_EMPTY)) {
			WObject wobj=null;
			WLink wp_link=link;
			InputStream is=new InputStream() {
				@Override
				public int read() {
					return link.read();
				}
				
				@Override
				public int read(byte[] buffer, int offset, int length) {
					return link.read(buffer, offset, length);
				}
			};
			
			CipherInputStream cis=null;
			if(0!=(flags & FLAG_ENCRYPTED)) {
				// NoPadding leaves the padding bytes in the stream, where they are checked after
				// the body; the IV must match the one used by write.
				Cipher c=Cipher.getInstance("AES/CBC/NoPadding"); //Дополнение снимаем после тела
				c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
				is=cis=new CipherInputStream(wPacket.block_stream(is), c);
			}

			if(0!=(flags & FLAG_COMPRESSED)) {
				// A one-byte input buffer keeps the inflater from pulling bytes beyond the
				// compressed data out of the link.
				is=new InflaterInputStream(is, inflater, 1);
			}
			if(0!=(flags & (FLAG_COMPRESSED | FLAG_ENCRYPTED))) {
				wp_link=new WStreamLink(link.session_id, is, null);
			}
			wobj=WObject.parse(wp_link, max_datasize);
			if(EOT.OBJECT!=wobj.get_type()) {
				throw new ParseException("wObject must be first", 0);
			}
			//Дочитываем конец сжатого потока и дополнение шифра, не трогая следующий пакет
			if(0!=(flags & FLAG_COMPRESSED)) {
				while(-1!=is.read());
			}
			if(null!=cis) {
				// Every padding byte must equal the padding length: if 3 bytes remain buffered,
				// each of the next 3 must read as 3; with none buffered, a full block of 16 bytes
				// of value 16 is expected.
				int pad=0==cis.available()?16:cis.available();
				for(int i=0;i<pad;i++) {
					if(pad!=cis.read()) {
						throw new ParseException("Incorrect padding", 0);
					}
				}
			}
			
			body=wobj;
		}
		else {
			body=new WObject();
		}
		parse_time=(int)(System.currentTimeMillis()-time);
	}
	
	public static InputStream bytes2stream(byte[] l_data, int l_offset, int l_length) {
		return new ByteArrayInputStream(l_data, l_offset, l_length);
	}
	
	/**
	 * Always writes the current VERSION with an 8-byte reserved block, so a packet parsed as
	 * version 1 is written back as version 2.
	 */
	public void write(WLink link) throws Exception {
		WObject.write_byte(link, SIGN);
		WObject.write_byte(link, VERSION);
		// The empty flag comes from the body at write time, so a null or empty body sends the flag
		// and no body bytes.
		WObject.write_byte(link, (byte)(flags | ((null!=body && !body.isEmpty())?0:FLAG_EMPTY)));
		WObject.write_short(link, sn);
		WObject.write_short(link, code);
		WObject.write_long(link, timestamp);
		
        // reserved block
        WObject.write_byte(link, (byte)8);
    	WObject.write_long(link, session_id);

		if(null!=body && !body.isEmpty()) {
			// Compressed or encrypted bodies are built in memory first, because doFinal needs the
			// whole plaintext and the deflate output is complete only after finish.
			if(0!=(flags & (FLAG_COMPRESSED | FLAG_ENCRYPTED))) {
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				if(0!=(flags & FLAG_COMPRESSED)) {
					deflater.reset(); //Повторная запись того же пакета
					DeflaterOutputStream dos=new DeflaterOutputStream(baos, deflater);
					body.write(new WStreamLink(link.session_id, null, dos));
					dos.finish();
					dos.flush();
					dos.close();
				}
				else {
					body.write(new WStreamLink(link.session_id, null, baos));
				}
				
				if(0!=(flags & FLAG_ENCRYPTED)) {
					// PKCS5 padding here produces the bytes that the reader checks by hand after
					// the body.
					Cipher c=Cipher.getInstance("AES/CBC/PKCS5Padding");
					c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
					link.write(c.doFinal(baos.toByteArray()));
				}
				else {
					link.write(baos.toByteArray());
				}
				
				baos.close();
			}
			else {
				body.write(link);
			}
		}
	}
	
	public int get_version() {
		return version & 0xFF;
	}
	
	public void compress_enable() {
		flags|=FLAG_COMPRESSED;
	}
	
	public boolean is_compressed() {
		return 0!=(flags & FLAG_COMPRESSED);
	}

	public void awaiting() {
		flags|=FLAG_AWAITING;
	}
	
	public boolean is_awaiting() {
		return 0!=(flags & FLAG_AWAITING);
	}
	
	public void encrypt_enable(SecretKey l_key) {
		flags|=FLAG_ENCRYPTED;
		key=l_key;
	}
	
	public boolean is_request() {
		return 0!=(flags & FLAG_REQUEST);
	}
	
	public void set_request(boolean l_flag) {
		// Clears the bit before setting it, so passing false removes an earlier request flag.
		flags=(flags & ~FLAG_REQUEST) | (l_flag?FLAG_REQUEST:0);
	}
	
	public short get_sn() {
		return sn;
	}
	
	public void set_sn(short l_sn) {
		sn=l_sn;
	}
	
	public short get_code() {
		return code;
	}
	
	public void set_session_id(long l_session_id) {
		session_id=l_session_id;
	}
	
	public long get_session_id() {
		return session_id;
	}
	
	public long get_timestamp() {
		return timestamp;
	}

	public WObject get_body() {
		return body;
	}
	
	public void set_body(WObject l_body) {
		body=l_body;
	}

	public int get_parse_time() {
		return parse_time;
	}
	
	@Override
	public String toString() {
		return toString(null);
	}
	
	/**
	 * For compressed packets the figure is uncompressed/compressed size, taken from the inflater
	 * after a parse or from the deflater after a write; the code shows as hex unless l_icode names
	 * it.
	 */
	public String toString(ICode l_icode) {
		String tmp=((0!=(flags & FLAG_REQUEST))?"R":"-")+
				((0!=(flags & FLAG_COMPRESSED))?"C":"-")+
				((0!=(flags & FLAG_ENCRYPTED))?"E":"-");
		
		if(is_compressed()) {
			if(0!=inflater.getTotalIn()) {
				tmp+="|"+Integer.toString(inflater.getTotalOut())+"/"+Integer.toString(inflater.getTotalIn());
			}
			else {
				tmp+="|"+Integer.toString(deflater.getTotalIn())+"/"+Integer.toString(deflater.getTotalOut());
			}
		}
		
		return "["+String.format("%08X", timestamp)+"|"+String.format("%08X", session_id)+"|"+Byte.toString(version)+"|"+String.format("%04X", sn & 0xFFFF)+"|"+tmp+"]"+(null==l_icode?String.format("%04X", code & 0xFFFF):l_icode.from_id(code));
	}

	public static int get_instance_qnt() {
		return instance_qntr.get();
	}

	/**
	 * get_instance_qnt therefore counts packets constructed but not yet finalized by the
	 * collector.
	 */
	@Override
	protected void finalize() throws Throwable {
		instance_qntr.decrementAndGet();
	    super.finalize();
	}
}
