package com.ixmeto.rtd.enabler.types;

/**
 * Result of an SDK operation: the stage it reached, a code saying how it ended, an optional hint
 * for people and the id of the request it belongs to, if any.
 */
public class Outcome {

	/**
	 * Stage of an operation at which the outcome arose.
	 */
	public enum State {
		START
	}

	/**
	 * How an operation ended. DENIED_ codes come from validation, ERROR_CM_ codes from the card
	 * and ERROR_RTD_ codes from the RTD server.
	 */
	public enum Code {
		SUCCESS,
		DENIED_PARAMETER_VALIDATION,
		ERROR_CM_NOT_PRESENT,
		ERROR_CM_MULTIPLE_PRESENT,
		ERROR_CM_APDU_SW,
		ERROR_CM_UNSUPPORTED,
		ERROR_RTD_CONNECTION,
		ERROR_RTD_NO_TXN,
		ERROR_RTD_NOT_PERFORMED
	}

	private final State state;
	private final Code code;
	private final String hint;
	private final String requestId;

	public Outcome(State state, Code code) {
		this(state, code, null);
	}

	public Outcome(State state, Code code, String hint) {
		this(state, code, hint, null);
	}

	public Outcome(State state, Code code, String hint, String requestId) {
		this.state = state;
		this.code = code;
		this.hint = hint;
		this.requestId = requestId;
	}

	public State getState() {
		return state;
	}

	public Code getCode() {
		return code;
	}

	/**
	 * Text for people saying what went wrong, or null.
	 */
	public String getHint() {
		return hint;
	}

	/**
	 * Id of the request the outcome belongs to, or null when it belongs to none.
	 */
	public String getRequestId() {
		return requestId;
	}

	@Override
	public String toString() {
		return "Outcome [state=" + state + ", code=" + code + ", hint=" + hint + ", requestId=" + requestId + "]";
	}
}
