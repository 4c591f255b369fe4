package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.util.Calendar;

/**
 * Directory entry of an IPE. The 5 bytes are 40 bits, packed from the most significant bit:
 * TYP (5 bits), PTYP (5 bits), OID (16 bits), expiry date (14 bits, days since the ITSO base
 * date). Example: B1 40 00 6E E0 is TYP 22, PTYP 5, OID 1, expiry 12000 days. The values are
 * copied out, so the caller may reuse its buffer.
 */
public class IPEDirEntry extends DirEntry {

	private static final long serialVersionUID = 1L;

	/**
	 * State of the product, set by the {@link Directory} from its sector chain.
	 */
	public enum ProductState {
		VALID, BLOCKED, UNUSED
	}

	private final byte ptyp;
	private final int oid;
	private final Calendar expiryDate;

	ProductState productState;

	public IPEDirEntry(byte[] buf, int off, int entryIndex) {
		super(buf, off, entryIndex);
		long bits = 0;
		for (int i = 0; i < 5; i++) {
			bits = (bits << 8) | (buf[off + i] & 0xFF);
		}
		ptyp = (byte) ((bits >>> 30) & 0x1F);
		oid = (int) ((bits >>> 14) & 0xFFFF);
		expiryDate = CalendarUtils.createITSODate((int) (bits & 0x3FFF));
	}

	public byte getPTYP() {
		return ptyp;
	}

	public int getOID() {
		return oid;
	}

	public Calendar getExpiryDate() {
		return expiryDate;
	}

	public ProductState getProductState() {
		return productState;
	}

	@Override
	public String toString() {
		return "IPEDirEntry [index=" + getIndex() + ", TYP=" + getTYP() + ", PTYP=" + ptyp + ", OID=" + oid
				+ ", expiryDate=" + CalendarUtils.getRTDSFormattedDateWithTime(expiryDate) + ", productState="
				+ productState + "]";
	}
}
