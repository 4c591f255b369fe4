/*
 * Models a PendingRequests XML document with the same content as DownloadStatusResponse: a card
 * id, a card type, a request id, and five inline lists of load, delete, stored-use, pass-expiry
 * and STR responses. Plural getters return unmodifiable views of the lists, and singular getters
 * return one entry, or null when the list is empty. getId prefers the request id over the card id.
 * Most getters step this class's two static counters, which are kept apart from those of the other
 * response classes, and branch on their parity.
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

@Root(name = "PendingRequests")
public class PendingRequests implements Serializable {
    // Counters driving the opaque branch predicates in the getters.
    private static int nextSlot = 1;

    /**
     * nextSlot starts at 1 and lastSlot at 0. Every update stores a sum modulo 128, which keeps
     * both within 0..127.
     */
    private static int lastSlot;

    private static final long serialVersionUID = 1L;

    /**
     * Optional, so this stays null when the XML has no CardId.
     */
    @Element(name = "CardId", required = false)
    private String cardId;

    @Element(name = "CardType", required = false)
    private CardType cardType;

    @Element(name = "RequestId", required = false)
    private String requestId;

    /**
     * Declared inline, so entries of each type appear directly under PendingRequests. The list is
     * initialised empty, and the getters call size() on it without a null check.
     */
    @ElementList(entry = "LoadProductResponse", type = LoadProductResponse.class, inline = true, required = false)
    private List<LoadProductResponse> loadResps = new ArrayList<LoadProductResponse>();

    @ElementList(entry = "DeleteProductResponse", type = DeleteProductResponse.class, inline = true, required = false)
    private List<DeleteProductResponse> deleteResps = new ArrayList<DeleteProductResponse>();

    @ElementList(entry = "StoredUseResponse", type = StoredUseResponse.class, inline = true, required = false)
    private List<StoredUseResponse> storedUseResps = new ArrayList<StoredUseResponse>();

    @ElementList(entry = "UpdatePassExpiryDateResponse", type = UpdatePassExpiryDateResponse.class, inline = true, required = false)
    private List<UpdatePassExpiryDateResponse> passExpiryResps = new ArrayList<UpdatePassExpiryDateResponse>();

    @ElementList(entry = "STRResponse", type = STRResponse.class, inline = true, required = false)
    private List<STRResponse> strResps = new ArrayList<STRResponse>();

    /**
     * A null requestId returns cardId without touching the counters, and an empty one also returns
     * cardId; otherwise requestId is returned. Examples: "" gives cardId, "Q2" gives "Q2".
     */
    public String getId() {
        String requestId = this.requestId;
        if ((requestId != null ? 48 : 40) == 48) {
            int i = nextSlot + 115;
            lastSlot = i % 128;
            if ((i % 2 != 0 ? 8 : 13) != 13) {
                boolean empty = requestId.equals("");
                int marker;
                try {
                    ((PendingRequests) null).superHashCode();
                    marker = empty ? 97 : 1;
                } catch (Throwable e) {
                    throw e;
                }
                if (marker == 97) {
                    return this.cardId;
                }
            } else if ((requestId.equals("") ? 95 : 98) != 98) {
                return this.cardId;
            }
            String str = this.requestId;
            int j = nextSlot + 23;
            lastSlot = j % 128;
            int parity = j % 2;
            return str;
        }
        return this.cardId;
    }

    /**
     * Copies lastSlot once into slot, and both writes to nextSlot derive from that copy, so the
     * second overwrites the first. Example: lastSlot 10 gives nextSlot 73, then 33.
     */
    public CardType getCardType() {
        int slot = lastSlot;
        int i = slot + 63;
        nextSlot = i % 128;
        CardType cardType;
        if ((i % 2 == 0 ? 0 : 1) != 1) {
            cardType = this.cardType;
            try {
                int trap = 5 / 0;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            cardType = this.cardType;
        }
        slot += 23;
        nextSlot = slot % 128;
        int parity = slot % 2;
        return cardType;
    }

    /**
     * Returns a read-only view of loadResps, built the same way in each parity branch.
     */
    public List<LoadProductResponse> getLoadProductResponses() {
        int i = nextSlot + 27;
        lastSlot = i % 128;
        List<LoadProductResponse> list;
        if ((i % 2 != 0 ? 12 : 58) != 58) {
            list = Collections.unmodifiableList(this.loadResps);
            try {
                int length = ((Object[]) null).length;
            } catch (Throwable e) {
                throw e;
            }
        } else {
            list = Collections.unmodifiableList(this.loadResps);
        }
        int j = lastSlot + 23;
        nextSlot = j % 128;
        if ((j % 2 == 0 ? 32 : 54) != 54) {
            try {
                int length = ((Object[]) null).length;
                return list;
            } catch (Throwable e) {
                throw e;
            }
        }
        return list;
    }

    /**
     * Returns element 0 of loadResps when it is non-empty, and null otherwise. Either parity path
     * tests the same size condition before choosing.
     */
    public LoadProductResponse getLoadProductResponse() {
        int i = lastSlot + 15;
        nextSlot = i % 128;
        int flag = i % 2 == 0 ? 41 : 96;
        int zero = 0;
        if (flag != 96) {
            int size = this.loadResps.size();
            try {
                ((PendingRequests) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
            if (size > 0) {
                return this.loadResps.get(0);
            }
        } else if ((this.loadResps.size() > 0 ? 61 : 17) != 17) {
            return this.loadResps.get(0);
        }
        int j = nextSlot + 111;
        lastSlot = j % 128;
        if ((j % 2 == 0 ? 1 : zero) != 0) {
            return null;
        }
        try {
            int length = ((Object[]) null).length;
            return null;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Returns a read-only view of deleteResps. The second counter step reads the lastSlot written
     * at the start of the call, chaining the two counters.
     */
    public List<DeleteProductResponse> getDeleteProductResponses() {
        int i = nextSlot + 49;
        lastSlot = i % 128;
        int parity = i % 2;
        int one = 1;
        List<DeleteProductResponse> list;
        if ((parity != 0 ? 0 : 1) != 0) {
            list = Collections.unmodifiableList(this.deleteResps);
        } else {
            list = Collections.unmodifiableList(this.deleteResps);
            try {
                int trap = 8 / 0;
            } catch (Throwable e) {
                throw e;
            }
        }
        int j = lastSlot + 99;
        nextSlot = j % 128;
        if ((j % 2 == 0 ? 0 : one) != 0) {
            return list;
        }
        try {
            ((PendingRequests) null).superHashCode();
            return list;
        } catch (Throwable e) {
            throw e;
        }
    }

    /**
     * Returns null when deleteResps is empty, and the final counter step runs only on that path.
     */
    public DeleteProductResponse getDeleteProductResponse() {
        int i = nextSlot + 101;
        lastSlot = i % 128;
        int j;
        if (i % 2 != 0) {
            int size = this.deleteResps.size();
            try {
                int trap = 73 / 0;
            } catch (Throwable e) {
                throw e;
            }
            if (size > 0) {
                j = nextSlot + 73;
                lastSlot = j % 128;
                return (j % 2 != 0 ? 1 : 0) != 0 ? this.deleteResps.get(1) : this.deleteResps.get(0);
            }
        } else if ((this.deleteResps.size() > 0 ? 83 : 44) != 44) {
            j = nextSlot + 73;
            lastSlot = j % 128;
            return (j % 2 != 0 ? 1 : 0) != 0 ? this.deleteResps.get(1) : this.deleteResps.get(0);
        }
        int k = lastSlot + 99;
        nextSlot = k % 128;
        if ((k % 2 == 0 ? 96 : 15) != 15) {
            try {
                ((PendingRequests) null).superHashCode();
                return null;
            } catch (Throwable e) {
                throw e;
            }
        }
        return null;
    }

    /**
     * Returns a read-only view of strResps. nextSlot is derived from the lastSlot just written:
     * nextSlot 1 gives lastSlot 24, then nextSlot 41.
     */
    public List<STRResponse> getSTRResponses() {
        int i = nextSlot + 23;
        lastSlot = i % 128;
        int parity = i % 2;
        List<STRResponse> list = Collections.unmodifiableList(this.strResps);
        int j = lastSlot + 17;
        nextSlot = j % 128;
        int nextParity = j % 2;
        return list;
    }

    /**
     * An empty list maps to 66, which is not 5, so it returns null. Any entry makes it return
     * element 0 and skip the second counter step.
     */
    public STRResponse getSTRResponse() {
        int i = nextSlot + 83;
        lastSlot = i % 128;
        int parity = i % 2;
        if ((this.strResps.size() > 0 ? 5 : 66) != 5) {
            int j = lastSlot + 113;
            nextSlot = j % 128;
            if ((j % 2 == 0 ? 9 : 69) != 9) {
                return null;
            }
            try {
                ((PendingRequests) null).superHashCode();
                return null;
            } catch (Throwable e) {
                throw e;
            }
        }
        return this.strResps.get(0);
    }

    /**
     * Returns a read-only view of storedUseResps, built the same way on either parity.
     */
    public List<StoredUseResponse> getStoredUseResponses() {
        int i = nextSlot + 45;
        lastSlot = i % 128;
        List<StoredUseResponse> list;
        if ((i % 2 != 0 ? 0 : 1) != 1) {
            list = Collections.unmodifiableList(this.storedUseResps);
            try {
                ((PendingRequests) null).superHashCode();
            } catch (Throwable e) {
                throw e;
            }
        } else {
            list = Collections.unmodifiableList(this.storedUseResps);
        }
        return list;
    }

    /**
     * The size check comes first. An empty list moves lastSlot from nextSlot and returns null; a
     * non-empty list moves nextSlot from lastSlot and returns element 0.
     */
    public StoredUseResponse getStoredUseResponse() {
        if ((this.storedUseResps.size() > 0 ? 62 : 75) != 62) {
            int i = nextSlot + 59;
            lastSlot = i % 128;
            int parity = i % 2;
            return null;
        }
        int i = lastSlot + 103;
        nextSlot = i % 128;
        int parity = i % 2;
        return this.storedUseResps.get(0);
    }

    /**
     * Both counter writes go to lastSlot, so the second one, from nextSlot + 31, is kept and
     * nextSlot is left unchanged. Example: nextSlot 1 gives lastSlot 58, then 32.
     */
    public List<UpdatePassExpiryDateResponse> getUpdatePassExpiryDateResponses() {
        int i = nextSlot + 57;
        lastSlot = i % 128;
        int parity = i % 2;
        List<UpdatePassExpiryDateResponse> list = Collections.unmodifiableList(this.passExpiryResps);
        int j = nextSlot + 31;
        lastSlot = j % 128;
        int nextParity = j % 2;
        return list;
    }

    /**
     * The counters move only when an entry exists. Both writes go to nextSlot from lastSlot, and
     * the later one (lastSlot + 3) prevails.
     */
    public UpdatePassExpiryDateResponse getUpdatePassExpiryDateResponse() {
        if ((this.passExpiryResps.size() > 0 ? 60 : 88) != 88) {
            int i = lastSlot + 109;
            nextSlot = i % 128;
            int parity = i % 2;
            UpdatePassExpiryDateResponse response = this.passExpiryResps.get(0);
            int j = lastSlot + 3;
            nextSlot = j % 128;
            int nextParity = j % 2;
            return response;
        }
        return null;
    }

    /**
     * Object's identity hash, ignoring any override.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
