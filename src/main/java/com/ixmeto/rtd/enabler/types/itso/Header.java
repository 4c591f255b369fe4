package com.ixmeto.rtd.enabler.types.itso;

import java.io.Serializable;

/**
 * Two-byte header holding a length, a bitmap and a format revision.
 * 
 */
public class Header implements Serializable {
    
    /** Serial ID */
    private static final long serialVersionUID = 1L;
    
    /** Header length (in bytes) */
    public static final int HEADER_LEN = 2;
    
    /** Upper six bits of first byte: length */
    private byte length = 0;
    
    /** Lower two bits of first byte and upper four bits of second byte: bitmap */
    private byte bitMap = 0;

    /** Lower four bits of second byte: format revision */
    private byte formatRevision = 0;
    
    /**
     * @param buf buffer to use in parsing into header data type
     * @param offset offset to use in buf when parsing data type
     * @throws IndexOutOfBoundsException if buf holds fewer than two bytes after offset
     */
    public Header( final byte[] buf, final int offset ) throws IndexOutOfBoundsException {
	// The mask is applied before the shift so a negative byte cannot sign-extend. This gives a
	// value from 0 to 63; for example, a first byte of 0xA7 gives 41.
	length = (byte)((buf[offset]&0xFC) >>> 2);
	// The two low bits of byte one become bits 5-4 and the high nibble of byte two becomes bits
	// 3-0. With 0xA7, 0x5C this gives 0x35.
	bitMap = (byte)(((buf[offset]&0x03) << 4) | ((buf[ offset+1]&0xF0) >>> 4));
	formatRevision = (byte)(buf[offset+1]&0xF);	    
    }

    public byte getLength() {
        return length;
    }

    public byte getBitMap() {
        return bitMap;
    }

    public byte getFormatRevision() {
        return formatRevision;
    }

    @Override
    public String toString() {
	return "Header [length=" + length + ", bitMap=" + bitMap
		+ ", formatRevision=" + formatRevision + "]";
    }
    
}
