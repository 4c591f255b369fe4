package com.ixmeto.rtd.enabler.common;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Byte helpers for reading ITSO data. Bit numbers count from 0, the least significant bit.
 */
public final class ByteUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	private ByteUtils() {
	}

	/**
	 * Returns the byte read as unsigned, 0 to 255.
	 */
	public static short b2s(byte b) {
		return (short) (b & 0xFF);
	}

	public static boolean isBitSet(byte value, int bit) {
		return isBitSet(value & 0xFF, bit);
	}

	public static boolean isBitSet(short value, int bit) {
		return isBitSet(value & 0xFFFF, bit);
	}

	public static boolean isBitSet(int value, int bit) {
		return ((value >>> bit) & 1) == 1;
	}

	/**
	 * Upper-case hex of the bytes, two digits each, no separators.
	 */
	public static String byteArrayToString(byte[] bytes) {
		return byteArrayToString(bytes, 0, bytes.length);
	}

	public static String byteArrayToString(byte[] bytes, int off, int len) {
		StringBuilder sb = new StringBuilder(len * 2);
		for (int i = off; i < off + len; i++) {
			sb.append(byteToString(bytes[i]));
		}
		return sb.toString();
	}

	public static String byteToString(byte b) {
		return new String(new char[] { HEX[(b >>> 4) & 0xF], HEX[b & 0xF] });
	}

	/**
	 * Joins the sectors into one array and returns len bytes of it from start.
	 * @throws IndexOutOfBoundsException when the joined sectors are shorter than start + len
	 */
	public static byte[] concat(int start, int len, List<byte[]> sectors) {
		byte[] all = concat(0, sectors);
		if (start < 0 || len < 0 || start + len > all.length) {
			throw new IndexOutOfBoundsException("Need " + (start + len) + " bytes, sectors hold " + all.length);
		}
		byte[] out = new byte[len];
		System.arraycopy(all, start, out, 0, len);
		return out;
	}

	/**
	 * Joins the sectors into one array and returns it from start to the end.
	 */
	public static byte[] concat(int start, List<byte[]> sectors) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] sector : sectors) {
			out.write(sector, 0, sector.length);
		}
		byte[] all = out.toByteArray();
		if (start == 0) {
			return all;
		}
		if (start > all.length) {
			throw new IndexOutOfBoundsException("Start " + start + " past " + all.length + " bytes");
		}
		byte[] rest = new byte[all.length - start];
		System.arraycopy(all, start, rest, 0, rest.length);
		return rest;
	}
}
