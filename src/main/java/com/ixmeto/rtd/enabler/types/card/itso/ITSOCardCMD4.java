/*
 * Reads a Mifare Ultralight card through an UltralightHelper and presents it as a CMD4 ITSO card.
 * loadCard cuts one page read into the shell and directory objects that the getters return.
 * readSector assembles a fixed 44-byte sector image from four page reads. Parse failures surface
 * as RTDEException with ERROR_CM_UNSUPPORTED.
 */
package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.UltralightHelper;
import com.ixmeto.rtd.enabler.types.itso.Directory;
import com.ixmeto.rtd.enabler.types.itso.DirectoryCMD4;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;
import com.ixmeto.rtd.enabler.types.itso.ITSOShellCMD4;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Class that handles Mifare Ultra Light as CMD4 cards.
 * 
 */
public final class ITSOCardCMD4 extends ITSOCard {

	private static final Logger logger = Logger.getLogger(ITSOCardCMD4.class.getName());

	private ITSOShell shell = null;
	private Directory directory = null;

	/**
	 * UltralightHelper utility object to make reading and writing Ultralight simpler.
	 */
	private final UltralightHelper helper;

	public ITSOCardCMD4(final UltralightHelper ultralightHelper, final String timeStamp) throws RTDEException {
		super(ultralightHelper, timeStamp);
		helper = ultralightHelper;

		logger.info("Checking if card is CMD4 (Mifare Ultra Light)...");
		// "Card is CMD4." is logged only if refreshCard returns without throwing, so a failed
		// check aborts construction.
		refreshCard();
		logger.info("Card is CMD4.");
	}

	@Override
	public final ITSOCardType getCardType() {
		return ITSOCardType.CMD4;
	}

	@Override
	public final void loadCard() throws RTDEException {
		super.loadCard();
		// One read starting at page 6 feeds both parsers: bytes 0 to 2 go to the shell and bytes 3
		// to 7 to the directory, which is given offset 0.
		byte[] pages = helper.readPages(6);
		try {
			shell = new ITSOShellCMD4(Arrays.copyOfRange(pages, 0, 3));
		}
		catch (final IndexOutOfBoundsException ioob) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
					"Failed to parse shell for Mifare Ultralight", ioob);
		}
		try {
			directory = new DirectoryCMD4(Arrays.copyOfRange(pages, 3, 8), 0);
		}
		catch (final IndexOutOfBoundsException ioob) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
					"Failed to parse directory for Mifare Ultralight", ioob);
		}
	}

	@Override
	public final byte[] readSector(final int s) throws RTDEException {
		/*
		 * Pieces the 44 byte ITSO sector together from several Ultralight page
		 * reads.
		 */
		ByteArrayOutputStream b = new ByteArrayOutputStream(44);
		// Page 3 is read once and split: its bytes 4 to 11 go second and bytes 0 to 3 go last. The
		// total is 16 + 8 + 8 + 8 + 4 = 44 bytes.
		final byte[] page3 = helper.readPages(3);

		b.write(helper.readPages(10), 0, 16);
		b.write(page3, 4, 8);
		b.write(helper.readPages(8), 0, 8);
		b.write(helper.readPages(14), 0, 8);
		b.write(page3, 0, 4);
		return b.toByteArray();
	}

	@Override
	public final int getSectorSize(final int s) {
		// This must match the 44 bytes that readSector assembles.
		return 44;
	}

	@Override
	public final Directory getDirFile() {
		return directory;
	}

	@Override
	public final ITSOShell getShellHeader() {
		return shell;
	}

	@Override
	public final String getVersion() {
		return ByteUtils.byteArrayToString(serialNumber);
	}
}
