package com.ixmeto.rtd.enabler.types.itso.ipe;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.itso.CyclicLog;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.LogDirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;

import java.util.List;

/**
 * Builds the product of a directory entry from its sectors, given in chain order. A log entry
 * gives a {@link CyclicLog} with one record per sector. An IPE entry is parsed by its TYP from the
 * joined sectors: 22, 23, 24, 27, 28 and 29 have their own class, other types give an
 * {@link UnsupportedIPE}, and an IPE whose bytes cannot be parsed gives a {@link CorruptIPE}.
 */
public final class ProductFactory {

	private ProductFactory() {
	}

	public static Product createProduct(DirEntry entry, List<byte[]> sectors) {
		if (entry instanceof LogDirEntry) {
			return new CyclicLog((LogDirEntry) entry, sectors);
		}
		IPEDirEntry ipeEntry = (IPEDirEntry) entry;
		try {
			byte[] data = ByteUtils.concat(0, sectors);
			switch (ipeEntry.getTYP()) {
				case 22 :
					return new Type22(ipeEntry, data, 0);
				case 23 :
					return new Type23(ipeEntry, data, 0);
				case 24 :
					return new Type24(ipeEntry, data, 0);
				case 27 :
					return new Type27(ipeEntry, data, 0);
				case 28 :
					return new Type28(ipeEntry, data, 0);
				case 29 :
					return new Type29(ipeEntry, data, 0);
				default :
					return new UnsupportedIPE(ipeEntry, sectors);
			}
		} catch (RuntimeException e) {
			return new CorruptIPE(ipeEntry, sectors);
		}
	}
}
