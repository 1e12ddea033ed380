/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A port of an agent. Ports are joined by connections (connect) and mappings (map): an entity
 * sent out of a port goes to the first port connected to it, or, with none, out of the port that
 * maps it; an entity arriving at a port goes on into the port it maps, or is accepted there.
 */
public class Port<I, O> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Agent owner;
	private final List<Port<?, ?>> connections = new ArrayList<>();
	private Port<?, ?> inner;
	private Port<?, ?> outer;
	private int count;

	public Port(Agent owner) {
		this.owner = owner;
	}

	public Agent getOwner() {
		return owner;
	}

	public void connect(Port<?, ?> other) {
		connections.add(other);
		other.connections.add(this);
	}

	/** Makes this port stand outside the inner port: what the inner port sends leaves through this one, what arrives here goes on into it. */
	public void map(Port<?, ?> innerPort) {
		inner = innerPort;
		innerPort.outer = this;
	}

	/** Sends the entity on; false if nothing takes it. */
	protected boolean send(Object entity) {
		count++;
		if (!connections.isEmpty()) {
			connections.get(0).receive(entity);
			return true;
		}
		return outer != null && outer.send(entity);
	}

	protected void receive(Object entity) {
		count++;
		if (inner != null) {
			inner.receive(entity);
		} else {
			accept(entity);
		}
	}

	/** An entity has arrived at this port and goes no further. */
	protected void accept(Object entity) {
		owner.error("An entity has arrived at port " + owner.getNameOf(this) + ", which does not take entities");
	}

	/** How many entities have passed this port. */
	public int count() {
		return count;
	}

	public void onDestroy() {
		connections.clear();
	}

	public String toString() {
		return Integer.toString(count);
	}
}
