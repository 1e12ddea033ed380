/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

/** An object with a place on the plane. */
public interface Locatable2D {
}
