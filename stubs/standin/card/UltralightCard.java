// Stands in for an ITSO CMD4 card (Mifare Ultralight; no device can be had here): 16 pages of 4
// bytes; READ gives 4 pages, rolling over from page 15 to page 0.
package standin.card;

import android.nfc.tech.MifareUltralight;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;

/**
 * Image lines, after {@code kind CMD4} and {@code uid} (7 bytes):
 * <pre>
 * page &lt;n&gt; &lt;hex&gt;   bytes from page n on (4 per page)
 * </pre>
 */
final class UltralightCard extends StandInCard {

	private final byte[] memory = new byte[64];

	UltralightCard(byte[] uid) {
		super(uid);
	}

	@Override
	void line(String[] w) {
		byte[] b = hex(w[2]);
		System.arraycopy(b, 0, memory, Integer.parseInt(w[1]) * 4, b.length);
	}

	@Override
	int[] techs() {
		return new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT };
	}

	@Override
	Bundle[] extras() {
		Bundle ul = new Bundle();
		ul.putBoolean(MifareUltralight.EXTRA_IS_UL_C, false);
		return new Bundle[] { nfcA(0x00, 0x44, 0x00), ul };
	}

	@Override
	synchronized byte[] answer(byte[] frame) throws IOException {
		int page = frame[1] & 0xFF;
		if (frame[0] != 0x30 || page > 15) {
			throw new IOException("Transceive failed");
		}
		byte[] r = new byte[16];
		for (int i = 0; i < 16; i++) {
			r[i] = memory[(page * 4 + i) % 64];
		}
		return r;
	}
}
