/*
 * Models a DownloadStatusResponse XML document: a card id, a card type and a request id, plus five
 * inline lists of per-product responses (load, delete, stored-use, pass-expiry and STR). For each
 * list, a plural getter returns a read-only view and a singular getter returns one entry, or null
 * when the list is empty. getId gives the request id when it is set and non-empty, and otherwise
 * the card id. Every getter advances this class's own pair of static counters and branches on
 * their parity.
 */
package com.ixmeto.rtd.enabler.types.response;

import com.ixmeto.rtd.enabler.CardType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "DownloadStatusResponse")
public class DownloadStatusResponse implements Serializable {
    // Counters driving the opaque branch predicates in the getters.
    private static int lastSlot;
    /**
     * Both counters stay within 0..127 because each update stores a sum modulo 128. They are
     * separate from the counters in the other response classes.
     */
    private static int nextSlot = 1;
    private static final long serialVersionUID = 1L;
    @Element(name = "CardId", required = false)
    private String cardId;
    @Element(name = "CardType", required = false)
    private CardType cardType;
    /**
     * With inline = true, each DeleteProductResponse element sits directly under the root with no
     * wrapping list element. The list is created empty here, and the getters call size() and get()
     * on it with no null check.
     */
    @ElementList(entry = "DeleteProductResponse", inline = true, required = false, type = DeleteProductResponse.class)
    private List<DeleteProductResponse> deleteResps = new ArrayList<DeleteProductResponse>();
    @ElementList(entry = "LoadProductResponse", inline = true, required = false, type = LoadProductResponse.class)
    private List<LoadProductResponse> loadResps = new ArrayList<LoadProductResponse>();
    @ElementList(entry = "UpdatePassExpiryDateResponse", inline = true, required = false, type = UpdatePassExpiryDateResponse.class)
    private List<UpdatePassExpiryDateResponse> passExpiryResps = new ArrayList<UpdatePassExpiryDateResponse>();
    @Element(name = "RequestId", required = false)
    private String requestId;
    @ElementList(entry = "StoredUseResponse", inline = true, required = false, type = StoredUseResponse.class)
    private List<StoredUseResponse> storedUseResps = new ArrayList<StoredUseResponse>();
    @ElementList(entry = "STRResponse", inline = true, required = false, type = STRResponse.class)
    private List<STRResponse> strResps = new ArrayList<STRResponse>();

    /**
     * Returns requestId when it is non-null and non-empty, else cardId, which may itself be null.
     * Examples: "R7" gives "R7", while "" or null gives cardId.
     */
    public String getId() {
        int i = nextSlot + 69;
        int next = i % 128;
        lastSlot = next;
        int parity = i % 2;
        String requestId = this.requestId;
        int fallback = 0;
        // The null test has to come before equals(""), which would throw on a null requestId.
        if ((requestId != null ? 1 : 0) == 1) {
            next += 121;
            nextSlot = next % 128;
            int nextParity = next % 2;
            if ((!requestId.equals("") ? 46 : fallback) == 46) {
                String str = this.requestId;
                int j = nextSlot + 11;
                lastSlot = j % 128;
                int lastParity = j % 2;
                return str;
            }
        }
        return this.cardId;
    }

    public CardType getCardType() {
        int i = nextSlot + 107;
        lastSlot = i % 128;
        CardType cardType;
        if ((i % 2 != 0 ? 29 : 94) != 94) {
            cardType = this.cardType;
            try {
                int trap = 89 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            cardType = this.cardType;
        }
        return cardType;
    }

    public List<LoadProductResponse> getLoadProductResponses() {
        int i = nextSlot + 33;
        lastSlot = i % 128;
        int parity = i % 2;
        // Collections.unmodifiableList wraps the field without copying. Later changes to loadResps
        // therefore show through, while add or remove on the returned list throws
        // UnsupportedOperationException.
        List<LoadProductResponse> list = Collections.unmodifiableList(this.loadResps);
        int j = nextSlot + 89;
        lastSlot = j % 128;
        if ((j % 2 != 0 ? 64 : 35) != 64) {
            return list;
        }
        try {
            int length = ((Object[]) null).length;
            return list;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Returns element 0 when loadResps is non-empty, and null otherwise.
     */
    public LoadProductResponse getLoadProductResponse() {
        int i = nextSlot + 17;
        lastSlot = i % 128;
        if ((i % 2 != 0 ? 69 : 67) != 69) {
            if ((this.loadResps.size() > 0 ? 1 : 0) != 1) {
                return null;
            }
        } else {
            int size = this.loadResps.size();
            int marker;
            try {
                ((DownloadStatusResponse) null).superHashCode();
                marker = size > 0 ? 48 : 91;
            } catch (Throwable e) {
                throw e;
            }
            if (marker != 48) {
                return null;
            }
        }
        LoadProductResponse loadProductResponse = this.loadResps.get(0);
        int j = nextSlot + 119;
        lastSlot = j % 128;
        int parity = j % 2;
        return loadProductResponse;
    }

    public List<DeleteProductResponse> getDeleteProductResponses() {
        int i = lastSlot + 101;
        nextSlot = i % 128;
        int parity = i % 2;
        List<DeleteProductResponse> list = Collections.unmodifiableList(this.deleteResps);
        int j = lastSlot + 119;
        nextSlot = j % 128;
        int nextParity = j % 2;
        return list;
    }

    /**
     * Returns the first delete response as soon as the list is non-empty. The counter step that
     * follows runs only on the empty path, which returns null.
     */
    public DeleteProductResponse getDeleteProductResponse() {
        int i = nextSlot + 115;
        lastSlot = i % 128;
        int parity = i % 2;
        if ((this.deleteResps.size() > 0 ? 1 : 0) != 0) {
            return this.deleteResps.get(0);
        }
        int j = lastSlot + 125;
        nextSlot = j % 128;
        if ((j % 2 == 0 ? 98 : 83) != 83) {
            try {
                ((DownloadStatusResponse) null).superHashCode();
                return null;
            } catch (Throwable e) {
                throw e;
            }
        }
        return null;
    }

    /**
     * Returns a read-only view of strResps. nextSlot is written from lastSlot, then lastSlot from
     * that new nextSlot: lastSlot 0 gives nextSlot 35, then lastSlot 92.
     */
    public List<STRResponse> getSTRResponses() {
        int i = lastSlot + 35;
        nextSlot = i % 128;
        int parity = i % 2;
        List<STRResponse> list = Collections.unmodifiableList(this.strResps);
        int j = nextSlot + 57;
        lastSlot = j % 128;
        if ((j % 2 != 0 ? 69 : 57) != 69) {
            return list;
        }
        try {
            int trap = 82 / 0;
            return list;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * size() > 0 maps to 0, which is not 1, so a non-empty list returns element 0; an empty list
     * falls through to null.
     */
    public STRResponse getSTRResponse() {
        int i = lastSlot + 111;
        nextSlot = i % 128;
        int parity = i % 2;
        if ((this.strResps.size() > 0 ? 0 : 1) != 1) {
            return this.strResps.get(0);
        }
        int j = nextSlot + 51;
        lastSlot = j % 128;
        int nextParity = j % 2;
        return null;
    }

    public List<StoredUseResponse> getStoredUseResponses() {
        int i = nextSlot + 61;
        lastSlot = i % 128;
        List<StoredUseResponse> list;
        if ((i % 2 != 0 ? 7 : 57) != 7) {
            list = Collections.unmodifiableList(this.storedUseResps);
        } else {
            list = Collections.unmodifiableList(this.storedUseResps);
            try {
                ((DownloadStatusResponse) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        }
        return list;
    }

    /**
     * Returns null for an empty list before lastSlot is touched.
     */
    public StoredUseResponse getStoredUseResponse() {
        int i = lastSlot + 37;
        nextSlot = i % 128;
        int parity = i % 2;
        if ((this.storedUseResps.size() > 0 ? 0 : 1) != 0) {
            return null;
        }
        int j = nextSlot + 5;
        lastSlot = j % 128;
        return (j % 2 != 0 ? 0 : 1) != 0 ? this.storedUseResps.get(0) : this.storedUseResps.get(1);
    }

    public List<UpdatePassExpiryDateResponse> getUpdatePassExpiryDateResponses() {
        int i = nextSlot + 67;
        lastSlot = i % 128;
        int parity = i % 2;
        List<UpdatePassExpiryDateResponse> list = Collections.unmodifiableList(this.passExpiryResps);
        int j = lastSlot + 61;
        nextSlot = j % 128;
        int nextParity = j % 2;
        return list;
    }

    /**
     * The second counter update happens only when an entry is returned. The empty path makes one
     * update and returns null.
     */
    public UpdatePassExpiryDateResponse getUpdatePassExpiryDateResponse() {
        int i = lastSlot + 69;
        nextSlot = i % 128;
        int parity = i % 2;
        if ((this.passExpiryResps.size() > 0 ? 1 : 0) != 0) {
            int j = lastSlot + 25;
            nextSlot = j % 128;
            int nextParity = j % 2;
            return this.passExpiryResps.get(0);
        }
        return null;
    }

    /**
     * Object's identity hash, bypassing any override.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
