package com.ixmeto.rtd.enabler.types.itso;

/**
 * ITSO code tables. The parsers index each enum with the code read from the card
 * (values()[code]), so the declaration order is the code: the ordinal of a constant is its code.
 */
public final class ITSOCodeResolver {

	private ITSOCodeResolver() {
	}

	/** Accommodation class, 3-bit code. */
	public enum AccomodationClassCode {
		UNDEFINED, FIRST, SECOND, THIRD, CLASS_4, CLASS_5, CLASS_6, CLASS_7
	}

	/** Means of payment, 4-bit code. */
	public enum PaymentMeansCode {
		UNDEFINED, CASH, CHEQUE, CREDIT_CARD, DEBIT_CARD, STORED_VALUE, VOUCHER, WARRANT, INVOICE,
		DIRECT_DEBIT, ONLINE, FREE, RESERVED_12, RESERVED_13, RESERVED_14, RESERVED_15
	}

	/** Gender, 2-bit code. */
	public enum Gender {
		UNSPECIFIED, MALE, FEMALE, OTHER
	}

	/** Concession profile. */
	public enum ProfileCodeIOP {
		NONE, ADULT, CHILD, YOUTH, STUDENT, SENIOR, DISABLED, COMPANION
	}

	/** Entitlement type. */
	public enum EntitlementTypeCode {
		NONE, CONCESSION, DISCOUNT, STAFF, OTHER
	}

	/** Transaction / event type, 4-bit code. */
	public enum EventTypeCode {
		UNDEFINED, ISSUE, LOAD, ENTRY, EXIT, TOP_UP, REFUND, CANCEL, BLOCK, UNBLOCK, RENEW, TRANSFER,
		ACTIVATE, DEDUCT, RESERVED_14, RESERVED_15
	}

	/** Seat direction, 2-bit code. */
	public enum SeatPositionCode {
		UNSPECIFIED, FORWARD, BACKWARD, ANY
	}

	/** Berth position, 2-bit code. */
	public enum BerthPosition {
		UNSPECIFIED, UPPER, LOWER, ANY
	}
}
