/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Agent;

/** The window the presentation is drawn in; a plain stand-in that opens no inspect or browser windows. */
public class Panel {
	/** The host opens an inspect window on the agent's element of that name, at (x, y); no window here. */
	public void addInspect(double x, double y, Agent agent, String name) {
	}

	/** The host opens an inspect window of the given kind; no window here. */
	public void addInspect_xjal(double x, double y, Agent agent, String name, int kind) {
	}

	/** The host opens the agent browser; no window here. */
	public void browseAgent_xjal(double x, double y, Agent agent, String name) {
	}
}
