package com.ixmeto.rtd.enabler.types.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;

/**
 * Compact shell of a CMD4 (Ultralight) card: 3 bytes holding the last six digits of the ISSN as
 * BCD, high nibble first. The rest of the ISRN is fixed: IIN 633597 (ITSO), OID 0000, a leading 0
 * digit of the ISSN and check digit 0. Example: 12 34 56 gives ISRN 633597000001234560. The card
 * holds one 44-byte sector and one directory entry.
 */
public class ITSOShellCMD4 extends ITSOShell {

	private static final long serialVersionUID = 1L;

	public ITSOShellCMD4(byte[] shell) throws IndexOutOfBoundsException {
		// an all-zero header: a compact shell without MCRN
		header = new Header(new byte[Header.HEADER_LEN], 0);
		iin = "633597";
		oid = "0000";
		issn = "0" + ByteUtils.byteArrayToString(shell, 0, 3);
		isrnCheckDigit = "0";
		sectorSize = 44;
		numSectors = 1;
		numDirEntries = 1;
		fullShell = shell.clone();
	}
}
