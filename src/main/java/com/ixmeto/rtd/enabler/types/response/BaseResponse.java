/*
 * Holds the fields common to response messages, filled by the Simple XML framework from child
 * elements such as RequestId, Outcome and DateTime, and read back through getters. Every getter
 * first advances one of two static counters that all instances share, using the parity of the sum
 * to pick a branch, and in each getter both branches read the same field. getDateTime turns the
 * DateTime text into a Calendar via CalendarUtils. The two last-download getters map raw text onto
 * ResponseMessage enum constants and answer UNKNOWN when the text names no constant.
 */
package com.ixmeto.rtd.enabler.types.response;

import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

import org.simpleframework.xml.Element;

public abstract class BaseResponse implements Serializable {
  // Counters driving the opaque branch predicates in the getters.
  private static int lastSlot;
  /**
   * Each write stores a sum of non-negative values modulo 128, so both counters stay within
   * 0..127.
   */
  private static int nextSlot = 1;
  private static final long serialVersionUID = 1L;
  /**
   * Optional elements (required = false) stay null when the XML omits them, so their getters can
   * return null.
   */
  @Element(name = "CreatingIsamId", required = false)
  private String creatingIsamId;
  @Element(name = "CreatingIsamSeqNum", required = false)
  private String creatingIsamSeqNum;
  @Element(name = "LastDownloadOutcome", required = false)
  private String downloadOutcome;
  @Element(name = "DateTime", required = false)
  private String dts;
  /**
   * Outcome and RequestId keep Simple's default required = true, so deserialisation rejects a
   * document lacking either one.
   */
  @Element(name = "Outcome")
  private ResponseMessage.RequestOutcome outcome;
  @Element(name = "ProductId", required = false)
  private String productId;
  @Element(name = "LastDownloadFailureReason", required = false)
  private String reason;
  @Element(name = "RequestId")
  private String requestId;
  @Element(name = "RequestOriginator", required = false)
  private String requestOriginator;

  public String getRequestOriginator() {
    String str;
    // With lastSlot at 0, i is 15, nextSlot becomes 15, and the odd parity takes the first branch.
    int i = lastSlot + 15;
    nextSlot = i % 128;
    if ((i % 2 == 0 ? 0 : 1) != 0) {
      str = this.requestOriginator;
    } else {
      str = this.requestOriginator;
      try {
        int trap = 44 / 0;
      } catch (Throwable e) {
        throw e;
      }
    } 
    return str;
  }
  
  /**
   * Reads nextSlot and writes lastSlot, the reverse of getRequestOriginator, so the two counters
   * feed each other across calls.
   */
  public String getRequestId() {
    String str;
    int i = nextSlot + 89;
    lastSlot = i % 128;
    if ((i % 2 != 0 ? 1 : 53) != 53) {
      str = this.requestId;
      try {
        ((BaseResponse) null).superHashCode();
      } catch (Throwable e) {
        throw e;
      }
    } else {
      str = this.requestId;
    } 
    return str;
  }
  
  /**
   * Updates lastSlot and then nextSlot, and the parities computed here are never used, so only the
   * counter writes matter. Example: nextSlot 1 gives i 114 and lastSlot 114, then j 173 and
   * nextSlot 45.
   */
  public String getProductId() {
    int i = nextSlot + 113;
    int next = lastSlot = i % 128;
    int parity = i % 2;
    String str = this.productId;
    int j = next + 59;
    nextSlot = j % 128;
    int nextParity = j % 2;
    return str;
  }
  
  public String getCreatingIsamId() {
    int i = lastSlot + 19;
    int next = nextSlot = i % 128;
    int parity = i % 2;
    String str = this.creatingIsamId;
    int j = next + 109;
    lastSlot = j % 128;
    int nextParity = j % 2;
    return str;
  }
  
  public String getCreatingIsamSeqNum() {
    String str;
    int i = nextSlot + 49;
    lastSlot = i % 128;
    if ((i % 2 != 0 ? 98 : 95) != 95) {
      str = this.creatingIsamSeqNum;
      try {
        ((BaseResponse) null).superHashCode();
      } catch (Throwable e) {
        throw e;
      }
    } else {
      str = this.creatingIsamSeqNum;
    } 
    return str;
  }
  
  /**
   * Returns null, after printing the stack trace, when CalendarUtils rejects the DateTime text
   * with a ParseException. Otherwise it returns the parsed Calendar.
   */
  public Calendar getDateTime() {
    int i = lastSlot + 23;
    nextSlot = i % 128;
    int parity = i % 2;
    Calendar calendar;
    try {
      calendar = CalendarUtils.parseRTDDateWithTime(this.dts);
    } catch (ParseException parseException) {
      parseException.printStackTrace();
      return null;
    } 
    // Reads lastSlot rather than the nextSlot written above, so this step depends only on the
    // value lastSlot had on entry.
    int j = lastSlot + 95;
    nextSlot = j % 128;
    if ((j % 2 == 0 ? 1 : 0) != 1) {
      return calendar;
    } 
    try {
      ((BaseResponse) null).superHashCode();
      return calendar;
    } catch (Throwable e) {
      throw e;
    }
  }
  
  public ResponseMessage.RequestOutcome getOutcome() {
    ResponseMessage.RequestOutcome result;
    int i = lastSlot + 9;
    nextSlot = i % 128;
    if ((i % 2 == 0 ? 81 : 24) != 81) {
      result = this.outcome;
    } else {
      result = this.outcome;
      try {
        ((BaseResponse) null).superHashCode();
      } catch (Throwable e) {
        throw e;
      }
    } 
    return result;
  }
  
  /**
   * Enum.valueOf throws IllegalArgumentException for an unmatched name and NullPointerException
   * when the element was absent. Both land in the catch and yield UNKNOWN, so callers never get
   * null; for example, the text "FOO" with no matching constant gives UNKNOWN.
   */
  public ResponseMessage.LastDownloadOutcome getLastDownloadOutcome() {
    int i = lastSlot + 51;
    nextSlot = i % 128;
    int flag = i % 2 == 0 ? 45 : 1;
    ResponseMessage.LastDownloadOutcome lastOutcome;
    try {
      if (flag == 1) {
        return ResponseMessage.LastDownloadOutcome.valueOf(this.downloadOutcome);
      }
      lastOutcome = ResponseMessage.LastDownloadOutcome.valueOf(this.downloadOutcome);
    } catch (Exception exception) {
      return ResponseMessage.LastDownloadOutcome.UNKNOWN;
    } 
    try {
      try {
        int length = ((Object[]) null).length;
        return lastOutcome;
      } catch (Exception exception) {
        // falls through to UNKNOWN
      }
    } catch (Throwable e) {
      throw e;
    }
    return ResponseMessage.LastDownloadOutcome.UNKNOWN;
  }
  
  /**
   * Uses the same mapping as getLastDownloadOutcome, but for LastDownloadFailureReason, with
   * UNKNOWN whenever valueOf throws. The labelled block lets a successful parse jump straight to
   * the final counter step.
   */
  public ResponseMessage.DownloadFailureReason getLastDownloadFailureReason() {
    int i = nextSlot + 125;
    lastSlot = i % 128;
    int flag = i % 2 != 0 ? 1 : 0;
    ResponseMessage.DownloadFailureReason failureReason;
    parse: {
      try {
        if (flag != 1) {
          failureReason = ResponseMessage.DownloadFailureReason.valueOf(this.reason);
          break parse;
        }
        failureReason = ResponseMessage.DownloadFailureReason.valueOf(this.reason);
      } catch (Exception exception) {
        return ResponseMessage.DownloadFailureReason.UNKNOWN;
      } 
      try {
        try {
          ((BaseResponse) null).superHashCode();
          break parse;
        } catch (Exception exception) {
          // falls through to UNKNOWN
        }
      } catch (Throwable e) {
        throw e;
      }
      return ResponseMessage.DownloadFailureReason.UNKNOWN;
    }
    // Reached only through break parse, after failureReason has been set.
    int j = lastSlot + 95;
    nextSlot = j % 128;
    if ((j % 2 == 0 ? 0 : 1) != 1) {
      try {
        int trap = 44 / 0;
        return failureReason;
      } catch (Throwable e) {
        throw e;
      }
    } 
    return failureReason;
  }

  /**
   * Calls Object.hashCode directly, giving the identity hash regardless of any override.
   */
  private int superHashCode() {
    return super.hashCode();
  }
}
