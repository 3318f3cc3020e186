/*
 * Frames one message around a wObject body. The header holds the sign 'w', version, flags byte,
 * serial number, code and timestamp; for version 2 a reserved block with the session id follows,
 * then an optional body. Reading parses the header and, unless the EMPTY flag is set, stacks
 * AES/CBC decryption and inflation over the stream before parsing the body under the shared size
 * budget. Writing emits a version 2 header and, for a non-empty body, deflates it into a buffer
 * first and encrypts that buffer second, so reading undoes the two steps in reverse. A static
 * counter rises with each constructed packet and falls in finalize.
 */
package ru.pp.w5277c.wprot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.ICode;

public class wPacket
{
	public final static byte VERSION=2;

	/**
	 * 15 = sign 1 + version 1 + flags 1 + sn 2 + code 2 + timestamp 8, the part shared by all
	 * versions before the reserved block.
	 */
	public final static int HEADER_SIZE=15;
	
	/**
	 * Set only by write, when the body is null or empty; readers then skip the body entirely.
	 */
	private final static short FLAG_EMPTY=0x0001;	
	public final static short FLAG_REQUEST=0x0002;
	public final static short FLAG_COMPRESSED=0x0004;
	public final static short FLAG_ENCRYPTED=0x0008;
	public final static short FLAG_AWAITING=0x0010;
	
	private final static byte SIGN=(byte)'w';

	private final static AtomicInteger instance_qntr=new AtomicInteger(0);
	
	private byte version;
	
	private int flags=0;			//Флаги

	private short sn=0;				//Серийный номер  

	private short code; 			//Код

	private long timestamp;			//Время создания пакета с использованием System.currentTimeMillis()

	private long session_id;		//id сессии
	
	private wObject body;			//Тело пакета
	private int parse_time=0;		//Время анализа пакета

	private SecretKey key=null;

	/**
	 * Kept per packet so toString can report byte totals of the last write or read.
	 */
	private Deflater deflater=new Deflater(Deflater.BEST_COMPRESSION);
	private Inflater inflater=new Inflater();

	public wPacket(ICode l_code)
	{
		instance_qntr.incrementAndGet();
		
		version=VERSION;
		// A null code is stored as -1.
		code=null==l_code?-1:l_code.get_id();
		timestamp=System.currentTimeMillis();
		session_id=0;
		// A fresh empty object, which write encodes as the EMPTY flag with no body bytes.
		body=new wObject();		// По умолчанию выставляем пустое тело
	}

	public wPacket(short l_flags, short l_sn, ICode l_code)
	{
		instance_qntr.incrementAndGet();
		
		version=VERSION;
		flags=l_flags;
		sn=l_sn;
		code=null==l_code?-1:l_code.get_id();
		timestamp=System.currentTimeMillis();
		session_id=0;
		body=new wObject();
	}

	public wPacket(long l_timestamp, byte l_flags, short l_sn, short l_code, long l_session_id, wObject l_body)
	{
		instance_qntr.incrementAndGet();

		version=VERSION;
		flags=l_flags;
		sn=l_sn;
		code=l_code;
		session_id=l_session_id;
		timestamp=l_timestamp;
		body=l_body;
	}

	//Конструктор для чтения из потока. 
	public wPacket(InputStream l_is) throws Exception
	{
		this(l_is,new AtomicLong(1073741824L));
	}
	
	public wPacket(InputStream l_is, AtomicLong l_max_datasize) throws Exception
	{
		this(l_is,l_max_datasize,null);
	}

	//Конструктор для чтения из потока с ключом для расшифровки
	public wPacket(InputStream l_is, AtomicLong l_max_datasize, SecretKey l_key) throws Exception
	{
		// The key must be set before body parsing, which needs it when the ENCRYPTED flag is
		// present.
		key=l_key;
		instance_qntr.incrementAndGet();
		
		wObject tmp=null;
		long time=0;
		
		// SIGN is the positive byte 'w', so comparing it with the masked octet works.
		int octet=wObject.read_octet(l_is)&0x000000FF;
		if(SIGN==octet)
		{
			time=System.currentTimeMillis();

			// The raw version byte selects the reserved-block layout below; write always emits
			// VERSION regardless of this field.
			version=wObject.read_octet(l_is);		

			flags=wObject.read_octet(l_is)&0x000000FF;
			sn=wObject.read_short(l_is);
			code=wObject.read_short(l_is);
			timestamp=wObject.read_long(l_is);

			switch(version)
			{
				// Version 1 has no reserved block and leaves session_id at 0.
				case 1:
				{
					break;
				}
				case 2:
				{
					int reserved_block_size=wObject.read_octet(l_is); //Read size of reserved block
					// Version 2 requires a reserved block of exactly 8 bytes: the session id.
					if(8!=reserved_block_size) throw new ParseException("Incorrect reserved block size:0x"+Integer.toHexString(reserved_block_size)+", version:"+version, 0);

					session_id=wObject.read_long(l_is);
					break;
				}
				default:
				{
					// Other versions skip a block of 0..255 bytes and keep session_id 0.
					int reserved_block_size=wObject.read_octet(l_is)&0xFF; //Read size of reserved block
					wObject.read_bytes(l_is, reserved_block_size); //Skip reserved block
					break;
				}
			}
			
			//Тело обрабатываем только если нет флага EMPTY, все остальной уложим на совести
			//парсера объекта.
			//Если не проверять это, при встрече с пакетом, у которого заголовок + размерность
			//тела и само тело, парсер wObject не определив тип, выдаст ошибку.
			if(0==(flags&FLAG_EMPTY))
			{ 
				// Layers are built decrypt-then-inflate, the reverse of write, which compresses
				// first and encrypts second.
				InputStream is=l_is;
				CipherInputStream cis=null;
				
				//Don't change order
				if(0!=(flags&FLAG_ENCRYPTED)) 
				{
					Cipher c = Cipher.getInstance("AES/CBC/NoPadding"); //Дополнение снимаем после тела
					// The 16 zero-byte IV is the same one write uses, so both sides match.
					c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
					// block_stream keeps the cipher from pulling more than one 16-byte block
					// beyond what the body needs.
					is=cis=new CipherInputStream(block_stream(l_is),c);
				}
				
				// An input buffer of 1 byte makes the inflater read the underlying stream a byte
				// at a time. Without encryption, it therefore stops at the end of the compressed
				// data instead of reading into the next packet.
				if(0!=(flags&FLAG_COMPRESSED)) is=new InflaterInputStream(is,inflater,1);
					
				tmp=wObject.parse(is,l_max_datasize);
				if(EOT.OBJECT!=tmp.get_type()) throw new ParseException("wObject must be first",0); 
				//Дочитываем конец сжатого потока и дополнение шифра, не трогая следующий пакет
				if(0!=(flags&FLAG_COMPRESSED)) while(-1!=is.read());
				if(null!=cis)
				{
					// PKCS5 padding adds p bytes, each of value p, with p in 1..16. The bytes
					// already decrypted but not yet read are taken as the padding; if none remain,
					// a whole block of sixteen bytes of value 16 is expected next. Example: a
					// 21-byte plaintext pads to 32, leaving 11 bytes of 0x0B after the body.
					int pad=0==cis.available()?16:cis.available();
					for(int i=0;i<pad;i++) if(pad!=cis.read()) throw new ParseException("Incorrect padding",0);
				}
				body=tmp; 
			}
			else body=new wObject();
			
			// Milliseconds from just after the sign to the end of the body.
			parse_time=(int)(System.currentTimeMillis()-time);
		}
		else
		{
			throw new ParseException("Absent sign, got:0x"+Integer.toHexString(octet),0);
		}
	}

	
	public static InputStream bytes2stream(byte[] l_data, int l_offset, int l_length)
	{
		return new ByteArrayInputStream(l_data,l_offset,l_length);
	}

	//Чтение ровно по блоку шифра (16 байт), чтобы CipherInputStream не заходил в следующий пакет
	public static InputStream block_stream(InputStream l_is)
	{
		return new FilterInputStream(l_is)
		{
			@Override
			public int read(byte[] l_buffer, int l_offset, int l_length) throws IOException
			{
				// Always copies exactly one 16-byte block and returns 16, whatever l_length asks
				// for. It blocks until the block is complete or throws EOFException;
				// CipherInputStream fills its input through this three-argument read.
				System.arraycopy(wObject.read_bytes(in,16),0,l_buffer,l_offset,16);
				return 16;
			}
		};
	}

	public void write(OutputStream l_os) throws Exception
	{	
		wObject.write_byte(l_os, SIGN);
		wObject.write_byte(l_os, VERSION);
		// flags is an int but goes out as one byte; all defined flags fit in the low 5 bits. EMPTY
		// is added here when the body is null or empty.
		wObject.write_byte(l_os, (byte)(flags|(null==body||body.isEmpty()?FLAG_EMPTY:0)));
		wObject.write_short(l_os, sn);
		wObject.write_short(l_os, code);
		wObject.write_long(l_os, timestamp);
		// Always writes the version 2 layout: reserved size 8, then the 8-byte session id.
		wObject.write_byte(l_os, (byte)8); //Size of reserved block
		wObject.write_long(l_os, session_id); //Session id 

		if(null!=body&&!body.isEmpty())
		{
			// A transformed body is built in memory, so compression completes before encryption
			// starts.
			if(0!=(flags&(FLAG_COMPRESSED|FLAG_ENCRYPTED)))
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				if(0!=(flags&FLAG_COMPRESSED))
				{
					// Reset so the same packet can be written again with a fresh compressor; the
					// totals shown by toString then cover only the last write.
					deflater.reset(); //Повторная запись того же пакета
					DeflaterOutputStream dos = new DeflaterOutputStream(baos, deflater);
					body.write(dos);
					dos.finish(); dos.flush(); dos.close();
				}
				else
				{
					body.write(baos);
				}

				//Don't change order
				if(0!=(flags&FLAG_ENCRYPTED))
				{
					// This PKCS5 padding is stripped and checked by hand on read, where NoPadding
					// is used.
					Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
					c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
					CipherOutputStream cos=new CipherOutputStream(l_os,c);
					cos.write(baos.toByteArray());
					// CipherOutputStream.close writes the final padded block and also closes l_os.
					cos.flush(); cos.close();
				}
				else
				{
					l_os.write(baos.toByteArray());
					l_os.flush();
				}
					
				baos.close();
			}
			else
			{
				body.write(l_os); 
				l_os.flush();
			}
		}
	}

	public int get_version()
	{
		return version&0xFF;
	}

	public void compress_enable()
	{
		flags|=FLAG_COMPRESSED;
	}

	public boolean is_compressed()
	{
		return 0!=(flags&FLAG_COMPRESSED);
	}

	public void awaiting()
	{
		flags|=FLAG_AWAITING;
	}
	
	public boolean is_awaiting()
	{
		return 0!=(flags&FLAG_AWAITING);
	}

	public void encrypt_enable(SecretKey l_key)
	{
		flags|=FLAG_ENCRYPTED;
		key=l_key;
	}

	public boolean is_request()
	{
		return 0!=(flags&FLAG_REQUEST);
	}

	public void set_request(boolean l_flag)
	{
		// Clears the request bit, then sets it again only when l_flag is true.
		flags=(flags&~FLAG_REQUEST)|(l_flag?FLAG_REQUEST:0);
	}
	
	public short get_sn()
	{
		return sn;
	}

	public void set_sn(short l_sn)
	{
		sn=l_sn;
	}
	
	public short get_code()
	{
		return code;
	}

	public void set_session_id(long l_session_id)
	{
		session_id=l_session_id;
	}

	public long get_session_id()
	{
		return session_id;
	}
	
	public long get_timestamp()
	{
		return timestamp;
	}

	public wObject get_body()
	{
		return body;
	}

	public void set_body(wObject l_body)
	{
		body=l_body;
	}

	public int get_parse_time()
	{
		return parse_time;
	}

	@Override
	public String toString()
	{
		return toString(null);
	}
	
	public String toString(ICode l_icode)
	{
		String tmp=(0!=(flags&FLAG_REQUEST)?"R":"-")+ //Request
			(0!=(flags&FLAG_COMPRESSED)?"C":"-")+ //Compressed
			(0!=(flags&FLAG_ENCRYPTED)?"E":"-"); //Encrypted

		if(is_compressed())
		{
			// After a read, the inflater totals are set and print as out/in, meaning
			// uncompressed/compressed. After a write, the deflater prints in/out, giving the same
			// order. For example, |1200/300 means a 1200-byte body compressed to 300.
			if(0!=inflater.getTotalIn()) tmp+="|"+Integer.toString(inflater.getTotalOut())+"/"+Integer.toString(inflater.getTotalIn());
			else tmp+="|"+Integer.toString(deflater.getTotalIn())+"/"+Integer.toString(deflater.getTotalOut());
		}

		// Layout: [timestamp|session|version|sn|flags|ratio], followed by the code. The code
		// appears as a name from l_icode when given, otherwise as 4 hex digits.
		return "["+String.format("%08X",timestamp)+
		"|"+String.format("%08X",session_id)+
		"|"+Byte.toString(version)+
		"|"+String.format("%04X",sn&0xFFFF)+
		"|"+tmp+
		"]"+(null==l_icode?String.format("%04X", code&0xFFFF):l_icode.from_id(code));
	}

	public static int get_instance_qnt()
	{
		return instance_qntr.get();
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		// The counter drops only when the collector finalizes a packet, so get_instance_qnt
		// reports packets created but not yet finalized.
		instance_qntr.decrementAndGet();
		super.finalize();
	}
}
