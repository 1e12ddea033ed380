/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import java.io.Serializable;

/** The standard links of an agent; the library creates them and links nothing. */
public class LinkToAgentStandardImpl<O extends Agent, T extends Agent> implements LinkToAgentCollection<O, T>, Serializable {
	private static final long serialVersionUID = 1L;

	public LinkToAgentStandardImpl(O owner, LinkToAgentAnimationSettings settings) {
	}
}
