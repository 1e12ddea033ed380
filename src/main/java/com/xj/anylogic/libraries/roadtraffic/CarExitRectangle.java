/*
 * Rectangle shape that recolours itself from its CarExit's in port count on every dynamic update.
 * It is white until a car has entered, then RoadNetwork.busyLineColor.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.ShapeDrawMode;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Paint;

final class CarExitRectangle extends ShapeRectangle {

	@AnyLogicInternalCodegenAPI
	private static final long serialVersionUID = 766178931935338266L;
	private CarExit exit;

	CarExitRectangle(CarExit exit, final ShapeDrawMode shapeDrawMode, final boolean selectable,
	        final double x, final double y, final double z, final double rotation,
	        final Paint linePaint, final Paint fillPaint, final double width, final double height, final double zHeight,
	        final double lineWidth, final LineStyle lineStyle) {
	    // Forwards draw mode, x, y, fill, size, zHeight and line style. Selectable is always true,
	    // z and rotation 0, line paint null and line width 1, whatever arguments are passed.
	    super(shapeDrawMode, true, x, y, 0.0, 0.0, null, fillPaint, width, height, zHeight, 1.0, lineStyle);
	    this.exit = exit;
	}

	@Override
	public final void updateDynamicProperties(final boolean animEnabled) {
		// The fill is set before the superclass update runs.
		this.setFillColor(exit.in.count() == 0 ? UtilitiesColor.white : RoadNetwork.busyLineColor);
		super.updateDynamicProperties(animEnabled);
	}
}
