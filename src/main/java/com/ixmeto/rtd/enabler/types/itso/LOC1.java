/*
 * Parses a LOC1 record at a given index: a KVC byte, a length byte, then LOCE data of that length,
 * which is passed to the LOCE constructor along with the KVC. The whole record, prefix included,
 * is kept as a byte copy. getFullLOC1 returns a clone of that copy, and toString prints it beside
 * the parsed LOCE.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;

public class LOC1 implements Serializable {
	// Call counters updated by the accessors; rollingCursor stays odd and rollingIndex even,
	// so the branches that throw are never taken.
	private static int rollingIndex;
	private static int rollingCursor = 1;
	private static final long serialVersionUID = 1L;

	private final byte[] fullLoc1;
	private final LOCE loce;

	public LOC1(int index, byte[] inClear) throws IndexOutOfBoundsException {
		int i = index;
		byte kvc = inClear[i++];
		// The length from ByteUtils.b2s bounds both the LOCE parse and the copy below.
		short loceLength = ByteUtils.b2s(inClear[i++]);
		loce = new LOCE(i, inClear, kvc, loceLength);
		// Keeps the prefix plus loceLength bytes: index 5 with length 20 copies 5 up to 27, 22 bytes
		// in all.
		fullLoc1 = Arrays.copyOfRange(inClear, index, i+loceLength);	
		
	}

	/**
	 * Returns the stored LOCE object, not a copy.
	 */
	public LOCE getLOCE()
	{
		int localIndex = rollingIndex + 21;
		rollingCursor = localIndex % 128;
		LOCE result = loce;
		if (localIndex % 2 == 0)
		{
			int quotient = 10 / 0;
		}
		return result;
	}
	
	/**
	 * Clones so callers cannot alter the stored record.
	 */
	public byte[] getFullLOC1()
	{
		int localIndex = rollingCursor + 103;
		rollingIndex = localIndex % 128;
		byte[] copy = fullLoc1.clone();
		if (localIndex % 2 != 0)
		{
			int quotient = 48 / 0;
		}
		rollingIndex = (rollingCursor + 105) % 128;
		return copy;	
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("LOC1 [");
		sb.append("Length=");
		// fullLoc1[1] is the length byte, appended as a signed Java byte, so a length of 200
		// prints as -56.
		sb.append(fullLoc1[1]);
		sb.append(", ");
		sb.append("LOCE=");
		sb.append(loce);
		sb.append(", ");
		sb.append("Full LOC1=");
		sb.append("0x");
		sb.append(ByteUtils.byteArrayToString(fullLoc1));
		sb.append("]");
		int localIndex = rollingCursor + 49;
		rollingIndex = localIndex % 128;
		if (localIndex % 2 != 0)
		{
			((LOC1) null).superHashCode();
		}
		return sb.toString();
	}
	
	private int superHashCode() {
		return super.hashCode();
	}
}
