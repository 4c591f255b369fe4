package com.ixmeto.rtd.enabler.types.itso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Class CyclicLog.
 */
public class CyclicLog implements Product {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The dir entry. */
	private final LogDirEntry logDirEntry;

	/** The records. */
	private final List<TransientTicketRecord> records;

	/**
	 * Instantiates a new cyclic log.
	 * 
	 * @param dirEntry the dir entry
	 * @param cyclicLogRecords the cyclic log records
	 */
	public CyclicLog(LogDirEntry dirEntry, List<byte[]> cyclicLogRecords) {
		this.logDirEntry = dirEntry;

		// The list keeps one slot per input record, so an index here matches the record's position
		// in the log.
		records = new ArrayList<TransientTicketRecord>(cyclicLogRecords.size());
		for (byte[] data : cyclicLogRecords) {
			try {
				// an all-zero record is empty and stored as null
				TransientTicketRecord rec = null;
				// An empty data array also leaves rec null.
				for (byte b : data) {
					if (b != 0) {
						rec = new TransientTicketRecord(dirEntry, data);
						break;
					}
				}
				records.add(rec);
			} catch (IndexOutOfBoundsException iobe) {
				// A record too short to parse still takes a null slot, keeping later positions
				// aligned.
				records.add(null);
			}
		}
	}

	/**
	 * Gets the dir entry.
	 * 
	 * @return the dir entry
	 */
	@Override
	public LogDirEntry getDirEntry() {
		return logDirEntry;
	}

	/**
	 * Gets the transient ticket records.
	 * 
	 * @return the transient ticket records
	 */
	public List<TransientTicketRecord> getTransientTicketRecords() {
		return Collections.unmodifiableList(records);
	}

	/**
	 * Gets the current record.
	 * 
	 * @return the current record {@link TransientTicketRecord}
	 */
	public TransientTicketRecord getCurrentRecord() {
		// Outside normal mode, or with no records, there is no current record.
		if (logDirEntry.isNormalMode() && records.size() > 0) {
			// the record offset points past the most recently written record
			int offset = (logDirEntry.getRecordOffset() - 1 + records.size()) % records.size();
			// May be null when that slot was empty or unparsable.
			return records.get(offset);
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "CyclicLog [dirEntry=" + logDirEntry + ", records=" + records
				+ "]";
	}

}
