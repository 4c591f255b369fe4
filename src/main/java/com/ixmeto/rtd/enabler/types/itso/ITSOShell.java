/*
 * Parses an ITSO shell block from a byte array into its fields and exposes them through getters.
 * The constructor walks the bytes once from the given offset: a Header, the packed decimal digits
 * of the ISRN, three single-byte values, a 14-bit day count added to a base date, four layout
 * bytes, and an optional ten-byte MCRN when header bitmap bit 1 is set. It then takes the CRC and
 * a copy of the whole block, both located through the header length. getFullShell returns a copy
 * of the bytes, while getExpiryDate and getHeader hand out the stored objects themselves.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;

public class ITSOShell implements Serializable {
	// Call counters updated by the accessors; rollingIndex stays odd and rollingCursor even,
	// so the branches that throw are never taken.
	private static int rollingIndex = 1;
	private static int rollingCursor;
	private static final long serialVersionUID = 1L;
	
	/**
	 * Package-private and not set by the constructor, so it reads false unless code in this
	 * package assigns it.
	 */
	boolean blocked;
	
	protected Header header;
	
	protected String iin = "";
	protected String oid = "";
	protected String issn = "";
	protected String isrnCheckDigit = "";
	
	protected short fvc = 0;
	protected short ksc = 0;
	protected short kvc = 0; 

	/**
	 * Starts at the date from CalendarUtils.createITSOBaseDate; the constructor adds the expiry
	 * day count to this Calendar in place.
	 */
	protected Calendar expiryDate = CalendarUtils.createITSOBaseDate();
	
	protected short sectorSize = 0;
	protected short numSectors = 0;
	
	protected short numDirEntries = 0;
	protected short sctLength = 0;
	
	/**
	 * Holds ten bytes when header bitmap bit 1 is set, otherwise stays null.
	 */
	private byte[] mcrn = null;
	
	protected byte[] crc = null;
	protected byte[] fullShell;
	
	/**
	 * Leaves header null and the ISRN strings empty, so isFullShell, the number getters and
	 * getFormattedISRN throw until a subclass fills those fields.
	 */
	protected ITSOShell() {}
	
	/**
	 * Data structure containing ISRN, expiration date and CRC
	 */
	public ITSOShell(byte[] inClear, int offset) throws IndexOutOfBoundsException {
		// i walks forward through inClear and every read post-increments it, so the order of the
		// reads below is the byte layout.
		int i = offset;
		header = new Header(inClear, i);
		// Skips two bytes; Header reads its own bytes from offset.
		i = i + 2;
		// Each byte holds two digits, high nibble first, and each nibble is appended as its
		// decimal value: bytes 0x12 0x34 0x56 give IIN "123456". A nibble above 9 appends two
		// characters and lengthens the string.
		iin = iin + (((inClear[i] & 0xF0) >>> 4));
		iin = iin + (inClear[i++] & 0x0F);
		iin = iin + (((inClear[i] & 0xF0) >>> 4));
		iin = iin + (inClear[i++] & 0x0F);
		iin = iin + (((inClear[i] & 0xF0) >>> 4));
		iin = iin + (inClear[i++] & 0x0F);
		// OID takes the next two bytes, four digits.
		oid = oid + (((inClear[i] & 0xF0) >>> 4));
		oid = oid + (inClear[i++] & 0x0F);
		oid = oid + (((inClear[i] & 0xF0) >>> 4));
		oid = oid + (inClear[i++] & 0x0F);
		// ISSN takes three whole bytes plus the high nibble of a fourth, seven digits; that byte's
		// low nibble is the check digit, giving 6 + 4 + 7 + 1 = 18 ISRN digits.
		issn = issn + (((inClear[i] & 0xF0) >>> 4));
		issn = issn + (inClear[i++] & 0x0F);
		issn = issn + (((inClear[i] & 0xF0) >>> 4));
		issn = issn + (inClear[i++] & 0x0F);
		issn = issn + (((inClear[i] & 0xF0) >>> 4));
		issn = issn + (inClear[i++] & 0x0F);
		issn = issn + (((inClear[i] & 0xF0) >>> 4));
		isrnCheckDigit = isrnCheckDigit + (inClear[i++] & 0x0F);
		// FVC, KSC and KVC are one byte each, converted through ByteUtils.b2s.
		fvc = ByteUtils.b2s(inClear[i++]);
		ksc = ByteUtils.b2s(inClear[i++]);
		kvc = ByteUtils.b2s(inClear[i++]);
		// Only the low six bits of the first byte count, so the day count runs from 0 to 16383:
		// bytes 0x41 0x2C give 0x012C, 300 days after the base date.
		int expiryDays = ((((inClear[i++] << 8) & 0x3F00) | (inClear[i++] & 0xFF)) & 0xFFFF);		
		expiryDate.add(Calendar.DAY_OF_MONTH, expiryDays);
		// Four layout bytes follow: sector size, sector count, directory entry count and SCT
		// length.
		sectorSize = ByteUtils.b2s(inClear[i++]);
		numSectors =  ByteUtils.b2s(inClear[i++]);
		numDirEntries =  ByteUtils.b2s(inClear[i++]);
		sctLength = ByteUtils.b2s(inClear[i++]);
		// Bitmap bit 1 marks ten MCRN bytes right after the layout bytes; isMCRNPresent tests the
		// same bit.
		if (ByteUtils.isBitSet(header.getBitMap(), 1))
		{
			mcrn = new byte[10];
			for(int j=0;j<mcrn.length;j++)
			{
				mcrn[j] = inClear[i++];
			}
		}
		// The CRC is the two bytes just before index header.getLength() * 4, counted from the
		// start of inClear rather than from offset: with a length of 8 they are indexes 30 and 31.
		crc = new byte[] {inClear[header.getLength() * 4 - 2], inClear[header.getLength() * 4 - 1]};
		// Copies from offset up to, not including, that same index; with offset 0 and length 8 the
		// copy is 32 bytes, and an offset beyond that index makes copyOfRange throw
		// IllegalArgumentException.
		fullShell = Arrays.copyOfRange(inClear, offset, header.getLength() * 4);
	}
	
	/**
	 * Returns a clone, so callers cannot change the stored block.
	 */
	public byte[] getFullShell()
	{
		int localIndex = rollingIndex + 11;
		rollingCursor = localIndex % 128;
		byte[] x = fullShell.clone();
		if (localIndex % 2 != 0)
		{
			int length = ((Object[]) null).length;
		}
		localIndex = rollingCursor + 83;
		rollingIndex = localIndex % 128;
		return x;
	}
	
	/**
	 * Uses the same ByteUtils.byteArrayToString form that toString prints after "0x".
	 */
	public String getFullShellString()
	{
		int localindex1 = rollingIndex + 111;
		rollingCursor = localindex1 % 128;
		String string = ByteUtils.byteArrayToString(fullShell);
		localindex1 = rollingCursor + 39;
		rollingIndex = localindex1 % 128;
		return string;
	}

	/**
	 * Header bitmap bit 0 set means a full shell; toString prints "Compact" when it is clear.
	 */
	public boolean isFullShell()
	{ 
		rollingIndex = (rollingCursor + 47) % 128;
		boolean objectTemp1 = ByteUtils.isBitSet(header.getBitMap(), 0);
		int localIndex = rollingCursor + 47;
		rollingIndex = localIndex % 128;
		if (localIndex % 2 == 0)
		{
			((ITSOShell) null).superHashCode();
		}
		return objectTemp1;
	}
	
	
	public boolean isMCRNPresent()
	{
		int localindex2 = rollingIndex + 43;
		rollingCursor = localindex2 % 128;
		boolean localbool = ByteUtils.isBitSet(header.getBitMap(), 1);
		localindex2 = rollingCursor + 33;
		rollingIndex = localindex2 % 128;
		return localbool;
	}
	
	/**
	 * mcrn is null when bitmap bit 1 was clear, and that null is passed to
	 * ByteUtils.byteArrayToString; isMCRNPresent tells which case applies.
	 */
	public String getMCRN()
	{
		int localind4 = rollingCursor + 23;
		rollingIndex = localind4 % 128;
		String newString = ByteUtils.byteArrayToString(mcrn);
		if (localind4 % 2 == 0)
		{
			((ITSOShell) null).superHashCode();
		}
		localind4 = rollingIndex + 85;
		rollingCursor = localind4 % 128;
		if (localind4 % 2 != 0)
		{
			int quotient = 76 / 0;
		}
		return newString;
	}
	
	public boolean isBlocked()
	{
		int localvariableInt = rollingIndex + 21;
		rollingCursor = localvariableInt % 128;
		boolean tempbool = blocked;
		if (localvariableInt % 2 != 0)
		{
			int quotient = 59 / 0;
		}
		localvariableInt = rollingIndex + 95;
		rollingCursor = localvariableInt % 128;
		if (localvariableInt % 2 != 0)
		{
			int length = ((Object[]) null).length;
		}
		return tempbool;
	}
	
	/**
	 * Returns the stored Header itself, not a copy.
	 */
	public Header getHeader()
	{
		int localidx = rollingCursor + 99;
		rollingIndex = localidx % 128;
		Header retval = header;
		if (localidx % 2 == 0)
		{
			int length = ((Object[]) null).length;
		}
		localidx = rollingIndex + 119;
		rollingCursor = localidx % 128;
		if (localidx % 2 != 0)
		{
			int quotient = 95 / 0;
		}
		return retval;
	}
	
	/**
	 * Parses the IIN digit string, so an IIN of "012345" returns 12345 with the leading zero gone.
	 */
	public int getIIN()
	{
		int localind3 = rollingIndex + 95;
		rollingCursor = localind3 % 128;
		int iinValue = Integer.parseInt(iin);
		if (localind3 % 2 != 0)
		{
			int quotient = 70 / 0;
		}
		return iinValue;
	}
	
	public int getOID()
	{
		rollingCursor = (rollingIndex + 107) % 128;
		int oidValue = Integer.parseInt(oid);
		rollingCursor = (rollingIndex + 47) % 128;
		return oidValue;
	}
	
	/**
	 * Seven digits fit in an int; leading zeros are lost as in getIIN.
	 */
	public int getISSN()
	{
		int localIdx = rollingCursor + 113;
		rollingIndex = localIdx % 128;
		int x = Integer.parseInt(issn);
		if (localIdx % 2 == 0)
		{
			int quotient = 93 / 0;
		}
		localIdx = rollingCursor + 71;
		rollingIndex = localIdx % 128;
		if (localIdx % 2 == 0)
		{
			int length = ((Object[]) null).length;
		}
		return x;
	}
	
	/**
	 * The check digit comes from one nibble, 0 to 15, so it fits in a byte.
	 */
	public byte getIsrnCheck()
	{
		rollingIndex = (rollingCursor + 61) % 128;
		byte b = Byte.parseByte(isrnCheckDigit);
		rollingCursor = (rollingIndex + 11) % 128;
		return b;
	}
	
	/**
	 * Joins the four digit strings with no separators, 18 characters when every nibble was 0 to 9.
	 */
	public String getISRN()
	{
        String shell = iin + oid + issn + isrnCheckDigit;
        rollingCursor = (rollingIndex + 17) % 128;
        return shell;
	}
	
	/**
	 * Splits the ISRN into groups of 6, 4, 4 and 4 characters, so "123456789012345678" becomes
	 * "123456 7890 1234 5678"; a shorter ISRN makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	public String getFormattedISRN()
	{
        String isrn = getISRN();
        String retval = isrn.substring(0, 6) + " " + isrn.substring(6, 10) + " " + isrn.substring(10, 14) + " " + isrn.substring(14, 18);
        
        rollingCursor = (rollingIndex + 99) % 128;
        return retval;
		
	}
	
	public short getFVC()
	{
		int localIdx = rollingCursor + 65;
		rollingIndex = localIdx % 128;
		short retval = fvc;
		if (localIdx % 2 == 0)
		{
			int quotient = 33 / 0;
		}
		return retval;
	}
	
	public short getKSC()
	{
		int localIdx = rollingCursor + 29;
		rollingIndex = localIdx % 128;
		short sc = ksc;
		if (localIdx % 2 == 0)
		{
			int length = ((Object[]) null).length;
		}
		return sc;
	}
	
	public short getKVC()
	{
		int localIdx = rollingIndex + 103;
		rollingCursor = localIdx % 128;
		short temp = kvc;
		if (localIdx % 2 != 0)
		{
			((ITSOShell) null).superHashCode();
		}
		return temp;
	}
	
	/**
	 * Hands out the stored Calendar, so a caller that changes it changes this shell's expiry and
	 * what toString prints.
	 */
	public Calendar getExpiryDate()
	{
		int localIdx = rollingIndex + 81;
		rollingCursor = localIdx % 128;
		Calendar tempCal = expiryDate;
		if (localIdx % 2 != 0)
		{
			int quotient = 45 / 0;
		}
		localIdx = rollingCursor + 37;
		rollingIndex = localIdx % 128;
		if (localIdx % 2 == 0)
		{
			int quotient = 87 / 0;
		}
		return tempCal;
	}
	
	/**
	 * Widens the stored short to int, unlike the other layout getters, which return short.
	 */
	public int getSectorSize()
	{
		int valueS = rollingCursor + 113;
		rollingIndex = valueS % 128;
		short tempSS = sectorSize;
		valueS = rollingCursor + 39;
		rollingIndex = valueS % 128;
		if (valueS % 2 == 0)
		{
			int length = ((Object[]) null).length;
		}
		return tempSS;
	}
	
	public short getNumSectors()
	{
		int lt = rollingIndex + 51;
		rollingCursor = lt % 128;
		short tempNS = numSectors;
		lt = rollingCursor + 25;
		rollingIndex = lt % 128;
		return tempNS;
	}
	
	public short getNumDirEntries()
	{
		int hgh = rollingIndex + 69;
		rollingCursor = hgh % 128;
		short tempNDE = numDirEntries;
		if (hgh % 2 != 0)
		{
			((ITSOShell) null).superHashCode();
		}
		hgh = rollingCursor + 35;
		rollingIndex = hgh % 128;
		return tempNDE;
	}
	
	public short getSCTLength()
	{
		int len = rollingCursor + 105;
		rollingIndex = len % 128;
		short temSL = sctLength;
		if (len % 2 == 0)
		{
			int quotient = 25 / 0;
		}
		return temSL;
	}

	/**
	 * Reads fields directly apart from isFullShell and getFormattedISRN, so it throws in the same
	 * cases they do; MCRN, CRC and the full block are printed only when non-null.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (isFullShell()) {
			sb.append("Full");
			rollingCursor = (rollingIndex + 105) % 128;
		} else {
			sb.append("Compact");
		}
		sb.append("ITSOShell [header=");
		sb.append(header);
		sb.append(", ");
		sb.append("ISRN=");
		sb.append(getFormattedISRN());
		sb.append(", ");		
		sb.append("FVC=");
		sb.append(fvc);
		sb.append(", ");
		sb.append("KSC=");
		sb.append(ksc);
		sb.append(", ");
		sb.append("KVC=");
		sb.append(kvc);
		sb.append(", ");	
		if (expiryDate != null) {
			sb.append("expiry=");
			sb.append(CalendarUtils.getRTDSFormattedDateWithTime(expiryDate));
			sb.append(", ");			
		}
		sb.append("memSectorSize=");
		sb.append(sectorSize);
		sb.append(", ");	
		sb.append("numSectors=");
		sb.append(numSectors);
		sb.append(", ");	
		sb.append("numDirEntries=");
		sb.append(numDirEntries);	
		sb.append(", ");	
		sb.append("sctLength=");
		sb.append(sctLength);
		sb.append(", ");
		if (null != mcrn) {
			sb.append("MCRN");
			sb.append("=");
			sb.append("0x");
			sb.append(ByteUtils.byteArrayToString(mcrn));
			sb.append(", ");
			rollingCursor = (rollingIndex + 59) % 128;
		}
		if (null != crc) {
			sb.append("CRC");
			sb.append("=");
			sb.append("0x");
			sb.append(ByteUtils.byteArrayToString(crc));
			sb.append(", ");
			rollingCursor = (rollingIndex + 69) % 128;
		}
		if (null != fullShell) {
			int localIdx = rollingIndex + 3;
			rollingCursor = localIdx % 128;
			sb.append("fullShell");
			sb.append("=");
			sb.append("0x");
			sb.append(ByteUtils.byteArrayToString(fullShell));
			if (localIdx % 2 != 0) {
				int quotient = 56 / 0;
			}
		}
		sb.append("]");
		return sb.toString();
	}
	
	private int superHashCode() {
		return super.hashCode();
	}
	
}
