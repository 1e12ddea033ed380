/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Utilities {
	private static final DecimalFormat FORMAT = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US));

	/** The number with at most three decimals, trailing zeros left out: 2.5, 3, 0.333. */
	public static String format(double value) {
		synchronized (FORMAT) {
			return FORMAT.format(value);
		}
	}

	public static String format(int value) {
		return Integer.toString(value);
	}
}
