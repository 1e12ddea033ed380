/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.Serializable;

/** A shape: name, group, position (x, y, z) and rotation in its group's coordinates, and draw mode. */
public abstract class Shape implements Serializable {
	private String name;
	private ShapeGroup group;
	private ShapeDrawMode drawMode = ShapeDrawMode.SHAPE_DRAW_2D;
	private double x, y, z, rotation;

	private static final long serialVersionUID = 1L;

	public Shape() {
	}

	Shape(ShapeDrawMode drawMode, double x, double y, double z, double rotation) {
		this.drawMode = drawMode;
		this.x = x;
		this.y = y;
		this.z = z;
		this.rotation = rotation;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ShapeGroup getGroup() {
		return group;
	}

	final void setGroup(ShapeGroup group) {
		this.group = group;
	}

	/** The object that owns the shape: that of its group. */
	public Presentable getPresentable() {
		return group == null ? null : group.getPresentable();
	}

	public ShapeDrawMode getDrawMode() {
		return drawMode;
	}

	public void setDrawMode(ShapeDrawMode drawMode) {
		this.drawMode = drawMode;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	/** The height the shape's groups lift it by. */
	public double getZOffset() {
		return group == null ? 0 : group.getZ() + group.getZOffset();
	}

	public void setX(double x) {
		this.x = x;
	}

	public void setY(double y) {
		this.y = y;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public void setPos(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public void setPos(double x, double y, double z) {
		setPos(x, y);
		this.z = z;
	}

	/** Rotation in radians, clockwise on the screen (y down). */
	public double getRotation() {
		return rotation;
	}

	public void setRotation(double rotation) {
		this.rotation = rotation;
	}

	/** Whether the point, in the group's coordinates, lies on the shape. */
	public boolean contains(double x, double y) {
		return false;
	}

	/** Called on a click at the point when it lies on the shape; true if the click is handled. */
	public boolean onClick(double x, double y) {
		return false;
	}

	public boolean onClickAt(double x, double y, boolean pixelCoordinate) {
		return contains(x, y) && onClick(x, y);
	}

	/** Refreshes the properties that change in the run; subclasses set theirs, then call this. */
	public void updateDynamicProperties(boolean shadow) {
	}

	/** Draws the shape; a non-null transform is set on g first, a null one keeps g's own. */
	public abstract void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean shadow);

	/** A copy of g, set to the transform when there is one, then moved to this shape's position and rotation. */
	final Graphics2D local(Graphics2D g, AffineTransform transform) {
		if (transform != null) g.setTransform(transform);
		Graphics2D local = (Graphics2D) g.create();
		local.translate(x, y);
		local.rotate(rotation);
		return local;
	}

	/** The point, given in the group's coordinates, in this shape's own coordinates. */
	final Point2D toLocal(double px, double py) {
		Point2D p = new Point2D.Double(px - x, py - y);
		return AffineTransform.getRotateInstance(-rotation).transform(p, p);
	}
}
