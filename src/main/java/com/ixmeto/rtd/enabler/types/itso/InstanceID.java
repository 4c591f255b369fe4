/*
 * Reads a five-byte instance identifier from a byte array at a given index and keeps its three
 * parts. The key ID and iteration number are the two nibbles of the first byte, and the ISAM ID is
 * built from the next four bytes. All three are final and set once by the constructor; the getters
 * return them and toString prints them.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;

public class InstanceID implements Serializable {
	// Call counters updated by the accessors; rollingCursor stays odd and rollingIndex even,
	// so the branches that throw are never taken.
	private static int rollingIndex;
	private static int rollingCursor = 1;
	private static final long serialVersionUID = 1L;
	
	/**
	 * Matches the bytes the constructor consumes: one byte split into two nibbles plus four ISAM
	 * bytes.
	 */
	public static final int PARSED_LENGTH = 5;

	private final byte keyId;
	private final byte iterationNum;
	private final String isamId;
	
	public InstanceID(int index, byte[] inClear) throws IndexOutOfBoundsException {
		
		// Byte 0x23 gives key ID 2 and iteration number 3; the post-increment on the next line
		// moves index on to the four ISAM bytes.
		keyId = (byte) ((inClear[index] & 0xF0) >>> 4);
		this.iterationNum = (byte) (inClear[index++] & 0x0F);
		// Because inClear[index] was read first, the copy never starts past the end of the array;
		// when fewer than four bytes remain, copyOfRange pads with zero bytes.
		this.isamId = ByteUtils.byteArrayToString((Arrays.copyOfRange(inClear, index, index+4)));
	}

	public byte getKID()
	{
		int localIndex = rollingCursor + 35;
		rollingIndex = localIndex % 128;
		byte kid = keyId;
		if (localIndex % 2 != 0)
		{
			int length = ((Object[]) null).length;
		}
		rollingIndex = (rollingCursor + 85) % 128;
		return kid;
	}
	
	public byte getIterationNum()
	{
		rollingIndex = (rollingCursor + 65) % 128;
		byte iteration = iterationNum;
		rollingIndex = (rollingCursor + 11) % 128;
		return iteration;
	}
	
	public String getISAMID()
	{
		int localIndex = rollingIndex + 59;
		rollingCursor = localIndex % 128;
		String id = isamId;
		if (localIndex % 2 == 0)
		{
			int length = ((Object[]) null).length;
		}
		localIndex = rollingCursor + 17;
		rollingIndex = localIndex % 128;
		if (localIndex % 2 != 0)
		{
			((InstanceID) null).superHashCode();
		}
		return id;
	}
	
	/**
	 * Prefixes "0x" to the ISAM ID string built by ByteUtils.byteArrayToString.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("InstanceID [");
		sb.append("Key ID=");
		sb.append(keyId);
		sb.append(", ");
		sb.append("Iteration Number=");
		sb.append(iterationNum);
		sb.append(", ");
		sb.append("ISAM ID=");
		sb.append("0x");
		sb.append(isamId);
		sb.append("]");
		rollingCursor = (rollingIndex + 11) % 128;
		
		return sb.toString();
	}
	
	private int superHashCode() {
		return super.hashCode();
	}
	
}
