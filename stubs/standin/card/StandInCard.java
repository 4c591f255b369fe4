// Stands in for an ITSO card held to the phone (no NFC device can be had here): a card in memory,
// loaded from a plain text image, that answers the reader's commands the way its kind of chip does.
package standin.card;

import com.ixmeto.rtd.enabler.common.ByteUtils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;
import android.os.Bundle;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNfcAdapter;

import okio.ByteString;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in card. Image files are text: '#' starts a comment, the first lines say
 * {@code kind CMD2|CMD3|CMD4|CMD7} and {@code uid <hex>}, the rest are the kind's lines (see the
 * subclasses). {@link #tap(Context)} brings the card into the field of the NFC adapter (reader mode
 * gets the tag), {@link #remove()} takes it away: every later command fails with TagLostException.
 * {@link ShadowTagTechnology} routes the commands of Android's IsoDep, MifareClassic and
 * MifareUltralight to the card whose UID the tag carries.
 */
public abstract class StandInCard {

	private static final Map<String, StandInCard> CARDS = new HashMap<>();

	final byte[] uid;
	private volatile boolean removed;

	StandInCard(byte[] uid) {
		this.uid = uid;
	}

	/**
	 * Loads an image file, for example {@code stubs/cards/cmd2.txt}, and keeps the card under its UID.
	 */
	public static StandInCard load(String file) {
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(file));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		StandInCard card = null;
		String kind = null;
		for (String line : lines) {
			String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
			if (w[0].isEmpty()) {
				continue;
			}
			if (w[0].equals("kind")) {
				kind = w[1];
			} else if (w[0].equals("uid")) {
				byte[] uid = hex(w[1]);
				card = kind.equals("CMD2") ? new IsoCard(uid) : kind.equals("CMD7") ? new DesfireCard(uid)
						: kind.equals("CMD3") ? new ClassicCard(uid) : new UltralightCard(uid);
			} else {
				card.line(w);
			}
		}
		synchronized (CARDS) {
			CARDS.put(ByteUtils.byteArrayToString(card.uid), card);
		}
		return card;
	}

	static StandInCard of(Tag tag) {
		synchronized (CARDS) {
			return CARDS.get(ByteUtils.byteArrayToString(tag.getId()));
		}
	}

	/**
	 * Takes one line of the image, split into words.
	 */
	abstract void line(String[] words);

	/**
	 * Answers one command frame (an APDU for IsoDep cards, a raw frame for Mifare ones).
	 */
	abstract byte[] answer(byte[] command) throws IOException;

	/** The tag technologies and their extras, NfcA first. */
	abstract int[] techs();

	abstract Bundle[] extras();

	final byte[] transceive(byte[] command) throws IOException {
		checkPresent();
		return answer(command);
	}

	final void checkPresent() throws TagLostException {
		if (removed) {
			throw new TagLostException("Tag was lost.");
		}
	}

	/**
	 * The tag Android would deliver for this card.
	 */
	public Tag tag() {
		return Tag.createMockTag(uid, techs(), extras(), 0);
	}

	/**
	 * Brings the card into the field: the adapter's reader mode callback gets its tag, on this thread.
	 */
	public void tap(Context context) {
		removed = false;
		Shadows.shadowOf(NfcAdapter.getDefaultAdapter(context)).dispatchTagDiscovered(tag());
	}

	/**
	 * Takes the card out of the field.
	 */
	public void remove() {
		removed = true;
	}

	/**
	 * Gives the device an NFC adapter that is switched on.
	 */
	public static void enableNfc(Context context) {
		Shadows.shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		Shadows.shadowOf(NfcAdapter.getDefaultAdapter(context)).setEnabled(true);
	}

	static Bundle nfcA(int sak, int atqa0, int atqa1) {
		Bundle b = new Bundle();
		b.putShort(NfcA.EXTRA_SAK, (short) sak);
		b.putByteArray(NfcA.EXTRA_ATQA, new byte[] { (byte) atqa0, (byte) atqa1 });
		return b;
	}

	static byte[] hex(String s) {
		return ByteString.decodeHex(s).toByteArray();
	}

	/** Data followed by the two status bytes. */
	static byte[] reply(byte[] data, int sw) {
		byte[] r = new byte[data.length + 2];
		System.arraycopy(data, 0, r, 0, data.length);
		r[data.length] = (byte) (sw >> 8);
		r[data.length + 1] = (byte) sw;
		return r;
	}
}
