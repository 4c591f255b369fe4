package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.MifareClassicHelper;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;

import java.util.Arrays;

/**
 * Encapsulates shared methods between Mifare Classic cards, mostly just
 * reading the card and getting serial numbers.
 * 
 */
abstract class ITSOCardMifareClassic extends ITSOCard {
	/**
	 * Key A used to authenticate sectors.
	 */
	private static final byte[] keyA = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

	private ITSOShell shell;
	private String version = "";
	/**
	 * -1 means no sector is authenticated yet; readSector only re-authenticates when the sector
	 * changes.
	 */
	private int authenticatedSector = -1;

	/**
	 * A MifareHelper for this object to obtain features.
	 */
	private final MifareClassicHelper helper;

	public ITSOCardMifareClassic(final MifareClassicHelper mifareHelper, final String timeStamp) throws RTDEException {
		super(mifareHelper, timeStamp);
		helper = mifareHelper;
	}

	@Override
	public final ITSOShell getShellHeader() {
		return shell;
	}

	@Override
	public final String getVersion() {
		return version;
	}

	@Override
	public void loadCard() throws RTDEException {
		super.loadCard();
		final byte[] sector0 = readSector(0);

		/*
		 * The serial number is the first four bytes of sector 0 in reverse order,
		 * padded with leading zeros to eight bytes.
		 */
		final byte[] serialBytes =
				new byte[] {0, 0, 0, 0, sector0[3], sector0[2], sector0[1], sector0[0]};
		// For example, a block starting 11 22 33 44 gives serial bytes 00 00 00 00 44 33 22 11.
		version = ByteUtils.byteArrayToString(serialBytes);

		/*
		 * The Shell is located after the first block of sector 0.
		 */
		final byte[] shellBytes = Arrays.copyOfRange(sector0, 16, sector0.length);
		try {
			shell = new ITSOShell(shellBytes, 0);
		}
		catch (final IndexOutOfBoundsException ioob) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
					"Failed to parse shell for Mifare 4K", ioob);
		}
	}

	@Override
	public byte[] readSector(final int sector) throws RTDEException {
		/*
		 * Sectors below 32 have 4 blocks, later ones 16. The last block of every
		 * sector is the sector trailer and is not read.
		 */
		final byte[][] blocks = new byte[sector < 32 ? 4 - 1 : 16 - 1][];
		final byte[] data = new byte[blocks.length * 16];

		if (authenticatedSector != sector) {
			// A copy is passed so the helper cannot alter the shared key.
			helper.authenticateSectorWithKeyA(keyA.clone(), getFirstBlock(sector));
			authenticatedSector = sector;
		}
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = helper.readBlock(getFirstBlock(sector) + i);
			System.arraycopy(blocks[i], 0, data, i << 4, 16);
		}
		return data;
	}

	/*
	 * Returns the first block of a sector. The first 32 sectors have 4 blocks
	 * each, the sectors after them 16.
	 */
	protected static int getFirstBlock(int sector) {
		int extra = 0;
		// Sector 32 gives 128 either way; sector 33 gives 128 + 16 = 144, and sector 39 gives 128
		// + 7*16 = 240.
		if (sector > 32) {
			final int largeSectors = sector - 32;
			extra = largeSectors * 16;
			sector -= largeSectors;
		}
		return extra + sector * 4;
	}
}
