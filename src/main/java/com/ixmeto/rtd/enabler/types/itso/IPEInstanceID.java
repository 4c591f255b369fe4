package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Parsing class representing an ITSO IPE Instance ID structure.
 * 
 */
public class IPEInstanceID extends InstanceID implements Serializable {
    
    /** Serial ID */
    private static final long serialVersionUID = 1L;
    
    /** Length of this section */
    public static final int PARSED_LENGTH = 8; /* 8B */
    
    /** IPE ISAM Sequence Number: bytes 5-7 of the structure */
    private String isamSeqNum;
    
    /**
     * Create IPE instance ID using passed-in buffer, where the current offset 
     * points to the head of a known valid IPE Instance ID structure.
     * 
     * @param buf buffer to use in parsing into IPE Instance ID structure
     * @param offset offset to use in buf when parsing IPE Instance ID structure
     * @throws IndexOutOfBoundsException if not enough bytes exist in the given buffer after the offset
     */
    public IPEInstanceID(final int offset, final byte[] buf) throws IndexOutOfBoundsException {
	super( offset, buf);
	// Only bytes 5 to 7 are read here, within the 8-byte structure. copyOfRange throws if offset+5
	// is past the end of buf, but zero-pads if buf ends before offset+8.
	isamSeqNum = ByteUtils.byteArrayToString( Arrays.copyOfRange( buf, offset + InstanceID.PARSED_LENGTH, offset + PARSED_LENGTH ) );
    }

    public String getISAMSeqNum() {
        return isamSeqNum;
    }

    @Override
    public String toString() {
	return "IPEInstanceID [Key ID=" + getKID()
		+ ", Iteration Number=" + getIterationNum() + ", ISAM ID=0x" + getISAMID()
		+ ", ISAM Sequence Number=0x" + isamSeqNum + "]";
    }
    
}
