/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/** Draws another shape at this one's pose: moved to (x, y, z), turned by rotation Z, tilted by rotation Y. */
public class Shape3DPhantom extends Shape {
	private Shape shape;
	private double rotationY;

	private static final long serialVersionUID = 1L;

	public void setShape(Shape shape) {
		this.shape = shape;
	}

	/** The turn about the vertical axis, as a plain rotation. */
	public void setRotationZ(double rotationZ) {
		setRotation(rotationZ);
	}

	/** The tilt about the y axis; a plain 2D drawing does not show it. */
	public void setRotationY(double rotationY) {
		this.rotationY = rotationY;
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean shadow) {
		Graphics2D local = local(g, transform);
		if (shape != null) shape.draw(panel, local, null, shadow);
		local.dispose();
	}
}
