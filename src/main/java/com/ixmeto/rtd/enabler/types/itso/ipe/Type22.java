/*
 * Decodes one Type22 record from a byte array and exposes its fields. The constructor reads fixed
 * fields at fixed offsets, then a payment amount whose width depends on the header's format
 * revision. It then reads optional fields whose presence is decided by header bitmap bits,
 * advancing a running offset that it finally hands to parseTrailer. The presence methods read
 * getHeader(), which the constructor consults only after the superclass constructor has run, and
 * the revision changes both which bit gates a field and the order the optional fields are read.
 * Flag accessors test single bits of the 16-bit flags word, and toString reports optional fields
 * only when their bits are set.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.DayOfWeek;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOC1;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRType22;
import com.ixmeto.rtd.enabler.types.itso.vrdg.ValueRecord;

import java.util.Calendar;

public class Type22 extends IPE {

	  private static final long serialVersionUID = 1;
	  private short removeDate;
	  private int productRetailer;
	  /**
	   * Big-endian word from bytes 5 and 6; the flag accessors below test its bits 0, 5, 6 and 8
	   * to 15.
	   */
	  private int flags;           //16
	  private byte passbackTime;   //6
	  private Calendar issueDate;  //14
	  private short expiryTime;    //11
	  private byte autoRenewQuantity; //6
	  /**
	   * Chosen by position in the enum's values(), so the enum's declaration order must follow the
	   * 3-bit codes.
	   */
	  private ITSOCodeResolver.AccomodationClassCode classCode; //3
	  private byte validityCode;  //5
	  private Calendar validityStartDTS;
	  private short promotionCode;
	  private DayOfWeek validOnDayCode;
	  private short numAdults;
	  private short numChildren;
	  private short numConcession;
	  private Amount amountPaid;
	  private int concPassIssuerCostCentre;
	  /**
	   * Stays 0 when its bitmap bit is clear, as does the cost centre, while routeCode and the two
	   * locations stay null.
	   */
	  private short passDuration;
	  private String routeCode;
	  private LOC1 validAtOrFrom;
	  private LOC1 validTo;


	  /**
	   * Delegates to the typed variant, so callers holding an IPE still receive the VRType22
	   * instance.
	   */
	  @Override
	  public ValueRecord getNewestVR() {
	    return getNewestTypedVR();
	  }

	  Type22(IPEDirEntry entry, byte[] data, int offset)
	    throws IndexOutOfBoundsException {
	    super(entry, data, 0);

	    this.removeDate = ByteUtils.b2s(data[2]);
	    // Bytes 3 and 4 as an unsigned big-endian value from 0 to 65535; masking with 0xFF stops a
	    // negative byte from sign-extending into the high bits.
	    this.productRetailer = (data[3] & 0xFF) << 8 | data[4] & 0xFF;
	    this.flags = (data[5] & 0xFF) << 8 | data[6] & 0xFF;
	    this.passbackTime = (byte)(data[7] & 0x3F);

	    // Takes 14 bits: all of byte 8 and the top six bits of byte 9. For bytes 0x12 0x34,
	    // (0x1234 & 0xFFFC) >>> 2 is 0x48D, or 1165, which is passed to createITSODate.
	    this.issueDate = CalendarUtils.createITSODate((
	      (data[8] & 0xFF) << 8 | 
	      data[9] & 0xFC) >>> 2);
	    // Takes 11 bits: the low two bits of byte 9, all of byte 10 and the top bit of byte 11.
	    // Bytes 0x01 0x2C 0x80 give 512 + 88 + 1 = 601.
	    this.expiryTime = ((short)((data[9] & 0x3) << 9 | 
	      (data[10] & 0xFF) << 1 | 
	      (data[11] & 0x80) >>> 7));

	    // Bit 0x40 of byte 11 lies between the expiry time and this field and is not read.
	    this.autoRenewQuantity = (byte)(data[11] & 0x3F);
	    // The top three bits of byte 12 give an index from 0 to 7; an index past the end of the
	    // enum throws ArrayIndexOutOfBoundsException, which is an IndexOutOfBoundsException as
	    // declared.
	    this.classCode = ITSOCodeResolver.AccomodationClassCode.values()[((data[12] & 0xE0) >>> 5)];
	    this.validityCode = ((byte)(data[12] & 0x1F));

	    // Occupies bytes 13 to 15, since the next field is read from byte 16.
	    this.validityStartDTS = CalendarUtils.byteArrayToDTS(data, 13);

	    this.promotionCode = ByteUtils.b2s(data[16]);
	    this.validOnDayCode = new DayOfWeek(data[17]);

	    this.numAdults = ByteUtils.b2s(data[18]);
	    this.numChildren = ByteUtils.b2s(data[19]);
	    this.numConcession = ByteUtils.b2s(data[20]);

	    // Only the low nibble of byte 21 is kept; its high nibble is not used here.
	    byte currencyCode = (byte)(data[21] & 0xF);

	    int pos = 24;
	    int amount;
	    // Revision 2 stores the amount in four bytes, data[22..25], and the rest continues at 26. Other
	    // revisions use two bytes and continue at 24.
	    if (super.getHeader().getFormatRevision() == 2) {
	      // The top byte is not masked, but shifting it left by 24 discards its sign-extended
	      // bits, so amount is the four bytes read as a signed 32-bit value.
	      amount = data[22] << 24 | 
	        (data[23] & 0xFF) << 16 | 
	        (data[24] & 0xFF) << 8;

	      pos = 26;
	      amount |= data[25] & 0xFF;
	    }
	    else {
	      // data[22] is not masked, so its sign carries into amount: bytes 0xFF 0x38 give -256 |
	      // 0x38 = -200.
	      amount = data[22] << 8;
	      amount |= data[23] & 0xFF;
	    }

	    // methodOfPayment is the high nibble of the first byte, and salesTax is the 12 bits that
	    // follow. For example, 0x31 0x2C gives methodOfPayment = 3 and salesTax = 0x12C = 300.
	    byte methodOfPayment = (byte)((data[pos] & 0xF0) >>> 4);

	    short salesTax = (short)((data[(pos++)] & 0xF) << 8 | 
	      data[(pos++)] & 0xFF);

	    this.amountPaid = new Amount(methodOfPayment, salesTax, currencyCode, amount);

	    // From here on, pos advances only past fields whose bitmap bit is set, so the order of
	    // these reads must match the byte order of the record.
	    if (isCPICCPresent()) {
	      // Two-byte big-endian value, read only when bitmap bit 4 is set.
	      this.concPassIssuerCostCentre = ((data[(pos++)] & 0xFF) << 8 | 
	        data[(pos++)] & 0xFF);
	    }

	    // Revision 2 places the optional pass duration and route code before the locations
	    if (super.getHeader().getFormatRevision() == 2)
	    {
	      if (isPassDurationPresent()) {
	        this.passDuration = ByteUtils.b2s(data[(pos++)]);
	      }

	      // The route code is read only in this revision, as five bytes handed to
	      // byteArrayToString.
	      if (isRouteCodePresent()) {
	        this.routeCode = ByteUtils.byteArrayToString(data, pos, 5);
	        pos += 5;
	      }

	      // In revision 2, bitmap bit 1 gates the route code, this location and validTo alike, so
	      // all three are present or absent together.
	      if (isValidAtOrFromPresent()) {
	        this.validAtOrFrom = new LOC1(pos, data);
	        // LOC1 entries vary in length, so pos advances by the size the parsed entry reports
	        // rather than by a fixed count.
	        pos += this.validAtOrFrom.getFullLOC1().length;
	      }

	      if (isValidToPresent()) {
	        this.validTo = new LOC1(pos, data);
	        pos += this.validTo.getFullLOC1().length;
	      }
	    }
	    else
	    {
	      // Other revisions read the locations first and the pass duration last, and never read a
	      // route code.
	      if (isValidAtOrFromPresent()) {
	        this.validAtOrFrom = new LOC1(pos, data);
	        pos += this.validAtOrFrom.getFullLOC1().length;
	      }

	      if (isValidToPresent()) {
	        this.validTo = new LOC1(pos, data);
	        pos += this.validTo.getFullLOC1().length;
	      }

	      if (isPassDurationPresent()) {
	        this.passDuration = ByteUtils.b2s(data[(pos++)]);
	      }
	    }
	    // pos must now point just past the last optional field, because the trailer is parsed
	    // from that offset.
	    parseTrailer(data, pos);
	  }

	  /**
	   * Calls super.getNewestVR() rather than the override above, which would recurse back here;
	   * the cast throws ClassCastException if the base returns another ValueRecord type.
	   */
	  public VRType22 getNewestTypedVR()
	  {
	    return (VRType22)super.getNewestVR();
	  }

	  @Override
	  public boolean isIINPresent()
	  {
	    return ByteUtils.isBitSet(super.getHeader().getBitMap(), 0);
	  }

	  public boolean isValidAtOrFromPresent()
	  {
	    return ByteUtils.isBitSet(super.getHeader().getBitMap(), 1);
	  }

	  public boolean isValidToPresent()
	  {
	    // Outside revision 2 this uses bit 2; in revision 2 it shares bit 1 with
	    // isValidAtOrFromPresent and isRouteCodePresent.
	    if (super.getHeader().getFormatRevision() != 2) {
	      return ByteUtils.isBitSet(super.getHeader().getBitMap(), 2);
	    }
	    return ByteUtils.isBitSet(super.getHeader().getBitMap(), 1);
	  }

	  public boolean isRouteCodePresent()
	  {
	    // Returns false outside revision 2, matching the constructor, which reads a route code
	    // only in that revision.
	    if (super.getHeader().getFormatRevision() != 2) {
	      return false;
	    }
	    return ByteUtils.isBitSet(super.getHeader().getBitMap(), 1);
	  }

	  public boolean isPassDurationPresent() {
	    return ByteUtils.isBitSet(super.getHeader().getBitMap(), 3);
	  }

	  public boolean isCPICCPresent() {
	    return ByteUtils.isBitSet(super.getHeader().getBitMap(), 4);
	  }

	  public short getRemoveDate() {
	    return this.removeDate;
	  }

	  public int getProductRetailer()
	  {
	    return this.productRetailer;
	  }

	  public int getFlags() {
	    return this.flags;
	  }

	  public boolean isTransferable()
	  {
	    return ByteUtils.isBitSet(this.flags, 0);
	  }

	  public boolean getPrintTicket()
	  {
	    return ByteUtils.isBitSet(this.flags, 5);
	  }

	  public boolean getPrintReceipt()
	  {
	    return ByteUtils.isBitSet(this.flags, 6);
	  }

	  public boolean isValidOffPeakOnly()
	  {
	    return ByteUtils.isBitSet(this.flags, 8);
	  }

	  public boolean isValidAMWeekdays() {
	    return ByteUtils.isBitSet(this.flags, 9);
	  }

	  public boolean isValidPMWeekdays() {
	    return ByteUtils.isBitSet(this.flags, 10);
	  }

	  public boolean isValidAMSaturdays() {
	    return ByteUtils.isBitSet(this.flags, 11);
	  }

	  public boolean isValidPMSaturdays() {
	    return ByteUtils.isBitSet(this.flags, 12);
	  }

	  public boolean isValidAMSundays() {
	    return ByteUtils.isBitSet(this.flags, 13);
	  }

	  public boolean isValidPMSundays() {
	    return ByteUtils.isBitSet(this.flags, 14);
	  }

	  public boolean isValidPublicHols()
	  {
	    return ByteUtils.isBitSet(this.flags, 15);
	  }

	  public byte getPassbackTime() {
	    return this.passbackTime;
	  }

	  public Calendar getIssueDate()
	  {
	    return this.issueDate;
	  }

	  /**
	   * Widened from the stored short; as an 11-bit field it lies between 0 and 2047.
	   */
	  public int getExpiryTime()
	  {
	    return this.expiryTime;
	  }

	  public byte getAutoRenewQuantity() {
	    return this.autoRenewQuantity;
	  }

	  public ITSOCodeResolver.AccomodationClassCode getClassCode()
	  {
	    return this.classCode;
	  }

	  public byte getValidityCode()
	  {
	    return this.validityCode;
	  }

	  public Calendar getValidityStartDTS()
	  {
	    return this.validityStartDTS;
	  }

	  public short getPromotionCode()
	  {
	    return this.promotionCode;
	  }

	  public DayOfWeek getValidOnDayCode()
	  {
	    return this.validOnDayCode;
	  }

	  public short getNumAdults()
	  {
	    return this.numAdults;
	  }

	  public short getNumChildren()
	  {
	    return this.numChildren;
	  }

	  public short getNumConcession()
	  {
	    return this.numConcession;
	  }

	  public Amount getAmountPaid()
	  {
	    return this.amountPaid;
	  }

	  public int getCPICC()
	  {
	    return this.concPassIssuerCostCentre;
	  }

	  public LOC1 getValidAtOrFrom()
	  {
	    return this.validAtOrFrom;
	  }

	  public LOC1 getValidTo()
	  {
	    return this.validTo;
	  }

	  public short getPassDuration()
	  {
	    return this.passDuration;
	  }

	  public String getRouteCode()
	  {
	    return this.routeCode;
	  }

	  @Override
	  public String toString()
	  {
	    StringBuilder sb = new StringBuilder(super.toString());
	    sb.append(", removeDate=");
	    sb.append(this.removeDate);
	    sb.append(", productRetailer=");
	    sb.append(this.productRetailer);
	    sb.append(", isTransferable=");
	    sb.append(isTransferable());
	    sb.append(", printTicket=");
	    sb.append(getPrintTicket());
	    sb.append(", printReceipt=");
	    sb.append(getPrintReceipt());
	    sb.append(", isValidOffPeakOnly=");
	    sb.append(isValidOffPeakOnly());
	    sb.append(", isValidAMWeekdays=");
	    sb.append(isValidAMWeekdays());
	    sb.append(", isValidPMWeekdays=");
	    sb.append(isValidPMWeekdays());
	    sb.append(", isValidAMSaturdays=");
	    sb.append(isValidAMSaturdays());
	    sb.append(", isValidPMSaturdays=");
	    sb.append(isValidPMSaturdays());
	    sb.append(", isValidAMSundays=");
	    sb.append(isValidAMSundays());
	    sb.append(", isValidPMSundays=");
	    sb.append(isValidPMSundays());
	    sb.append(", isValidPublicHols=");
	    sb.append(isValidPublicHols());
	    sb.append(", passbackTime=");
	    sb.append(this.passbackTime);
	    sb.append(", issueDate=");
	    sb.append(CalendarUtils.getRTDSFormattedDateWithTime(this.issueDate));
	    sb.append(", expiryTime=");
	    sb.append(this.expiryTime);
	    // The expiry date is combined with expiryTime, treated as minutes after midnight. So 601
	    // becomes 10:01.
	    Calendar expiryDateWithTime = CalendarUtils.createITSOBaseDate();
	    // clear() resets the base date's fields, and setTime then takes the whole instant from the
	    // directory entry's expiry date, so only the hour and minute set below are replaced.
	    expiryDateWithTime.clear();
	    expiryDateWithTime.setTime(super.getIPEDirEntry().getExpiryDate().getTime());
	    expiryDateWithTime.set(Calendar.HOUR_OF_DAY, this.expiryTime / 60);
	    expiryDateWithTime.set(Calendar.MINUTE, this.expiryTime % 60);
	    sb.append(", ExpiryDateWithTime=");
	    sb.append(CalendarUtils.getRTDSFormattedDateWithTime(expiryDateWithTime));
	    sb.append(", autoRenewQuantity=");
	    sb.append(this.autoRenewQuantity);
	    sb.append(", classCode=");
	    sb.append(this.classCode);
	    sb.append(", validityCode=0x");
	    sb.append(Integer.toHexString(this.validityCode));
	    sb.append(", validityStartDTS=");
	    sb.append(CalendarUtils.getRTDSFormattedDateWithTime(this.validityStartDTS));
	    sb.append(", promotionCode=0x");
	    sb.append(Integer.toHexString(this.promotionCode));
	    sb.append(", validOnDayCode=");
	    sb.append(this.validOnDayCode);
	    sb.append(", adults=");
	    sb.append(this.numAdults);
	    sb.append(", children=");
	    sb.append(this.numChildren);
	    sb.append(", concession=");
	    sb.append(this.numConcession);
	    sb.append(", amountPaid=");
	    sb.append(this.amountPaid);
	    // Optional fields are printed only when their bitmap bits are set, so the 0 or null
	    // defaults of absent fields never appear.
	    if (isCPICCPresent() == true) {
	      sb.append(", concPassIssuerCostCentre=");
	      sb.append(this.concPassIssuerCostCentre);
	    }
	    if (isValidAtOrFromPresent()) {
	      sb.append(", validAtOrFrom=");
	      sb.append(this.validAtOrFrom);
	    }
	    if (isValidToPresent()) {
	      sb.append(", validTo=");
	      sb.append(this.validTo);
	    }
	    if (isPassDurationPresent() == true) {
	      sb.append(", passDuration=");
	      sb.append(this.passDuration);
	    }
	    // In revision 2 this shares bit 1 with the locations, so the route code is printed
	    // whenever they are.
	    if (isRouteCodePresent()) {
	      sb.append(", routeCode=0x");
	      sb.append(this.routeCode);
	    }
	    if (isIINPresent()) {
	      sb.append(", IIN=");
	      sb.append(this.iin);
	    }
	    // instanceID and seal are superclass fields and are printed whatever the bitmap says.
	    sb.append(", instanceID=");
	    sb.append(this.instanceID);
	    sb.append(", seal=0x");
	    sb.append(ByteUtils.byteArrayToString(this.seal));
	    sb.append(", VRDGs=");
	    sb.append(getVRDGs());
	    sb.append("]");
	    return sb.toString();
	  }
}
