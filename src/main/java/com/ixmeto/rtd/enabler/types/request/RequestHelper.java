package com.ixmeto.rtd.enabler.types.request;

import com.ixmeto.rtd.enabler.ConfigManager;

public class RequestHelper {
	/**
	 * Generate a request ID from the device id and the current time
	 *
	 * @return Your request ID
	 */
	public static String generateRequestId() {
		// For example, device "D1" at 1700000000000 ms gives "D1_1700000000000". Two calls in the
		// same millisecond return the same ID.
		return ConfigManager.getInstance().getDeviceId() + "_" + Long.toString(System.currentTimeMillis());
	}
}
