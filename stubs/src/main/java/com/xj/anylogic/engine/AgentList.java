/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.io.Serializable;
import java.util.AbstractList;

/** A population of agents. */
public abstract class AgentList<T extends Agent> extends AbstractList<T> implements Serializable {
	private static final long serialVersionUID = 1L;

	public abstract boolean _add(T agent);

	public abstract boolean _remove(Agent agent);
}
