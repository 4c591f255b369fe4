/*
 * Carries the reply to an update request, bound from XML by Simple. It holds a request id, an
 * outcome string and a failure reason. The outcome getter turns the stored text into a
 * ResponseMessage.UpdateOutcome constant, and the other getters return their fields as stored.
 */
package com.ixmeto.rtd.enabler.types.response;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * <b>
 * The response to an update request.
 * </b>
 */
@Root(name = "UpdateRequestResponse")
@SuppressWarnings("unused")
public class UpdateRequestResponse implements Serializable {
	
	// Counters that carry no data; they only drive the guarded failure branches.
	private static int contractions=1;
	private static int ternary;
	
    private static final long serialVersionUID = 1L;

    /**
     * RequestId and FailureReason may be missing, which leaves their fields null. Outcome must be
     * present for the element to deserialise.
     */
    @Element(name = "RequestId", required = false)
    private String requestId;
    
    @Element(name = "Outcome", required = true)
    private String outcome;
    
    @Element(name = "FailureReason", required = false)
    private String failureReason;
    
    public String getRequestId() {
        contractions = (ternary + 21) % 128;
        ternary = (contractions + 63) % 128;
    	return requestId;
    }
    
    /**
     * Maps the raw text to the constant with exactly the same name, case included. Text that
     * matches no constant gives UNKNOWN instead of an exception. A null outcome makes valueOf
     * throw NullPointerException, which this catch does not cover.
     */
    public ResponseMessage.UpdateOutcome getOutcome() {
    	contractions = (ternary + 81) % 128;
    	ResponseMessage.UpdateOutcome result;
    	try {
    		result = ResponseMessage.UpdateOutcome.valueOf(outcome);
    	} catch (IllegalArgumentException iae) {
    		return ResponseMessage.UpdateOutcome.UNKNOWN;
    	}
    	int next = contractions + 85;
    	ternary = next % 128;
    	if (next % 2 != 0) {
    		((UpdateRequestResponse) null).superHashCode();
    	}
    	return result;
    }
    
    public String getFailureReason() {
    	int next = contractions + 17;
    	ternary = next % 128;
    	if (next % 2 != 0) {
    		((UpdateRequestResponse) null).superHashCode();
    	}
		return failureReason;
    }

    private int superHashCode() {
        return super.hashCode();
    }
    
}
