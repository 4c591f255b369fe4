package com.ixmeto.rtd.enabler.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Date helpers. ITSO dates count days from the ITSO base date, 1 January 1997 00:00. A date-time
 * stamp (DTS) is 3 bytes, a big-endian count of 2-minute units from the base date. The RTD server
 * writes date-times as yyyy-MM-dd'T'HH:mm:ss.
 */
public final class CalendarUtils {

	private static final String RTD_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss";

	private CalendarUtils() {
	}

	public static Calendar createITSOBaseDate() {
		return new GregorianCalendar(1997, Calendar.JANUARY, 1);
	}

	public static Calendar createITSODate(int days) {
		Calendar c = createITSOBaseDate();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	public static Calendar byteArrayToDTS(byte[] bytes, int off) {
		int units = (bytes[off] & 0xFF) << 16 | (bytes[off + 1] & 0xFF) << 8 | bytes[off + 2] & 0xFF;
		Calendar c = createITSOBaseDate();
		c.add(Calendar.MINUTE, units * 2);
		return c;
	}

	public static String getRTDSFormattedDateWithTime(Calendar c) {
		return new SimpleDateFormat(RTD_DATE_TIME, Locale.UK).format(c.getTime());
	}

	public static Calendar parseRTDDateWithTime(String text) throws ParseException {
		if (text == null) {
			throw new ParseException("No date-time", 0);
		}
		Calendar c = Calendar.getInstance();
		c.setTime(new SimpleDateFormat(RTD_DATE_TIME, Locale.UK).parse(text));
		return c;
	}
}
