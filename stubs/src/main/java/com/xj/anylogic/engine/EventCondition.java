/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.io.Serializable;

/**
 * A condition event of an agent: while it is on, its owner's testConditionOf is tested on start,
 * restart and each change of the owner; when true, the owner's executeActionOf runs at the current
 * time and the event waits for the next restart.
 */
public class EventCondition implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Agent owner;
	private boolean on;
	private transient Engine.Entry entry;

	public EventCondition(Agent owner) {
		this.owner = owner;
		owner.conditions.add(this);
	}

	public void start() {
		restart();
	}

	public void restart() {
		on = true;
		onChange();
	}

	/** Tests the condition again. */
	public void onChange() {
		if (on && entry == null && owner.testConditionOf(this)) {
			Engine engine = owner.getEngine();
			entry = engine.schedule(engine.time(), () -> {
				entry = null;
				on = false;
				owner.executeActionOf(this);
			});
		}
	}

	public void reset() {
		on = false;
		if (entry != null) {
			entry.cancelled = true;
			entry = null;
		}
	}

	public void onDestroy() {
		reset();
		owner.conditions.remove(this);
	}
}
