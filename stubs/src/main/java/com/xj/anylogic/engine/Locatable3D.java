/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

/** An object with a place in space. */
public interface Locatable3D extends Locatable2D {
	double getZ();

	double getZOffset();
}
