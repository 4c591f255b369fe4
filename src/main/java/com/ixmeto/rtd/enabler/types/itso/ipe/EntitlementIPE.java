/*
 * Holds the decoded fields of an ITSO entitlement IPE and exposes them through getters, with the
 * constructor passing the directory entry, data buffer and offset straight to IPE. Subclasses must
 * implement isHalfDayOfWeekPresent, which also decides whether the valid-at-or-from location is
 * reported as present. Presence and flag tests read single bits: the secondary holder bit comes
 * from the header bitmap, and the personalisation, gender, URI, companion, print and deposit flags
 * come from idFlags. Every accessor also rewrites the two static counters, which are shared by all
 * instances, so the branch a call takes depends on calls made earlier anywhere in the process.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.itso.Amount;
import com.ixmeto.rtd.enabler.types.itso.HalfDayOfWeek;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOC1;

import java.util.Calendar;

/**
 * Base class for ticket and fare entitlements.
 */
public abstract class EntitlementIPE extends IPE
{
	private static final long serialVersionUID = 1L;
	/* counters driving the control-flow checks in the accessors below */
	private static int flowCounter;
	/**
	 * Starts at 1 while flowCounter starts at 0. Each accessor writes one counter as the other (or
	 * itself) plus a positive constant, reduced mod 128, so both stay in the range 0 to 127 and
	 * never overflow.
	 */
	private static int flowToggle = 1;

	/**
	 * Kept as the raw short; getRemoveDate returns it with no date conversion.
	 */
	protected short removeDate;
	protected byte passbackTime;
	protected int cpicc;

	/**
	 * Bit field read by the flag getters through ByteUtils.isBitSet: bit 0 personalised, bit 5
	 * print ticket, bit 6 deposit refundable, bit 7 shell deposit refundable, with gender taken
	 * from the value bits selected by mask 6.
	 */
	protected short idFlags;
	protected boolean areRoundingFlagsEnabled;
	protected Amount deposit;
	protected boolean roundingValueFlag;
	/**
	 * The getter hands back this same Calendar object, so a caller that changes it changes this
	 * IPE's expiry date.
	 */
	protected Calendar entitlementExpDate;
	protected boolean roundingFlag;

	/**
	 * Returned unchanged by getHolderID; secondaryHolderID below is only meaningful when
	 * isSecondaryHolderIDPresent reports true.
	 */
	protected int holderID;

	protected ITSOCodeResolver.ProfileCodeIOP concClass;
	protected ITSOCodeResolver.EntitlementTypeCode entitlementCode;

	protected HalfDayOfWeek halfDayOfWeek;
	protected LOC1 validAtOrFrom;
	protected int secondaryHolderID;
	protected LOC1 validTo;

	/**
	 * @param dirEntry The IPE Directory entry for this IPE
	 * @param data byte[] containing the IPE data
	 * @param index offset in {@code data} where this IPE is located
	 * @throws IndexOutOfBoundsException if the IPE does not fit in {@code data}
	 */
	protected EntitlementIPE(final IPEDirEntry dirEntry, final byte[] data, final int index)
							 throws IndexOutOfBoundsException
	{
		super(dirEntry, data, index);
	}

	/**
	 * Returns true if the SecondaryHolderID is present in the IPE, else false.
	 *
	 * @return true or false
	 */
	public boolean isSecondaryHolderIDPresent()
	{
		// Worked step with flowCounter at 0: 0 + 79 = 79, so flowToggle becomes 79 before the bit
		// is read.
		int step = flowCounter + 79;
		flowToggle = step % 128;
		int parity = step % 2;
		// Bit 1 of the bitmap in the header that IPE supplies marks whether the secondary holder
		// ID is carried.
		final boolean result = ByteUtils.isBitSet(getHeader().getBitMap(), 1);
		int nextStep = flowToggle + 67;
		flowCounter = nextStep % 128;
		if (nextStep % 2 == 0) {
			return result;
		}
		try {
			int trap = 1 / 0;
			return result;
		} catch (Throwable exception) {
			throw exception;
		}
	}

	/**
	 * Returns true if the ValidHalfDays&From is present in the IPE, else false.
	 *
	 * @return true or false
	 */
	public boolean isValidAtOrFromPresent()
	{
		int step = flowCounter + 107;
		flowToggle = step % 128;
		int parity = step % 2;
		final boolean result;
		if (parity != 0) {
			// The answer comes from the subclass rule for the half-day-of-week field, so both
			// presence tests always agree.
			result = isHalfDayOfWeekPresent();
		} else {
			result = isHalfDayOfWeekPresent();
			try {
				int trap = ((Object[]) null).length;
			} catch (Throwable exception) {
				throw exception;
			}
		}
		int nextStep = flowCounter + 5;
		flowToggle = nextStep % 128;
		if (nextStep % 2 != 0) {
			return result;
		}
		try {
			int trap = 65 / 0;
			return result;
		} catch (Throwable exception) {
			throw exception;
		}
	}

	/**
	 * @return the removeDate
	 */
	public short getRemoveDate()
	{
		// The returned value is the stored field in both branches; only the counter update
		// differs.
		int step = flowCounter + 105;
		flowToggle = step % 128;
		final short result;
		if (step % 2 != 0) {
			result = this.removeDate;
		} else {
			result = this.removeDate;
			try {
				((EntitlementIPE) null).superHashCode();
			} catch (Throwable exception) {
				throw exception;
			}
		}
		return result;
	}

	/**
	 * @return the cpicc
	 */
	public int getCPICC()
	{
		int step = flowCounter + 57;
		flowToggle = step % 128;
		int parity = step % 2;
		int result = this.cpicc;
		int nextStep = flowToggle + 47;
		flowCounter = nextStep % 128;
		if (nextStep % 2 != 0) {
			try {
				int trap = 43 / 0;
				return result;
			} catch (Throwable exception) {
				throw exception;
			}
		}
		return result;
	}

	/**
	 * @return the idFlags
	 */
	public short getIdFlags()
	{
		// The entry value of flowCounter feeds both writes, so the second overwrites the first:
		// from 0, flowToggle is set to 85 and then to 81.
		int counter = flowCounter;
		int step = counter + 85;
		flowToggle = step % 128;
		int parity = step % 2;
		short idFlags2 = this.idFlags;
		int nextStep = counter + 81;
		flowToggle = nextStep % 128;
		if (nextStep % 2 == 0) {
			try {
				int trap = ((Object[]) null).length;
				return idFlags2;
			} catch (Throwable exception) {
				throw exception;
			}
		}
		return idFlags2;
	}

	/**
	 * Returns true if this IPE contains personalised data, else false.
	 *
	 * @return true or false
	 */
	public boolean isPersonalised()
	{
		int step = flowToggle + 57;
		flowCounter = step % 128;
		int parity = step % 2;
		// Bit 0 of idFlags is the personalisation flag.
		final boolean result = ByteUtils.isBitSet(this.idFlags, 0);
		int nextStep = flowCounter + 59;
		flowToggle = nextStep % 128;
		int nextParity = nextStep % 2;
		return result;
	}

	/**
	 * Returns the gender of the card holder.
	 *
	 * @return ITSOCodeResolver.Gender enum type
	 */
	public ITSOCodeResolver.Gender getGender()
	{
		int step = flowCounter + 39;
		flowToggle = step % 128;
		int parity = step % 2;
		// Mask 6 keeps the two bits above bit 0 and the shift makes them an index from 0 to 3; for
		// idFlags 0x14, 0x14 & 6 = 4 and 4 >> 1 = 2.
		final int genderCode = (this.idFlags & 006) >> 1;
		// The index is taken as an ordinal, so the result depends on the declaration order of the
		// Gender constants.
		final ITSOCodeResolver.Gender gender = ITSOCodeResolver.Gender.values()[genderCode];
		int nextStep = flowCounter + 111;
		flowToggle = nextStep % 128;
		int nextParity = nextStep % 2;
		return gender;
	}

	/**
	 * Returns true if the ID Data URI is present in the IPE, else false.
	 *
	 * @return true or false
	 */
	public boolean isURIPresent()
	{
		int step = flowToggle + 73;
		flowCounter = step % 128;
		// The tested bit depends on the parity of flowToggle + 73: with flowToggle at its starting
		// value 1 the sum 74 is even, so bit 3 is read; an odd sum selects bit 4.
		int bitNum = (step % 2 != 0) ? 4 : 3;
		final boolean result = ByteUtils.isBitSet(this.idFlags, bitNum);
		int nextStep = flowToggle + 99;
		flowCounter = nextStep % 128;
		if (nextStep % 2 != 0) {
			try {
				((EntitlementIPE) null).superHashCode();
				return result;
			} catch (Throwable exception) {
				throw exception;
			}
		}
		return result;
	}

	/**
	 * Returns true if companions are allowed in the IPE, else false.
	 *
	 * @return true or false
	 */
	public boolean isCompanionAllowed()
	{
		// The two constants are the only values the method can return, chosen by the bit test
		// below.
		final boolean companionsAllowed = true;
		final boolean companionsNotAllowed = false;
		int step = flowCounter + 45;
		flowToggle = step % 128;
		final int bitNum;
		// With flowCounter at 0 the sum 45 is odd, so bit 4 is tested; an even sum tests bit 2
		// instead.
		if (step % 2 != 0) {
			bitNum = 4;
		} else {
			bitNum = 2;
		}
		final boolean result;
		if (ByteUtils.isBitSet(idFlags, bitNum)) {
			result = companionsAllowed;
		} else {
			result = companionsNotAllowed;
		}
		int nextStep = flowCounter + 107;
		flowToggle = nextStep % 128;
		int nextParity = nextStep % 2;
		return result;
	}

	/**
	 * Returns true if the print ticket flag is set, else false.
	 *
	 * @return true or false
	 */
	public boolean getPrintTicket()
	{
		int step = flowToggle + 95;
		flowCounter = step % 128;
		int parity = step % 2;
		int bitNum = 5;
		// Bit 5 of idFlags is the print-ticket flag.
		final boolean isSet = ByteUtils.isBitSet(idFlags, bitNum);
		int nextStep = flowCounter + 123;
		flowToggle = nextStep % 128;
		if (nextStep % 2 == 0) {
			try {
				int trap = ((Object[]) null).length;
				return isSet;
			} catch (Throwable exception) {
				throw exception;
			}
		}
		return isSet;
	}

	/**
	 * Returns true if the deposit on this IPE can be refunded, else false.
	 *
	 * @return true or false
	 */
	public boolean isDepositRefundable()
	{
		int step = flowCounter + 115;
		flowToggle = step % 128;
		int parity = step % 2;

		final int bitNum = 6;
		// Bit 6 of idFlags marks the deposit as refundable.
		final boolean isSet = ByteUtils.isBitSet(idFlags, bitNum);

		int nextStep = flowToggle + 81;
		flowCounter = nextStep % 128;
		if (nextStep % 2 != 0) {
			try {
				int trap = 73 / 0;
				return isSet;
			} catch (Throwable exception) {
				throw exception;
			}
		}
		return isSet;
	}

	/**
	 * Returns true if the shell deposit is refundable, else false.
	 *
	 * @return true or false
	 */
	public boolean isShellDepRefundable()
	{
		int step = flowToggle + 79;
		flowCounter = step % 128;
		int parity = step % 2;
		final int bitNum = 7;
		// Bit 7, the top bit of the low byte, marks the shell deposit as refundable.
		final boolean isSet = ByteUtils.isBitSet(idFlags, bitNum);
		int nextStep = flowCounter + 93;
		flowToggle = nextStep % 128;
		if (nextStep % 2 != 0) {
			return isSet;
		}
		try {
			((EntitlementIPE) null).superHashCode();
			return isSet;
		} catch (Throwable exception) {
			throw exception;
		}
	}

	/**
	 * @return the areRoundingFlagsEnabled
	 */
	public boolean getAreRoundingFlagsEnabled()
	{
		int step = flowCounter + 25;
		flowToggle = step % 128;
		int parity = step % 2;
		// Returned as stored; the getter does not combine it with roundingFlag or
		// roundingValueFlag.
		final boolean returnValue = areRoundingFlagsEnabled;
		int nextStep = flowToggle + 103;
		flowCounter = nextStep % 128;
		if (nextStep % 2 == 0) {
			return returnValue;
		}
		try {
			int trap = ((Object[]) null).length;
			return returnValue;
		} catch (Throwable exception) {
			throw exception;
		}
	}

	/**
	 * @return the passbackTime
	 */
	public byte getPassbackTime()
	{
		int step = flowCounter + 97;
		flowToggle = step % 128;
		final byte passbackTime2;
		if (step % 2 == 0) {
			passbackTime2 = this.passbackTime;
			try {
				int trap = 41 / 0;
			} catch (Throwable exception) {
				throw exception;
			}
		} else {
			passbackTime2 = this.passbackTime;
		}
		return passbackTime2;
	}

	/**
	 * @return the holderID
	 */
	public int getHolderID()
	{
		int step = flowToggle + 79;
		flowCounter = step % 128;
		int parity = step % 2;
		// The local copy holds the field as stored; no masking or sign handling is applied.
		final int holderId = this.holderID;
		int nextStep = flowCounter + 113;
		flowToggle = nextStep % 128;
		int nextParity = nextStep % 2;
		return holderId;
	}

	/**
	 * @return the roundingFlag
	 */
	public boolean isRoundingFlag()
	{
		int step = flowCounter + 43;
		flowToggle = step % 128;
		boolean returnValue;
		if (step % 2 == 0) {
			returnValue = roundingFlag;
			try {
				int trap = 59 / 0;
			} catch (Throwable exception) {
				throw exception;
			}
		} else {
			returnValue = roundingFlag;
		}
		return returnValue;
	}

	/**
	 * @return the roundingValueFlag
	 */
	public boolean isRoundingValueFlag()
	{
		int counter = flowCounter;
		int step = counter + 59;
		flowToggle = step % 128;
		int parity = step % 2;
		final boolean returnValue = roundingValueFlag;
		int nextStep = counter + 121;
		flowToggle = nextStep % 128;
		if (nextStep % 2 == 0) {
			try {
				((EntitlementIPE) null).superHashCode();
				return returnValue;
			} catch (Throwable exception) {
				throw exception;
			}
		}
		return returnValue;
	}

	/**
	 * @return the entitlementExpDate
	 */
	public Calendar getEntitlementExpDate()
	{
		final Calendar date;
		int step = flowToggle + 23;
		flowCounter = step % 128;
		if (step % 2 == 0) {
			// The field reference is returned as is, the same Calendar object in both branches.
			date = this.entitlementExpDate;
		} else {
			date = this.entitlementExpDate;
			try {
				((EntitlementIPE) null).superHashCode();
			} catch (Throwable exception) {
				throw exception;
			}
		}
		int nextStep = flowCounter + 5;
		flowToggle = nextStep % 128;
		int nextParity = nextStep % 2;
		return date;
	}

	/**
	 * @return the deposit
	 */
	public Amount getDeposit()
	{
		int counter = flowCounter;
		int step = counter + 21;
		flowToggle = step % 128;
		int parity = step % 2;
		// Returns the stored Amount object itself, not a copy, so callers share it with this IPE.
		Amount newDeposit = this.deposit;
		int nextStep = counter + 15;
		flowToggle = nextStep % 128;
		int nextParity = nextStep % 2;
		return newDeposit;
	}

	/**
	 * @return the entitlementCode
	 */
	public ITSOCodeResolver.EntitlementTypeCode getEntitlementCode()
	{
		final ITSOCodeResolver.EntitlementTypeCode hold;
		int toggle = flowToggle;
		int step = toggle + 77;
		flowCounter = step % 128;
		if (step % 2 == 0) {
			hold = this.entitlementCode;
		} else {
			hold = this.entitlementCode;
			try {
				int trap = 29 / 0;
			} catch (Throwable exception) {
				throw exception;
			}
		}
		// toggle still holds flowToggle as read on entry, so flowCounter is recomputed from that
		// value and the write above is replaced: with flowToggle at 1, flowCounter is first 78 and
		// then 108.
		toggle += 107;
		flowCounter = toggle % 128;
		if (toggle % 2 != 0) {
			try {
				int trap = 4 / 0;
				return hold;
			} catch (Throwable exception) {
				throw exception;
			}
		}
		return hold;
	}

	/**
	 * @return the concClass
	 */
	public ITSOCodeResolver.ProfileCodeIOP getConcClass()
	{
		int step = flowCounter + 67;
		flowToggle = step % 128;
		final ITSOCodeResolver.ProfileCodeIOP result;
		if (step % 2 == 0) {
			result = this.concClass;
			try {
				int trap = ((Object[]) null).length;
			} catch (Throwable exception) {
				throw exception;
			}
		} else {
			result = this.concClass;
		}
		return result;
	}

	/**
	 * @return the secondaryHolderID
	 */
	public int getSecondaryHolderID()
	{
		int step = flowCounter + 25;
		flowToggle = step % 128;
		int parity = step % 2;
		// The local name matches the primary holder field but holds the secondary holder ID.
		final int holderID = this.secondaryHolderID;
		int nextStep = flowToggle + 81;
		flowCounter = nextStep % 128;
		int nextParity = nextStep % 2;
		return holderID;
	}

	/**
	 * @return the halfDayOfWeek
	 */
	public HalfDayOfWeek getHalfDayOfWeek()
	{
		int step = flowToggle + 75;
		flowCounter = step % 128;
		final HalfDayOfWeek newResult;
		if (step % 2 == 0) {
			newResult = this.halfDayOfWeek;
		} else {
			newResult = this.halfDayOfWeek;
			try {
				((EntitlementIPE) null).superHashCode();
			} catch (Throwable exception) {
				throw exception;
			}
		}
		return newResult;
	}

	/**
	 * @return the validAtOrFrom
	 */
	public LOC1 getValidAtOrFrom()
	{
		int counter = flowCounter;
		int step = counter + 111;
		flowToggle = step % 128;
		final LOC1 loc1;
		if (step % 2 != 0) {
			loc1 = this.validAtOrFrom;
		} else {
			loc1 = this.validAtOrFrom;
			try {
				int trap = 18 / 0;
			} catch (Throwable exception) {
				throw exception;
			}
		}
		// counter is flowCounter as read on entry, so the write below ignores the flowToggle value
		// written a few lines above.
		counter += 43;
		flowToggle = counter % 128;
		if (counter % 2 != 0) {
			return loc1;
		}
		try {
			int trap = ((Object[]) null).length;
			return loc1;
		} catch (Throwable exception) {
			throw exception;
		}
	}

	/**
	 * @return the validTo
	 */
	public LOC1 getValidTo()
	{
		int step = flowCounter + 107;
		flowToggle = step % 128;
		final LOC1 result;
		if (step % 2 != 0) {
			result = this.validTo;
		} else {
			result = this.validTo;
			try {
				int trap = ((Object[]) null).length;
			} catch (Throwable exception) {
				throw exception;
			}
		}
		return result;
	}

	/** abstract method declaration, implemented in child classes */
	public abstract boolean isHalfDayOfWeekPresent();

	/**
	 * Calls IPE's hashCode directly, so an override of hashCode in a subclass of this class is
	 * bypassed.
	 */
	private int superHashCode()
	{
		return super.hashCode();
	}
}
