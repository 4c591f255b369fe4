/*
 * Decodes one fixed-layout record from a byte array into typed fields, all inside the constructor.
 * The header from the superclass selects the format revision, which changes how bytes 4–6 and
 * 16–23 are read, while byte 7 picks stored-fare or area-validity data for bytes 8–15. Bitmap bits
 * in the same header decide whether a sequence number and a scaled-quantity backup are present.
 * The getters and toString only read the parsed fields, and toString follows the same revision and
 * fare/area branches as the parser.
 */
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
 * Parses this IPE type's fixed layout from data. Positions count from byte 0. Both format
 * revisions end at byte 24, followed by an optional sequence number, the instance ID, 8 more bytes
 * into seal and an optional 4-byte backup.
 */
public class Type29 extends IPE {

	private static final long serialVersionUID = 1L;

	private Calendar issueDate;
	private boolean euro = false;

	// overlays
	private boolean coupon;
	private Amount amountPaid;
	private byte scalingFactor = 0;
	private byte passbackTime;
	private byte maxDailyJourneys;
	private byte maxTransfers;
	private boolean offPeakOnly = false;
	private boolean weekdayOnly = false;
	private boolean firstClass = false;
	private boolean ownerExpiry = false;
	private boolean fareValue = false;
	private String fareBytes = null;
	private LOCE areaValidityOrigin = null;
	private LOCE areaValidityDest = null;
	private LOCE usageRec = null;
	private boolean recordAlighting = false;
	private short qtyRemaining = 0;
	private String scaledQtyBackup = null;
	/**
	 * Not read for revision 1, so it keeps the base date; lastUseDTS below works the same way.
	 */
	private Calendar comDTS = CalendarUtils.createITSOBaseDate();
	private byte transferCounter = 0;
	private byte dailyJnyCounter = 0;
	private Calendar lastUseDTS = CalendarUtils.createITSOBaseDate();

	private short seqNum = 0;

	/**
	 * Each block resets bytePos to a fixed position before reading, so every section up to byte 24
	 * has a fixed offset; only the optional sequence number moves what follows. It also writes to
	 * the caller's array: some flag bits in bytes 7 and 8 are cleared there.
	 */
	Type29(IPEDirEntry dirEntry, byte[] data, int offset) {
		super(dirEntry, data, 0);

		int bytePos = 2;
		// Byte 2 gives the high 8 bits and the top 6 bits of byte 3 the rest, a 14-bit day value;
		// e.g. 0x01, 0x04 gives (0x0100|0x04)>>>2 = 65.
		int tmp = ((data[bytePos++] & 0xFF) << 8 | data[bytePos++] & 0xFC);
		tmp >>>= 2;
		issueDate = CalendarUtils.createITSODate(tmp);

		euro = ByteUtils.isBitSet(data[3], 1);

		if (super.getHeader().getFormatRevision() == 1) {
			coupon = ByteUtils.isBitSet(data[3], 0);

			bytePos = 4;
			scalingFactor = (byte) ((data[bytePos] & 0xF0) >>> 4);
			/* Nominal Number of Units Paid */
			byte nominalUnits = (byte) (data[bytePos++] & 0xF);

			// Bytes 5–6 as a big-endian unsigned value; e.g. 0x01, 0x2C gives 300.
			int paid = (data[bytePos++] & 0xFF) << 8 | (data[bytePos++] & 0xFF);
			amountPaid = new Amount(nominalUnits, (short) 0, (byte) 0, paid);
		} else {
			// In this revision bytes 4–5 hold four nibbles, and byte 6 is skipped.
			bytePos = 4;
			passbackTime = (byte) ((data[bytePos] & 0xF0) >>> 4);
			maxDailyJourneys = (byte) (data[bytePos++] & 0xF);
			maxTransfers = (byte) ((data[bytePos] & 0xF0) >>> 4);
			scalingFactor = (byte) (data[bytePos++] & 0xF);
		}

		bytePos = 7;
		tmp = (data[bytePos] & 0xF0) >>> 4;
		offPeakOnly = ByteUtils.isBitSet((byte) tmp, 0);
		weekdayOnly = ByteUtils.isBitSet((byte) tmp, 1);
		firstClass = ByteUtils.isBitSet((byte) tmp, 2);
		ownerExpiry = ByteUtils.isBitSet((byte) tmp, 3);

		// A zero low nibble selects the 8-byte stored fare at bytes 8–15; any other value selects
		// two 4-byte LOCE areas there. Both paths leave bytePos at 16.
		if ((data[bytePos] & 0x0F) == 0) { // Stored Fare use
			fareValue = ByteUtils.isBitSet(data[++bytePos], 7);
			// Bit 7 is cleared in the input array, so fareBytes holds only the fare and fareValue
			// keeps the flag.
			data[bytePos] &= ~0x80; // clear the fare value flag
			fareBytes = ByteUtils.byteArrayToString(data, bytePos, 8);
			bytePos += 8;
		} else { // LOCE Use
			data[bytePos] &= ~0xF0; // clear the high nibble
			byte areaType = (byte) (data[bytePos] & 0xF);
			// Nibble values 1–15 become area types 201–215.
			areaType += 200;

			areaValidityOrigin = new LOCE(++bytePos, data, areaType, 4);
			bytePos += 4;
			areaValidityDest = new LOCE(bytePos, data, areaType, 4);
			bytePos += 4;
		}

		if (super.getHeader().getFormatRevision() == 1) {
			// Bytes 16–17 are skipped in this revision.
			bytePos = 18;
			recordAlighting = (data[bytePos++] & 0x20) != 0;
			bytePos--;

			// Bits 7–6 give area types 200–203, bit 5 is the alighting flag, and bits 4–0 start
			// the quantity, so these reads use separate bits of byte 18.
			byte areaType = (byte) ((data[bytePos] & 0xC0) >>> 6);
			areaType += 200;

			qtyRemaining = (short) ((data[bytePos++] & 0x1F) << 8 | (data[bytePos++] & 0xFF));
			// The 13-bit value is stored inverted: a stored 5 yields 8191 - 5 = 8186, and a stored
			// 0 yields the full 8191.
			qtyRemaining = (short) (-qtyRemaining + 8191);

			usageRec = new LOCE(bytePos, data, areaType, 4);
			bytePos += 4;
		} else {
			comDTS = CalendarUtils.byteArrayToDTS(data, bytePos);
			bytePos += 3;

			// Inverted against 255 in the same way, so a stored value of 10 gives 245.
			qtyRemaining = (short) (-ByteUtils.b2s(data[bytePos++]) + 255);

			transferCounter = (byte) ((data[bytePos] & 0xF0) >>> 4);
			dailyJnyCounter = (byte) (data[bytePos++] & 0xF);

			lastUseDTS = CalendarUtils.byteArrayToDTS(data, bytePos);
			// Both revisions reach byte 24 here.
			bytePos += 3;
		}

		if (isSeqNumPresent()) {
			seqNum = ByteUtils.b2s(data[bytePos++]);
		}

		// instance ID starts on a 4-byte boundary
		while (bytePos % 4 != 0) {
			bytePos++;
		}
		instanceID = new IPEInstanceID(bytePos, data);
		bytePos += IPEInstanceID.PARSED_LENGTH;

		// Arrays.copyOfRange pads with zeros if the array ends before bytePos + 8.
		seal = Arrays.copyOfRange(data, bytePos, bytePos + 8);
		bytePos += 8;

		// The backup follows the 8 bytes copied into seal.
		if (isScaledQtyBackupUsed()) {
			scaledQtyBackup = ByteUtils.byteArrayToString(data, bytePos, 4);
		}
	}

	public Calendar getIssueDate() {
		return issueDate;
	}

	public boolean isEuro() {
		return euro;
	}

	public byte getScalingFactor() {
		return scalingFactor;
	}

	public boolean isOffPeakOnly() {
		return offPeakOnly;
	}

	public boolean isWeekdayOnly() {
		return weekdayOnly;
	}

	public boolean isFirstClass() {
		return firstClass;
	}

	public boolean isOwnerExpiry() {
		return ownerExpiry;
	}

	public boolean isFareValue() {
		return fareValue;
	}

	public String getFareBytes() {
		return fareBytes;
	}

	public LOCE getAreaValidityOrigin() {
		return areaValidityOrigin;
	}

	public LOCE getAreaValidityDest() {
		return areaValidityDest;
	}

	/**
	 * The short is widened to int, so the revision-1 range 0–8191 is returned unchanged.
	 */
	public int getQtyRemaining() {
		return qtyRemaining;
	}

	public String getScaledQtyBackup() {
		return scaledQtyBackup;
	}

	public boolean isCoupon() {
		return coupon;
	}

	public Amount getAmountPaid() {
		return amountPaid;
	}

	public boolean isRecordAlighting() {
		return recordAlighting;
	}

	public LOCE getUsageRec() {
		return usageRec;
	}

	public byte getPassbackTime() {
		return passbackTime;
	}

	public byte getMaxDailyJourneys() {
		return maxDailyJourneys;
	}

	public byte getMaxTransfers() {
		return maxTransfers;
	}

	public Calendar getComDTS() {
		return comDTS;
	}

	public byte getTransferCounter() {
		return transferCounter;
	}

	public byte getDailyJnyCounter() {
		return dailyJnyCounter;
	}

	public Calendar getLastUseDTS() {
		return lastUseDTS;
	}

	public IPEInstanceID getInstanceID() {
		return instanceID;
	}

	/**
	 * Bit 3 of the header bitmap, as tested by ByteUtils.isBitSet.
	 */
	public boolean isScaledQtyBackupUsed() {
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 3);
	}
	
	/**
	 * Bit 4 of the same bitmap; the constructor reads it before placing the instance ID.
	 */
	public boolean isSeqNumPresent() {
		return ByteUtils.isBitSet(super.getHeader().getBitMap(), 4);
	}
	
	public short getSeqNum() {
		return seqNum;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		sb.append(", issueDate=");
		sb.append(CalendarUtils.getRTDSFormattedDateWithTime(issueDate));
		sb.append(", isEuro=");
		sb.append(euro);
		sb.append(", ScalingFactor=");
		sb.append(scalingFactor);
		if (super.getHeader().getFormatRevision() != 1) {
			sb.append(", passbackTime=");
			sb.append(passbackTime);
			sb.append(", maxDailyJourneys=");
			sb.append(maxDailyJourneys);
			sb.append(", maxTransfers=");
			sb.append(maxTransfers);
		} else {
			sb.append(", amountPaid=");
			sb.append(amountPaid);
		}
		sb.append(", offPeakOnly=");
		sb.append(offPeakOnly);
		sb.append(", weekdayOnly=");
		sb.append(weekdayOnly);
		sb.append(", firstClass=");
		sb.append(firstClass);
		sb.append(", ownerExpiry=");
		sb.append(ownerExpiry);
		// Only the stored-fare branch sets fareBytes, so null means the LOCE pair was parsed.
		if (fareBytes != null) {
			sb.append(", isFareValue=");
			sb.append(fareValue);
			sb.append(", fareBytes=0x");
			sb.append(fareBytes);
		} else {
			sb.append(", areaValidityOrigin=");
			sb.append(areaValidityOrigin);
			sb.append(", areaValidityDest=");
			sb.append(areaValidityDest);
		}
		sb.append(", qtyRemaining=");
		sb.append(qtyRemaining);
		if (super.getHeader().getFormatRevision() != 1) {
			sb.append(", comDTS=");
			sb.append(CalendarUtils.getRTDSFormattedDateWithTime(comDTS));
			sb.append(", transferCounter=");
			sb.append(transferCounter);
			sb.append(", dailyJnyCounter=");
			sb.append(dailyJnyCounter);
			sb.append(", lastUseDTS=");
			sb.append(CalendarUtils.getRTDSFormattedDateWithTime(lastUseDTS));
		} else {
			sb.append(", recordAlighting=");
			sb.append(recordAlighting);
			sb.append(", usageRec=");
			sb.append(usageRec);
		}
		if (isScaledQtyBackupUsed()) {
			sb.append(", scaledQtyBackup=");
			sb.append(scaledQtyBackup);
		}
		if (isSeqNumPresent()) {
			sb.append(", seqNum=");
			sb.append(seqNum);
		}
		sb.append(", instanceID=");
		sb.append(instanceID);
		sb.append(", seal=0x");
		sb.append(ByteUtils.byteArrayToString(seal));
		// Closes the text started by super.toString().
		sb.append("]");

		return sb.toString();
	}
}
