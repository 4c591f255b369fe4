package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Class that Represents the Key Directory file of the ITSO Shell.
 */
public class Directory implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The Entries in the Key Directory
	 */
	protected List<DirEntry> dirEntries = new ArrayList<DirEntry>();

	/**
	 * The State of each Sector. See to {@link #getSct()} and {@link #getOriginalSCT()} for details.
	 */
	// also see: {@link #expandSct(short, byte[])}.
	private byte[] sct = null;

	/**
	 * The Raw SCT Bytes As Read from the Directory File
	 */
	// Note: Sct values may span byte boundaries.
	private byte[] originalSCT = null;

	/**
	 * The Header of the Key Directory
	 */
	private Header header;
	/**
	 * The Directory Sequence Number
	 */
	private short dirSeqNum = 0;
	/**
	 * The Instance ID of the Key Directory
	 */
	private InstanceID instanceID = null;
	/**
	 * The Seal of this Directory
	 */
	private byte[] seal = null;

	protected Directory() {
	}

	/**
	 * Reads the Key Directory from the given byte array, beginning at the given offset.
	 * @param shell        {@link ITSOShell} object describing the layout of the directory
	 * @param dirBytes     The byte array holding the directory file
	 * @param dirPos       the offset where the Key Directory file begins
	 * @param fixedLogID if true, log entries are created with the fixed value 14, otherwise with their index + 1
	 * @throws IndexOutOfBoundsException
	 */
	public Directory(ITSOShell shell, byte[] dirBytes, int dirPos, boolean fixedLogID) throws IndexOutOfBoundsException {

		// Read order: a 2-byte header, 5-byte IPE entries, then 5-byte log entries, the SCT of
		// sctLen bytes, a 1-byte sequence number, a 5-byte instance ID and an 8-byte seal. Reading
		// past the end of dirBytes throws IndexOutOfBoundsException.
		int ptr = dirPos;
		short sctLen = shell.getSCTLength();
		short numDirEntr = shell.getNumDirEntries();

		// The header must be read first, because getNumLogEntries() uses its bitmap to split IPE
		// entries from log entries.
		this.header = new Header(dirBytes, ptr);
		ptr += Header.HEADER_LEN;

		// read IPE DirEntry Bytes of the given file
		byte[] buff = new byte[5];
		int buffPtr = 0;
		boolean emptyBytes = true;
		int entryIndex = 0;

		short idx = 0;
		while (idx < numDirEntr - getNumLogEntries()) {
			buffPtr = 0;
			emptyBytes = true;
			while (buffPtr < 5) {
				buff[buffPtr] = dirBytes[ptr++];
				if (buff[buffPtr] != 0)
					emptyBytes = false;
				buffPtr++;
			}

			// An all-zero 5-byte slot is stored as null, so the list index stays equal to
			// entryIndex.
			if (emptyBytes == false)
				dirEntries.add(new IPEDirEntry(buff, 0, entryIndex));
			else
				dirEntries.add(null);

			entryIndex++;

			idx++;
		}
		while (idx < numDirEntr) {
			// read the Bytes for the Log DirEntries
			buffPtr = 0;
			emptyBytes = true;

			while (buffPtr < 5) {
				buff[buffPtr] = dirBytes[ptr++];
				if (buff[buffPtr] != 0)
					emptyBytes = false;
				buffPtr++;
			}

			if (emptyBytes == false) {
				if (fixedLogID == true) {
					// With fixedLogID every log entry gets 14; otherwise an entry at entryIndex
					// 6 gets 7.
					dirEntries.add(new LogDirEntry(buff, 0, entryIndex, 14));
				} else
					dirEntries.add(new LogDirEntry(buff, 0, entryIndex, entryIndex + 1));
			} else
				dirEntries.add(null);

			entryIndex++;
			idx++;
		}
		originalSCT = new byte[sctLen];
		for (buffPtr = 0; buffPtr < sctLen; originalSCT[buffPtr++] = dirBytes[ptr++]);

		sct = expandSct(shell.getNumSectors(), originalSCT);

		this.dirSeqNum = ByteUtils.b2s(dirBytes[ptr++]);

		this.instanceID = new InstanceID(ptr, dirBytes);
		ptr += InstanceID.PARSED_LENGTH;

		// read seal
		this.seal = Arrays.copyOfRange(dirBytes, ptr, ptr + 8);

		// set the Product State of each IPE entry
		for (entryIndex = 0; entryIndex < numDirEntr - getNumLogEntries(); entryIndex++) {
			// get entry in the list
			IPEDirEntry ipeEntry = (IPEDirEntry) getDirEntry(entryIndex);
			// check if entry is not null
			if (ipeEntry != null) {
				// without SCT values the state is unused
				if (sct.length > 0) {
					// SCT values are 1-based sector references. A value from 1 to numSectors - 3
					// points to sct[value - 1], and the loop bound keeps that index in range. The
					// chain ends as VALID on numSectors - 1 and as BLOCKED on numSectors - 2. It
					// ends as UNUSED on 0, a negative byte or a cycle. Example with 16
					// sectors: sct[0] = 3 and sct[2] = 15 give VALID.
					byte state = sct[entryIndex];
					// follow the chain of states
					int steps = 0;
					while (state > 0 && state < shell.getNumSectors() - 2
							// stop when a state refers to itself, or after more steps than there
							// are values, as a longer chain has a cycle
							&& state != sct[state - 1] && steps++ < sct.length) {
						state = sct[state - 1];
					}
					if (state == shell.getNumSectors() - 1) {
						ipeEntry.productState = IPEDirEntry.ProductState.VALID;
					} else if (state == shell.getNumSectors() - 2) {
						ipeEntry.productState = IPEDirEntry.ProductState.BLOCKED;
					} else {
						ipeEntry.productState = IPEDirEntry.ProductState.UNUSED;
					}
				} else {
					ipeEntry.productState = IPEDirEntry.ProductState.UNUSED;
				}
			}
		}
	}

	/**
	 * Copies the blocked state of this Directory to the given ITSOShell.
	 */
	public void setShellBlocked(ITSOShell shell) {
		// Overwrites shell.blocked with bit 0 of the header bitmap.
		shell.blocked = isShellBlocked();
	}

	/**
	 * Returns the File Header {@link Header} of the Key Directory
	 * @return
	 */
	public Header getHeader() {
		return this.header;
	}

	/**
	 * Checks if the Shell was blocked
	 * @return true, if the Shell was blocked, or false, otherwise
	 */
	public boolean isShellBlocked() {
		// Bit 0 of the header bitmap marks the shell as blocked.
		return ByteUtils.isBitSet(header.getBitMap(), 0);
	}

	/**
	 * Returns the total number of Log Entries in the key directory.
	 * @return
	 */
	public byte getNumLogEntries() {
		// Bit 1 wins when bits 1 and 2 are both set.
		if (ByteUtils.isBitSet(header.getBitMap(), 1))
			return 1;
		if (ByteUtils.isBitSet(header.getBitMap(), 2))
			return 2;
		return 0;
	}

	/**
	 * Returns a list of the entries in the Key Directory.
	 * @return
	 */
	public List<DirEntry> getDirEntries() {

		// Works on a copy with the null placeholders removed, so positions here differ from the
		// entry indices used by getDirEntry().
		List<DirEntry> entries = new ArrayList<DirEntry>(dirEntries);
		// removes Null Entries
		Iterator<DirEntry> iterator = entries.iterator();

		while (iterator.hasNext())

		{
			if (iterator.next() == null) {
				iterator.remove();
			}
		}

		return entries;
	}

	/**
	 * Gets the specified {@link DirEntry} object from the directory.
	 * @param entryIndex
	 * @return
	 */
	public DirEntry getDirEntry(int entryIndex) {
		// Returns null for an empty slot and throws IndexOutOfBoundsException outside 0 to
		// numDirEntries - 1.
		return dirEntries.get(entryIndex);
	}

	/**
	 * Returns a copy of the expanded SCT, where each byte holds the state of one sector, or null if there is none.
	 * @return
	 */
	public byte[] getSct() {
		if (sct != null)
			return sct.clone();
		return null;
	}

	/**
	 * Returns a copy of the raw SCT as read from the directory file, or null if there is none.
	 * @return
	 */
	public byte[] getOriginalSCT() {
		if (originalSCT != null)
			return originalSCT.clone();
		else
			return null;
	}

	/**
	 * Get the Directory Sequence Number.
	 * @return
	 */
	public short getDirSeqNum() {
		return dirSeqNum;
	}

	/**
	 * @return the Key ID
	 */
	public byte getKID() {
		return instanceID.getKID();
	}

	/**
	 * Get the iteration number of this Instance
	 * @return
	 */
	public byte getIns() {
		return instanceID.getIterationNum();
	}

	/**
	 * Get the ISAM ID of the Instance ID.
	 * @return
	 */
	public String getIsamID() {
		return instanceID.getISAMID();
	}

	public InstanceID getInstanceID() {
		return instanceID;
	}

	/**
	 * Get a copy of the Seal of this Instance, or null if there is none.
	 * @return
	 */
	public byte[] getSeal() {
		if (seal != null)
			return seal.clone();
		return null;
	}

	/**
	 * Unpacks the bit packed SCT into one byte per value. Each value takes the smallest number of bits that can hold
	 * numSectors different values; values may span byte boundaries.
	 * @param numSectors   number of sectors
	 * @param rawSCT   the packed SCT bytes
	 * @return the Expanded SCT holding numSectors - 3 values.
	 */
	private static byte[] expandSct(short numSectors, byte[] rawSCT) {

		// find the number of bits needed for each value
		byte bitsPerDomain = 0;
		int numDomainValues = 0;
		// Finds the smallest width with 2^bits >= numSectors: 13 sectors give 4 bits and 20
		// sectors give 5 bits.
		while (numDomainValues < numSectors) {
			bitsPerDomain++;
			numDomainValues = 1 << bitsPerDomain;
		}
		// Holds one value for every sector but three, so numSectors must be at least 3.
		byte sct[] = new byte[numSectors - 3];

		byte rawPtr = 0;
		byte bitsLeftInRawByte = 8;

		for (int i = 0; i < sct.length; i++) {
			// A value that ends exactly on the byte boundary falls to the else branch, which then
			// takes nothing from the next byte.
			if (bitsLeftInRawByte - bitsPerDomain > 0) {
				// value lies within the current raw byte
				sct[i] = (byte) ((255 & rawSCT[rawPtr]) << (8 - bitsLeftInRawByte));
				sct[i] = (byte) ((255 & sct[i]) >>> (8 - bitsPerDomain));

				bitsLeftInRawByte -= bitsPerDomain;
			} else {
				// value spans into the next raw byte
				byte nextRawPtr = (byte) (rawPtr + 1);
				sct[i] = rawSCT[rawPtr];

				// keep only the bits left in the current byte
				switch (bitsLeftInRawByte) {
					case 7 :
						sct[i] &= 127;
						break;
					case 6 :
						sct[i] &= 63;
						break;
					case 5 :
						sct[i] &= 31;
						break;
					case 4 :
						sct[i] &= 15;
						break;
					case 3 :
						sct[i] &= 7;
						break;
					case 2 :
						sct[i] &= 3;
						break;
					case 1 :
						sct[i] &= 1;
						break;
				}
				sct[i] = (byte) (sct[i] << (bitsPerDomain - bitsLeftInRawByte));
				// The low bits come from this byte and the rest from the top of the next byte.
				// Example with 5 bits, second value: the low 3 bits of byte 0 shifted left by 2,
				// plus the top 2 bits of byte 1, leaving 6 bits. On an exact fit the next byte,
				// which may lie past the end, is not read.
				bitsLeftInRawByte = (byte) (8 - (bitsPerDomain - bitsLeftInRawByte));
				// and append the high bits of the next byte
				if (bitsLeftInRawByte < 8)
					sct[i] += (byte) ((255 & rawSCT[nextRawPtr]) >>> bitsLeftInRawByte);
				rawPtr = nextRawPtr;
			}
		}
		return sct;
	}

	public String toString() {
		StringBuilder s = new StringBuilder();

		s.append("Directory [header=");
		s.append(header);
		s.append(", ");

		if (dirEntries != null) {
			s.append("dirEntries=");
			s.append(getDirEntries());
			s.append(", ");
		}

		if (sct != null && sct.length > 0) {
			s.append("sct=[");
			// The last sector is written after the loop, so no trailing separator appears.
			int i = 0;
			// write out each sector state with its 1-based number
			while (i < sct.length - 1) {
				s.append(i + 1);
				s.append(":");
				s.append(sct[i]);
				s.append(", ");
				i++;
			}
			s.append(sct.length);
			s.append(":");
			s.append(sct[sct.length - 1]);
			s.append("], ");
		}
		s.append("dirSeqNum=");
		s.append(dirSeqNum);
		s.append(", ");

		if (instanceID != null) {
			s.append("instanceID=");
			s.append(instanceID);
			s.append(", ");
		}

		if (seal != null) {
			s.append("seal=0x");
			s.append(ByteUtils.byteArrayToString(seal));
			s.append(", ");
		}
		s.append("isShellBlocked=");
		s.append(isShellBlocked());
		s.append("]");

		return s.toString();
	}

	/**
	 * Method may be used to check Dir versions. Returns true unless the other Directory has a higher dirSeqNum. If
	 * dirSeqNum from this Directory Object is 0 and the other dir file is 255 it is assumed that the Number has rolled
	 * over and this Directory is regarded newer.
	 * @param dir
	 * @return
	 */
	public boolean isNewerThan(Directory dir) {
		// Only 0 against 255 counts as rollover. Equal numbers count as newer, but 1 against 255
		// does not.
		if (dir.dirSeqNum == 255 && dirSeqNum == 0) {
			return true;
		} else {
			return dir.dirSeqNum <= dirSeqNum;
		}
	}
}
