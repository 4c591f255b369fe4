package com.ixmeto.rtd.enabler.types.card.itso;

import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.Outcome;
import com.ixmeto.rtd.enabler.types.RTDEException;
import com.ixmeto.rtd.enabler.types.card.APDUHelper;
import com.ixmeto.rtd.enabler.types.card.APDUResponse;
import com.ixmeto.rtd.enabler.types.card.CardHelper;
import com.ixmeto.rtd.enabler.types.card.CardInformation;
import com.ixmeto.rtd.enabler.types.itso.DirEntry;
import com.ixmeto.rtd.enabler.types.itso.Directory;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;

import java.util.List;

/**
 * An ITSO card in the field, read through one of the helpers. Subclass constructors call
 * refreshCard, which connects, then runs loadCard (serial number, and whatever a kind reads first)
 * and loadCardStructure (shell and directory where a kind reads them there). Sector numbers are the
 * ITSO ones: 0 holds the shell, the directory sits in the last ones.
 */
public abstract class ITSOCard implements CardInformation {

	/**
	 * The status word of a successful ISO 7816 command.
	 */
	private static final APDUResponse.SWBytes SW_OK = new APDUResponse.SWBytes((byte) 0x90, (byte) 0x00);

	/**
	 * The UID of the card as the reader saw it; set by loadCard.
	 */
	protected byte[] serialNumber;

	private final CardHelper helper;
	private final String timeStamp;

	/**
	 * @param helper    the helper of the card's technology
	 * @param timeStamp when the card was detected, as the RTD messages write dates
	 */
	protected ITSOCard(CardHelper helper, String timeStamp) {
		this.helper = helper;
		this.timeStamp = timeStamp;
	}

	/**
	 * Reads the card anew: serial number, shell and directory.
	 */
	public final void refreshCard() throws RTDEException {
		helper.connect();
		loadCard();
		loadCardStructure();
	}

	public void loadCard() throws RTDEException {
		serialNumber = helper.getId();
	}

	public void loadCardStructure() throws RTDEException {
	}

	/**
	 * Sends one APDU. Only cards read through an APDUHelper take APDUs.
	 */
	public APDUResponse sendAPDU(byte[] apdu) throws RTDEException {
		if (!(helper instanceof APDUHelper)) {
			throw new RTDEException(new Outcome(null, Outcome.Code.ERROR_CM_UNSUPPORTED), getCardType() + " cards take no APDUs");
		}
		return ((APDUHelper) helper).transceive(apdu);
	}

	/**
	 * Sends the APDUs in turn, each through sendAPDU, and gives their replies in the same order.
	 */
	public APDUResponse[] sendAPDUs(byte[]... apdus) throws RTDEException {
		APDUResponse[] responses = new APDUResponse[apdus.length];
		for (int i = 0; i < apdus.length; i++) {
			responses[i] = sendAPDU(apdus[i]);
		}
		return responses;
	}

	/**
	 * True when the reply ended with 90 00.
	 */
	public boolean validateResponse(APDUResponse response) {
		return SW_OK.equals(response.swBytes);
	}

	/**
	 * True when validateResponse accepts every reply.
	 */
	public boolean validateResponses(APDUResponse... responses) {
		for (APDUResponse r : responses) {
			if (!validateResponse(r)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Start of the message that opens a download session with the RTD server:
	 * "kind,round,transactionId,ctnToActivate,timeStamp,serial," (serial in hex). Kinds append
	 * their own card data.
	 */
	public String generateStartMessage(int round, String transactionId, String ctnToActivate)
			throws RTDEException {
		return getCardType() + "," + round + "," + transactionId + "," + ctnToActivate + ","
				+ timeStamp + "," + ByteUtils.byteArrayToString(serialNumber) + ",";
	}

	/**
	 * The bytes of an ITSO sector.
	 */
	public abstract byte[] readSector(int sector) throws RTDEException;

	/**
	 * Size in bytes of an ITSO sector, as the shell gives it.
	 */
	public int getSectorSize(int sector) {
		return getShellHeader().getSectorSize();
	}

	public abstract Directory getDirFile();

	public abstract String getVersion();

	@Override
	public List<DirEntry> getIPEHeaderList() {
		return getDirFile().getDirEntries();
	}
}
