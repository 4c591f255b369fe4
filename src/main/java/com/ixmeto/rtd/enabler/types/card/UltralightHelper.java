package com.ixmeto.rtd.enabler.types.card;

import com.ixmeto.rtd.enabler.types.RTDEException;

import android.nfc.tech.MifareUltralight;

import java.io.IOException;

/**
 * Reads pages of a Mifare Ultralight card through Android's MifareUltralight.
 */
public class UltralightHelper extends CardHelper {

	private final MifareUltralight ultralight;

	public UltralightHelper(MifareUltralight ultralight) {
		super(ultralight);
		this.ultralight = ultralight;
	}

	/**
	 * The 16 bytes of the four pages from the given one on.
	 */
	public byte[] readPages(int page) throws RTDEException {
		try {
			return ultralight.readPages(page);
		} catch (IOException e) {
			throw notPresent(e);
		}
	}
}
