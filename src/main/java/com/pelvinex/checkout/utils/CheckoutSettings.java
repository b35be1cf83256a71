/*
 * Holds process-wide static checkout settings: an environment config guarded by the class lock, a
 * request code read from that config, a plain state integer, and a routine that builds a string
 * from a byte table.
 */
package com.pelvinex.checkout.utils;

import com.pelvinex.checkout.config.CheckoutInitializer;

public final class CheckoutSettings {
	
	public static int buttonMode = 1;
	public static int modeTwo = 2;
	private static int currentState;

	private static VisaEnvironmentConfig environmentConfig;

	private static final byte[] encodedData = { 81, -51, 110, 21, 11, 58, -41,
			58, -58, 27, 1 };

	public static synchronized VisaEnvironmentConfig getEnvironmentConfig() {
		return environmentConfig;
	}

	/**
	 * Calls CheckoutInitializer.reset() before storing the new options. Both steps run under the
	 * class lock, so getEnvironmentConfig cannot return the new config until the reset has
	 * finished.
	 */
	public static synchronized void setEnvironmentConfig(
			VisaEnvironmentConfig options) {
		CheckoutInitializer.reset();
		environmentConfig = options;
	}

	/**
	 * Builds the string one byte at a time. Each next byte is the previous one minus a table entry
	 * plus 9, and the length, start index and first byte are all derived from the table's last
	 * entry.
	 */
	public static String decodeValue() {
		int seed = encodedData[10] - 1;
		int length = 8 - seed * 3;
		byte[] data = encodedData;
		byte[] decoded = new byte[length];
		int last = length - 1;
		int index = seed * 4 + 4;
		int value = seed * 3 + 103;
		int pos = 0;

		while (true) {
			decoded[pos] = (byte) value;
			if (pos == last) {
				return new String(decoded, 0).intern();
			}
			value = value - data[index] + 9;
			++index;
			++pos;
		}
	}

	/**
	 * Returns 0 while no environment config has been set.
	 */
	public static int getRequestCode() {
		int retVal = 0;

		if (environmentConfig != null) {
			retVal = environmentConfig.getVisaCheckoutRequestCode();
		}

		return retVal;
	}

	public static void setCurrentState(int state) {
		currentState = state;
	}

	public static int getCurrentState() {
		return currentState;
	}

}
