/* Stand-in of the host entity-flow library (stubs/): not the real library, only what the road traffic library calls. */
package com.xj.anylogic.libraries.enterprise;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.Port;

import java.util.ArrayDeque;

/** An input port that queues the arriving entities and wakes its owner's condition events. */
public class InPort extends Port<Entity, Entity> {
	private static final long serialVersionUID = 1L;
	private final ArrayDeque<Entity> waiting = new ArrayDeque<>();

	public InPort(Agent owner) {
		super(owner);
	}

	protected void accept(Object entity) {
		waiting.add((Entity) entity);
		getOwner().onChange();
	}

	public boolean isEntityReady() {
		return !waiting.isEmpty();
	}

	/** Takes the first waiting entity; null if none. */
	public Entity getEntity() {
		return waiting.poll();
	}

	/** The host lists registered ports for inspection; there is no such list here. */
	public void register() {
	}

	public void unregister() {
	}
}
