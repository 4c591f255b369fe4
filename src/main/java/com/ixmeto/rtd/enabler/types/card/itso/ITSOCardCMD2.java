/*
 * Reads the structure of a microcontroller ITSO card over APDUs and serves its sectors to the
 * shared ITSOCard logic. loadCardStructure selects the application and takes the shell and
 * parameter EF from the returned FCI. If parsing fails it reads either of them directly, then
 * reads the last two sectors as directory files and keeps the newer one. readSector needs paramEF,
 * which loadCardStructure sets, so that method must run before any sector read. currentSector
 * records which sector file is selected on the card, so repeated reads of one sector skip the
 * select.
 */
package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.common.APDUUtils;
import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.common.OtherUtils;
import com.ixmeto.rtd.enabler.common.tlv.TlvParser;
import com.ixmeto.rtd.enabler.common.tlv.TlvNode;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUHelper;
import com.ixmeto.rtd.enabler.types.card.APDUResponse;
import com.ixmeto.rtd.enabler.types.itso.Directory;
import com.ixmeto.rtd.enabler.types.itso.FileControlInfo;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;
import com.ixmeto.rtd.enabler.types.itso.ParameterEF;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

public final class ITSOCardCMD2 extends ITSOCard {

	private final Logger logger = Logger.getLogger(ITSOCardCMD2.class.getName());

	/**
	 * shell, paramEF and directory stay null until loadCardStructure fills them; the getters
	 * return null before then.
	 */
	private ITSOShell shell = null;
	private ParameterEF paramEF = null;
	private Directory directory = null;
	/**
	 * Fixed application SELECT, sent at the start of loadCardStructure and again before the
	 * challenge in generateStartMessage.
	 */
	private static final byte[] selectItsoApdu = new byte[] {
			(byte) 0x00, (byte) 0xA4, (byte) 0x04, (byte) 0x00, (byte) 0x0B,
			(byte) 0xA0, (byte) 0x00, (byte) 0x00, (byte) 0x02, (byte) 0x16,
			(byte) 0x49, (byte) 0x54, (byte) 0x53, (byte) 0x4F, (byte) 0x2D,
			(byte) 0x31, (byte) 0x00 };
	/**
	 * Fixed read sent only when the FCI yielded no parameter EF.
	 */
	private static final byte[] readParamEfApdu = new byte[] { (byte) 0x00,
			(byte) 0xB0, (byte) 0x8F, (byte) 0x00, (byte) 0x00 };

	/**
	 * Challenge command; its response data becomes the last field of the start message.
	 */
	private static final byte[] challengeApdu = new byte[] { 0x00, (byte) 0x84,
			0x00, 0x00, 0x08 };
	/**
	 * Constant returned by getVersion; it is not read from the card.
	 */
	private static final byte[] versionBytes = new byte[] { 0x00, (byte) 0xA5,
			0x5A, (byte) 0xA5, 0x5A, (byte) 0xA5, 0x5A, (byte) 0xA5 };

	/**
	 * Sector whose file is currently selected on the card, or -1 for none, which forces a select
	 * on the next readSector.
	 */
	private int currentSector = -1;

	/**
	 * One parser instance, reused for the FCI and for the fallback parameter EF.
	 */
	private TlvParser fciParser = new TlvParser();

	public ITSOCardCMD2(APDUHelper apduHelper, String timeStamp)
			throws RTDEException {
		super(apduHelper, timeStamp);
		logger.info("Checking if card is CMD2 (Generic uC)...");
		refreshCard();
		logger.info("Card is CMD2");
	}

	@Override
	public final byte[] readSector(int sector) throws RTDEException {
		// Read sector
		APDUResponse r = null;
		// Select only when a different sector is wanted; readSector is the only place that updates
		// currentSector after a select.
		if (currentSector != sector) {
			// First we have to select it
			byte rSFID = 0x01;
			// The file id is rSFID then rRFID: bit 0 of rSFID is always set and the sector's high
			// byte is ORed in. Sector 5 gives 0x01 0x05; sector 0x0203 gives 0x03 0x03.
			rSFID |= (sector & 0xFF00) >> 8;
			byte rRFID = (byte) (sector & 0xFF);

			// Select rDF by path
			if (paramEF.isSelectByPath()) {
				logger.info("Selecting sector " + sector + " by path.");
				// The path is the ITSO DF bytes with the two file id bytes appended, sent in one
				// SELECT with P1 0x08.
				byte[] selectCommand = Arrays.copyOf(paramEF.getITSODF(),
						paramEF.getITSODF().length + 2);
				selectCommand[selectCommand.length - 2] = rSFID;
				selectCommand[selectCommand.length - 1] = rRFID;
				// Send select command
				r = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x00, selectCommand, (byte) 0x00));
				// A failed select throws before currentSector changes, so the next call retries
				// the select.
				if (!validateResponse(r)) {
					throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW), "Failed to select sector " + sector + " by path, SW: " + r.swBytes);
				}
			} else {
				logger.info("Selecting sector " + sector + " by FID.");
				// Select rDF by selecting by FID
				r = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, paramEF.getITSODF(), (byte) 0x00));
				if (!validateResponse(r)) {
					throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW), "Failed to select data file for sector " + sector + " by FID, SW: " + r.swBytes);
				}

				// Select the sector's file by its FID, under the ITSO DF just selected
				r = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x00, (byte) 0x00, new byte[] { rSFID, rRFID }, (byte) 0x00));
				if (!validateResponse(r)) {
					throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW), "Failed to select elementary file for sector " + sector + " by FID, SW: " + r.swBytes);
				}
			}
			// Now we can read the file data
			currentSector = sector;
		}

		// Send read command
		logger.info("Reading sector " + sector);
		// Reads the storage EF through its short FID (ORed with 0x80) from offset 0, within
		// whatever sector file is now selected.
		r = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xB0,
				(byte) (paramEF.getStorageEFShortFID() | 0x80),
				(byte) 0, null));
		logger.info("Read sector " + sector);
		// Check result
		if (!validateResponse(r)) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
					"Failed to read sector " + sector + " for CMD2, SW: "
							+ r.swBytes);
		}
		return r.bytes;

	}

	@Override
	public final void loadCardStructure() throws RTDEException {
		// The parent's structure loading runs before any card-specific command.
		super.loadCardStructure();
		// Check FCI
		APDUResponse fci = sendAPDU(selectItsoApdu);
		if (!validateResponse(fci)) {
			throw new RTDEException(
					new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
					"Unexpected response to SELECT ITSO: " + fci.swBytes);
		}
		// Any exception is caught here. If getITSOShell succeeds but getParameterEF throws, shell
		// stays set and only paramEF is fetched below, because each fallback checks its own field
		// for null.
		try {
			List<TlvNode> tlvList = fciParser.parse(fci.bytes, 0);
			FileControlInfo fileControlInfo = new FileControlInfo(tlvList);
			shell = fileControlInfo.getITSOShell();
			paramEF = fileControlInfo.getParameterEF();
			logger.info("Parsed shell and param EF from FCI");
		} catch (Exception e) {
			// Fall back to reading the shell and param EF directly
			logger.warning("IndexOutOfBoundsException when parsing filecontrolinfo, reading shell and param ef.");
			logger.warning(OtherUtils.getStackTrace(e));
		}
		// Now read the param EF to know where the shell is
		// Check if we already got it
		if (paramEF == null) {
			// Read the param EF
			fci = sendAPDU(readParamEfApdu);
			if (!validateResponses(fci)) {
				throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW), "Invalid SW bytes from CMD2 card when reading param ef, SWs: "
						+ fci.swBytes);
			}
			try {
				List<TlvNode> tlvList = fciParser.parse(fci.bytes, 0);
				paramEF = new ParameterEF(fci.bytes, tlvList);
				logger.info("Retreived param ef");
			} catch (IndexOutOfBoundsException e) {
				throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "Failed to parse param EF", e);
			}
		}

		// Now read the shell
		if (shell == null) {
			// Select directory file
			if (paramEF.isSelectByPath()) {
				// The path ends in 0x01 0x00, the same file id readSector builds for sector 0.
				// currentSector is left unchanged, so a later readSector(0) still selects.
				byte[] selectCommand = Arrays.copyOf(paramEF.getITSODF(), paramEF.getITSODF().length + 2);
				selectCommand[selectCommand.length - 2] = 0x01;
				selectCommand[selectCommand.length - 1] = 0x00;
				// Send select command
				fci = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xA4, (byte) 0x08, (byte) 0x00, selectCommand, (byte) 0x00));
				if (!validateResponse(fci)) {
					throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW),
							"Failed to select ITSO shell DF by path, SW: " + fci.swBytes);
				}
			} else {
				// Select rDF by selecting by FID
				fci = sendAPDU(APDUUtils.constructAPDU((byte) 0x00,
						(byte) 0xA4, (byte) 0x00, (byte) 0x00,
						paramEF.getITSODF(), (byte) 0x00));
				if (!validateResponse(fci)) {
					throw new RTDEException(new Outcome(null,
							Outcome.Code.ERROR_CM_APDU_SW),
							"Failed to select ITSO shell DF by FID, SW: "
									+ fci.swBytes);
				}
			}
			// Read shell bytes
			fci = sendAPDU(APDUUtils.constructAPDU((byte) 0x00, (byte) 0xB0, (byte) (paramEF.getStorageEFShortFID() | 0x80), (byte) 0, null));
			if (!validateResponses(fci)) {
				throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW), "Invalid SW bytes from CMD2 card when reading shell, SWs: " + fci.swBytes);
			}
			// We got the bytes, parse into the class
			try {
				shell = new ITSOShell(fci.bytes, 0);
				logger.info("Retreived shell");
			} catch (IndexOutOfBoundsException e) {
				throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "Failed to parse shell", e);
			}
		}
		// Read both directory files and keep the newer one
		try {
			// The directory files are the last two sectors; with 10 sectors they are sectors 8 and
			// 9. These calls update currentSector.
			Directory directoryFile1 = new Directory(shell, readSector((byte) (shell.getNumSectors() - 2)), 0, false);
			Directory directoryFile2 = new Directory(shell, readSector((byte) (shell.getNumSectors() - 1)), 0, false);
			// When directoryFile1 is not newer, including a tie, directoryFile2 is kept.
			if (directoryFile1.isNewerThan(directoryFile2)) {
				directory = directoryFile1;
			} else {
				directory = directoryFile2;
			}
			directory.setShellBlocked(getShellHeader());
		} catch (IndexOutOfBoundsException e) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), "Failed to parse directories from CMD2 card", e);
		}
	}

	@Override
	public final String generateStartMessage(int round, String transactionId, String ctnToActivate) throws RTDEException {
		// The message is the parent's text followed by the shell, a comma, the parameter EF, a
		// comma and the challenge, each converted with byteArrayToString.
		StringBuilder m = new StringBuilder(super.generateStartMessage(round, transactionId, ctnToActivate));
		// First the shell header info
		m.append(ByteUtils.byteArrayToString(getShellHeader().getFullShell()))
		 .append(",");
		// Then the parameter EF
		m.append(ByteUtils.byteArrayToString(getParamEF().getFullParamEF()))
		 .append(",");

		// Finally our challenge bytes
		APDUResponse r[] = sendAPDUs(new byte[][] { selectItsoApdu, challengeApdu });
		// The application SELECT leaves no sector file selected.
		currentSector = -1;
		// r holds one response per command sent, so r[0] is the SELECT and r[1] the challenge.
		if (!validateResponses(r)) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_APDU_SW), "Failed to get challenge response for CMD2, SW: " + r[0].swBytes + ", "
					+ r[1].swBytes);
		}

		m.append(ByteUtils.byteArrayToString(r[1].bytes));
		return m.toString();
	}

	/**
	 * Null until loadCardStructure has set it.
	 */
	public final ParameterEF getParamEF() {
		return paramEF;
	}

	@Override
	public final Directory getDirFile() {
		return directory;
	}

	@Override
	public final String getVersion() {
		return ByteUtils.byteArrayToString(versionBytes);
	}

	@Override
	public final ITSOShell getShellHeader() {
		return shell;
	}

	@Override
	public final ITSOCardType getCardType() {
		return ITSOCardType.CMD2;
	}

}
