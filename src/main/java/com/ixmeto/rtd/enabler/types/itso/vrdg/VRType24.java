/*
 * Decodes a value record holding journeys remaining, an 11-bit transfer count, a used flag and a
 * reservation count in bytes 10 to 12. Values are set once in the constructor and exposed by
 * getters.
 */
package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;

public class VRType24 extends ValueRecord implements Serializable {
  private static final long serialVersionUID = 1L;
  private short journeysRemaining = 0;
  private short transfersRemaining = 0;
  private boolean journeyPartUsed = false;
  private byte numReservations = 0;

/**
 * Byte 12 is shared by three fields. Its top three bits are the low bits of the transfer count,
 * below byte 11 shifted up three, giving 0 to 2047. For example, byte 11 = 0x01 and byte 12 = 0xA0
 * give 8 | 5 = 13. The low nibble of byte 12 caps reservations at 15.
 */
protected VRType24(int a_startOffset, byte[] a_dataBuffer) 
      throws IndexOutOfBoundsException {
      super(a_startOffset, a_dataBuffer);

    // byte 10
      journeysRemaining = ByteUtils.b2s(a_dataBuffer[a_startOffset+10]);
    
    // byte 11, (3bits) 12
      transfersRemaining = (short) (((a_dataBuffer[a_startOffset + 11] & 0xff) << 3) 
       		| ((a_dataBuffer[a_startOffset + 12] & 0xe0) >>> 5));
    
    // byte 12
      journeyPartUsed = ByteUtils.isBitSet(a_dataBuffer[a_startOffset+12], 4);
      
      // byte 12
      numReservations = (byte) (a_dataBuffer[a_startOffset+12] & 0x0f);
  }
  
  public short getJourneysRemaining() {
    return journeysRemaining;
  }
  
  public int getTransfersRemaining() {
    return transfersRemaining;
  }
  
  public boolean isJourneyPartUsed() {
    return journeyPartUsed;
  }
  public byte getNumReservations() {
    return numReservations;
  }

  @Override
  public String toString() {
    return "VRType24 [journeysRemaining=" 
    	    + journeysRemaining 
    	    + ", transfersRemaining=" + transfersRemaining
    	    + ", journeyPartUsed=" + journeyPartUsed
    	    + ", numReservations=" + numReservations 
  	    + super.toString() + "]";
  }
}
