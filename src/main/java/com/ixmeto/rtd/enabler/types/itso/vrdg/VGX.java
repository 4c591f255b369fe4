package com.ixmeto.rtd.enabler.types.itso.vrdg;

import java.io.Serializable;

/**
 * VRDG extension. It starts with one header byte: the high nibble is the reference number (1 to
 * 3), the low nibble the number of data bytes that follow (used by {@link VGX1} and {@link VGX2};
 * a {@link VGX3} body is self-delimiting). After this constructor length covers the header only.
 */
public class VGX implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte vgxRefNum;

	protected final byte dataLength;

	protected int length;

	protected VGX(int off, byte[] rawData) throws IndexOutOfBoundsException {
		vgxRefNum = (byte) ((rawData[off] & 0xF0) >>> 4);
		dataLength = (byte) (rawData[off] & 0x0F);
		length = 1;
	}

	public byte getVGXRefNum() {
		return vgxRefNum;
	}

	/**
	 * @return the number of bytes of this extension
	 */
	public int getLength() {
		return length;
	}

	@Override
	public String toString() {
		return "refNum=" + vgxRefNum + ", length=" + length + ", ";
	}
}
