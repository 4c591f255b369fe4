/*
 * Builds an UpdatePassExpiryDate request that picks its product by creating ISAM ID and sequence
 * number and carries the new date as text. addParam appends extra parameters, and validate adds a
 * check for the date after the parent checks.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Sets a new pass expiry date (sent as yyyy-MM-dd, the format UpdatePassExpiryDateResponse reads)
 * on the product whose instance ID holds the given creating ISAM ID and sequence number.
 */
@Root(name = "UpdatePassExpiryDate")
public class UpdatePassExpiryDateRequest extends SpecificProductRequest {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the date as already formatted text, not as a Calendar.
	 */
	@Element(name = "ExpiryDate")
	private String expiryDate;
	@ElementList(inline = true, required = false)
	private List<Param> params = new ArrayList<Param>();

	public UpdatePassExpiryDateRequest(String cardId, CardType cardType, String creatingIsamId, String creatingIsamSeqNum,
			Calendar expiryDate) {
		this.cardId = cardId;
		this.cardType = cardType;
		this.creatingIsamId = creatingIsamId;
		this.creatingIsamSeqNum = creatingIsamSeqNum;
		// The date is taken from the calendar's instant and formatted in the JVM default time
		// zone, which drops the time of day. A null calendar leaves the field null so that
		// validate rejects it.
		this.expiryDate = expiryDate == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(expiryDate.getTime());
	}

	@Override
	public ModifyRequest addParam(String key, Object value) {
		// Appended in call order; duplicate keys are kept.
		params.add(new Param(key, value.toString()));
		return this;
	}

	@Override
	public Outcome validate() {
		Outcome outcome = super.validate();
		// A missing date is reported only when the parent checks pass, so their outcome takes
		// priority.
		if (outcome == null && expiryDate == null)
			return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, "Expiry date null");
		return outcome;
	}
}
