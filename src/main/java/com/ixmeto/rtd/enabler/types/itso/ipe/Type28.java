package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEInstanceID;
import com.ixmeto.rtd.enabler.types.itso.LOCE;

import java.util.Arrays;
import java.util.Calendar;

/**
 * POJO Representation of ITSO IPE Type 28
 */
public class Type28 extends IPE {
	private static final long serialVersionUID = 1L;

	/**
	 * Issue Date
	 */
	private Calendar issueDate;

	/**
	 * Is Euro Currency
	 */
	private boolean euro = false;

	/**
	 * Passback Time
	 */
	private byte passbackTime = 0;

	/**
	 * Amount Paid
	 */
	private Amount amountPaid;

	/**
	 * Off Peak Only
	 */
	private boolean offPeakOnly = false;

	/**
	 * Weekday Only
	 */
	private boolean weekdayOnly = false;

	/**
	 * First Class
	 */
	private boolean firstClass = false;

	/**
	 * Owner Defined Expiry
	 */
	private boolean ownerDefinedExpiry = false;

	/**
	 * Is Fare Value
	 */
	private boolean fareValue = false;

	/**
	 * Fare Bytes
	 */
	private String fareBytes = null;

	/**
	 * Area Validity Origin LOCE
	 */
	private LOCE areaValidityOrigin = null;

	/**
	 * Area Validity Destination LOCE
	 */
	private LOCE areaValidityDest = null;

	/**
	 * Last Use Date/Time Stamp
	 */
	private Calendar lastUseDTS;

	/**
	 * Expiry Tick 1
	 */
	private byte expiryTick1 = 0;

	/**
	 * Expiry Tick 2
	 */
	private byte expiryTick2 = 0;

	/**
	 * Expiry Tick 3
	 */
	private byte expiryTick3 = 0;

	/**
	 * Expiry Tick 4
	 */
	private byte expiryTick4 = 0;

	/**
	 * Expiry Tick 5
	 */
	private byte expiryTick5 = 0;

	/**
	 * Expiry Tick 6
	 */
	private byte expiryTick6 = 0;

	/**
	 * Valid on Day of Issue
	 */
	private boolean validOnDayOfIssue = false;

	/**
	 * Valid on Day of Expiry
	 */
	private boolean validOnDayOfExpiry = false;

	/*
	 * <<SEQNUM IE>>
	 */
	/**
	 * Reference Seq Number
	 */
	private short seqNum = 0;

	/**
	 * @param directoryEntry the IPE directory entry
	 * @param ipeBuffer the raw IPE data
	 * @param offset not used, the super class always gets 0
	 * @throws IndexOutOfBoundsException if the buffer is too short
	 */
	Type28(final IPEDirEntry directoryEntry, final byte[] ipeBuffer, final int offset) throws IndexOutOfBoundsException {
		// The offset argument is ignored and the superclass is always given 0.
		super(directoryEntry, ipeBuffer, 0);
		// The fields start at byte 2. The issue date is the top 14 bits of bytes 2 and 3. For
		// example 0x01,0x04 gives (0x0100 | 0x04) >>> 2 = 65 days.
		int bufCount = 2;
		// Issue Date (days)
		final int days = (((ipeBuffer[bufCount] & 0xFF) << 8) | (ipeBuffer[bufCount + 1] & 0xFC)) >>> 2;
		// Convert Date
		issueDate = CalendarUtils.createITSODate(days);
		// The pointer moves by only one byte because byte 3 holds both the low bits of the date
		// and the Euro flag.
		bufCount++;
		// B0: Euro Currency
		euro = ByteUtils.isBitSet(ipeBuffer[bufCount], 1);

		bufCount++;
		// B3 - B6: Passback Time
		passbackTime = (byte) ((ipeBuffer[bufCount] & 0xF0) >>> 4);
		// Currency code and 16 bit amount
		byte currencyCode = (byte) (ipeBuffer[bufCount] & 0x0F);
		bufCount++;
		final int amountHigh = (ipeBuffer[bufCount] & 0xFF) << 8;
		bufCount++;
		final int amountLow = ipeBuffer[bufCount] & 0xFF;
		// The currency code is the low nibble of byte 4, and the amount is bytes 5 and 6, high
		// byte first.
		amountPaid = new Amount(currencyCode, (short) 0, (byte) 0, amountHigh | amountLow);

		// Byte 7 carries the four flags in its high nibble and the area validity type in its low
		// nibble. All four flags are read before either branch runs.
		bufCount++;
		// B0: Off Peak Only
		offPeakOnly = ByteUtils.isBitSet((byte) ((ipeBuffer[bufCount] & 0xF0) >>> 4), 0);
		// B1: Weekday Only
		weekdayOnly = ByteUtils.isBitSet((byte) ((ipeBuffer[bufCount] & 0xF0) >>> 4), 1);
		// B2: First Class
		firstClass = ByteUtils.isBitSet((byte) ((ipeBuffer[bufCount] & 0xF0) >>> 4), 2);
		// B3: Owner Defined Expiry Time
		ownerDefinedExpiry = ByteUtils.isBitSet((byte) ((ipeBuffer[bufCount] & 0xF0) >>> 4), 3);
		// B4-B7 Area Validity Type
		if ((ipeBuffer[bufCount] & 0x0F) == 0) {
			// Type 0 is a fare: the top bit of byte 8 is the fare-value flag, and bytes 8 to 15
			// are the fare bytes.
			bufCount++;
			// B0 Is Fare Value
			fareValue = ByteUtils.isBitSet(ipeBuffer[bufCount], 7);
			// B1-B7 fare bytes
			ipeBuffer[bufCount] = (byte) (ipeBuffer[bufCount] & ~0x80);
			// The flag bit has already been cleared in the caller's array, so fareBytes and any
			// later reader of that array see byte 8 without it.
			fareBytes = ByteUtils.byteArrayToString(ipeBuffer, bufCount, 8);
		} else {
			// B4-B7 LOC payload length (note Nybble shift)
			ipeBuffer[bufCount] = (byte) (ipeBuffer[bufCount] & ~0xf0);
			// The flag nibble of byte 7 has just been cleared in the caller's array. Only the low
			// nibble, plus 200, is passed on as the payload length.
			byte locPayloadLength = (byte) ((ipeBuffer[bufCount] & 0x0F) + 200);
			// The origin LOCE is bytes 8 to 11 and the destination LOCE is bytes 12 to 15.
			bufCount++;
			// Origin LOCE
			areaValidityOrigin = new LOCE(bufCount, ipeBuffer, locPayloadLength, 4);
			bufCount = bufCount + 4;
			// Destination LOCE
			areaValidityDest = new LOCE(bufCount, ipeBuffer, locPayloadLength, 4);
		}
		// Last Use Date/Time Stamp at a fixed offset
		bufCount = 21;
		// Both branches end at byte 15, so the last use stamp is always read from bytes 21 to 23.
		lastUseDTS = CalendarUtils.byteArrayToDTS(ipeBuffer, bufCount);
		bufCount = bufCount + 3;
		/*
		 * Seq Num IE
		 */
		if (isSeqNumPresent()) {
			// The sequence number is byte 24, read only when header bitmap bit 7 is set. Otherwise
			// it stays 0.
			seqNum = ByteUtils.b2s(ipeBuffer[bufCount]);
			bufCount++;
		}
		/*
		 * Align to word boundary
		 */
		while (bufCount % 4 != 0) {
			// The offset is 24 without a sequence number, which is already aligned, and 25 with
			// one, which rounds up to 28.
			bufCount++;
		}
		// Instance ID
		instanceID = new IPEInstanceID(bufCount, ipeBuffer);
		// The instance ID and the seal are 8 bytes each. The expiry ticks therefore start at byte
		// 40, or at byte 44 when a sequence number is present.
		bufCount = bufCount + IPEInstanceID.PARSED_LENGTH;
		// RTD Seal (8 bytes)
		seal = Arrays.copyOfRange(ipeBuffer, bufCount, bufCount + 8);
		bufCount = bufCount + 8;

		// Expiry Tick 1 (5 bits)
		byte tick = ipeBuffer[bufCount];
		// Six 5-bit ticks fill the top 30 bits of four bytes, and two day flags fill the last 2
		// bits. For example a first byte of 0xFF gives tick 1 = 0xF8 >>> 3 = 31.
		expiryTick1 = (byte) ((tick & 0xF8) >>> 3);
		// EXpiry Tick 2 (5 bits)
		tick = ipeBuffer[bufCount];
		// Tick 2 is the low 3 bits of this byte followed by the top 2 bits of the next byte.
		bufCount++;
		expiryTick2 = (byte) (((tick & 0x07) << 2) | ((ipeBuffer[bufCount] & 0xC0) >>> 6));
		// EXpiry Tick 3 (5 bits)
		tick = ipeBuffer[bufCount];
		expiryTick3 = (byte) ((tick & 0x3E) >>> 1);
		// EXpiry Tick 4 (5 bits)
		tick = (byte) (((ipeBuffer[bufCount] & 0x01) << 4) | ((ipeBuffer[bufCount + 1] & 0xF0) >>> 4));
		// Tick 4 is read before the pointer moves, because it takes its low 4 bits from the next
		// byte.
		bufCount++;
		expiryTick4 = tick;
		// EXpiry Tick 5 (5 bits)
		tick = (byte) (((ipeBuffer[bufCount] & 0x0F) << 1) | ((ipeBuffer[bufCount + 1] & 0x80) >>> 7));
		// Tick 5 takes its last bit from the top of the following byte.
		bufCount++;
		expiryTick5 = tick;
		// EXpiry Tick 6 (5 bits)
		tick = (byte) ((ipeBuffer[bufCount] & 0x7C) >>> 2);
		expiryTick6 = tick;
		// B0: Valid on Day of Issue
		validOnDayOfIssue = ByteUtils.isBitSet(ipeBuffer[bufCount], 1);
		// B1: Valid on Day of Expiry
		validOnDayOfExpiry = ByteUtils.isBitSet(ipeBuffer[bufCount], 0);
	}

	@Override
	public String toString() {
		final StringBuilder buf = new StringBuilder(super.toString());
		buf.append(", issueDate=");
		buf.append(CalendarUtils.getRTDSFormattedDateWithTime(issueDate));
		buf.append(", isEuro=");
		buf.append(euro);
		buf.append(", passbackTime=");
		buf.append(passbackTime);
		buf.append(", amountPaid=");
		buf.append(amountPaid);
		buf.append(", offPeakOnly=");
		buf.append(offPeakOnly);
		buf.append(", weekdayOnly=");
		buf.append(weekdayOnly);
		buf.append(", firstClass=");
		buf.append(firstClass);
		buf.append(", ownerExpiry=");
		buf.append(ownerDefinedExpiry);
		// fareBytes is non-null only when the area validity type was 0. In the other case the two
		// LOCE fields are set instead.
		if (this.fareBytes != null) {
			buf.append(", isFareValue=");
			buf.append(fareValue);
			buf.append(", fareBytes=0x");
			buf.append(fareBytes);
		} else {
			buf.append(", areaValidityOrigin=");
			buf.append(areaValidityOrigin);
			buf.append(", areaValidityDest=");
			buf.append(areaValidityDest);
		}
		buf.append(", lastUseDTS=");
		buf.append(CalendarUtils.getRTDSFormattedDateWithTime(lastUseDTS));
		buf.append(", expiryTick1=");
		buf.append(expiryTick1);
		buf.append(", expiryTick2=");
		buf.append(expiryTick2);
		buf.append(", expiryTick3=");
		buf.append(expiryTick3);
		buf.append(", expiryTick4=");
		buf.append(expiryTick4);
		buf.append(", expiryTick5=");
		buf.append(expiryTick5);
		buf.append(", expiryTick6=");
		buf.append(expiryTick6);
		buf.append(", validOnDayOfIssue=");
		buf.append(validOnDayOfIssue);
		buf.append(", validOnDayOfExpiry=");
		buf.append(validOnDayOfExpiry);
		if (isSeqNumPresent()) {
			buf.append(", seqNum=");
			buf.append(seqNum);
		}
		buf.append(", instanceID=");
		buf.append(instanceID);
		buf.append(", seal=0x");
		buf.append(ByteUtils.byteArrayToString(seal));
		buf.append(']');
		return buf.toString();
	}

	/**
	 * @return the issueDate
	 */
	public Calendar getIssueDate() {
		return issueDate;
	}

	/**
	 * @return the euro
	 */
	public boolean isEuro() {
		return euro;
	}

	/**
	 * @return the passbackTime
	 */
	public byte getPassbackTime() {
		return passbackTime;
	}

	/**
	 * @return the amountPaid
	 */
	public Amount getAmountPaid() {
		return amountPaid;
	}

	/**
	 * @return the offPeakOnly
	 */
	public boolean isOffPeakOnly() {
		return offPeakOnly;
	}

	/**
	 * @return the weekdayOnly
	 */
	public boolean isWeekdayOnly() {
		return weekdayOnly;
	}

	/**
	 * @return the firstClass
	 */
	public boolean isFirstClass() {
		return firstClass;
	}

	/**
	 * @return the ownerDefinedExpiry
	 */
	public boolean isOwnerDefinedExpiryTime() {
		return ownerDefinedExpiry;
	}

	/**
	 * @return the fareValue
	 */
	public boolean isFareValue() {
		return fareValue;
	}

	/**
	 * @return the fareBytes
	 */
	public String getFareBytes() {
		return fareBytes;
	}

	/**
	 * @return the areaValidityOrigin
	 */
	public LOCE getAreaValidityOrigin() {
		return areaValidityOrigin;
	}

	/**
	 * @return the areaValidityDest
	 */
	public LOCE getAreaValidityDest() {
		return areaValidityDest;
	}

	/**
	 * @return the lastUseDTS
	 */
	public Calendar getLastUseDTS() {
		return lastUseDTS;
	}

	/**
	 * @return the expiryTick1
	 */
	public byte getexpiryTick1() {
		return expiryTick1;
	}

	/**
	 * @return the expiryTick2
	 */
	public byte getexpiryTick2() {
		return expiryTick2;
	}

	/**
	 * @return the expiryTick3
	 */
	public byte getexpiryTick3() {
		return expiryTick3;
	}

	/**
	 * @return the expiryTick4
	 */
	public byte getexpiryTick4() {
		return expiryTick4;
	}

	/**
	 * @return the expiryTick5
	 */
	public byte getexpiryTick5() {
		return expiryTick5;
	}

	/**
	 * @return the expiryTick6
	 */
	public byte getexpiryTick6() {
		return expiryTick6;
	}

	/**
	 * @return the validOnDayOfIssue
	 */
	public boolean isValidOnDayOfIssue() {
		return validOnDayOfIssue;
	}

	/**
	 * @return the validOnDayOfExpiry
	 */
	public boolean isValidOnDayOfExpiry() {
		return validOnDayOfExpiry;
	}

	/**
	 * @return the instanceID
	 */
	public IPEInstanceID getInstanceID() {
		return instanceID;
	}

	/**
	 * The constructor and toString both depend on this bit, so the byte layout shifts when it is
	 * set.
	 */
	public boolean isSeqNumPresent() {
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 7);
	}

	public short getSeqNum() {
		return this.seqNum;
	}
}
