/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import java.awt.Paint;
import java.awt.geom.Line2D;

/** A straight line from (x, y, z) to (x + dx, y + dy, z + dz). */
public class ShapeLine extends OutlinedShape {
	private double dx, dy, dz;

	private static final long serialVersionUID = 1L;

	public ShapeLine() {
	}

	public ShapeLine(ShapeDrawMode drawMode, boolean selectable, double x, double y, double z, Paint color, double dx, double dy, double dz,
			double lineWidth, double zHeight, LineStyle lineStyle) {
		super(drawMode, x, y, z, 0, color, null, zHeight, lineWidth, lineStyle);
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
	}

	@Override
	java.awt.Shape outline() {
		return new Line2D.Double(0, 0, dx, dy);
	}

	public void setColor(Paint color) {
		setLineColor(color);
	}

	public double getDx() {
		return dx;
	}

	public double getDy() {
		return dy;
	}

	public double getDz() {
		return dz;
	}

	public void setDx(double dx) {
		this.dx = dx;
	}

	public void setDy(double dy) {
		this.dy = dy;
	}

	public void setDz(double dz) {
		this.dz = dz;
	}

	/** The length in the plane (z left out). */
	public double getLength() {
		return Math.hypot(dx, dy);
	}

	public double getEndX() {
		return getX() + dx;
	}

	public double getEndY() {
		return getY() + dy;
	}

	public void setEndX(double endX) {
		dx = endX - getX();
	}

	public void setEndY(double endY) {
		dy = endY - getY();
	}
}
