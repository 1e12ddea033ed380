/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import java.awt.Paint;
import java.awt.geom.Ellipse2D;

/** An ellipse centred at (x, y) with radii radiusX and radiusY. */
public class ShapeOval extends OutlinedShape {
	private double radiusX, radiusY;

	private static final long serialVersionUID = 1L;

	public ShapeOval() {
	}

	public ShapeOval(ShapeDrawMode drawMode, boolean selectable, double x, double y, double z, double rotation, Paint lineColor, Paint fillColor,
			double radiusX, double radiusY, double zHeight, double lineWidth, LineStyle lineStyle) {
		super(drawMode, x, y, z, rotation, lineColor, fillColor, zHeight, lineWidth, lineStyle);
		this.radiusX = radiusX;
		this.radiusY = radiusY;
	}

	/** The 2D form: no z nor height. */
	public ShapeOval(boolean selectable, double x, double y, double rotation, Paint lineColor, Paint fillColor,
			double radiusX, double radiusY, double lineWidth, LineStyle lineStyle) {
		this(ShapeDrawMode.SHAPE_DRAW_2D, selectable, x, y, 0, rotation, lineColor, fillColor, radiusX, radiusY, 0, lineWidth, lineStyle);
	}

	@Override
	java.awt.Shape outline() {
		return new Ellipse2D.Double(-radiusX, -radiusY, 2 * radiusX, 2 * radiusY);
	}

	public void setRadius(double radius) {
		radiusX = radius;
		radiusY = radius;
	}
}
