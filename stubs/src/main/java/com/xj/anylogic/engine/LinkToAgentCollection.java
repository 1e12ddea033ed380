/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

/** A collection of links from an agent to other agents. */
public interface LinkToAgentCollection<O extends Agent, T extends Agent> {
}
