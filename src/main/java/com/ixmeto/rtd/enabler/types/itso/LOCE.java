package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;

/**
 * Location data of len bytes. The KVC of a LOC1, or the area type + 200 given by Type27 to Type29,
 * tells the kind: 1 FULL_NLC (3 bytes, 6 BCD digits: NLC and 2-digit suffix), 2 SHORT_NLC (2 bytes,
 * 4 BCD digits), 201 to 215 AREA, anything else UNKNOWN. The NLC is the hex of the data, e.g.
 * 51 43 gives "5143".
 */
public class LOCE implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Kind of location definition; the ordinals of the first three are their KVC codes. */
	public enum LocDefType {
		UNKNOWN, FULL_NLC, SHORT_NLC, AREA
	}

	private final LocDefType locDefType;
	private final byte[] data;

	public LOCE(int off, byte[] data, byte kvcOrType, int len) throws IndexOutOfBoundsException {
		this.data = new byte[len];
		System.arraycopy(data, off, this.data, 0, len);
		int code = ByteUtils.b2s(kvcOrType);
		if (code == 1 || code == 2) {
			locDefType = LocDefType.values()[code];
		} else if (code > 200 && code <= 215) {
			locDefType = LocDefType.AREA;
		} else {
			locDefType = LocDefType.UNKNOWN;
		}
	}

	public LocDefType getLocDefType() {
		return locDefType;
	}

	public String getNLC() {
		return ByteUtils.byteArrayToString(data);
	}

	@Override
	public String toString() {
		return "LOCE [type=" + locDefType + ", data=0x" + getNLC() + "]";
	}
}
