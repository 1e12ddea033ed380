/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * A function given by a table of arguments and values: linear interpolation between them, and a
 * custom value outside the arguments' range.
 */
public class TableFunction implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int INTERPOLATION_LINEAR = 1;
	public static final int OUTOFRANGE_CUSTOM = 4;
	private final double[] arguments;
	private final double[] values;
	private final double outOfRangeValue;

	public TableFunction(double[] arguments, double[] values, int interpolation, int order, int outOfRange, double outOfRangeValue) {
		this.arguments = arguments.clone();
		this.values = values.clone();
		this.outOfRangeValue = outOfRangeValue;
	}

	public double get(double x) {
		int n = arguments.length;
		if (!(x >= arguments[0] && x <= arguments[n - 1])) {
			return outOfRangeValue;
		}
		int i = 1;
		while (i < n - 1 && x > arguments[i]) {
			i++;
		}
		double x0 = arguments[i - 1], x1 = arguments[i];
		return values[i - 1] + (x - x0) / (x1 - x0) * (values[i] - values[i - 1]);
	}
}
