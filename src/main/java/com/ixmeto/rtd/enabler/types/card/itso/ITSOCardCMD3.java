package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.MifareClassicHelper;
import com.ixmeto.rtd.enabler.types.itso.Directory;

import java.util.logging.Logger;

/**
 * ITSO on Mifare Classic 4K. Sector indexes used here are logical and are translated through
 * sectorMap.
 */
public class ITSOCardCMD3 extends ITSOCardMifareClassic {

	private Logger logger = Logger.getLogger(ITSOCardCMD3.class.getName());
	private Directory directory;

	public ITSOCardCMD3(MifareClassicHelper apduHelper, String timeStamp)
			throws RTDEException {
		super(apduHelper, timeStamp);
		logger.info("Checking if card is CMD3 (Mifare Classic 4K)...");
		// Called after super returns, so this class's field initialisers have run.
		refreshCard();
		logger.info("Card is CMD3.");
	}

	@Override
	public ITSOCardType getCardType() {
		return ITSOCardType.CMD3;
	}

	@Override
	public Directory getDirFile() {
		return directory;
	}

	// Maps a linear sector index used in this class to the physical sector
	private static final int[] sectorMap = new int[] { 16, 1, 17, 18, 19, 20, 21, 22,
			23, 24, 32, 33, 34, 35, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
			15, 25, 26, 27, 28, 29, 30, 31, 36, 37, 38, 39, 0 };

	@Override
	public int getSectorSize(int index) {
		// The data blocks that readSector returns: 3 below physical sector 32, 15 from there on.
		return (sectorMap[index] < 32 ? 4 - 1 : 16 - 1) * 16;
	}

	@Override
	public final void loadCardStructure() throws RTDEException {
		super.loadCardStructure();
		// Read directory files
		byte[] directoryFiles = readSector(38);
		// Split up directory files
		byte[] dirFile1Bytes = new byte[112];
		byte[] dirFile2Bytes = new byte[112];
		// The two 112-byte directory files lie at offsets 0 and 128, so the sector must return at
		// least 240 bytes. These copies sit outside the try, so a short read is not turned into an
		// RTDEException.
		System.arraycopy(directoryFiles, 0, dirFile1Bytes, 0, 112);
		System.arraycopy(directoryFiles, 128, dirFile2Bytes, 0, 112);
		try {
			// Parse basic directory file info
			Directory dirFile1 = new Directory(getShellHeader(), dirFile1Bytes, 0, false);
			Directory dirFile2 = new Directory(getShellHeader(), dirFile2Bytes, 0, false);
			// When neither file is newer, the second one is kept.
			if (dirFile1.isNewerThan(dirFile2)) {
				directory = dirFile1;
			} else {
				directory = dirFile2;
			}
			// Shell is ready, set flags for page write block:
			directory.setShellBlocked(getShellHeader());
		} catch (IndexOutOfBoundsException e) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "Failed to parse directory files for Mifare 4K", e);
		}
	}

	/**
	 * Index must be 0 to 39, the length of sectorMap, or ArrayIndexOutOfBoundsException is thrown.
	 * Index 38 maps to physical sector 39, and index 39 to sector 0.
	 */
	@Override
	public byte[] readSector(int index) throws RTDEException {
		return super.readSector(sectorMap[index]);
	}
}
