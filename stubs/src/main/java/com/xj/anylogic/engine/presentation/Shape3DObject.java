/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

/** Marker only: its presence tells the library that 3D shapes are available. */
public final class Shape3DObject {
	private Shape3DObject() {
	}
}
