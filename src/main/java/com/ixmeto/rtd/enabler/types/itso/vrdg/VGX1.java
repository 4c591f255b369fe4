package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.util.Arrays;

/**
 * VGX 1 (and {@link VGX2}, which has the same form): the header byte and the data bytes it
 * counts, kept unparsed.
 */
public class VGX1 extends VGX {

	private static final long serialVersionUID = 1L;

	private final byte[] data;

	protected VGX1(int off, byte[] rawData) throws IndexOutOfBoundsException {
		super(off, rawData);
		data = Arrays.copyOfRange(rawData, off + length, off + length + dataLength);
		length += dataLength;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + super.toString() + "data=0x" + ByteUtils.byteArrayToString(data) + "]";
	}
}
