package com.ixmeto.rtd.enabler.types.itso;

/**
 * Directory of a CMD4 (Ultralight) card: a single 5-byte IPE entry (see {@link IPEDirEntry}) at the
 * given offset, without header, SCT, sequence number or seal. An all-zero entry means no product.
 * The entry has index 0 and, as there is no SCT, is always VALID.
 */
public class DirectoryCMD4 extends Directory {

	private static final long serialVersionUID = 1L;

	public DirectoryCMD4(byte[] dirBytes, int off) throws IndexOutOfBoundsException {
		IPEDirEntry entry = new IPEDirEntry(dirBytes, off, 0);
		boolean empty = true;
		for (int i = off; i < off + 5; i++) {
			empty &= dirBytes[i] == 0;
		}
		if (empty) {
			dirEntries.add(null);
		} else {
			entry.productState = IPEDirEntry.ProductState.VALID;
			dirEntries.add(entry);
		}
	}

	/**
	 * A compact directory has no header bitmap, so it never marks the shell blocked.
	 */
	@Override
	public boolean isShellBlocked() {
		return false;
	}
}
