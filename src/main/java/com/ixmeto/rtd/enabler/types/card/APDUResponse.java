package com.ixmeto.rtd.enabler.types.card;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.util.Arrays;

/**
 * Reply of a card to one APDU: the data bytes and the two status bytes that ended it.
 */
public class APDUResponse {

	/**
	 * The status word SW1 SW2 of a reply.
	 */
	public static class SWBytes {
		private final byte sw1;
		private final byte sw2;

		public SWBytes(byte sw1, byte sw2) {
			this.sw1 = sw1;
			this.sw2 = sw2;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof SWBytes && ((SWBytes) o).sw1 == sw1 && ((SWBytes) o).sw2 == sw2;
		}

		@Override
		public int hashCode() {
			return (sw1 & 0xFF) << 8 | sw2 & 0xFF;
		}

		/**
		 * The two bytes as hex, for example "9000".
		 */
		public String toHex() {
			return ByteUtils.byteToString(sw1) + ByteUtils.byteToString(sw2);
		}

		/**
		 * The two bytes as hex, for example "90 00".
		 */
		@Override
		public String toString() {
			return ByteUtils.byteToString(sw1) + " " + ByteUtils.byteToString(sw2);
		}
	}

	/**
	 * The reply without its status bytes.
	 */
	public final byte[] bytes;
	public final SWBytes swBytes;

	public APDUResponse(byte[] bytes, SWBytes swBytes) {
		this.bytes = bytes;
		this.swBytes = swBytes;
	}

	/**
	 * Splits a raw reply into data and the status bytes that close it.
	 */
	static APDUResponse of(byte[] reply) {
		int n = reply.length;
		if (n < 2) {
			return new APDUResponse(reply, new SWBytes((byte) 0, (byte) 0));
		}
		return new APDUResponse(Arrays.copyOf(reply, n - 2), new SWBytes(reply[n - 2], reply[n - 1]));
	}

	@Override
	public String toString() {
		return "APDUResponse [bytes=" + ByteUtils.byteArrayToString(bytes) + ", SW=" + swBytes + "]";
	}
}
