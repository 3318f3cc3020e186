package ru.pp.w5277c.wprot;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.SocketChannel;
import java.util.concurrent.atomic.AtomicLong;

import ru.pp.w5277c.wprot.enums.EOT;
import ru.pp.w5277c.wprot.interfaces.IObjId;

/**
 * wdp null object.
 */
class wNull extends wObject {

/**
 * Конструктор для чтения wdp-пакета.
 * @param l_id идентификатор
 * @param l_max_datasize максимальный размер данных
 */
wNull(short l_id, AtomicLong l_max_datasize) {
	/*Данный объект не содержит данных, поэтому в блоке данных ничего нет*/
	
	id=l_id;
	// Null has no payload. Nothing is read from the stream and the size budget is left as is.
	type=EOT.NULL;
	value=null;
	}

@Override
void write_value(OutputStream l_os) throws IOException {
	/*Данный объект не содержит данных, поэтому в блоке данных ничего нет*/
	
	}

@Override
void write_value(SocketChannel l_sc) throws IOException {
	/*Данный объект не содержит данных, поэтому в блоке данных ничего нет*/
	
	}

@Override
public String toJSON(IObjId l_dict) {
	// Only the literal null follows the key prefix.
	return super.toJSON(l_dict)+"null";
	}

}
