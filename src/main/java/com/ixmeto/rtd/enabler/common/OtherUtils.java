package com.ixmeto.rtd.enabler.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class OtherUtils {

	private OtherUtils() {
	}

	/**
	 * Returns the throwable's stack trace as text, for logging.
	 */
	public static String getStackTrace(Throwable t) {
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
