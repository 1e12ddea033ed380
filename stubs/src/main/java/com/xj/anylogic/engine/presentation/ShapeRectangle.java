/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import java.awt.Paint;
import java.awt.geom.Rectangle2D;

/** A rectangle with its top left corner at (x, y). */
public class ShapeRectangle extends OutlinedShape {
	private double width, height;

	private static final long serialVersionUID = 1L;

	public ShapeRectangle() {
	}

	public ShapeRectangle(ShapeDrawMode drawMode, boolean selectable, double x, double y, double z, double rotation, Paint lineColor, Paint fillColor,
			double width, double height, double zHeight, double lineWidth, LineStyle lineStyle) {
		super(drawMode, x, y, z, rotation, lineColor, fillColor, zHeight, lineWidth, lineStyle);
		this.width = width;
		this.height = height;
	}

	@Override
	java.awt.Shape outline() {
		return new Rectangle2D.Double(0, 0, width, height);
	}

	public void setWidth(double width) {
		this.width = width;
	}

	public void setHeight(double height) {
		this.height = height;
	}
}
