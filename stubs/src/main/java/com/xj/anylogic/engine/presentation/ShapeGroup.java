/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Shapes placed and drawn together, in the group's coordinates, in the order they were added. */
public class ShapeGroup extends Shape {
	private final Presentable presentable;
	private final List<Shape> shapes = new ArrayList<>();

	private static final long serialVersionUID = 1L;

	public ShapeGroup(Presentable presentable) {
		this.presentable = presentable;
	}

	public ShapeGroup(Presentable presentable, boolean selectable, double x, double y, double rotation, Object... shapes) {
		this(presentable, x, y, 0, rotation, shapes);
	}

	ShapeGroup(Presentable presentable, double x, double y, double z, double rotation, Object... shapes) {
		super(ShapeDrawMode.SHAPE_DRAW_2D, x, y, z, rotation);
		this.presentable = presentable;
		for (Object shape : shapes)
			add((Shape) shape);
	}

	@Override
	public Presentable getPresentable() {
		return presentable != null ? presentable : super.getPresentable();
	}

	/** Adds the shape last, taking it out of the group it was in. */
	public void add(Shape shape) {
		if (shape.getGroup() != null) shape.getGroup().remove(shape);
		shapes.add(shape);
		shape.setGroup(this);
	}

	public boolean remove(Shape shape) {
		if (!shapes.remove(shape)) return false;
		shape.setGroup(null);
		return true;
	}

	/** The members, in drawing order (read only). */
	public List<Shape> getShapes() {
		return Collections.unmodifiableList(shapes);
	}

	public int indexOf(Object shape) {
		return shapes.indexOf(shape);
	}

	@Override
	public boolean contains(double x, double y) {
		Point2D p = toLocal(x, y);
		for (Shape shape : shapes)
			if (shape.contains(p.getX(), p.getY())) return true;
		return false;
	}

	/** Offers the click to the members, topmost first. */
	@Override
	public boolean onClickAt(double x, double y, boolean pixelCoordinate) {
		Point2D p = toLocal(x, y);
		for (int i = shapes.size() - 1; i >= 0; i--)
			if (shapes.get(i).onClickAt(p.getX(), p.getY(), pixelCoordinate)) return true;
		return false;
	}

	@Override
	public void updateDynamicProperties(boolean shadow) {
		for (Shape shape : new ArrayList<>(shapes))
			shape.updateDynamicProperties(shadow);
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean shadow) {
		Graphics2D local = local(g, transform);
		AffineTransform inGroup = local.getTransform();
		local.dispose();
		for (Shape shape : new ArrayList<>(shapes))
			shape.draw(panel, g, inGroup, shadow);
	}
}
