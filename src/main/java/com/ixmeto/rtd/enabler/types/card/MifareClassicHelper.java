package com.ixmeto.rtd.enabler.types.card;

import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;

import android.nfc.tech.MifareClassic;

import java.io.IOException;

/**
 * Reads blocks of a Mifare Classic card through Android's MifareClassic, addressing sectors by
 * block number.
 */
public class MifareClassicHelper extends CardHelper {

	private final MifareClassic mifare;

	public MifareClassicHelper(MifareClassic mifare) {
		super(mifare);
		this.mifare = mifare;
	}

	/**
	 * Authenticates the sector holding the given block with key A. A refused key gives
	 * ERROR_CM_UNSUPPORTED: the card is not one this SDK can read.
	 */
	public void authenticateSectorWithKeyA(byte[] key, int block) throws RTDEException {
		boolean done;
		try {
			done = mifare.authenticateSectorWithKeyA(mifare.blockToSector(block), key);
		} catch (IOException e) {
			throw notPresent(e);
		}
		if (!done) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "Key A refused for block " + block);
		}
	}

	/**
	 * The 16 bytes of a block of the authenticated sector.
	 */
	public byte[] readBlock(int block) throws RTDEException {
		try {
			return mifare.readBlock(block);
		} catch (IOException e) {
			throw notPresent(e);
		}
	}
}
