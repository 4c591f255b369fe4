/*
 * Keeps the raw sectors of a record type with no specific decoder, taking the header from the
 * first sector and the instance ID and seal from the buffer built from all of them.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEInstanceID;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class UnsupportedIPE extends IPE {

	private static final long serialVersionUID = 1L;

	private final List<byte[]> sectors;
	
	public UnsupportedIPE(IPEDirEntry dirEntry, List<byte[]> sectors) {
		// sectors.get(0) needs a list with at least one sector.
		super(dirEntry, sectors.get(0), 0);

		this.sectors = sectors;
		// The header length is multiplied by four through the shift.
		byte[] data = ByteUtils.concat(super.getHeader().getLength() << 2, 16, sectors);

		instanceID = new IPEInstanceID(0, data);
		seal = new byte[8];
		System.arraycopy(data, 8, seal, 0, 8);
	}

	public String getData() {
		return ByteUtils.byteArrayToString(ByteUtils.concat(0, sectors));
	}

	public List<byte[]> getSectors() {
		// The list is copied, but the byte arrays inside it are shared.
		return new ArrayList<byte[]>(sectors);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Unsupported Type ");
		sb.append(super.getDirEntry().getTYP());
		sb.append(" IPE [dirEntry=");
		sb.append(super.getDirEntry());
		sb.append(", sectors=[");
		for (Iterator<byte[]> iterator = sectors.iterator(); iterator.hasNext();) {
			sb.append(ByteUtils.byteArrayToString(iterator.next()));
			sb.append(",");
		}
		// drop the trailing separator
		sb.setLength(sb.length() - 1);
		sb.append("]]");

		return sb.toString();
	}

}
