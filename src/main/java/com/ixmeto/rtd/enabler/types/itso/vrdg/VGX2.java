package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.util.Arrays;

/**
 * VGX 2: the header byte and the data bytes it counts, kept unparsed.
 */
public class VGX2 extends VGX {

	private static final long serialVersionUID = 1L;

	private final byte[] data;

	protected VGX2(int off, byte[] rawData) throws IndexOutOfBoundsException {
		super(off, rawData);
		data = Arrays.copyOfRange(rawData, off + length, off + length + dataLength);
		length += dataLength;
	}

	@Override
	public String toString() {
		return "VGX2 [" + super.toString() + "data=0x" + ByteUtils.byteArrayToString(data) + "]";
	}
}
