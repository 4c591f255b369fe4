/*
 * Parses the ten-byte header that each subclass constructor reads first, before taking its own
 * fields from offset 10. The header holds the event type and sequence number in bytes 0 and 1, a
 * date-time stamp in bytes 2 to 4, an ISAM ID in bytes 5 to 8 and an action sequence number in
 * byte 9.
 */
package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;

import java.io.Serializable;
import java.util.Calendar;

public abstract class ValueRecord implements Serializable {
  private static final long serialVersionUID = 1L;
  private Calendar dts;
  private short txnSeqNum = 0;
  private ITSOCodeResolver.EventTypeCode txnType;
  private String isamId = null;
  private short actionSeqNum = 0;

  
  public ValueRecord(int startOffset, byte[] dataBuffer) 
          throws IndexOutOfBoundsException {
    // The high nibble indexes EventTypeCode.values(), so enum declaration order fixes the mapping.
    // An index past the last constant throws ArrayIndexOutOfBoundsException.
    txnType = ITSOCodeResolver.EventTypeCode.values() [(dataBuffer[startOffset] & 0xf0) >>> 4];  // byte 0
      // The 12-bit value ranges from 0 to 4095. For example, byte 0 = 0x31 and byte 1 = 0x02 give
      // type index 3 and sequence 258.
      txnSeqNum = (short) (((dataBuffer[startOffset] & 0xf) << 8) | dataBuffer[startOffset + 1] 
         & 0xff); // byte 0,1
      dts = CalendarUtils.byteArrayToDTS(dataBuffer, startOffset + 2); // byte 2,3,4
      isamId = ByteUtils.byteArrayToString(dataBuffer, startOffset + 5, 4); // byte 5,6,7,8
      actionSeqNum = ByteUtils.b2s(dataBuffer[startOffset+9]);
  }
  
  public ITSOCodeResolver.EventTypeCode getTxnType() {
    return txnType;
  }
  
  public short getTXNSeqNum() {
    return txnSeqNum;
    }
  
  public Calendar getDTS() {
    return dts;
    }
  
  public String getISAMID() {
    return isamId;
    }

  public short getActionSeqNum() {
    return actionSeqNum;
    }
  
  /**
   * The output starts with ", " and has no brackets, so subclasses splice it into their own text.
   */
  @Override
  public String toString() {
    return  ", TxnType=" + txnType 
      + ", TxnSeqNum=" + txnSeqNum
      + ", DTS=" + CalendarUtils.getRTDSFormattedDateWithTime(dts)
      + ", ISAM ID=0x" + isamId
      + ", ActionSeqNum=" + actionSeqNum;
  }
}
