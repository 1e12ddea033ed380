/* Stand-in of the host entity-flow library (stubs/): not the real library, only what the road traffic library calls. */
package com.xj.anylogic.libraries.enterprise;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.Engine;

/** Takes entities out of the process: its in port calls onExit for each arriving entity. */
public class Exit<T extends Entity> extends Agent {
	private static final long serialVersionUID = 1L;
	public InPort in = new InPort(this) {
		private static final long serialVersionUID = 1L;

		@SuppressWarnings("unchecked")
		protected void accept(Object entity) {
			onExit((T) entity);
		}
	};

	public Exit(Engine engine, Agent owner, AgentList<? extends Exit<T>> population) {
		super(engine, owner, population);
	}

	public void onExit(T entity) {
	}
}
