/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.io.Serializable;

/** A one-off event created at run time: scheduled on creation to occur after its timeout. */
public abstract class DynamicEvent implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Agent agent;
	private transient Engine.Entry entry;

	protected DynamicEvent(Agent owner, double timeout) {
		this.agent = owner;
		Engine engine = owner.getEngine();
		entry = engine.schedule(engine.time() + timeout, () -> {
			entry = null;
			execute();
		});
	}

	/** Called when the event occurs; subclasses call it first, then do their action. */
	public void execute() {
	}

	/** Cancels the event if it is still scheduled. */
	public void reset() {
		if (entry != null) {
			entry.cancelled = true;
			entry = null;
		}
	}

	/** The model time left until the event occurs; 0 once it has occurred or been reset. */
	public double getRest() {
		return entry == null ? 0 : entry.time - agent.getEngine().time();
	}

	public String getName() {
		return getClass().getSimpleName();
	}

	public Agent getAgent() {
		return agent;
	}
}
