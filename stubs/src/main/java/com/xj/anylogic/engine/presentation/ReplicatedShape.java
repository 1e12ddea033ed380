/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.List;

/** A shape repeated getReplication() times; copy i is made by createShapeWithStaticProperties_xjal(i). */
public abstract class ReplicatedShape<T extends Shape> extends Shape {
	private final List<Shape> copies = new ArrayList<>();

	private static final long serialVersionUID = 1L;

	public abstract Class<T> getShapeClass();

	public abstract int getReplication();

	public abstract Shape createShapeWithStaticProperties_xjal(int index);

	public abstract void setShapeDynamicProperties_xjal(Shape shape, int index);

	/** Makes or drops copies until there are getReplication() of them. */
	public void createShapes() {
		int n = getReplication();
		while (copies.size() < n)
			copies.add(createShapeWithStaticProperties_xjal(copies.size()));
		while (copies.size() > n)
			copies.remove(copies.size() - 1);
	}

	@Override
	public void updateDynamicProperties(boolean shadow) {
		createShapes();
		for (int i = 0; i < copies.size(); i++) {
			setShapeDynamicProperties_xjal(copies.get(i), i);
			copies.get(i).updateDynamicProperties(shadow);
		}
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean shadow) {
		for (Shape copy : copies)
			copy.draw(panel, g, transform, shadow);
	}
}
