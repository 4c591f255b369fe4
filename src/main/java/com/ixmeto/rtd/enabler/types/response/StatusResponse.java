/*
 * Maps a StatusResponse XML document holding just a request id and a request outcome. Both are
 * exposed through getters that also step a pair of static counters.
 */
package com.ixmeto.rtd.enabler.types.response;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "StatusResponse")
public class StatusResponse implements Serializable {
    // Counters driving the opaque branch predicates in the getters.
    private static int nextSlot = 1;

    private static int lastSlot;

    private static final long serialVersionUID = 1L;

    /**
     * RequestId and Outcome keep the default required = true, so deserialisation rejects a
     * document missing either one.
     */
    @Element(name = "RequestId")
    private String requestId;

    @Element(name = "Outcome")
    private ResponseMessage.RequestOutcome outcome;

    public String getRequestId() {
        int i = lastSlot + 69;
        nextSlot = i % 128;
        String str;
        if ((i % 2 == 0 ? 43 : 74) != 43) {
            str = this.requestId;
        } else {
            str = this.requestId;
            try {
                ((StatusResponse) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        return str;
    }

    /**
     * Both writes to nextSlot come from the lastSlot read on entry, so the later one stays:
     * lastSlot 0 leaves nextSlot at 115.
     */
    public ResponseMessage.RequestOutcome getOutcome() {
        int slot = lastSlot;
        int i = slot + 83;
        nextSlot = i % 128;
        int parity = i % 2;
        ResponseMessage.RequestOutcome result = this.outcome;
        int j = slot + 115;
        nextSlot = j % 128;
        int nextParity = j % 2;
        return result;
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
