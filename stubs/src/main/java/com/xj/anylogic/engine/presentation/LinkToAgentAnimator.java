/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.LinkToAgentCollection;

/** Draws the links between agents; a plain stand-in that draws none. */
public class LinkToAgentAnimator {
	public void drawLink(Agent agent, LinkToAgentCollection<?, ?> links, boolean first, boolean second) {
	}
}
