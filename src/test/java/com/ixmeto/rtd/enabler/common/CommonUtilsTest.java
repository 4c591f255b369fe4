/*
 * Checks utility classes with small inline inputs and exact expected results. The tests cover bit
 * tests and unsigned conversion in ByteUtils, reading byte ranges that span a list of sectors,
 * turning a three-byte DTS into a formatted date, TLV parsing, and APDU construction. Reads beyond
 * the available bytes must throw IndexOutOfBoundsException rather than return short data.
 */
package com.ixmeto.rtd.enabler.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixmeto.rtd.enabler.common.tlv.TlvNode;
import com.ixmeto.rtd.enabler.common.tlv.TlvParser;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class CommonUtilsTest {

	@Test
	public void bitsCountFromTheLeastSignificantWithoutSignExtension() {
		// Bit 7 is the top bit of a byte, and bit 8 lies beyond it, so the same byte tests false
		// there; a short does have a bit 8.
		assertTrue(ByteUtils.isBitSet((byte) 0x80, 7));
		assertFalse(ByteUtils.isBitSet((byte) 0x80, 8));
		assertTrue(ByteUtils.isBitSet((short) 0x0100, 8));
		// b2s gives the unsigned value: byte 200 is -56 as a signed Java byte but comes back as
		// 200.
		assertEquals(200, ByteUtils.b2s((byte) 200));
		assertEquals("0AFF", ByteUtils.byteArrayToString(new byte[] { 0x0A, (byte) 0xFF }));
	}

	@Test
	public void concatReadsAcrossSectorsAndRefusesShortData() {
		List<byte[]> sectors = Arrays.asList(new byte[] { 1, 2 }, new byte[] { 3, 4 });
		// The two sectors read as one run 1, 2, 3, 4. Offset 1 with length 2 gives 2, 3, and the
		// two-argument form reads from the offset to the end, so offset 3 gives just 4. Offset 3
		// with length 2 runs past the end and throws.
		assertArrayEquals(new byte[] { 2, 3 }, ByteUtils.concat(1, 2, sectors));
		assertArrayEquals(new byte[] { 4 }, ByteUtils.concat(3, sectors));
		try {
			ByteUtils.concat(3, 2, sectors);
			throw new AssertionError("read past the sectors");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void dtsCountsTwoMinuteUnitsFromTheBaseDate() {
		Calendar c = CalendarUtils.byteArrayToDTS(new byte[] { 0, 0x02, (byte) 0xD1 }, 0);
		assertEquals("1997-01-02T00:02:00", CalendarUtils.getRTDSFormattedDateWithTime(c));
	}

	@Test
	public void tlvParsesNestedBlocksLongLengthsAndPadding() {
		// The inner value is 130 bytes and starts with a block of tag C3 holding the single byte
		// 5.
		byte[] value = new byte[130];
		value[0] = (byte) 0xC3;
		value[1] = 1;
		value[2] = 5;
		byte[] bytes = new byte[134];
		// A zero byte comes before the tag; 0x81 then says one length byte follows, and that byte
		// gives the 130-byte length, too large for the short form.
		bytes[0] = 0;
		bytes[1] = (byte) 0xA5;
		bytes[2] = (byte) 0x81;
		bytes[3] = (byte) 130;
		System.arraycopy(value, 0, bytes, 4, 130);
		List<TlvNode> nodes = new TlvParser().parse(bytes, 0);
		assertEquals(1, nodes.size());
		assertEquals((byte) 0xA5, nodes.get(0).getTag());
		assertEquals(5, nodes.get(0).asBlocks().get(0).asByte());
		try {
			// Tag C0 declares 4 bytes but only one follows, so the parser must throw instead of
			// reading past the array.
			new TlvParser().parse(new byte[] { (byte) 0xC0, 4, 1 }, 0);
			throw new AssertionError("object past the end accepted");
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void apduCarriesLcDataAndLe() {
		// Without data the command is the four header bytes plus a trailing zero. With data it is
		// the header, Lc 1, the data byte 7, then Le.
		assertArrayEquals(new byte[] { 0, (byte) 0xB0, (byte) 0x81, 0, 0 },
				APDUUtils.constructAPDU((byte) 0, (byte) 0xB0, (byte) 0x81, (byte) 0, null));
		assertArrayEquals(new byte[] { (byte) 0x90, (byte) 0xBD, 0, 0, 1, 7, 0 },
				APDUUtils.constructAPDU((byte) 0x90, (byte) 0xBD, (byte) 0, (byte) 0, new byte[] { 7 }, (byte) 0));
	}
}
