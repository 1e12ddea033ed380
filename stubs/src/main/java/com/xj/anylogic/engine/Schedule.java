/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * Values that change at given model times: value i holds from time i until time i + 1, the last
 * one for ever; before the first time there is no value (null).
 */
public class Schedule<V> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final double[] times;
	private final V[] values;

	public Schedule(double[] times, V[] values) {
		this.times = times.clone();
		this.values = values.clone();
	}

	public V getValue(double time) {
		V value = null;
		for (int i = 0; i < times.length && times[i] <= time; i++) {
			value = values[i];
		}
		return value;
	}

	/** The first time after the given one at which the value changes; infinity if none. */
	public double getNextChangeTime(double time) {
		for (double t : times) {
			if (t > time) {
				return t;
			}
		}
		return Double.POSITIVE_INFINITY;
	}
}
