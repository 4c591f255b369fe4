/*
 * Parses an ITSO shell and a directory file given as hex and checks the entries Directory derives:
 * each IPE entry's product state, the log entry, and the directory sequence number and ISAM ID.
 * The second test changes the directory bytes and the shell's sector count to drive the SCT chain
 * through a cycle, a table filled exactly, and a shell with no table values. The third test uses
 * the CMD4 shell and directory classes, which take shorter input.
 */
package com.ixmeto.rtd.enabler.types.itso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixmeto.rtd.enabler.common.CalendarUtils;

import java.math.BigInteger;
import java.util.List;

import org.junit.Test;

/**
 * Parses an example shell and directory file (16 sectors, 4 IPE entries, 1 log).
 */
public class DirectoryTest {

	static final String SHELL = "18106335970001123456730100002EE0401005070000ABCD";
	static final String DIR = "3020B140006EE0B840006EE1B8C0006EE2B880006EE3840100000"
			+ "09FE0C000F00F00071A010203041122334455667788";

	/**
	 * Prefixes '10' so that BigInteger keeps leading zero bytes and adds no sign byte, then drops
	 * that first byte. For 'B8' the number is 0x10B8, the bytes are 10 B8, and the result is the
	 * single byte B8.
	 */
	public static byte[] hex(String s) {
		byte[] b = new BigInteger("10" + s, 16).toByteArray();
		return java.util.Arrays.copyOfRange(b, 1, b.length);
	}

	@Test
	public void directoryFileGivesEntriesWithTheirStates() {
		// The shell is parsed first because Directory depends on it: the tests below change only
		// the shell's sector count and get different SCT sizes.
		Directory dir = new Directory(new ITSOShell(hex(SHELL), 0), hex(DIR), 0, false);
		List<DirEntry> entries = dir.getDirEntries();
		// Four IPE entries and one log entry, in directory order.
		assertEquals(5, entries.size());

		IPEDirEntry flexi = (IPEDirEntry) entries.get(0);
		assertEquals(22, flexi.getTYP());
		assertEquals(5, flexi.getPTYP());
		assertEquals(1, flexi.getOID());
		assertEquals(CalendarUtils.createITSODate(12000), flexi.getExpiryDate());
		assertEquals(IPEDirEntry.ProductState.VALID, flexi.getProductState());

		IPEDirEntry blocked = (IPEDirEntry) entries.get(2);
		assertEquals(23, blocked.getTYP());
		assertEquals(3, blocked.getPTYP());
		assertEquals(CalendarUtils.createITSODate(12002), blocked.getExpiryDate());
		assertEquals(IPEDirEntry.ProductState.BLOCKED, blocked.getProductState());
		assertEquals(IPEDirEntry.ProductState.VALID, ((IPEDirEntry) entries.get(1)).getProductState());
		assertEquals(IPEDirEntry.ProductState.UNUSED, ((IPEDirEntry) entries.get(3)).getProductState());

		// The log entry comes fifth, at index 4, after the four IPE entries.
		LogDirEntry log = (LogDirEntry) entries.get(4);
		assertEquals(4, log.getIndex());
		assertTrue(log.isNormalMode());
		assertEquals(1, log.getRecordOffset());

		assertEquals(7, dir.getDirSeqNum());
		assertEquals("01020304", dir.getIsamID());
	}

	/**
	 * The timeout turns a chain walk that never stops into a failure instead of a hung run.
	 */
	@Test(timeout = 10000)
	public void sctChainsAndSizes() {
		// a chain that runs in a cycle (1 -> 2 -> 3 -> 2) ends as UNUSED
		Directory cycle = new Directory(new ITSOShell(hex(SHELL), 0), hex(DIR.replace("09FE0C000F", "02320C000F")), 0, false);
		assertEquals(IPEDirEntry.ProductState.UNUSED, ((IPEDirEntry) cycle.getDirEntries().get(0)).getProductState());

		// 13 sectors: ten 4-bit values fill a 5-byte SCT exactly
		ITSOShell shell13 = new ITSOShell(hex(SHELL.replace("401005070000", "400D01050000")), 0);
		Directory tight = new Directory(shell13, hex("3000B840006EE123C0000005071A010203041122334455667788"), 0, false);
		assertEquals(IPEDirEntry.ProductState.VALID, ((IPEDirEntry) tight.getDirEntries().get(0)).getProductState());
		// The last of the ten table values is read in full, so none is cut off at the end of the
		// five bytes.
		assertEquals(5, tight.getSct()[9]);

		// 3 sectors leave no SCT values
		ITSOShell shell3 = new ITSOShell(hex(SHELL.replace("401005070000", "400301000000")), 0);
		Directory none = new Directory(shell3, hex("3000B840006EE1071A010203041122334455667788"), 0, false);
		// With no table values to read, construction still succeeds, and toString still reports
		// the sequence number.
		assertTrue(none.toString().contains("dirSeqNum=7"));
	}

	@Test
	public void compactCmd4ShellAndDirectory() {
		// A three-byte CMD4 shell expands here to a full ISRN with the 633597 prefix, formatted in
		// groups of four digits.
		assertEquals("633597 0000 0123 4560", new ITSOShellCMD4(hex("123456")).getFormattedISRN());
		// DirectoryCMD4 parses entry bytes directly, without a shell.
		IPEDirEntry entry = (IPEDirEntry) new DirectoryCMD4(hex("B840006EE1"), 0).getDirEntries().get(0);
		assertEquals(23, entry.getTYP());
		assertEquals(IPEDirEntry.ProductState.VALID, entry.getProductState());
	}
}
