package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.Header;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEInstanceID;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRDG;
import com.ixmeto.rtd.enabler.types.itso.vrdg.ValueRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of all IPEs. An IPE is its 2-byte {@link Header}, the type's body, the IIN (3 BCD bytes,
 * when bitmap bit 0 is set), zero padding up to header length * 4, where the 8-byte instance ID
 * stands, then the 8-byte seal and, for types with value records, the VRDGs one after another
 * until two zero bytes or the end of the data (see {@link #parseTrailer(byte[], int)}).
 */
public abstract class IPE implements Product {

	private static final long serialVersionUID = 1L;

	private final IPEDirEntry dirEntry;
	private final List<VRDG> vrdgs = new ArrayList<VRDG>();

	protected Header header;
	protected String iin;
	protected IPEInstanceID instanceID;
	protected byte[] seal;

	protected IPE(IPEDirEntry dirEntry) {
		this.dirEntry = dirEntry;
	}

	protected IPE(IPEDirEntry dirEntry, byte[] data, int index) throws IndexOutOfBoundsException {
		this(dirEntry);
		this.header = new Header(data, index);
	}

	/**
	 * Reads what follows the body: the IIN at offset when present, the instance ID at header length
	 * * 4, the seal after it and then the VRDGs of this IPE's type. Each VRDG's header length * 4
	 * is the offset of its own instance ID, so the next VRDG starts 16 bytes after that.
	 */
	protected void parseTrailer(byte[] data, int offset) throws IndexOutOfBoundsException {
		if (isIINPresent()) {
			iin = ByteUtils.byteArrayToString(data, offset, 3);
		}
		int ptr = header.getLength() * 4;
		instanceID = new IPEInstanceID(ptr, data);
		ptr += IPEInstanceID.PARSED_LENGTH;
		seal = new byte[8];
		System.arraycopy(data, ptr, seal, 0, 8);
		ptr += 8;
		while (ptr + 1 < data.length && (data[ptr] != 0 || data[ptr + 1] != 0)) {
			VRDG vrdg = new VRDG(getDirEntry().getTYP(), ptr, data);
			vrdgs.add(vrdg);
			ptr += vrdg.getVRDGLength() * 4 + 16;
		}
	}

	public Header getHeader() {
		return header;
	}

	@Override
	public DirEntry getDirEntry() {
		return dirEntry;
	}

	public IPEDirEntry getIPEDirEntry() {
		return dirEntry;
	}

	public IPEInstanceID getIPEInstanceID() {
		return instanceID;
	}

	public boolean isIINPresent() {
		return ByteUtils.isBitSet(header.getBitMap(), 0);
	}

	public List<VRDG> getVRDGs() {
		return vrdgs;
	}

	/**
	 * @return the newest value record of the first VRDG, or null without VRDGs
	 */
	public ValueRecord getNewestVR() {
		return vrdgs.isEmpty() ? null : vrdgs.get(0).getNewestVR();
	}

	/**
	 * Opens the description that subclasses extend and close with "]".
	 */
	@Override
	public String toString() {
		return getClass().getSimpleName() + " [dirEntry=" + dirEntry + ", header=" + header;
	}
}
