package com.ixmeto.rtd.enabler.types.itso;

import java.io.Serializable;

/**
 * The Class Amount.
 */
public class Amount implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The method of payment. */
	private final ITSOCodeResolver.PaymentMeansCode methodOfPayment;

	/** The sales tax. */
	private final short salesTax;

	/** The currency code. */
	private final byte currencyCode;

	/** The amount. */
	private final int amount;

	/**
	 * Instantiates a new amount.
	 * 
	 * @param methodOfPayment the method of payment
	 * @param salesTax the sales tax
	 * @param currencyCode the currency code
	 * @param amount the amount
	 */
	public Amount(byte methodOfPayment, short salesTax, byte currencyCode,
			int amount) {
		// The byte is used as an enum ordinal, so a value outside 0 to values().length - 1,
		// including any negative byte, throws ArrayIndexOutOfBoundsException. Tax, currency and
		// amount are kept as raw values, with no conversion or range check.
		this.methodOfPayment = ITSOCodeResolver.PaymentMeansCode.values()[methodOfPayment];
		this.salesTax = salesTax;
		this.currencyCode = currencyCode;
		this.amount = amount;
	}

	/**
	 * Method of payment.
	 * 
	 * @return the means of payment
	 */
	public ITSOCodeResolver.PaymentMeansCode getMethodOfPayment() {
		return methodOfPayment;
	}

	/**
	 * Sales tax.
	 * 
	 * @return the short
	 */
	public short getSalesTax() {
		return salesTax;
	}

	/**
	 * Currency code.
	 * 
	 * @return the byte
	 */
	public byte getCurrencyCode() {
		return currencyCode;
	}

	/**
	 * Amount.
	 * 
	 * @return the int
	 */
	public int getAmount() {
		return amount;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "Amount [MethodOfPayment=" + methodOfPayment +
				", SalesTax=" + salesTax + ", CurrencyCode=" + currencyCode +
				", Amount=" + amount + "]";
	}
}
