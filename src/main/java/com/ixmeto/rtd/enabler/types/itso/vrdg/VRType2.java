package com.ixmeto.rtd.enabler.types.itso.vrdg;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;
import java.text.NumberFormat;

/**
 * Value record used for IPE type 2.
 */
public class VRType2 extends ValueRecord implements Serializable{

	private static final long serialVersionUID = 1L;

	private int value = 0;
	private byte valueCurrencyCode = 0;
	private byte journeyLegCount = 0;
	private short cumulativeFare = 0;
	private byte valueFlags = 0;
	
	/**
	 * Reads bytes 10 to 14 of the 15-byte record: the value, the currency and leg count, then the
	 * fare and flags.
	 */
	protected VRType2(int startIndex,byte[] rawData) throws IndexOutOfBoundsException{
		super(startIndex,rawData);
		int index=startIndex+10;
		// The high byte is not masked, so its sign extends and value is a signed 16-bit amount;
		// 0xFF 0x38 gives -200. Java evaluates operands left to right, so each index++ reads the
		// bytes in order.
		this.value = (rawData[index++]<<8)|(rawData[index++]&0xff);
		this.valueCurrencyCode = (byte)((rawData[index]&0xf0)>>>4);
		this.journeyLegCount = (byte)(rawData[index++]&0x0f);
		// The fare is 13 bits: all of one byte plus the top 5 bits of the next. The low 3 bits of
		// that second byte are the flags. Bytes 0x01 0x2D give fare 37 and flags 5.
		this.cumulativeFare = (short)(((rawData[index++]&0xff)<<5)|((rawData[index]&0xff)>>>3));
		this.valueFlags = (byte)(rawData[index]&0x07);
	}
	
	/**
	 * @return the value in minor units
	 */
	public int getValue() {
		return value;
	}

	/**
	 * @return the value currency code
	 */
	public byte getValueCurrencyCode() {
		return valueCurrencyCode;
	}

	/**
	 * @return the journeyLegCount
	 */
	public byte getJourneyLegCount() {
		return journeyLegCount;
	}

	/**
	 * @return the cumulativeFare
	 */
	public short getCumulativeFare() {
		return cumulativeFare;
	}

	/**
	 * @return the valueFlags (not interpreted values)
	 */
	public byte getValueFlags() {
		return valueFlags;
	}

	/**
	 * When set to 1, this indicates that the IPE supports Auto Top Up
	 * @return the isAutoTopUpEnabled
	 */
	public boolean isAutoTopUpEnabled() {
		return ByteUtils.isBitSet(valueFlags, 0);
	}

	/**
	 * When set to 1, this indicates that it is the Priority IPE. 
	 * @return the isPriorityIPE
	 */
	public boolean isPriorityIPE() {
		return ByteUtils.isBitSet(valueFlags, 1);
	}

	/**
	 * When set to 1, this indicates that the IPE supports an internal Auto Top Up function.
	 * @return the isInternalTopUpEnabled
	 */
	public boolean isInternalAutoTopUpEnabled() {
		return ByteUtils.isBitSet(valueFlags, 2);
	}

	/* (non-Javadoc)
	 * @see com.ixmeto.rtd.enabler.types.itso.vrdg.ValueRecord#toString()
	 */
	@Override
	public String toString() {
		// Treats value as hundredths and formats it in the currency of the default locale.
		return "VRType2 ["
				+ "value=" + NumberFormat.getCurrencyInstance().format(this.value/100.00)
				+ ", valCurrencyCode=" + this.valueCurrencyCode 
				+ ", journeyLegCount=" + this.journeyLegCount 
				+ ", cumulativeFare=" + this.cumulativeFare
				+ ", isAutoTopUpEnabled=" + this.isAutoTopUpEnabled()
				+ ", isPriorityIPE=" + this.isPriorityIPE() 
				+ ", isInternalTopUpEnabled="+ this.isInternalAutoTopUpEnabled() 
				+ super.toString()
				+ "]";
	}
	
}
