/*
 * Creates presentation shapes for the road library, picking one implementation at class load for
 * all static calls. If all the 3D shape classes and the 3D implementation class load, that
 * subclass builds shapes drawn in both 2D and 3D with height. Otherwise this class is used: it
 * returns plain 2D shapes, ignores heights, gives 0 for an arc's height change and prints a
 * one-time warning on use. Road calls arcDz, line and arc through this indirection.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Locatable2D;
import com.xj.anylogic.engine.Locatable3D;
import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeArc;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;

class Utils3D
{
	/**
	 * Set once in the static block and shared by every static method.
	 */
	private static final Utils3D INSTANCE;
	// Uses the 3D implementation when the 3D classes are available, otherwise falls back to plain 2D shapes
	static
	{
		Utils3D instance = null;
		try
		{
			Class.forName("com.xj.anylogic.engine.presentation.Shape3DPolyLine");
			Class.forName("com.xj.anylogic.engine.presentation.Shape3DRectangle");
			Class.forName("com.xj.anylogic.engine.presentation.Shape3DLine");
			Class.forName("com.xj.anylogic.engine.presentation.Shape3DOval");
			Class.forName("com.xj.anylogic.engine.presentation.Shape3DObject");
			Class.forName("com.xj.anylogic.engine.presentation.Shape3DImage");
			Class.forName("com.xj.anylogic.engine.presentation.Shape3DText");
			// Any failure to find or instantiate a class, caught as Throwable, leaves instance
			// null and selects the 2D fallback.
			instance = (Utils3D) Class.forName("com.xj.anylogic.libraries.roadtraffic.Utils3DImpl_xjal").newInstance();
		} catch (Throwable e) {}
		INSTANCE = instance != null ? instance : new Utils3D();
	}

	/**
	 * Cleared before printing, so the warning appears at most once for the instance.
	 */
	private boolean shouldWarn = true;
	private void warnMissing3D()
	{
		if (shouldWarn)
		{
			shouldWarn = false;
			System.err.println("The required 3D Libraries are not found");
		}
	}

	/**
	 * Height of an object as z plus z offset, or 0 for objects without a 3D location.
	 */
	private static double zOf(Locatable2D obj)
	{
		if (!(obj instanceof Locatable3D)) return 0;
		Locatable3D obj3D = (Locatable3D) obj;
		return obj3D.getZ() + obj3D.getZOffset();
	}

	static double arcDz(ShapeArc arc)
	{
		return INSTANCE.dzOfArc(arc);
	}

	/**
	 * Without 3D support an arc has no height change.
	 */
	double dzOfArc(ShapeArc arc)
	{
		warnMissing3D();
		return 0;
	}

	/**
	 * Only z, lineColor, the three point arrays, zHeight and lineStyle are passed on; position
	 * 0,0, three points, no fill, open outline and width 1 are fixed.
	 */
	private static ShapePolyLine polyLine(boolean isInMapCoordinates, double x, double y, double z, Color lineColor, Color fillColor,
			int nPoints, double[] xPoints, double[] yPoints, double[] zPoints, boolean isClosed,
			double zHeight, double lineWidth, LineStyle lineStyle)
	{
		return INSTANCE.newPolyLine(true, 0, 0, z, lineColor, null, 3,
				xPoints, yPoints, zPoints, false, zHeight, 1, lineStyle);
	}

	/**
	 * Builds a black, solid, open three-point polyline at the given height.
	 */
	private static ShapePolyLine defaultPolyLine(double z, double zHeight)
	{
		return INSTANCE.newPolyLine(true, 0, 0, z, UtilitiesColor.black, null, 3,
				new double[] {0, 10, 10}, new double[] {0, 10, 10}, new double[] {0, 0, 0}, false, zHeight, 1, Presentable.LINE_STYLE_SOLID);
	}

	ShapePolyLine newPolyLine(boolean isInMapCoordinates, double x, double y, double z, Color lineColor, Color fillColor,
			int nPoints, double[] xPoints, double[] yPoints, double[] zPoints, boolean isClosed,
			double zHeight, double lineWidth, LineStyle lineStyle)
	{
		warnMissing3D();
		// The z values and height are dropped because the 2D shape has no place for them.
		return new ShapePolyLine(isInMapCoordinates, x, y, lineColor, fillColor, nPoints, xPoints, yPoints, isClosed, lineWidth, lineStyle);
	}

	private static ShapeOval ovalImpl(boolean inMapCoordinates, double x, double y, double z, double angle, Color lineColor,
			Color fillColor, double radiusX, double radiusY, double zHeight, double lineWidth, LineStyle lineStyle)
	{
		return INSTANCE.newOval(true, 0, 0, z, 0, lineColor, null, radiusX, radiusY, zHeight, 1, lineStyle);
	}

	private static ShapeOval defaultOval(double z, double zHeight)
	{
		return INSTANCE.newOval(true, 0, 0, z, 0, UtilitiesColor.black, null, 10, 10, zHeight, 1, Presentable.LINE_STYLE_SOLID);
	}

	ShapeOval newOval(boolean inMapCoordinates, double x, double y, double z, double angle, Color lineColor,
			Color fillColor, double radiusX, double radiusY, double zHeight, double lineWidth, LineStyle lineStyle)
	{
		warnMissing3D();
		// As with polylines, z and zHeight are dropped.
		return new ShapeOval(inMapCoordinates, x, y, angle, lineColor, fillColor, radiusX, radiusY, lineWidth, lineStyle);
	}

	static ShapeRectangle rectangle(double z, double zHeight)
	{
		return INSTANCE.createRectangle(z, zHeight);
	}

	ShapeRectangle createRectangle(double z, double zHeight)
	{
		warnMissing3D();
		return new ShapeRectangle();
	}

	static ShapeLine line(double z, double zHeight, double dz)
	{
		return INSTANCE.createLine(z, zHeight, dz);
	}

	ShapeLine createLine(double z, double zHeight, double dz)
	{
		warnMissing3D();
		return new ShapeLine();
	}

	static ShapeArc arc(double z, double zHeight, double dz)
	{
		return INSTANCE.createArc(z, zHeight, dz);
	}

	ShapeArc createArc(double z, double zHeight, double dz)
	{
		warnMissing3D();
		return new ShapeArc();
	}

	private static boolean checkShape3D(Shape shape)
	{
		return INSTANCE.isShape3D(shape);
	}

	/**
	 * A shape counts as 3D when its draw mode includes 3D, except for the top-level presentation
	 * group.
	 */
	boolean isShape3D(Shape shape)
	{
		return shape.getDrawMode().has3D() && !(shape instanceof ShapeTopLevelPresentationGroup);
	}
}
