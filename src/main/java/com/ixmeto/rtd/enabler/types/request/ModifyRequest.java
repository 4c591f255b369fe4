package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * Modify card request (requires card ID and type in request)
 *
 */
@Order(elements = {"RequestId", "CardId", "CardType"})
public abstract class ModifyRequest implements Request {
	// Card type is written after RequestId and CardId, ahead of any subclass elements, as fixed by
	// the class-level @Order.
	private static final long serialVersionUID = 1L;
	@Element(name = "RequestId")
	private String requestId;
	@Element(name = "CardId")
	protected String cardId = null;
	// Defaults to ITSO, but subclasses may overwrite it with null, which validate then rejects.
	@Element(name = "CardType")
	protected CardType cardType = CardType.ITSO;

	protected ModifyRequest() {
	}

	/**
	 * Set a request ID
	 *
	 * @param requestId ID to send with request
	 */
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/**
	 * Get request ID
	 *
	 * @return Request ID
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * Get card type (such as ITSO)
	 *
	 * @return Card type - can return null
	 */
	public CardType getCardType() {
		return cardType;
	}

	/**
	 * Get card ID
	 *
	 * @return Card ID
	 */
	public String getCardId() {
		return cardId;
	}

	/**
	 * Add a parameter to the request
	 *
	 * @param key   Parameter name (Key)
	 * @param value Parameter value
	 * @return This request
	 */
	public abstract ModifyRequest addParam(String key, Object value);

	// Returns null when valid. Card type is checked before card ID, so a request missing both
	// reports "Card type null".
	@Override
	public Outcome validate() {
		if (this.cardType == null)
			return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, "Card type null");
		if (this.cardId == null)
			return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, "Card ID null");
		return null; // No validation error
	}
}
