/*
 * Builds products from hex bytes split into 64-byte sectors and checks the fields that
 * ProductFactory and the product classes read from them. ProductFactory.createProduct takes a
 * directory entry and the sector list and picks the class from the entry. Here it gives Type22 and
 * Type23 for the two example entries, UnsupportedIPE for an unknown type, CorruptIPE when the
 * bytes are cut short, and CyclicLog for a log entry. Other tests construct Type24, Type27, Type28
 * and VRDG on hand-set bytes to reach fields that cross byte boundaries. Dates are compared
 * through CalendarUtils or as minute offsets from the ITSO base date.
 */
package com.ixmeto.rtd.enabler.types.itso.ipe;

import static com.ixmeto.rtd.enabler.types.itso.DirectoryTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmeto.rtd.enabler.common.CalendarUtils;
import com.ixmeto.rtd.enabler.types.itso.CyclicLog;
import com.ixmeto.rtd.enabler.types.itso.IPEDirEntry;
import com.ixmeto.rtd.enabler.types.itso.ITSOCodeResolver;
import com.ixmeto.rtd.enabler.types.itso.LOCE;
import com.ixmeto.rtd.enabler.types.itso.LogDirEntry;
import com.ixmeto.rtd.enabler.types.itso.Product;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRDG;
import com.ixmeto.rtd.enabler.types.itso.vrdg.VRType22;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

/**
 * Builds example products from their sectors.
 */
public class ProductFactoryTest {

	static final String TYPE22_FLEXI = "2CA200002A0000009C412C00406DDDB400000102000000004E20300007303031"
			+ "3233010351430002021072001A01020304000005112233445566778830E0C001"
			+ "6DFA1001020304012029DD271BC0026DFFCE01020304021C29DD271D00000000"
			+ "0000000000000000000000001A010203040000051122334455667788";
	/**
	 * Differs from IPE_HEX in TransactionControllerTest in one byte only.
	 */
	static final String TYPE23 = "2C2200002A00002711021C0102000100000009C4100000000000000000303034"
			+ "3536020251430103107200001A010203040000051122334455667788";

	/**
	 * Parses a five-byte directory entry from the start of the bytes; both int arguments are 0 for
	 * every entry here.
	 */
	private static IPEDirEntry entry(String hex) {
		return new IPEDirEntry(hex(hex), 0, 0);
	}

	/** Splits the bytes into 64-byte sectors, the last one zero padded. */
	private static List<byte[]> sectors(String hex) {
		byte[] all = hex(hex);
		List<byte[]> sectors = new ArrayList<byte[]>();
		// For example, 130 bytes give three sectors, the last holding 2 bytes followed by 62
		// zeros.
		for (int i = 0; i < all.length; i += 64) {
			sectors.add(Arrays.copyOfRange(all, i, i + 64));
		}
		return sectors;
	}

	/**
	 * Whole minutes from the ITSO base date to the given moment. For day d at t minutes past
	 * midnight this is d × 1440 + t, the form the assertions below use.
	 */
	private static long minutesAfterBase(Calendar c) {
		return (c.getTimeInMillis() - CalendarUtils.createITSOBaseDate().getTimeInMillis()) / 60000;
	}

	@Test
	public void flexiType22FieldsMatchTheBytes() {
		Type22 p = (Type22) ProductFactory.createProduct(entry("B140006EE0"), sectors(TYPE22_FLEXI));
		assertEquals(5, p.getIPEDirEntry().getPTYP());
		assertEquals(20000, p.getAmountPaid().getAmount());
		assertEquals(ITSOCodeResolver.PaymentMeansCode.CREDIT_CARD, p.getAmountPaid().getMethodOfPayment());
		assertEquals(1, p.getNumAdults());
		assertEquals(2, p.getNumChildren());
		assertEquals(ITSOCodeResolver.AccomodationClassCode.SECOND, p.getClassCode());
		assertEquals(CalendarUtils.createITSODate(10000), p.getIssueDate());
		assertEquals(600, p.getExpiryTime());
		// Validity starts on ITSO day 10000 at minute 360, that is 06:00.
		assertEquals(10000L * 1440 + 360, minutesAfterBase(p.getValidityStartDTS()));
		assertEquals(7, p.getPassDuration());
		assertEquals("3030313233", p.getRouteCode());
		assertEquals(LOCE.LocDefType.FULL_NLC, p.getValidAtOrFrom().getLOCE().getLocDefType());
		assertEquals("514300", p.getValidAtOrFrom().getLOCE().getNLC());
		assertEquals(LOCE.LocDefType.SHORT_NLC, p.getValidTo().getLOCE().getLocDefType());
		assertEquals("1072", p.getValidTo().getLOCE().getNLC());
		assertEquals("01020304", p.getIPEInstanceID().getISAMID());
		assertEquals("000005", p.getIPEInstanceID().getISAMSeqNum());

		// One value record data group holding three records; the record returned as newest has
		// transaction sequence number 2, and the checks on passes, expiries and DTS that follow
		// apply to it.
		assertEquals(1, p.getVRDGs().size());
		assertEquals(3, p.getVRDGs().get(0).getValueRecords().size());
		VRType22 newest = p.getNewestTypedVR();
		assertEquals(2, newest.getTXNSeqNum());
		assertEquals(7, newest.getNumRemainingPasses());
		assertTrue(newest.isStoredPassesEnabled());
		assertEquals(CalendarUtils.createITSODate(10013), newest.getCurrentPassExpiry());
		assertEquals(CalendarUtils.createITSODate(10100), newest.getExpiryDateSP());
		// The newest record's DTS is day 10012 at minute 540, that is 09:00.
		assertEquals(10012L * 1440 + 540, minutesAfterBase(newest.getDTS()));
	}

	@Test
	public void type23FieldsMatchTheBytes() {
		Type23 p = (Type23) ProductFactory.createProduct(entry("B840006EE1"), sectors(TYPE23));
		assertEquals(2500, p.getAmountPaid().getAmount());
		assertEquals(ITSOCodeResolver.PaymentMeansCode.CASH, p.getAmountPaid().getMethodOfPayment());
		assertEquals(2, p.getNumAdults());
		assertEquals(1, p.getNumConcession());
		assertEquals(ITSOCodeResolver.AccomodationClassCode.FIRST, p.getClassCode());
		assertEquals(CalendarUtils.createITSODate(10001), p.getIssueDate());
		assertEquals(540, p.getExpiryTime());
		assertEquals("3030343536", p.getRouteCode());
		assertEquals("5143", p.getOrigin().getLOCE().getNLC());
		assertEquals("107200", p.getDestination().getLOCE().getNLC());
		assertEquals("01020304", p.getIPEInstanceID().getISAMID());
		// These Type23 bytes hold no value record data groups, so the list is empty rather than
		// null.
		assertTrue(p.getVRDGs().isEmpty());
	}

	@Test
	public void unknownTypeIsUnsupportedAndTruncatedBytesAreCorrupt() {
		// TYP 30 with the Type23 bytes: instance ID read at header length * 4
		Product unsupported = ProductFactory.createProduct(entry("F040006EE1"), sectors(TYPE23));
		assertTrue(unsupported instanceof UnsupportedIPE);
		assertEquals("01020304", ((IPE) unsupported).getIPEInstanceID().getISAMID());

		// Forty bytes, less than one sector, cut the Type22 short; the factory returns a
		// CorruptIPE instead of throwing.
		byte[] cut = Arrays.copyOf(hex(TYPE22_FLEXI), 40);
		Product corrupt = ProductFactory.createProduct(entry("B140006EE0"), Arrays.asList(cut));
		assertTrue(corrupt instanceof CorruptIPE);
	}

	@Test
	public void fieldsAcrossByteBoundariesAndUnknownExtension() {
		// amount paid in bytes 5 and 6: 80 00
		byte[] amount = new byte[64];
		amount[5] = (byte) 0x80;
		// Only the top bit of the 16 bits is set, giving 2^15 = 32768; this value only comes out
		// if the two bytes are read unsigned. Type27 and Type28 both read the amount at this
		// position.
		assertEquals(32768, new Type27(entry("D840006EE0"), amount.clone(), 0).getAmountPaid().getAmount());
		assertEquals(32768, new Type28(entry("E040006EE0"), amount.clone(), 0).getAmountPaid().getAmount());

		byte[] t24 = new byte[96];
		t24[0] = 0x40; // header length 16: the instance ID at 64
		t24[11] = 1; // one transfer type, read at 60
		t24[13] = 1; // auto-renew 1.. and outward validity ..1. across bytes 13 to 16
		t24[14] = 0x08;
		t24[15] = 1;
		t24[61] = 2; // number of transfers 2 << 1 | 1
		t24[62] = (byte) 0x80;
		// The array is 96 bytes, longer than one sector, so the instance ID at 64 falls inside it.
		Type24 p = new Type24(entry("C040006EE0"), t24, 0);
		assertEquals(33, p.getAutoRenewTimeAfterExpiry());
		assertEquals(128, p.getOutPeriodValidity());
		// Two shifted left once, with the low bit set from byte 62, gives 2 × 2 + 1 = 5 transfers.
		assertEquals(5, p.getTransfers()[0].getNumTransfers());

		// a VRDG with no value records and an extension of reference number 4
		byte[] vrdg = new byte[24];
		vrdg[0] = 0x04;
		vrdg[1] = 0x10;
		vrdg[2] = 0x40;
		// The VRDG is built directly for type 22 at offset 0; even with no value records, its
		// extension is found and reports reference number 4.
		assertEquals(4, new VRDG(22, 0, vrdg).getVRDGExtension().getVGXRefNum());
	}

	@Test
	public void logEntryGivesCyclicLogWithNewestRecordBeforeTheOffset() {
		LogDirEntry log = new LogDirEntry(hex("8401000000"), 0, 4, 5);
		CyclicLog p = (CyclicLog) ProductFactory.createProduct(log, Arrays.asList(new byte[] { 1 }, new byte[] { 2 }));
		// The record reported as current must be the first of the transient ticket records read
		// from the two one-byte sectors.
		assertEquals(p.getTransientTicketRecords().get(0), p.getCurrentRecord());
	}
}
