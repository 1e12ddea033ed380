/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Agent;

/** The window the presentation is drawn in; a plain stand-in that opens no inspect or browser windows. */
public class Panel {
	/** Opens an inspect window on the agent's element of that name, at (x, y). */
	public void addInspect(double x, double y, Agent agent, String name) {
	}

	/** Opens an inspect window of the given kind on the agent's element of that name, at (x, y). */
	public void addInspect_xjal(double x, double y, Agent agent, String name, int kind) {
	}

	/** Opens the agent browser on the agent's element of that name, at (x, y). */
	public void browseAgent_xjal(double x, double y, Agent agent, String name) {
	}
}
