package com.ixmeto.rtd.enabler.types.card;

import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;

import android.nfc.tech.TagTechnology;

import java.io.IOException;

/**
 * Base of the helpers that wrap one of Android's tag technologies for the ITSO card classes. A
 * failed exchange means the card has left the field: it becomes ERROR_CM_NOT_PRESENT.
 */
public abstract class CardHelper {

	private final TagTechnology tech;

	CardHelper(TagTechnology tech) {
		this.tech = tech;
	}

	/**
	 * The tag's UID as the reader saw it.
	 */
	public byte[] getId() {
		return tech.getTag().getId();
	}

	/**
	 * Opens the connection unless it is open already.
	 */
	public void connect() throws RTDEException {
		try {
			if (!tech.isConnected()) {
				tech.connect();
			}
		} catch (IOException e) {
			throw notPresent(e);
		}
	}

	static RTDEException notPresent(IOException e) {
		return new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_NOT_PRESENT), "Card not present: " + e, e);
	}
}
