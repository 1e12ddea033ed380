/*
 * Supplies the 3D versions of the Utils3D factory methods, instantiated by the Utils3D static
 * initializer when the 3D shape classes are present. Every shape it builds uses the combined 2D
 * and 3D draw mode and carries the given z and height. Lines and arcs also get their height
 * change, so the markings Road adds follow its surface in 3D.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeArc;
import com.xj.anylogic.engine.presentation.ShapeDrawMode;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;

import java.awt.Color;

public class Utils3DImpl_xjal extends Utils3D
{
	/**
	 * Returns the arc's own height change.
	 */
	@Override
	final double dzOfArc(ShapeArc arc)
	{
		// A null arc gives 0.
		if (arc != null) return arc.getDz();
		return 0;
	}

	@Override
	final ShapePolyLine newPolyLine(boolean isInMapCoordinates, double x, double y, double z, Color lineColor, Color fillColor,
			int nPoints, double[] xPoints, double[] yPoints, double[] zPoints, boolean isClosed,
			double zHeight, double lineWidth, LineStyle lineStyle)
	{
		// Unlike the 2D fallback, z, zPoints and zHeight reach the shape.
		return new ShapePolyLine(ShapeDrawMode.SHAPE_DRAW_2D3D, isInMapCoordinates, x, y, z,
				lineColor, fillColor, nPoints, xPoints, yPoints, zPoints, isClosed,
				zHeight, lineWidth, lineStyle);
	}

	@Override
	final ShapeOval newOval(boolean inMapCoordinates, double x, double y, double z, double angle, Color lineColor,
							Color fillColor, double radiusX, double radiusY, double zHeight, double lineWidth, LineStyle lineStyle)
	{
		return new ShapeOval(ShapeDrawMode.SHAPE_DRAW_2D3D, inMapCoordinates, x, y, z, angle,
				lineColor, fillColor, radiusX, radiusY, zHeight, lineWidth, lineStyle);
	}

	@Override
	final ShapeRectangle createRectangle(double z, double zHeight)
	{
		ShapeRectangle res = new ShapeRectangle();
		res.setDrawMode(ShapeDrawMode.SHAPE_DRAW_2D3D);
		res.setZ(z);
		res.setZHeight(zHeight);
		return res;
	}

	@Override
	final ShapeLine createLine(double z, double zHeight, double dz)
	{
		// Only draw mode, z, height and height change are set; position, size, color and style are
		// left for the caller, as Road.addMarkings does for lines and arcs.
		ShapeLine res = new ShapeLine();
		res.setDrawMode(ShapeDrawMode.SHAPE_DRAW_2D3D);
		res.setZ(z);
		res.setZHeight(zHeight);
		res.setDz(dz);
		return res;
	}

	@Override
	final ShapeArc createArc(double z, double zHeight, double dz)
	{
		ShapeArc res = new ShapeArc();
		res.setDrawMode(ShapeDrawMode.SHAPE_DRAW_2D3D);
		res.setZ(z);
		res.setZHeight(zHeight);
		res.setDz(dz);
		return res;
	}

	/**
	 * Same test as the base class: 3D draw mode, excluding the top-level presentation group.
	 */
	@Override
	final boolean isShape3D(Shape shape)
	{
		return shape.getDrawMode().has3D() && !(shape instanceof ShapeTopLevelPresentationGroup);
	}
}
