/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import java.awt.BasicStroke;
import java.awt.Stroke;

public final class UtilitiesDrawing {
	private static final Stroke DEFAULT_STROKE = new BasicStroke(1);

	private UtilitiesDrawing() {
	}

	/** A solid stroke one unit wide. */
	public static Stroke getDefaultStroke() {
		return DEFAULT_STROKE;
	}
}
