/*
 * Decodes a value record whose three bytes after the shared header each hold one field: remaining
 * rides, transfers and a flag byte. All three are read once through ByteUtils.b2s and kept final.
 */
package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;

public class VRType23 extends ValueRecord implements Serializable {
  private static final long serialVersionUID = 1L;
  private final short countRemainingRides;
  private final short countTransfers;
  private final short valueFlags;

  protected VRType23(int a_startOffset, byte[] a_dataBuffer) 
      throws IndexOutOfBoundsException {
    super(a_startOffset, a_dataBuffer);
    countRemainingRides = ByteUtils.b2s(a_dataBuffer[a_startOffset+10]);
    countTransfers = ByteUtils.b2s(a_dataBuffer[a_startOffset+11]);
    valueFlags = ByteUtils.b2s(a_dataBuffer[a_startOffset+12]);
  }

  public short getCountRemainingRides() {
    return countRemainingRides;
  }

  public short getCountTransfers() {
    return countTransfers;
  }
  
  public short getValueFlags(){
	  return valueFlags;
  }
  
  public boolean isAutoRenewEnabled() {
	  return ByteUtils.isBitSet(valueFlags, 0); // bit position 0
  }

  public boolean isUsed() {
	  return ByteUtils.isBitSet(valueFlags, 1); // bit position 1
  }
  
  @Override
  public String toString() {
    // The header text from super.toString begins with a comma, so it joins the field list inside
    // this closing bracket.
    return "VRType23 [RemainingRides=" + countRemainingRides 
        + ", Transfers=" + countTransfers +", isAutoRenewEnabled=" +isAutoRenewEnabled()
        +", isUsed=" +isUsed() +super.toString()+ "]";
  }
}
