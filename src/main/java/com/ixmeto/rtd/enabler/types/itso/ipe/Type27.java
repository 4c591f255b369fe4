/*
 * Decodes one fixed-layout IPE record from a byte array into typed fields, doing all the parsing
 * in the constructor and exposing the results through getters. Offsets up to byte 24 are fixed.
 * After that a running position moves through an optional sequence number, alignment padding, the
 * instance ID, the seal, the photocard number and the expiry offset. The low nibble of byte 7
 * picks either a fare-bytes layout or three geographic validity locations, and toString prints
 * whichever one was filled.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEInstanceID;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOCE;

import java.util.Arrays;
import java.util.Calendar;

public class Type27 extends IPE {

	private static final long serialVersionUID = 1L;

	private Calendar issueDate;

	private boolean euroFlag = false;

	private boolean childFlag = false;

	private byte passbackTime;

	private Amount amountPaid;

	private boolean offPeakFlag = false;

	private boolean weekdayFlag = false;

	private boolean firstClassFlag = false;

	private boolean ownerExpiryFlag = false;

	/**
	 * Filled only in the fare layout, when the low nibble of byte 7 is zero; otherwise it stays
	 * null, and toString uses that null to choose its branch.
	 */
	private String fareBytes;

	private boolean fareValueFlag = false;

	/**
	 * The three geo fields are set only when the low nibble of byte 7 is non-zero, and stay null
	 * in the fare layout.
	 */
	private LOCE geoValidityOrigin;

	private LOCE geoValidityDest;

	private LOCE geoValidityVia;

	private ITSOCodeResolver.EventTypeCode event1;

	private ITSOCodeResolver.EventTypeCode event2;

	private Calendar lastUseDts;

	private String photocardNumber;

	private short expiryDateOffset;

	/**
	 * Stays 0 unless bit 7 of the header bitmap says a sequence byte follows the fixed part.
	 */
	private short seqNum = 0;

	Type27(IPEDirEntry pDirEntry, byte[] pBytes, int pOffset) throws IndexOutOfBoundsException {
		super(pDirEntry, pBytes, 0);
		// The issue day count is 14 bits: all of byte 2 plus the top six bits of byte 3. Masking
		// with 0xfc drops the euro and child flag bits before the shift. For example, bytes
		// 0x01,0x04 give 0x0104 = 260, and 260 >>> 2 = 65 days.
		int issueDays = ((pBytes[2] & 0xff) << 8) | (pBytes[3] & 0xfc);
		issueDays = issueDays >>> 2;
		issueDate = CalendarUtils.createITSODate(issueDays);
		euroFlag = ByteUtils.isBitSet(pBytes[3], 1);
		childFlag = ByteUtils.isBitSet(pBytes[3], 0);
		// Byte 4 holds the passback time in its high nibble and the currency code in its low
		// nibble. The amount units are an unsigned big-endian 16-bit value from bytes 5 and 6, so
		// 0x01,0x2C gives 300.
		passbackTime = (byte) ((pBytes[4] & 0xf0) >>> 4);
		byte amountCurrencyCode = (byte) (pBytes[4] & 0xf);
		int amountUnits = ((((0xff & pBytes[5]) << 8) | (0xff & pBytes[6])));
		this.amountPaid = new Amount(amountCurrencyCode, (short) 0, (byte) 0, amountUnits);
		// The four ticket flags are bits 4 to 7 of byte 7, shifted down so that bit 4 becomes flag
		// bit 0.
		byte ticketFlags = (byte) ((pBytes[7] & 0xf0) >>> 4);
		this.offPeakFlag = ByteUtils.isBitSet(ticketFlags, 0);
		this.weekdayFlag = ByteUtils.isBitSet(ticketFlags, 1);
		this.firstClassFlag = ByteUtils.isBitSet(ticketFlags, 2);
		this.ownerExpiryFlag = ByteUtils.isBitSet(ticketFlags, 3);
		if ((pBytes[7] & 0xf) == 0) {
			this.fareValueFlag = ByteUtils.isBitSet(pBytes[8], 7);
			// Clears the fare-value bit so it is not part of the 12-byte fare string. This writes
			// into the caller's pBytes array.
			pBytes[8] = (byte)(pBytes[8] & 0x7f);
			this.fareBytes = (ByteUtils.byteArrayToString(pBytes, 8, 12));
		} else {
			// A nibble n gives reference id 200 + n, so nibble 3 gives 203. The same id is used
			// for the three 4-byte locations at offsets 8, 12 and 16.
			byte gmlRefId = (byte) ((pBytes[7] & 0xf) + 200);
			this.geoValidityOrigin = new LOCE(8, pBytes, gmlRefId, 4);
			this.geoValidityDest = new LOCE(12, pBytes, gmlRefId, 4);
			this.geoValidityVia = new LOCE(16, pBytes, gmlRefId, 4);
		}
		// Each nibble of byte 20 indexes the enum constants in declaration order. A nibble at or
		// beyond the constant count throws ArrayIndexOutOfBoundsException.
		this.event1 = ITSOCodeResolver.EventTypeCode.values()[(pBytes[20] & 0xf0) >>> 4];
		this.event2 = ITSOCodeResolver.EventTypeCode.values()[pBytes[20] & 0xf];
		this.lastUseDts = CalendarUtils.byteArrayToDTS(pBytes, 21);

		// Without a sequence number the position is already aligned at 24. With one it becomes 25,
		// and the padding loop moves it to 28.
		int pos = 24;
		if (isSeqNumPresent()) {
			this.seqNum = ByteUtils.b2s(pBytes[pos]);
			pos++;
		}

		// the instance ID starts on a 4-byte boundary
		while(pos%4!=0){
			pos++;
		}
		this.instanceID = new IPEInstanceID(pos, pBytes);
		pos += IPEInstanceID.PARSED_LENGTH;
		// The seal is the 8 bytes right after the instance ID. Arrays.copyOfRange zero-fills any
		// part that runs past the end of pBytes.
		this.seal = Arrays.copyOfRange(pBytes, pos, (pos+8));
		pos += 8;
		// The photocard number is 3 bytes converted to a string. toString prints it with a 0x
		// prefix.
		this.photocardNumber = ByteUtils.byteArrayToString(pBytes, pos, 3);
		pos += 3;
		this.expiryDateOffset = ByteUtils.b2s(pBytes[pos]);

	}

	/**
	 * @return the issueDate
	 */
	public Calendar getIssueDate() {
		return issueDate;
	}

	/**
	 * @return the isEuro
	 */
	public boolean isEuro() {
		return euroFlag;
	}

	/**
	 * @return the isChild
	 */
	public boolean isChild() {
		return childFlag;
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
	 * @return the isOffPeakOnly
	 */
	public boolean isOffPeakOnly() {
		return offPeakFlag;
	}

	/**
	 * @return the isWeekdayOnly
	 */
	public boolean isWeekdayOnly() {
		return weekdayFlag;
	}

	/**
	 * @return the isFirstClass
	 */
	public boolean isFirstClass() {
		return firstClassFlag;
	}

	/**
	 * @return the isOwnerDefinedExpiryTime
	 */
	public boolean isOwnerDefinedExpiryTime() {
		return ownerExpiryFlag;
	}

	/**
	 * @return the isFareValue
	 */
	public boolean isFareValue() {
		return fareValueFlag;
	}

	/**
	 * @return the fareBytes
	 */
	public String getFareBytes() {
		return fareBytes;
	}

	/**
	 * @return the event1
	 */
	public ITSOCodeResolver.EventTypeCode getEvent1() {
		return event1;
	}

	/**
	 * @return the event2
	 */
	public ITSOCodeResolver.EventTypeCode getEvent2() {
		return event2;
	}

	/**
	 * @return the geoValidityOrigin
	 */
	public LOCE getGeoValidityOrigin() {
		return geoValidityOrigin;
	}

	/**
	 * @return the geoValidityDest
	 */
	public LOCE getGeoValidityDest() {
		return geoValidityDest;
	}

	/**
	 * @return the geoValidityVia
	 */
	public LOCE getGeoValidityVia() {
		return geoValidityVia;
	}

	/**
	 * @return the lastUseDts
	 */
	public Calendar getLastUseDTS() {
		return lastUseDts;
	}

	/**
	 * @return the photocardNumber
	 */
	public String getPhotocardNumber() {
		return photocardNumber;
	}

	/**
	 * @return the expiryDateOffset
	 */
	public short getExpiryDateOffset() {
		return expiryDateOffset;
	}

	/**
	 * @return whether bit 7 of the header bitmap flags a sequence number
	 */
    public boolean isSeqNumPresent() {
        // Reads the bitmap from the header held by the superclass. Both the constructor and
        // toString depend on this bit.
        return (ByteUtils.isBitSet(super.getHeader().getBitMap(), 7));
    }

	/**
	 * @return the seqNum
	 */
	public short getSeqNum() {
		return seqNum;
	}

	@Override
	public String toString() {
		// Builds on the superclass text and appends the closing bracket at the very end.
		StringBuilder builder = new StringBuilder(super.toString());

		builder.append(", issueDate=");
		builder.append(CalendarUtils.getRTDSFormattedDateWithTime(issueDate));
		builder.append(", isEuro=");
		builder.append(this.euroFlag);
		builder.append(", isChild=");
		builder.append(this.childFlag);
		builder.append(", passbackTime=");
		builder.append(this.passbackTime);
		builder.append(", amountPaid=");
		builder.append(this.amountPaid);
		builder.append(", offPeakOnly=");
		builder.append(this.offPeakFlag);
		builder.append(", weekdayOnly=");
		builder.append(this.weekdayFlag);
		builder.append(", firstClass=");
		builder.append(this.firstClassFlag);
		builder.append(", ownerExpiry=");
		builder.append(this.ownerExpiryFlag);
		// fareBytes is non-null only in the fare layout, so this branch matches the one the
		// constructor took.
		if (this.fareBytes != null) {
			builder.append(", isFareValue=");
			builder.append(this.fareValueFlag);
			builder.append(", fareBytes=0x");
			builder.append(this.fareBytes);
		} else {
			builder.append(", geoValidityOrigin=");
			builder.append(this.geoValidityOrigin);
			builder.append(", geoValidityDest=");
			builder.append(this.geoValidityDest);
			builder.append(", geoValidityVia=");
			builder.append(this.geoValidityVia);
		}
		builder.append(", event1=");
		builder.append(this.event1);
		builder.append(", event2=");
		builder.append(this.event2);
		builder.append(", lastUseDTS=");
		builder.append(CalendarUtils.getRTDSFormattedDateWithTime(lastUseDts));
		builder.append(", photocardNumber=0x");
		builder.append(this.photocardNumber);
		builder.append(", expiryDateOffset=");
		builder.append(this.expiryDateOffset);
		// seqNum is printed only when the header says it was read; otherwise it would show the
		// default 0.
		if(isSeqNumPresent()){
		    builder.append(", seqNum=");
	        builder.append(this.seqNum);	       
		}
		
		 builder.append(", instanceID=");
	        builder.append(this.instanceID);
	        builder.append(", seal=0x");
	        builder.append(ByteUtils.byteArrayToString(seal));
	        builder.append("]");
	        return builder.toString();
	}
}
