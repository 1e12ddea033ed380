/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.util.ArrayList;

/** A population of agents kept in an array list, in the order they were added. */
public class AgentArrayList<T extends Agent> extends AgentList<T> {
	private static final long serialVersionUID = 1L;
	private final ArrayList<T> agents = new ArrayList<>();

	public AgentArrayList(Agent owner) {
	}

	public boolean _add(T agent) {
		return agents.add(agent);
	}

	public boolean _remove(Agent agent) {
		return agents.remove(agent);
	}

	public T get(int index) {
		return agents.get(index);
	}

	public int size() {
		return agents.size();
	}
}
