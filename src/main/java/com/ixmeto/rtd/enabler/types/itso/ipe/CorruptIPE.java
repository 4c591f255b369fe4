/*
 * Keeps an IPE that cannot be decoded as its raw sector list, while still trying to fill the
 * inherited header, instance ID and seal. The constructor reads the header from the first sector.
 * It then takes 16 bytes starting at header length × 4 across the concatenated sectors for the
 * instance ID and the seal. An index failure is logged and leaves the remaining fields unassigned.
 * getData, getSectors and toString expose the sectors.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.OtherUtils;
import com.ixmeto.rtd.enabler.types.itso.Header;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEInstanceID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

/**
 * Unknown / unparsable IPE types, for any valid IPE we cannot (yet?) parse.
 */
public class CorruptIPE extends IPE {
    private static final long serialVersionUID = 1;
    /**
     * The list passed in is stored as given, not copied.
     */
    private final List<byte[]> sectors;

    public CorruptIPE(IPEDirEntry dirEntry, List<byte[]> sectors) {
        super(dirEntry);
        this.sectors = sectors;
        try {
            // An empty sector list makes get(0) throw IndexOutOfBoundsException, which the catch
            // below logs.
            this.header = new Header(sectors.get(0), 0);
            // The header length is shifted left by two, that is multiplied by four, so a length of
            // 3 starts the 16 bytes at offset 12.
            byte[] idAndSeal = ByteUtils.concat(getHeader().getLength() << 2, 16, sectors);
            instanceID = new IPEInstanceID(0, idAndSeal);
            seal = new byte[8];
            // The seal bytes are bytes 8 to 15 of idAndSeal, so idAndSeal must hold at least 16 bytes.
            System.arraycopy(idAndSeal, 8, seal, 0, 8);
        } catch (IndexOutOfBoundsException e) {
            // Only index failures are caught. Fields assigned before the failure keep their
            // values, and fields after it are not assigned.
            Logger.getLogger(this.getClass().getName()).warning("Could not parse header and instance ID for corrupt IPE: " + getData());
            Logger.getLogger(this.getClass().getName()).warning(OtherUtils.getStackTrace(e));
        }
    }

    public String getData() {
        return ByteUtils.byteArrayToString(ByteUtils.concat(0, sectors));
    }

    public List<byte[]> getSectors() {
        // Returns a new list holding the same byte arrays, so callers can reorder the list, but
        // edits to an array reach this object.
        return new ArrayList<byte[]>(sectors);
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("Corrupt Type ");
        builder.append(getDirEntry().getTYP());
        builder.append(" IPE [dirEntry=");
        builder.append(getDirEntry());
        builder.append(", sectors=[");
        final Iterator<byte[]> iterator = sectors.iterator();
        while (iterator.hasNext()) {
            builder.append(ByteUtils.byteArrayToString(iterator.next()));
            builder.append(",");
        }
        // Drops the comma appended after the last sector, if there is one.
        if (!sectors.isEmpty()) {
            builder.setLength(builder.length() - 1);
        }
        builder.append("]]");
        return builder.toString();
    }
}
