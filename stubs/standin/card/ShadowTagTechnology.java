// Stands in for the NFC service behind Android's tag technologies (no NFC device can be had here):
// IsoDep, MifareClassic and MifareUltralight all talk to the card through BasicTagTechnology, whose
// connect/close/transceive this shadow routes to the StandInCard the tag belongs to. Android's own
// IsoDep, MifareClassic and MifareUltralight code (authenticate, readBlock, readPages, ...) runs as is.
package standin.card;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.TagTechnology;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/**
 * Shadow of android.nfc.tech.BasicTagTechnology answering from stand-in cards. Registered in
 * src/test/resources/robolectric.properties together with {@link ShadowCardIsoDep}.
 */
@Implements(className = "android.nfc.tech.BasicTagTechnology", isInAndroidSdk = false)
public class ShadowTagTechnology {

	@RealObject
	private Object realTech;
	private boolean connected;

	private Tag tag() {
		return ((TagTechnology) realTech).getTag();
	}

	private StandInCard card() throws TagLostException {
		StandInCard card = StandInCard.of(tag());
		if (card == null) {
			throw new TagLostException("No stand-in card with this UID");
		}
		card.checkPresent();
		return card;
	}

	@Implementation
	protected void connect() throws IOException {
		card();
		if (!tag().setConnectedTechnology(ReflectionHelpers.getField(realTech, "mSelectedTechnology"))) {
			throw new IOException("Only one TagTechnology can be connected at a time.");
		}
		connected = true;
	}

	@Implementation
	protected void reconnect() throws IOException {
		card();
	}

	@Implementation
	protected boolean isConnected() {
		try {
			return connected && card() != null;
		} catch (TagLostException e) {
			return false;
		}
	}

	@Implementation
	protected void close() {
		connected = false;
		tag().setTechnologyDisconnected();
	}

	@Implementation
	protected byte[] transceive(byte[] data, boolean raw) throws IOException {
		if (!connected) {
			throw new IllegalStateException("Call connect() first!");
		}
		return card().transceive(data);
	}
}
