package com.ixmeto.rtd.enabler.common;

import java.util.Arrays;

/**
 * Builds ISO 7816-4 command APDUs.
 */
public final class APDUUtils {

	private APDUUtils() {
	}

	/**
	 * CLA INS P1 P2, then Lc and the data when data is given. Without data the fifth byte is Le 0x00,
	 * asking for up to 256 bytes.
	 */
	public static byte[] constructAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data) {
		if (data == null) {
			return new byte[] { cla, ins, p1, p2, 0 };
		}
		byte[] apdu = new byte[5 + data.length];
		apdu[0] = cla;
		apdu[1] = ins;
		apdu[2] = p1;
		apdu[3] = p2;
		apdu[4] = (byte) data.length;
		System.arraycopy(data, 0, apdu, 5, data.length);
		return apdu;
	}

	/**
	 * As {@link #constructAPDU(byte, byte, byte, byte, byte[])} with data, followed by Le.
	 */
	public static byte[] constructAPDU(byte cla, byte ins, byte p1, byte p2, byte[] data, byte le) {
		if (data == null) {
			return new byte[] { cla, ins, p1, p2, le };
		}
		byte[] apdu = Arrays.copyOf(constructAPDU(cla, ins, p1, p2, data), 6 + data.length);
		apdu[apdu.length - 1] = le;
		return apdu;
	}
}
