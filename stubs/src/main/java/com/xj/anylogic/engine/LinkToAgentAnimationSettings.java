/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

/** How links between agents are drawn. */
public interface LinkToAgentAnimationSettings {
}
