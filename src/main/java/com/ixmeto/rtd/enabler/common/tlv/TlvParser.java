package com.ixmeto.rtd.enabler.common.tlv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parses a sequence of BER-TLV objects with one-byte tags. The length is one byte below 0x80, or
 * 0x81/0x82 followed by one or two length bytes. 0x00 and 0xFF between objects are padding.
 */
public class TlvParser {

	/**
	 * Parses the objects from offset to the end of the array.
	 * @throws IndexOutOfBoundsException when an object runs past the end
	 */
	public List<TlvNode> parse(byte[] bytes, int offset) {
		List<TlvNode> nodes = new ArrayList<TlvNode>();
		int pos = offset;
		while (pos < bytes.length) {
			byte tag = bytes[pos++];
			if (tag == 0x00 || tag == (byte) 0xFF) {
				continue;
			}
			int len = bytes[pos++] & 0xFF;
			if (len == 0x81) {
				len = bytes[pos++] & 0xFF;
			} else if (len == 0x82) {
				len = (bytes[pos] & 0xFF) << 8 | bytes[pos + 1] & 0xFF;
				pos += 2;
			}
			if (pos + len > bytes.length) {
				throw new IndexOutOfBoundsException("TLV tag " + (tag & 0xFF) + " runs past the end");
			}
			nodes.add(new TlvNode(tag, Arrays.copyOfRange(bytes, pos, pos + len)));
			pos += len;
		}
		return nodes;
	}
}
