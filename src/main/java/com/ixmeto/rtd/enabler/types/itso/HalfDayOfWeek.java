/*
 * Wraps a fixed int bitmap and answers one query per half-day, each testing a single bit through
 * ByteUtils.isBitSet; Monday to Sunday and then special days run from bit 15 down to bit 0, with
 * the first half on the higher bit of each pair.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;

/**
 * Bitmap of the first and second half of each day of the week,
 * plus special days (bit 15 down to bit 0)
 * 
 */
public class HalfDayOfWeek implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Only bits 15 to 0 are read; any higher bits are kept but never consulted.
     */
    private final int bitMap;
	
    /**
     * The value is stored as given, with no range check.
     */
    public HalfDayOfWeek( final int bitMap ) {
	this.bitMap = bitMap;
    }
	
    /**
     * Bit 15 is the top of the sixteen bits used, so 0x8000 makes only this query true.
     */
    public boolean isMondayFirst() {
	return ByteUtils.isBitSet( bitMap, 15 );
    }
	
    public boolean isMondaySecond() {
	return ByteUtils.isBitSet( bitMap, 14 );
    }
	
    public boolean isTuesdayFirst() {
	return ByteUtils.isBitSet( bitMap, 13 );
    }

    public boolean isTuesdaySecond() {
	return ByteUtils.isBitSet( bitMap, 12 );
    }

    public boolean isWednesdayFirst() {
	return ByteUtils.isBitSet( bitMap, 11 );
    }

    public boolean isWednesdaySecond() {
	return ByteUtils.isBitSet( bitMap, 10 );
    }

    public boolean isThursdayFirst() {
	return ByteUtils.isBitSet( bitMap, 9 );
    }

    public boolean isThursdaySecond() {
	return ByteUtils.isBitSet( bitMap, 8 );
    }

    public boolean isFridayFirst() {
	return ByteUtils.isBitSet( bitMap, 7 );
    }

    public boolean isFridaySecond() {
	return ByteUtils.isBitSet( bitMap, 6 );
    }

    public boolean isSaturdayFirst() {
	return ByteUtils.isBitSet( bitMap, 5 );
    }

    public boolean isSaturdaySecond() {
	return ByteUtils.isBitSet( bitMap, 4 );
    }

    public boolean isSundayFirst() {
	return ByteUtils.isBitSet( bitMap, 3 );
    }

    public boolean isSundaySecond() {
	return ByteUtils.isBitSet( bitMap, 2 );
    }

    public boolean isSpecialDaysFirst() {
	return ByteUtils.isBitSet( bitMap, 1 );
    }

    /**
     * Bit 0 is the lowest, so 0x0001 makes only this query true.
     */
    public boolean isSpecialDaysSecond() {
	return ByteUtils.isBitSet( bitMap, 0 );
    }
}
