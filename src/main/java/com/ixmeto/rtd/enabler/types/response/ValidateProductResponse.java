/*
 * Holds a product validation reply that Simple XML binds from a LoadProductResponse element. It
 * carries request and originator ids, product name and type, expiry, a timestamp, party sizes,
 * remaining journeys and three outcome enums. The two dates stay as text until their getters parse
 * them through CalendarUtils, and a parse error gives null. The numeric getters unbox Integer
 * fields to int, so each one needs its element present in the XML.
 */
package com.ixmeto.rtd.enabler.types.response;

import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "LoadProductResponse")
@SuppressWarnings("unused")
class ValidateProductResponse implements Serializable {

	// Counters that carry no data; they only drive the guarded failure branches.
	private static int declares = 1;
	private static int ternary;

	private static final long serialVersionUID = 1L;

	/**
	 * RequestId and Outcome are the only required elements. Any other element may be missing,
	 * which leaves its field null.
	 */
	@Element(name = "RequestId")
	private String requestId;

	/**
	 * Bound from the ProductName element, though getProductId exposes it.
	 */
	@Element(name = "ProductName", required = false)
	private String productId;

	@Element(name = "ProductTyp", required = false)
	private Integer ptyp;

	@Element(name = "ProductExpiryDate", required = false)
	private String productExpiry;

	@Element(name = "DateTime", required = false)
	private String dateTime;

	@Element(name = "PartySizeAdult", required = false)
	private Integer adults;

	@Element(name = "PartySizeChild", required = false)
	private Integer children;

	@Element(name = "PartySizeConcession", required = false)
	private Integer concessions;

	@Element(name = "RemainingJourneys", required = false)
	private Integer remainingJourneys;

	@Element(name = "RequestOriginator", required = false)
	private String requestOriginator;

	/**
	 * Simple XML matches the element text to an enum constant by name, so text naming no constant
	 * fails the read.
	 */
	@Element(name = "Outcome")
	private ResponseMessage.RequestOutcome outcome;

	@Element(name = "LastDownloadOutcome", required = false)
	private ResponseMessage.LastDownloadOutcome downloadOutcome;

	@Element(name = "LastDownloadFailureReason", required = false)
	private ResponseMessage.DownloadFailureReason reason;

	public String getRequestOriginator() {
		int base = ternary;
		declares = (base + 1) % 128;
		String ua = requestOriginator;
		int next = base + 39;
		declares = next % 128;
		if (next % 2 == 0) {
			((ValidateProductResponse) null).superHashCode();
		}
		return ua;
	}

	public String getRequestId() {
		int base = ternary;
		int next = base + 3;
		declares = next % 128;
		if (next % 2 == 0) {
			int zero = 10 / 0;
		}
		declares = (base + 89) % 128;
		return requestId;
	}

	public String getProductId() {
		int next = declares + 3;
		ternary = next % 128;
		if (next % 2 != 0) {
			((ValidateProductResponse) null).superHashCode();
		}
		declares = (ternary + 119) % 128;
		return productId;
	}

	/**
	 * Unboxing ptyp throws NullPointerException when the optional ProductTyp element was absent,
	 * rather than returning zero.
	 */
	public int getProductTyp() {
		ternary = (declares + 107) % 128;
		int value = ptyp;
		int next = ternary + 45;
		declares = next % 128;
		if (next % 2 == 0) {
			((ValidateProductResponse) null).superHashCode();
		}
		return value;
	}

	/**
	 * Parsing is left to CalendarUtils.parseRTDDateWithTime. A ParseException is printed and
	 * turned into a null return, so callers have to check for null.
	 */
	public Calendar getProductExpiryDate() {
		Calendar c;
		ternary = (declares + 125) % 128;
		try {
			c = CalendarUtils.parseRTDDateWithTime(productExpiry);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		declares = (ternary + 69) % 128;
		return c;
	}

	/**
	 * A missing RemainingJourneys element gives NullPointerException here, not zero.
	 */
	public int getRemainingJourneys() {
		ternary = (declares + 59) % 128;
		int value = remainingJourneys;
		ternary = (declares + 39) % 128;
		return value;
	}

	/**
	 * The same unboxing rule holds for all three party sizes: adult, child and concession.
	 */
	public int getPartySizeAdult() {
		declares = (ternary + 93) % 128;
		int value = adults;
		ternary = (declares + 41) % 128;
		return value;
	}

	public int getPartySizeChild() {
		int next = declares + 91;
		ternary = next % 128;
		int value = children;
		if (next % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		return value;
	}

	public int getPartySizeConcession() {
		int next = ternary + 111;
		declares = next % 128;
		int value = concessions;
		if (next % 2 == 0) {
			((ValidateProductResponse) null).superHashCode();
		}
		return value;
	}

	/**
	 * Parses DateTime the same way as the expiry date, giving null when the text cannot be parsed.
	 */
	public Calendar getDateTime() {
		Calendar c;
		int next = declares + 49;
		ternary = next % 128;
		try {
			c = CalendarUtils.parseRTDDateWithTime(dateTime);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		if (next % 2 != 0) {
			((ValidateProductResponse) null).superHashCode();
		}
		ternary = (declares + 115) % 128;
		return c;
	}

	public ResponseMessage.RequestOutcome getOutcome() {
		int next = declares + 55;
		ternary = next % 128;
		if (next % 2 != 0) {
			int zero = 44 / 0;
		}
		return outcome;
	}
	
	public ResponseMessage.DownloadFailureReason getDownloadFailureReason() {
		int next = declares + 117;
		ternary = next % 128;
		if (next % 2 != 0) {
			((ValidateProductResponse) null).superHashCode();
		}
		ternary = (declares + 77) % 128;
		return reason;
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
