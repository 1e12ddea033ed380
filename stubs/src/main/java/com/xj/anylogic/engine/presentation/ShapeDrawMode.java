/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

/** Whether a shape is drawn in 2D only or in 2D and 3D. */
public enum ShapeDrawMode {
	SHAPE_DRAW_2D, SHAPE_DRAW_2D3D;

	public boolean has3D() {
		return this == SHAPE_DRAW_2D3D;
	}
}
