// Stands in for an ITSO CMD3 card (Mifare Classic 4K; no device can be had here): 40 sectors,
// 0-31 of 4 blocks and 32-39 of 16, each ending in its trailer; AUTH with key A opens a sector,
// READ gives a block of the open sector.
package standin.card;

import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import java.io.IOException;
import java.util.Arrays;

/**
 * Image lines, after {@code kind CMD3} and {@code uid} (4 bytes):
 * <pre>
 * keyA &lt;12 hex digits&gt;   key A of every sector
 * sector &lt;n&gt; &lt;hex&gt;       the data blocks of physical sector n (48 or 240 bytes; the rest zero)
 * </pre>
 */
final class ClassicCard extends StandInCard {

	private final byte[][] blocks = new byte[256][16];
	private byte[] keyA = new byte[6];
	private int openSector = -1;

	ClassicCard(byte[] uid) {
		super(uid);
	}

	static int firstBlock(int sector) {
		return sector < 32 ? sector * 4 : 128 + (sector - 32) * 16;
	}

	static int sectorOf(int block) {
		return block < 128 ? block / 4 : 32 + (block - 128) / 16;
	}

	@Override
	void line(String[] w) {
		if (w[0].equals("keyA")) {
			keyA = hex(w[1]);
		} else {
			byte[] b = hex(w[2]);
			int first = firstBlock(Integer.parseInt(w[1]));
			for (int i = 0; i < b.length; i += 16) {
				blocks[first + i / 16] = Arrays.copyOfRange(b, i, i + 16);
			}
		}
	}

	@Override
	int[] techs() {
		return new int[] { TagTechnology.NFC_A, TagTechnology.MIFARE_CLASSIC };
	}

	@Override
	Bundle[] extras() {
		return new Bundle[] { nfcA(0x18, 0x02, 0x00), new Bundle() };
	}

	@Override
	synchronized byte[] answer(byte[] frame) throws IOException {
		int block = frame[1] & 0xFF;
		int sector = sectorOf(block);
		boolean trailer = block == firstBlock(sector) + (sector < 32 ? 3 : 15);
		if (frame[0] == 0x60 && Arrays.equals(Arrays.copyOfRange(frame, 6, 12), keyA)) {
			openSector = sector;
			return new byte[0];
		}
		if (frame[0] == 0x30 && sector == openSector) {
			// a trailer reads with its keys hidden and the transport access bits
			return trailer ? new byte[] { 0, 0, 0, 0, 0, 0, (byte) 0xFF, 0x07, (byte) 0x80, 0x69, 0, 0, 0, 0, 0, 0 }
					: blocks[block].clone();
		}
		openSector = -1;
		throw new IOException("Transceive failed");
	}
}
