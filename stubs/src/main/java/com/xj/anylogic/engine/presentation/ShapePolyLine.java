/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import java.awt.Paint;
import java.awt.geom.Path2D;

/** A polyline through points given relative to (x, y); closed, it is a polygon. */
public class ShapePolyLine extends OutlinedShape {
	private final double[] xPoints, yPoints;
	private final boolean closed;

	private static final long serialVersionUID = 1L;

	public ShapePolyLine(ShapeDrawMode drawMode, boolean selectable, double x, double y, double z, Paint lineColor, Paint fillColor,
			int nPoints, double[] xPoints, double[] yPoints, double[] zPoints, boolean closed, double zHeight, double lineWidth, LineStyle lineStyle) {
		super(drawMode, x, y, z, 0, lineColor, fillColor, zHeight, lineWidth, lineStyle);
		this.xPoints = java.util.Arrays.copyOf(xPoints, nPoints);
		this.yPoints = java.util.Arrays.copyOf(yPoints, nPoints);
		this.closed = closed;
	}

	/** The 2D form: no z, z points nor height. */
	public ShapePolyLine(boolean selectable, double x, double y, Paint lineColor, Paint fillColor,
			int nPoints, double[] xPoints, double[] yPoints, boolean closed, double lineWidth, LineStyle lineStyle) {
		this(ShapeDrawMode.SHAPE_DRAW_2D, selectable, x, y, 0, lineColor, fillColor, nPoints, xPoints, yPoints, null, closed, 0, lineWidth, lineStyle);
	}

	@Override
	java.awt.Shape outline() {
		Path2D.Double path = new Path2D.Double();
		for (int i = 0; i < xPoints.length; i++) {
			if (i == 0) path.moveTo(xPoints[i], yPoints[i]);
			else path.lineTo(xPoints[i], yPoints[i]);
		}
		if (closed) path.closePath();
		return path;
	}
}
