package com.ixmeto.rtd.enabler.common.tlv;

import java.io.Serializable;
import java.util.List;

/**
 * One BER-TLV object: a one-byte tag and its value. A constructed value is read as nested nodes
 * through {@link #asBlocks()}.
 */
public class TlvNode implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte tag;
	private final byte[] data;

	public TlvNode(byte tag, byte[] data) {
		this.tag = tag;
		this.data = data;
	}

	public byte getTag() {
		return tag;
	}

	public byte[] getData() {
		return data;
	}

	/**
	 * Parses the value as a list of nested TLV nodes.
	 */
	public List<TlvNode> asBlocks() {
		return new TlvParser().parse(data, 0);
	}

	/**
	 * @throws IndexOutOfBoundsException when the value is not exactly length bytes long
	 */
	public void assertLength(short length) {
		if (data.length != length) {
			throw new IndexOutOfBoundsException("Tag " + (tag & 0xFF) + " holds " + data.length + " bytes, expected " + length);
		}
	}

	/**
	 * Returns the one-byte value.
	 * @throws IndexOutOfBoundsException when the value is not one byte long
	 */
	public byte asByte() {
		assertLength((short) 1);
		return data[0];
	}
}
