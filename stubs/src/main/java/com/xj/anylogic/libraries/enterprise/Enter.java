/* Stand-in of the host entity-flow library (stubs/): not the real library, only what the road traffic library calls. */
package com.xj.anylogic.libraries.enterprise;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.Engine;

/** Brings entities into the process: take calls onEnter, then sends the entity out. */
public class Enter<T extends Entity> extends Agent {
	private static final long serialVersionUID = 1L;
	public OutPortPush out = new OutPortPush(this);

	public Enter(Engine engine, Agent owner, AgentList<? extends Enter<T>> population) {
		super(engine, owner, population);
	}

	public void take(T entity) {
		onEnter(entity);
		out.take(entity);
	}

	public void onEnter(T entity) {
	}
}
