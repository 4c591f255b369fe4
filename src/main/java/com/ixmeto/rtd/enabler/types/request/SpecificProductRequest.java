/*
 * Adds the creating ISAM ID and sequence number to a card modify request. Both must be non-null,
 * checked after the card checks, before the request passes validation.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Element;

public abstract class SpecificProductRequest extends ModifyRequest {

	private static final long serialVersionUID = 1L;

	@Element(name = "CreatingIsamId")
	protected String creatingIsamId;

	@Element(name = "CreatingIsamSeqNum")
	protected String creatingIsamSeqNum;

	protected SpecificProductRequest() {

	}

	@Override
	public Outcome validate() {
		// The base check runs first, so a null card type is reported before a missing ISAM field.
		// The first failure found is returned, and null means valid.
		Outcome modifyOutcome = super.validate();
		if (modifyOutcome == null) {
			if (creatingIsamId == null)
				return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, "ISAM ID null");
			if (creatingIsamSeqNum == null)
				return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, "ISAM sequence number null");
			return null; // ISAM information is available
		}
		return modifyOutcome; // Base validation failed
	}
}
