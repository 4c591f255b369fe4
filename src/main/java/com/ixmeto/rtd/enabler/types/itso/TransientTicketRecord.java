/*
 * Keeps one record of a cyclic log as a private copy of its bytes, with the log's directory entry
 * used to label it when printed.
 */
package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;

/**
 * One record of a {@link CyclicLog}, kept as its raw bytes.
 */
public class TransientTicketRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private final LogDirEntry dirEntry;
	private final byte[] data;

	public TransientTicketRecord(LogDirEntry dirEntry, byte[] data) {
		this.dirEntry = dirEntry;
		// Cloning means later writes to the caller's buffer cannot change this record.
		this.data = data.clone();
	}

	@Override
	public String toString() {
		return "TransientTicketRecord [entry=" + dirEntry.getIndex() + ", data=0x"
				+ ByteUtils.byteArrayToString(data) + "]";
	}
}
