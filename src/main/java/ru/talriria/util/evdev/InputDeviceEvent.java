package ru.talriria.util.evdev;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class InputDeviceEvent {

	public final long time_s;
	public final long time_us;
	public final int code;
	public final int type;
	public final int value;
	
	public InputDeviceEvent(byte[] aBytes) {
		// Layout is the 16-byte input_event of a 32-bit Linux kernel in host byte order: two
		// unsigned 32-bit time fields, 16-bit type, 16-bit code, 32-bit value.
		ByteBuffer bb = ByteBuffer.wrap(aBytes).order(ByteOrder.nativeOrder());
		time_s = bb.getInt() & 0xFFFFFFFFL;
		time_us = bb.getInt() & 0xFFFFFFFFL;
		// Type and code are read as signed shorts, so values above 0x7FFF come out negative.
		type = bb.getShort();
		code = bb.getShort();
		value = bb.getInt();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("EvDev(");
		sb.append(time_s).append(".");
		sb.append(time_us).append(" ");
		sb.append(type).append(",");
		sb.append(code).append(",");
		sb.append(value).append(")");
		return sb.toString();
	}
	
}
