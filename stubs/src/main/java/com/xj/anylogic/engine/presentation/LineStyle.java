/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import java.awt.BasicStroke;

/** Line styles of shapes: solid, dotted, dashed. */
public enum LineStyle {
	SOLID(null), DOTTED(new float[] { 1, 2 }), DASHED(new float[] { 6, 4 });

	private final float[] dash;

	LineStyle(float[] dash) {
		this.dash = dash;
	}

	/** A plain stroke of the given width in this style. */
	public BasicStroke stroke(double width) {
		return new BasicStroke((float) width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, dash == null ? null : scaled(width), 0);
	}

	private float[] scaled(double width) {
		float w = (float) Math.max(1, width);
		return new float[] { dash[0] * w, dash[1] * w };
	}
}
