/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.util.PriorityQueue;
import java.util.Random;

/**
 * Discrete-event engine: a time-ordered event queue, the model time and a seeded random number
 * generator. Events due at the same time run in the order they were scheduled.
 */
public class Engine {
	private final PriorityQueue<Entry> queue = new PriorityQueue<>();
	private final Random random;
	private double time;
	private long sequence;

	public Engine() {
		this(1);
	}

	public Engine(long seed) {
		random = new Random(seed);
	}

	public double time() {
		return time;
	}

	public Random getDefaultRandomGenerator() {
		return random;
	}

	/** Schedules the action at the given model time; the entry can be cancelled. */
	Entry schedule(double at, Runnable action) {
		Entry entry = new Entry(Math.max(at, time), sequence++, action);
		queue.add(entry);
		return entry;
	}

	/** Runs the events due up to the stop time, then sets the model time to it. */
	public void run(double stopTime) {
		Entry entry;
		while ((entry = queue.peek()) != null && entry.time <= stopTime) {
			queue.poll();
			if (entry.cancelled) {
				continue;
			}
			time = entry.time;
			entry.action.run();
		}
		time = Math.max(time, stopTime);
	}

	static final class Entry implements Comparable<Entry> {
		final double time;
		final long order;
		final Runnable action;
		boolean cancelled;

		Entry(double time, long order, Runnable action) {
			this.time = time;
			this.order = order;
			this.action = action;
		}

		public int compareTo(Entry other) {
			int c = Double.compare(time, other.time);
			return c != 0 ? c : Long.compare(order, other.order);
		}
	}
}
