/*
 * Builds the ValidateProduct request from a card, a product type and an ordered parameter list,
 * set either by the constructor or by chainable setters. Validation adds a product name check
 * after the card checks.
 */
package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Validate product request
 *
 */
@Root(name = "ValidateProduct")
class ValidateProductRequest extends ModifyRequest {
	private static final long serialVersionUID = 1L;
	/**
	 * Unlike Product, duplicate keys are kept, so adding the same key twice writes two elements.
	 */
	@ElementList(inline = true)
	private List<Param> params = new ArrayList<Param>();
	@Element(name = "ProductType")
	private String productName;

	/**
	 * Leaves the base card type ITSO and the card ID null, so validate fails until setCardId is
	 * called.
	 */
	public ValidateProductRequest() {
	}

	public ValidateProductRequest(String cardID, CardType type, String productName) {
		this.cardId = cardID;
		this.cardType = type;
		this.productName = productName;
	}

	public ValidateProductRequest setCardId(String id) {
		this.cardId = id;
		return this;
	}

	public ValidateProductRequest setCardType(CardType type) {
		this.cardType = type;
		return this;
	}

	public ValidateProductRequest setProductName(String product) {
		this.productName = product;
		return this;
	}

	@Override
	public ModifyRequest addParam(String key, Object value) {
		// Delegates so that callers through the base type still chain, while direct callers get
		// the narrower return type.
		return addParamEntry(key, value);
	}

	public ValidateProductRequest addParamEntry(String key, Object value) {
		// The value is stored as its toString(), for example 5 becomes "5". A null value therefore
		// throws NullPointerException.
		params.add(new Param(key, value.toString()));
		return this;
	}

	@Override
	public Outcome validate() {
		// Card checks come first; a null product name is reported only when card type and ID are
		// set.
		Outcome outcome = super.validate();
		if (outcome == null) {
			if (productName == null)
				return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, "Product name null");
			return null;
		}
		return outcome; // Base validation failed
	}
}
