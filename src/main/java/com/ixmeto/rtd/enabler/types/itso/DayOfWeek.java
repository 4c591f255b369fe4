package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;

/**
 * The Class DayOfWeek.
 */
public class DayOfWeek implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The days. */
	private final short days;

	/**
	 * Instantiates a new day of week.
	 * 
	 * @param days the days
	 */
	public DayOfWeek(short days) {
		// Stored unmasked. Only bit indexes 0 to 7 are read: 7 down to 1 are Monday to Sunday, and
		// 0 is special days.
		this.days = days;
	}

	/**
	 * Checks if is monday.
	 * 
	 * @return true, if is monday
	 */
	public boolean isMonday() {
		// Monday takes the highest bit index read, 7; each later day takes the next lower index.
		return ByteUtils.isBitSet(days, 7);
	}

	/**
	 * Checks if is tuesday.
	 * 
	 * @return true, if is tuesday
	 */
	public boolean isTuesday() {
		return ByteUtils.isBitSet(days, 6);
	}

	/**
	 * Checks if is wednesday.
	 * 
	 * @return true, if is wednesday
	 */
	public boolean isWednesday() {
		return ByteUtils.isBitSet(days, 5);
	}

	/**
	 * Checks if is thursday.
	 * 
	 * @return true, if is thursday
	 */
	public boolean isThursday() {
		return ByteUtils.isBitSet(days, 4);
	}

	/**
	 * Checks if is friday.
	 * 
	 * @return true, if is friday
	 */
	public boolean isFriday() {
		return ByteUtils.isBitSet(days, 3);
	}

	/**
	 * Checks if is saturday.
	 * 
	 * @return true, if is saturday
	 */
	public boolean isSaturday() {
		return ByteUtils.isBitSet(days, 2);
	}

	/**
	 * Checks if is sunday.
	 * 
	 * @return true, if is sunday
	 */
	public boolean isSunday() {
		return ByteUtils.isBitSet(days, 1);
	}

	/**
	 * Checks if is special days.
	 * 
	 * @return true, if is special days
	 */
	public boolean isSpecialDays() {
		return ByteUtils.isBitSet(days, 0);
	}
}
