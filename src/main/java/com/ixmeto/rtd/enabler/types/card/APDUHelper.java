/*
 * Wraps IsoDep for APDU exchange: APDUResponse.of splits each raw reply into data and status word,
 * and an I/O failure becomes an ERROR_CM_NOT_PRESENT exception.
 */
package com.ixmeto.rtd.enabler.types.card;

import com.ixmeto.rtd.enabler.types.RTDEException;

import android.nfc.tech.IsoDep;

import java.io.IOException;

/**
 * Sends APDUs to an ISO 14443-4 card through Android's IsoDep.
 */
public class APDUHelper extends CardHelper {

	private final IsoDep isoDep;

	public APDUHelper(IsoDep isoDep) {
		super(isoDep);
		this.isoDep = isoDep;
	}

	/**
	 * IsoDep needs an open connection first; ITSOCard.refreshCard opens it through
	 * CardHelper.connect.
	 */
	public APDUResponse transceive(byte[] apdu) throws RTDEException {
		try {
			return APDUResponse.of(isoDep.transceive(apdu));
		} catch (IOException e) {
			throw notPresent(e);
		}
	}
}
