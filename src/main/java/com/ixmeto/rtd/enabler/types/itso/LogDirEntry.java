package com.ixmeto.rtd.enabler.types.itso;

/**
 * Directory entry of a cyclic log. Byte 0: TYP (top 5 bits), normal mode flag (bit 2, set =
 * normal), two unused bits; byte 1: record offset, the 0-based slot the next record goes to, so
 * the newest record is the one before it; bytes 2 to 4 unused (0). Example: 84 01 00 00 00 is
 * TYP 16, normal mode, record offset 1. The values are copied out of the caller's buffer.
 */
public class LogDirEntry extends DirEntry {

	private static final long serialVersionUID = 1L;

	private final boolean normalMode;
	private final int recordOffset;
	private final int logId;

	public LogDirEntry(byte[] buf, int off, int entryIndex, int logId) {
		super(buf, off, entryIndex);
		this.normalMode = (buf[off] & 0x04) != 0;
		this.recordOffset = buf[off + 1] & 0xFF;
		this.logId = logId;
	}

	public boolean isNormalMode() {
		return normalMode;
	}

	public int getRecordOffset() {
		return recordOffset;
	}

	@Override
	public String toString() {
		return "LogDirEntry [index=" + getIndex() + ", TYP=" + getTYP() + ", logId=" + logId + ", normalMode="
				+ normalMode + ", recordOffset=" + recordOffset + "]";
	}
}
