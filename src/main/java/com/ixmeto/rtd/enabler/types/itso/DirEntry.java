package com.ixmeto.rtd.enabler.types.itso;

import java.io.Serializable;

/**
 * One 5-byte entry of the Key Directory. Every entry kind starts with the same 5-bit TYP (the top
 * bits of its first byte). Entry i of the directory starts in sector i + 1, see {@link Directory}.
 */
public abstract class DirEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The TYP: top 5 bits of the first entry byte */
	private final byte typ;

	/** Position of the entry in the directory, IPE and log entries counted together */
	private final int index;

	protected DirEntry(byte[] buf, int off, int entryIndex) {
		this.typ = (byte) ((buf[off] & 0xF8) >>> 3);
		this.index = entryIndex;
	}

	public byte getTYP() {
		return typ;
	}

	/**
	 * @return the position of this entry in the directory; its first sector is this index + 1
	 */
	public int getIndex() {
		return index;
	}
}
