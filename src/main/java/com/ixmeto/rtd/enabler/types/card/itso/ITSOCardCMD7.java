package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.common.APDUUtils;
import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUHelper;
import com.ixmeto.rtd.enabler.types.card.APDUResponse;
import com.ixmeto.rtd.enabler.types.itso.Directory;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Class that manages Mifare DESFire cards as CMD7 ITSO cards. Also provides
 * some functions for interacting with special aspects of DESFire cards.
 * 
 */
public final class ITSOCardCMD7 extends ITSOCard {

	private final Logger logger = Logger.getLogger(ITSOCardCMD7.class.getName());

	/**
	 * Select the ITSO application (DESFire native command 5A wrapped in an ISO
	 * APDU).
	 */
	private final byte[] selectAppApdu = {(byte) 0x90, (byte) 0x5A, 0, 0, 0x03, (byte) 0x16, 0x02, (byte) 0xA0, 0};

	/**
	 * Read Data of file 0F, which holds the shell.
	 */
	private final byte[] readDataApdu = {(byte) 0x90, (byte) 0xBD, 0, 0, 0x07, (byte) 0x0F, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Get Version to extract MID.
	 */
	private final byte[] getVersionApdu = {(byte) 0x90, (byte) 0x60, 0, 0, 0};

	/**
	 * For fetching additional frames, but we also have to overwrite the response
	 * so it's available in the same call.
	 */
	private final byte[] additionalFrameApdu = {(byte) 0x90, (byte) 0xAF, 0, 0, 0};

	/**
	 * Authenticate with key 01.
	 */
	private final byte[] authenticateApdu = {(byte) 0x90, 0x0A, 0, 0, 0x01, 0x01, 0};

	private ITSOShell shell = null;
	private String mid = null;
	private Directory directory = null;

	public ITSOCardCMD7(final APDUHelper apduHelper, final String timeStamp) throws RTDEException {
		super(apduHelper, timeStamp);

		logger.info("Checking if card is CMD7 (DESFire)...");
		refreshCard();
		logger.info("Card is CMD7.");
	}

	/**
	 * DESFire SW1, SW2 meaning that more frames follow.
	 */
	public static final APDUResponse.SWBytes DESFIRE_ADDITIONAL_FRAMES = new APDUResponse.SWBytes((byte) 0x91,
			(byte) 0xAF);

	/**
	 * DESFire SW1, SW2 meaning that the operation succeeded.
	 */
	public static final APDUResponse.SWBytes DESFIRE_OK = new APDUResponse.SWBytes((byte) 0x91, (byte) 0x00);

	/**
	 * DESFire SW1, SW2 meaning that the name or ID provided did not match.
	 */
	public static final APDUResponse.SWBytes DESFIRE_APP_NOT_FOUND = new APDUResponse.SWBytes((byte) 0x91,
			(byte) 0xA0);

	/**
	 * DESFire SW1, SW2 for a command aborted.
	 */
	public static final APDUResponse.SWBytes DESFIRE_COMMAND_ABORTED = new APDUResponse.SWBytes((byte) 0x91,
			(byte) 0xCA);

	public static final APDUResponse.SWBytes DESFIRE_NO_CHANGES = new APDUResponse.SWBytes((byte) 0x91,
			(byte) 0x0C);

	@Override
	public final APDUResponse sendAPDU(final byte[] apdu) throws RTDEException {
		APDUResponse r = super.sendAPDU(apdu);
		// Only reads (0xBD) and the getVersionApdu array itself, matched by reference rather than
		// content, gather additional frames. Each frame's bytes are appended and the last frame's
		// status is kept. The authenticate command is left alone, so its 91 AF challenge status
		// survives.
		if (apdu[1] == (byte) 0xBD || apdu.equals(getVersionApdu)) {
			while (r.swBytes.equals(DESFIRE_ADDITIONAL_FRAMES)) {
				final APDUResponse next = super.sendAPDU(additionalFrameApdu);
				final byte[] b = Arrays.copyOf(r.bytes, r.bytes.length + next.bytes.length);
				System.arraycopy(next.bytes, 0, b, r.bytes.length, next.bytes.length);
				r = new APDUResponse(b, next.swBytes);
			}
		}
		// An aborted reply causes the whole original command to be resent recursively, once per
		// aborted reply.
		if (r.swBytes.equals(DESFIRE_COMMAND_ABORTED)) {
			logger.finer("Last APDU aborted a transaction, resending");
			r = sendAPDU(apdu);
		}
		return r;
	}

	@Override
	public final boolean validateResponse(final APDUResponse apdu) {
		// Only 91 00 counts; 91 AF and ISO 90 00 are both rejected.
		return DESFIRE_OK.equals(apdu.swBytes);
	}

	@Override
	public final byte[] readSector(final int sector) throws RTDEException {
		// & binds before ^, so the file ID is the low nibble inverted: sector 0 reads file 0F (the
		// shell file), sector 1 file 0E, sector 15 file 00, and sector 16 wraps back to 0F.
		final byte fid = (byte) (sector & 0xF ^ 0xF);
		// Zero offset and zero length ask DESFire for the whole file; the 0xBD code makes sendAPDU
		// gather every frame.
		final byte[] readApdu = APDUUtils.constructAPDU((byte) 0x90, (byte) 0xBD, (byte) 0, (byte) 0, new byte[] {fid,
				(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0}, (byte) 0);
		logger.finer("Reading sector " + sector + " (FID " + fid + ")");
		APDUResponse r = sendAPDU(readApdu);
		logger.finer("Read sector " + sector);
		if (!validateResponse(r)) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW), "Failed to read sector " + sector
					+ ", SW: " + r.swBytes);
		}
		return r.bytes;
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
		return mid;
	}

	@Override
	public final ITSOCardType getCardType() {
		return ITSOCardType.CMD7;
	}

	@Override
	public final String generateStartMessage(final int round, final String transactionId,
			final String ctnToActivate) throws RTDEException {
		// Needs loadCard to have run, since the shell and MID come from it. Output is the base
		// message, then shell hex, MID and the authentication challenge, separated by commas.
		final StringBuilder s = new StringBuilder(super.generateStartMessage(round, transactionId, ctnToActivate));
		s.append(ByteUtils.byteArrayToString(getShellHeader().getFullShell()));
		s.append(',');
		s.append(getVersion());
		s.append(',');

		// select the ITSO application and request an authentication challenge
		APDUResponse[] responses = sendAPDUs(selectAppApdu, authenticateApdu);

		// the challenge comes back with the additional frames status (91, AF)
		if (!validateResponse(responses[0]) || !responses[1].swBytes.equals(DESFIRE_ADDITIONAL_FRAMES)) {
			// The challenge arrives with 91 AF rather than 91 00, so validateResponse cannot be
			// used on the second reply.
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
					"failed to get Challenge response from DESFire card, SWs: " + responses[0].swBytes + ", "
							+ responses[1].swBytes);
		}
		s.append(ByteUtils.byteArrayToString(responses[1].bytes));
		return s.toString();
	}

	@Override
	public final void loadCard() throws RTDEException {
		super.loadCard();
		// The select must come first, because the read of file 0F and the later sector reads
		// address files inside the ITSO application.
		APDUResponse[] responses = sendAPDUs(selectAppApdu, readDataApdu, getVersionApdu);
		if (!validateResponses(responses)) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
					"Failed to select ITSO and read shell and MID for DESFire card, SWs: " + responses[0].swBytes
							+ ", " + responses[1].swBytes + ", " + responses[2].swBytes);
		}
		try {
			// If we haven't errored yet, we should be on the ITSO folder now
			shell = new ITSOShell(responses[1].bytes, 0);
		}
		catch (final IndexOutOfBoundsException ioob) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
					"Failed to parse shell for DESFire", ioob);
		}

		try {
			directory = new Directory(getShellHeader(),
					readSector(getShellHeader().getNumSectors() - 1), 0, true);
			directory.setShellBlocked(getShellHeader());
		}
		catch (final IndexOutOfBoundsException ioob) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
					"Failed to parse directory file for DESFire", ioob);
		}

		try {
			final String s = ByteUtils.byteArrayToString(responses[2].bytes);
			// Characters 28 to 41 of the gathered GetVersion hex are prefixed with "00" to form
			// the MID; a shorter response throws and becomes ERROR_CM_UNSUPPORTED.
			mid = "00" + s.substring(28, 42);
		}
		catch (final IndexOutOfBoundsException ioob) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED),
					"Failed to parse MID for DESFire", ioob);
		}
	}
}
