/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import java.awt.geom.Arc2D;

/**
 * An elliptic arc centred at (x, y). Its point at a = angleStart + rotation + t, for t from 0 to angle (radians),
 * is (x + radiusX cos a, y + radiusY sin a) on the screen (y down); dz is the rise from start to end.
 */
public class ShapeArc extends OutlinedShape {
	private double radiusX, radiusY, angleStart, angle, dz;

	private static final long serialVersionUID = 1L;

	public ShapeArc() {
	}

	@Override
	java.awt.Shape outline() {
		// Arc2D counts degrees the other way round (y up), hence the negated angles.
		return new Arc2D.Double(-radiusX, -radiusY, 2 * radiusX, 2 * radiusY, -Math.toDegrees(angleStart), -Math.toDegrees(angle), Arc2D.OPEN);
	}

	public double getRadiusX() {
		return radiusX;
	}

	public double getRadiusY() {
		return radiusY;
	}

	public void setRadius(double radius) {
		radiusX = radius;
		radiusY = radius;
	}

	public double getAngleStart() {
		return angleStart;
	}

	public void setAngleStart(double angleStart) {
		this.angleStart = angleStart;
	}

	public double getAngle() {
		return angle;
	}

	public void setAngle(double angle) {
		this.angle = angle;
	}

	public double getDz() {
		return dz;
	}

	public void setDz(double dz) {
		this.dz = dz;
	}
}
