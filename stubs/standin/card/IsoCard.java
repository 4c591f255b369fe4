// Stands in for an ITSO CMD2 card (a microprocessor card with an ISO 7816-4 file system; no device
// can be had here): SELECT by AID, by FID and by path, READ BINARY and UPDATE BINARY (also by short
// file id), GET CHALLENGE.
package standin.card;

import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Image lines, after {@code kind CMD2} and {@code uid}:
 * <pre>
 * app &lt;DF FID&gt; &lt;AID&gt;              the application DF under the MF, selectable by its AID
 * ef &lt;SFI&gt; &lt;hex&gt;                   an EF in the application DF (e.g. the parameter EF, SFI 0F)
 * sectors &lt;count&gt; &lt;size&gt; &lt;SFI&gt;   DFs 0100, 0101, ... in the application DF, each with one EF
 *                                of size bytes and that SFI (zero filled)
 * sector &lt;n&gt; &lt;hex&gt;                the bytes of sector n's EF (DF 01nn)
 * </pre>
 */
final class IsoCard extends StandInCard {

	/** A DF (with children) or an EF (with data). */
	private static final class Node {
		final int fid;
		final int sfi;
		byte[] aid;
		byte[] data;
		final Node parent;
		final List<Node> children = new ArrayList<>();

		Node(Node parent, int fid, int sfi, byte[] data) {
			this.parent = parent;
			this.fid = fid;
			this.sfi = sfi;
			this.data = data;
			if (parent != null) {
				parent.children.add(this);
			}
		}

		Node child(int fid) {
			for (Node c : children) {
				if (c.fid == fid) {
					return c;
				}
			}
			return null;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	private final Node mf = new Node(null, 0x3F00, 0, null);
	private Node app;
	private Node df = mf;
	private Node ef;

	IsoCard(byte[] uid) {
		super(uid);
	}

	@Override
	void line(String[] w) {
		if (w[0].equals("app")) {
			app = new Node(mf, Integer.parseInt(w[1], 16), 0, null);
			app.aid = hex(w[2]);
		} else if (w[0].equals("ef")) {
			new Node(app, 0, Integer.parseInt(w[1], 16), hex(w[2]));
		} else if (w[0].equals("sectors")) {
			for (int s = 0; s < Integer.parseInt(w[1]); s++) {
				new Node(new Node(app, 0x0100 | s, 0, null), 0, Integer.parseInt(w[3], 16), new byte[Integer.parseInt(w[2])]);
			}
		} else {
			byte[] sector = app.child(0x0100 | Integer.parseInt(w[1])).children.get(0).data;
			byte[] b = hex(w[2]);
			System.arraycopy(b, 0, sector, 0, b.length);
		}
	}

	@Override
	int[] techs() {
		return new int[] { TagTechnology.NFC_A, TagTechnology.ISO_DEP };
	}

	@Override
	Bundle[] extras() {
		return new Bundle[] { nfcA(0x20, 0x04, 0x00), new Bundle() };
	}

	@Override
	synchronized byte[] answer(byte[] apdu) {
		if (apdu[0] != 0) {
			return reply(new byte[0], 0x6E00);
		}
		int p1 = apdu[2] & 0xFF;
		int p2 = apdu[3] & 0xFF;
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
		int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length > 5 + data.length ? apdu[5 + data.length] & 0xFF : 0;
		switch (apdu[1] & 0xFF) {
			case 0xA4:
				return select(p1, data);
			case 0xB0:
			case 0xD6:
				return binary(apdu[1] == (byte) 0xB0, p1, p2, data, le == 0 ? 256 : le);
			case 0x84:
				byte[] challenge = new byte[le == 0 ? 8 : le];
				RANDOM.nextBytes(challenge);
				return reply(challenge, 0x9000);
			default:
				return reply(new byte[0], 0x6D00);
		}
	}

	private byte[] select(int p1, byte[] data) {
		Node found = null;
		if (p1 == 0x04) {
			found = Arrays.equals(data, app.aid) ? app : null;
		} else if (p1 == 0x00 || p1 == 0x08) {
			Node at = p1 == 0x08 ? mf : df;
			for (int i = 0; i + 1 < data.length && at != null; i += 2) {
				int fid = (data[i] & 0xFF) << 8 | data[i + 1] & 0xFF;
				Node next = fid == 0x3F00 ? mf : at.child(fid);
				if (next == null && p1 == 0x00 && at.parent != null) {
					// a sibling of the current DF, or its parent
					next = at.parent.fid == fid ? at.parent : at.parent.child(fid);
				}
				at = next;
			}
			found = at;
		}
		if (found == null) {
			return reply(new byte[0], 0x6A82);
		}
		if (found.data == null) {
			df = found;
			ef = null;
		} else {
			df = found.parent;
			ef = found;
		}
		if (found.aid != null) {
			// FCI: 6F { 84 DF name }
			byte[] fci = new byte[4 + found.aid.length];
			fci[0] = 0x6F;
			fci[1] = (byte) (2 + found.aid.length);
			fci[2] = (byte) 0x84;
			fci[3] = (byte) found.aid.length;
			System.arraycopy(found.aid, 0, fci, 4, found.aid.length);
			return reply(fci, 0x9000);
		}
		return reply(new byte[0], 0x9000);
	}

	private byte[] binary(boolean read, int p1, int p2, byte[] data, int le) {
		int offset = (p1 & 0x7F) << 8 | p2;
		if ((p1 & 0x80) != 0) {
			ef = null;
			for (Node c : df.children) {
				if (c.data != null && c.sfi == (p1 & 0x1F)) {
					ef = c;
				}
			}
			offset = p2;
		}
		if (ef == null) {
			return reply(new byte[0], 0x6A82);
		}
		if (offset > ef.data.length || !read && offset + data.length > ef.data.length) {
			return reply(new byte[0], 0x6B00);
		}
		if (read) {
			return reply(Arrays.copyOfRange(ef.data, offset, Math.min(ef.data.length, offset + le)), 0x9000);
		}
		System.arraycopy(data, 0, ef.data, offset, data.length);
		return reply(new byte[0], 0x9000);
	}
}
