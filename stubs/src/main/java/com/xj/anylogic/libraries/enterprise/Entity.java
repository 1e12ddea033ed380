/* Stand-in of the host entity-flow library (stubs/): not the real library, only what the road traffic library calls. */
package com.xj.anylogic.libraries.enterprise;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.presentation.Shape;

/** An entity that flows through the blocks of a process. */
public class Entity extends Agent {
	private static final long serialVersionUID = 1L;
	/** The entity's own animation shape, null for none. */
	protected Shape shape;
	private Agent disposedBy;

	public Shape getShape() {
		return shape;
	}

	public void setShape(Shape shape) {
		this.shape = shape;
	}

	/** Called by the block that ends the entity; an entity can be ended once only. */
	public void checkDisposal(Agent block) {
		if (disposedBy != null) {
			throw new RuntimeException("The entity " + this + " has already been disposed in " + disposedBy.getFullName());
		}
		disposedBy = block;
	}
}
