/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * A static timeout event of an agent. Its owner tells its mode, first occurrence and timeout, and
 * runs its action (executeActionOf).
 */
public class EventTimeout implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Agent owner;
	private transient Engine.Entry entry;

	public enum Mode {
		/** Occurs only when restarted by the model. */
		USER,
		/** Occurs once at the first occurrence time. */
		ONCE
	}

	public EventTimeout(Agent owner) {
		this.owner = owner;
	}

	public void start() {
		if (owner.getModeOf(this) == Mode.ONCE) {
			schedule(owner.getFirstOccurrenceTime(this));
		}
	}

	/** Reschedules the event after the timeout its owner evaluates. */
	public void restart() {
		restart(owner.evaluateTimeoutOf(this));
	}

	/** Reschedules the event after the given timeout. */
	public void restart(double timeout) {
		schedule(owner.getEngine().time() + timeout);
	}

	private void schedule(double at) {
		reset();
		entry = owner.getEngine().schedule(at, () -> {
			entry = null;
			owner.executeActionOf(this);
		});
	}

	public void reset() {
		if (entry != null) {
			entry.cancelled = true;
			entry = null;
		}
	}

	public boolean isActive() {
		return entry != null;
	}

	public double getRest() {
		return entry == null ? 0 : entry.time - owner.getEngine().time();
	}

	public void onDestroy() {
		reset();
	}
}
