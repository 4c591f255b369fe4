package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.CardType;
import com.ixmeto.rtd.enabler.QueryMode;
import com.ixmeto.rtd.enabler.types.Outcome;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Query request - queries requests by request ID or card ID
 *
 */
@Root(name = "Status")
public class QueryRequest implements Request {
	private static final long serialVersionUID = 1L;
	@Element(name = "RequestId", required = false)
	String requestId = null;
	@Element(name = "CardId", required = false)
	String cardId = null;
	/**
	 * Kept as a plain string, unlike the enum in ModifyRequest.
	 */
	@Element(name = "CardType", required = false)
	String cardType = null;
	@Attribute(name = "mode", required = false)
	private String mode;

	/**
	 * Construct query request
	 *
	 * @param mode Query mode - by card ID or request ID
	 * @param id   Card ID / Request ID
	 */
	public QueryRequest(QueryMode mode, String id) {
		// The plain modes map to "DOWNLOAD" and the PROCESS_ONLY variants to "REQUEST". Only one
		// of requestId and cardId is set. Card queries always use ITSO. A null mode throws
		// NullPointerException here.
		switch (mode) { // Map query mode to request fields
			case BY_REQUEST_ID:
				this.requestId = id;
				this.mode = "DOWNLOAD";
				break;
			case BY_REQUEST_ID_PROCESS_ONLY:
				this.requestId = id;
				this.mode = "REQUEST";
				break;
			case BY_CARD_ID_PROCESS_ONLY:
				this.cardId = id;
				this.cardType = CardType.ITSO.toString();
				this.mode = "REQUEST";
				break;
			case BY_CARD_ID:
				this.cardId = id;
				this.cardType = CardType.ITSO.toString();
				this.mode = "DOWNLOAD";
				break;
			default:
				throw new IllegalArgumentException(mode + " not currently supported");
		}
	}

	@Override
	public Outcome validate() { // Request ID and Card ID can't be both null
		if (this.requestId != null || this.cardId != null) {
			if (this.mode == null)
				return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, "Query mode null");
			return null;
		}
		return new Outcome(Outcome.State.START, Outcome.Code.DENIED_PARAMETER_VALIDATION, "Query ID null");
	}
}
