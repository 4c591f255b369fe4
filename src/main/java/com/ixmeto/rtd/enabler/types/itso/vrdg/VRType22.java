/*
 * Decodes a value record from a byte buffer. The ValueRecord constructor reads the shared header
 * first, then this constructor unpacks bit fields in bytes 10 to 14 into a pass count, six flag
 * bits and two expiry dates. The getters and toString only read these stored values.
 */
package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.util.Calendar;

public class VRType22 extends ValueRecord implements Serializable {
  private static final long serialVersionUID = 1L;
  private byte remainingPasses = 0;
  private byte valueFlags = 0;
  /**
   * Each record gets its own base-date Calendar, which the constructor moves forward in place; the
   * getter returns this same mutable object.
   */
  private Calendar storedPassesExpiry = CalendarUtils.createITSOBaseDate();
  private Calendar currentPassExpiry = CalendarUtils.createITSOBaseDate();

protected VRType22(int a_startOffset, byte[] a_dataBuffer) 
      throws IndexOutOfBoundsException {
      super(a_startOffset, a_dataBuffer);
    // byte 10
    remainingPasses = (byte) ((a_dataBuffer[a_startOffset + 10] & 0xfc) >>> 2);
    // For example, byte 10 = 0xAB gives 42 passes from its top six bits, and its low bits 11
    // become 0x30; with byte 11 = 0x70 the flags are 0x37.
    valueFlags = (byte) (((a_dataBuffer[a_startOffset + 10] & 0x03) << 4) |
            ((a_dataBuffer[a_startOffset + 11] & 0xf0) >>> 4));

    // byte 11,12,13 (storedPassesExpiry)
    int expDate = ((a_dataBuffer[a_startOffset + 11] & 0xf) << 10) | (a_dataBuffer[a_startOffset + 12] & 0xff) 
        << 2 | ((a_dataBuffer[a_startOffset + 13] & 0xc0) >>> 6);
    // The 14-bit day offset takes the low nibble of byte 11, all of byte 12 and the top two bits
    // of byte 13, so it ranges from 0 to 16383.
    storedPassesExpiry.add(Calendar.DATE, expDate);
    
    // byte 13,14 (currentPassExpiry)
    expDate = ((a_dataBuffer[a_startOffset + 13] & 0x3f) << 8) | a_dataBuffer[a_startOffset + 14] & 0xff;
    currentPassExpiry.add(Calendar.DATE, expDate);
  }
  
  public byte getNumRemainingPasses() {
    return remainingPasses;
  }
  
  public byte getValueFlags() {
    return valueFlags;
  }
  
  public boolean isAutoRenewEnabled() {
    return ByteUtils.isBitSet(valueFlags, 0);
  }
  
  public boolean isStoredPassesEnabled() {
    return ByteUtils.isBitSet(valueFlags, 1);
  }
  
  public Calendar getExpiryDateSP() {
    return storedPassesExpiry;
  }
  
  public Calendar getCurrentPassExpiry() {
    return currentPassExpiry;
  }

  @Override
public String toString() {
    return "VRType22 [RemainingPasses=" + remainingPasses + ", isAutoRenewEnabled=" 
         + isAutoRenewEnabled() + ", isStoredPassesEnabled=" + isStoredPassesEnabled()
         + ", StoredPassesExpiryDate=" + CalendarUtils.getRTDSFormattedDateWithTime(storedPassesExpiry)
         +", CurrentPassExpiryDate=" +CalendarUtils.getRTDSFormattedDateWithTime(currentPassExpiry)+super.toString() + "]";
  }
}
