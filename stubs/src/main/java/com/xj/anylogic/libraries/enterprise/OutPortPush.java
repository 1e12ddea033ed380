/* Stand-in of the host entity-flow library (stubs/): not the real library, only what the road traffic library calls. */
package com.xj.anylogic.libraries.enterprise;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.Port;

/** An output port that pushes each entity on to the port it is connected to. */
public class OutPortPush extends Port<Entity, Entity> {
	private static final long serialVersionUID = 1L;

	public OutPortPush(Agent owner) {
		super(owner);
	}

	public void take(Entity entity) {
		if (!send(entity)) {
			getOwner().error("The entity has nowhere to go: port " + getOwner().getNameOf(this) + " is not connected");
		}
	}

	/** True while an entity waits in the port; a push is always taken at once here, so never. */
	public boolean timeViolation() {
		return false;
	}

	/** The host lists registered ports for inspection; there is no such list here. */
	public void register() {
	}

	public void unregister() {
	}
}
