// Stand-in for the RTD server's card side (the real server builds and seals the card commands
// itself): carries out kept requests on the sectors of a CMD2 card read in a download session.
package standin.rtd;

import com.ixmeto.rtd.enabler.common.APDUUtils;
import com.ixmeto.rtd.enabler.common.ByteUtils;
import com.ixmeto.rtd.enabler.types.itso.Directory;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOShell;
import com.ixmeto.rtd.enabler.types.itso.ParameterEF;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.types.itso.ipe.ProductFactory;
import com.ixmeto.rtd.enabler.types.itso.ipe.Type22;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRDG;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRType22;
import com.ixmeto.rtd.enabler.types.response.ResponseMessage.DownloadFailureReason;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

/**
 * The sectors 1..N-1 of a CMD2 card (the data model's layout: shell, directory with
 * SCT, IPEs with VRDGs), the commands that read them the way ITSOCardCMD2.readSector does (SELECT
 * by path or by FID, READ BINARY of the storage EF) and the SELECT + UPDATE BINARY commands that
 * write back what the requests changed: product sectors first, then the new directory into the
 * older of the two directory copies with the next sequence number.
 */
final class CardImage {
	/**
	 * A request that cannot be carried out on this card.
	 */
	static final class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final DownloadFailureReason reason;

		Refused(DownloadFailureReason reason) {
			super(reason.name());
			this.reason = reason;
		}
	}

	private final ITSOShell shell;
	private final ParameterEF paramEF;
	private final int n;
	private final byte[][] sectors;
	private final TreeSet<Integer> changed = new TreeSet<Integer>();
	private byte[] dir;
	private int olderDirSector;
	private boolean dirChanged;

	CardImage(ITSOShell shell, ParameterEF paramEF) {
		this.shell = shell;
		this.paramEF = paramEF;
		this.n = shell.getNumSectors();
		this.sectors = new byte[n][];
	}

	/**
	 * Commands reading sectors 1..N-1; {@link #load} takes the card's answers to them.
	 */
	List<byte[]> readCommands() {
		List<byte[]> cmds = new ArrayList<byte[]>();
		for (int s = 1; s < n; s++) {
			cmds.addAll(select(s));
			cmds.add(APDUUtils.constructAPDU((byte) 0, (byte) 0xB0, (byte) (paramEF.getStorageEFShortFID() | 0x80), (byte) 0, null));
		}
		return cmds;
	}

	/**
	 * @param answers the data of the answers to readCommands, in order
	 */
	void load(List<byte[]> answers) {
		int perSector = answers.size() / (n - 1);
		for (int s = 1; s < n; s++) {
			sectors[s] = answers.get(s * perSector - 1);
		}
		Directory d1 = new Directory(shell, sectors[n - 2], 0, false);
		Directory d2 = new Directory(shell, sectors[n - 1], 0, false);
		// The reader keeps d2 unless d1 is newer, so the new copy goes into the other one.
		boolean firstNewer = d1.isNewerThan(d2);
		dir = (firstNewer ? sectors[n - 2] : sectors[n - 1]).clone();
		olderDirSector = firstNewer ? n - 1 : n - 2;
	}

	/**
	 * Writes the IPE into free sectors (entry slot i starts in sector i+1), chains them in the SCT
	 * as VALID and puts the 5-byte directory entry into the slot.
	 */
	void loadProduct(byte[] entry, byte[] ipe) throws Refused {
		Directory d = directory();
		byte[] sct = d.getSct();
		int size = sectors[1].length;
		int needed = Math.max(1, (ipe.length + size - 1) / size);
		int slot = -1;
		for (int i = 0; i < numIpeEntries(d) && slot < 0; i++) {
			IPEDirEntry e = (IPEDirEntry) d.getDirEntry(i);
			if ((e == null || e.getProductState() == IPEDirEntry.ProductState.UNUSED) && isFree(sct, i + 1)) {
				slot = i;
			}
		}
		List<Integer> chain = new ArrayList<Integer>();
		if (slot >= 0) {
			chain.add(slot + 1);
			for (int s = 1; s <= n - 3 && chain.size() < needed; s++) {
				if (s != slot + 1 && isFree(sct, s)) {
					chain.add(s);
				}
			}
		}
		if (chain.size() < needed) {
			throw new Refused(DownloadFailureReason.NO_FREE_SECTOR);
		}
		for (int j = 0; j < needed; j++) {
			setSector(chain.get(j), Arrays.copyOfRange(ipe, j * size, (j + 1) * size));
			sct[chain.get(j) - 1] = (byte) (j + 1 < needed ? chain.get(j + 1) : n - 1);
		}
		System.arraycopy(entry, 0, dir, 2 + 5 * slot, 5);
		packSct(sct);
	}

	/**
	 * Adds a value record to the VALID flexi product (Type22) whose instance ID gives the
	 * identifier "ISAMID-ISAMSEQNUM": uses passes fewer and, for an activation, today's date and
	 * time as the record's DTS and today as the current pass expiry.
	 */
	void addValueRecord(String identifier, int uses, boolean activate) throws Refused {
		Directory d = directory();
		byte[] sct = d.getSct();
		for (int i = 0; i < numIpeEntries(d); i++) {
			IPEDirEntry e = (IPEDirEntry) d.getDirEntry(i);
			if (e == null || e.getProductState() != IPEDirEntry.ProductState.VALID) {
				continue;
			}
			List<Integer> chain = chain(sct, i + 1);
			List<byte[]> data = new ArrayList<byte[]>();
			for (int s : chain) {
				data.add(sectors[s]);
			}
			Product p = ProductFactory.createProduct(e, data);
			if (!(p instanceof Type22) || ((Type22) p).getVRDGs().isEmpty()) {
				continue;
			}
			Type22 product = (Type22) p;
			if (!identifier.equalsIgnoreCase(product.getIPEInstanceID().getISAMID() + "-" + product.getIPEInstanceID().getISAMSeqNum())) {
				continue;
			}
			VRDG group = product.getVRDGs().get(0);
			VRType22 newest = (VRType22) group.getNewestVR();
			int remaining = newest.getNumRemainingPasses() - uses;
			if (remaining < 0) {
				throw new Refused(DownloadFailureReason.NOT_ENOUGH_USES);
			}
			byte[] all = ByteUtils.concat(0, data);
			int slots = group.getNumSupportedVRs();
			int first = product.getHeader().getLength() * 4 + 16 + 2;
			int from = first + 15 * group.getValueRecords().indexOf(newest);
			int to = first + 15 * ((group.getValueRecords().indexOf(newest) + 1) % slots);
			byte[] vr = Arrays.copyOfRange(all, from, from + 15);
			int seq = (newest.getTXNSeqNum() + 1) & 0xFFF;
			int days = (int) ChronoUnit.DAYS.between(LocalDate.of(1997, 1, 1), LocalDate.now());
			int dts = days * 720 + LocalTime.now().toSecondOfDay() / 120;
			vr[0] = (byte) ((activate ? 12 : 13) << 4 | seq >> 8);
			vr[1] = (byte) seq;
			vr[2] = (byte) (dts >> 16);
			vr[3] = (byte) (dts >> 8);
			vr[4] = (byte) dts;
			vr[9] = (byte) (newest.getActionSeqNum() + 1);
			vr[10] = (byte) (remaining << 2 | vr[10] & 0x03);
			if (activate) {
				vr[13] = (byte) (vr[13] & 0xC0 | days >> 8 & 0x3F);
				vr[14] = (byte) days;
			}
			System.arraycopy(vr, 0, all, to, 15);
			for (int j = 0; j < chain.size(); j++) {
				int size = sectors[chain.get(j)].length;
				setSector(chain.get(j), Arrays.copyOfRange(all, j * size, (j + 1) * size));
			}
			return;
		}
		throw new Refused(DownloadFailureReason.PRODUCT_NOT_FOUND);
	}

	/**
	 * SELECT + UPDATE BINARY for every changed sector, the directory (next sequence number) last.
	 */
	List<byte[]> writeCommands() {
		List<byte[]> cmds = new ArrayList<byte[]>();
		for (int s : changed) {
			cmds.addAll(update(s, sectors[s]));
		}
		if (dirChanged) {
			int seqAt = 2 + 5 * shell.getNumDirEntries() + shell.getSCTLength();
			dir[seqAt]++;
			cmds.addAll(update(olderDirSector, dir));
		}
		return cmds;
	}

	private List<byte[]> update(int sector, byte[] data) {
		List<byte[]> cmds = select(sector);
		cmds.add(APDUUtils.constructAPDU((byte) 0, (byte) 0xD6, (byte) (paramEF.getStorageEFShortFID() | 0x80), (byte) 0, data));
		return cmds;
	}

	/**
	 * The SELECT commands ITSOCardCMD2.readSector sends for a sector.
	 */
	private List<byte[]> select(int sector) {
		byte[] fid = { (byte) (0x01 | (sector & 0xFF00) >> 8), (byte) sector };
		byte[] df = paramEF.getITSODF();
		List<byte[]> cmds = new ArrayList<byte[]>();
		if (paramEF.isSelectByPath()) {
			byte[] path = Arrays.copyOf(df, df.length + 2);
			System.arraycopy(fid, 0, path, df.length, 2);
			cmds.add(APDUUtils.constructAPDU((byte) 0, (byte) 0xA4, (byte) 0x08, (byte) 0, path, (byte) 0));
		} else {
			cmds.add(APDUUtils.constructAPDU((byte) 0, (byte) 0xA4, (byte) 0, (byte) 0, df, (byte) 0));
			cmds.add(APDUUtils.constructAPDU((byte) 0, (byte) 0xA4, (byte) 0, (byte) 0, fid, (byte) 0));
		}
		return cmds;
	}

	private Directory directory() {
		return new Directory(shell, dir, 0, false);
	}

	private int numIpeEntries(Directory d) {
		return shell.getNumDirEntries() - d.getNumLogEntries();
	}

	private void setSector(int s, byte[] data) {
		if (!Arrays.equals(sectors[s], data)) {
			sectors[s] = data;
			changed.add(s);
		}
	}

	/**
	 * A data sector is free when its SCT value is 0 and no chain leads to it.
	 */
	private boolean isFree(byte[] sct, int s) {
		for (byte v : sct) {
			if (v == s) {
				return false;
			}
		}
		return sct[s - 1] == 0;
	}

	private List<Integer> chain(byte[] sct, int s) {
		List<Integer> chain = new ArrayList<Integer>();
		chain.add(s);
		for (int v = sct[s - 1]; v >= 1 && v <= n - 3 && v != s && !chain.contains(v); v = sct[s - 1]) {
			s = v;
			chain.add(s);
		}
		return chain;
	}

	/**
	 * Packs the SCT values (b bits each, 2^b >= N, most significant bit first) into the directory.
	 */
	private void packSct(byte[] sct) {
		int bits = 1;
		while ((1 << bits) < n) {
			bits++;
		}
		int at = 2 + 5 * shell.getNumDirEntries();
		Arrays.fill(dir, at, at + shell.getSCTLength(), (byte) 0);
		for (int i = 0, pos = 0; i < sct.length; i++) {
			for (int b = bits - 1; b >= 0; b--, pos++) {
				if ((sct[i] >> b & 1) != 0) {
					dir[at + pos / 8] |= (byte) (0x80 >> pos % 8);
				}
			}
		}
		dirChanged = true;
	}
}
