// Stands in for an ITSO CMD7 card (Mifare DESFire; no device can be had here): native commands
// wrapped in ISO 7816 APDUs (CLA 90): Select Application, Read Data and Get Version with additional
// frames, the first step of Authenticate.
package standin.card;

import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

/**
 * Image lines, after {@code kind CMD7} and {@code uid} (7 bytes):
 * <pre>
 * app &lt;AID&gt;                 an application, AID as 6 hex digits (A00216); following lines fill it
 * files &lt;count&gt; &lt;size&gt;      standard data files 00 .. count-1 of size bytes (zero filled)
 * file &lt;FID&gt; &lt;hex&gt;          the bytes of a file
 * </pre>
 */
final class DesfireCard extends StandInCard {

	private static final int OK = 0x9100;
	private static final int MORE = 0x91AF;
	/** Data bytes in one frame of a reply. */
	private static final int FRAME = 59;

	private final Map<Integer, Map<Integer, byte[]>> apps = new HashMap<>();
	private Map<Integer, byte[]> filling;
	private Map<Integer, byte[]> selected;
	private final Deque<byte[]> frames = new ArrayDeque<>();

	DesfireCard(byte[] uid) {
		super(uid);
	}

	@Override
	void line(String[] w) {
		if (w[0].equals("app")) {
			filling = new HashMap<>();
			apps.put(Integer.parseInt(w[1], 16), filling);
		} else if (w[0].equals("files")) {
			for (int f = 0; f < Integer.parseInt(w[1]); f++) {
				filling.put(f, new byte[Integer.parseInt(w[2])]);
			}
		} else {
			byte[] b = hex(w[2]);
			System.arraycopy(b, 0, filling.get(Integer.parseInt(w[1], 16)), 0, b.length);
		}
	}

	@Override
	int[] techs() {
		return new int[] { TagTechnology.NFC_A, TagTechnology.ISO_DEP };
	}

	@Override
	Bundle[] extras() {
		return new Bundle[] { nfcA(0x20, 0x44, 0x03), new Bundle() };
	}

	@Override
	synchronized byte[] answer(byte[] apdu) {
		if (apdu[0] != (byte) 0x90) {
			return reply(new byte[0], 0x6E00);
		}
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
		int command = apdu[1] & 0xFF;
		if (command == 0xAF) {
			return frames.isEmpty() ? reply(new byte[0], 0x91CA) : nextFrame();
		}
		frames.clear();
		switch (command) {
			case 0x5A:
				int aid = (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | data[0] & 0xFF;
				selected = apps.get(aid);
				return reply(new byte[0], selected == null ? 0x91A0 : OK);
			case 0xBD:
				byte[] file = selected == null ? null : selected.get(data[0] & 0xFF);
				if (file == null) {
					return reply(new byte[0], 0x91F0);
				}
				int offset = little(data, 1);
				int length = little(data, 4);
				int end = length == 0 ? file.length : offset + length;
				if (offset > file.length || end > file.length) {
					return reply(new byte[0], 0x91BE);
				}
				byte[] bytes = Arrays.copyOfRange(file, offset, end);
				for (int i = 0; i < bytes.length; i += FRAME) {
					frames.add(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + FRAME)));
				}
				return nextFrame();
			case 0x60:
				frames.add(new byte[] { 0x04, 0x01, 0x01, 0x01, 0x00, 0x18, 0x05 });
				frames.add(new byte[] { 0x04, 0x01, 0x01, 0x01, 0x04, 0x18, 0x05 });
				byte[] production = Arrays.copyOf(uid, 14);
				production[12] = 0x10;
				production[13] = 0x15;
				frames.add(production);
				return nextFrame();
			case 0x0A:
				byte[] challenge = new byte[8];
				new SecureRandom().nextBytes(challenge);
				return reply(challenge, MORE);
			default:
				return reply(new byte[0], 0x911C);
		}
	}

	private byte[] nextFrame() {
		byte[] frame = frames.isEmpty() ? new byte[0] : frames.poll();
		return reply(frame, frames.isEmpty() ? OK : MORE);
	}

	private static int little(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16;
	}
}
