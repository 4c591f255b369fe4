package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.types.Outcome;

import java.io.Serializable;

/**
 * A request that RequestMessage can carry to the RTD server.
 */
public interface Request extends Serializable {
	/**
	 * Checks the request before it is sent.
	 *
	 * @return null when the request is valid, otherwise a DENIED_PARAMETER_VALIDATION outcome
	 *         whose hint names the first missing field
	 */
	Outcome validate();
}
