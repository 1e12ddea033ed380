/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

/** A shape drawn as an outline of its own: filled, then stroked in its line colour, width and style. */
abstract class OutlinedShape extends Shape {
	private Paint lineColor = Color.black;
	private Paint fillColor;
	private double lineWidth = 1;
	private LineStyle lineStyle = LineStyle.SOLID;
	private double zHeight;

	private static final long serialVersionUID = 1L;

	OutlinedShape() {
	}

	OutlinedShape(ShapeDrawMode drawMode, double x, double y, double z, double rotation, Paint lineColor, Paint fillColor,
			double zHeight, double lineWidth, LineStyle lineStyle) {
		super(drawMode, x, y, z, rotation);
		this.lineColor = lineColor;
		this.fillColor = fillColor;
		this.zHeight = zHeight;
		this.lineWidth = lineWidth;
		this.lineStyle = lineStyle;
	}

	/** The outline in the shape's own coordinates (origin at its position, before rotation). */
	abstract java.awt.Shape outline();

	public void setLineColor(Paint lineColor) {
		this.lineColor = lineColor;
	}

	public void setFillColor(Paint fillColor) {
		this.fillColor = fillColor;
	}

	public double getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	public void setLineStyle(LineStyle lineStyle) {
		this.lineStyle = lineStyle;
	}

	public void setZHeight(double zHeight) {
		this.zHeight = zHeight;
	}

	@Override
	public boolean contains(double x, double y) {
		Point2D p = toLocal(x, y);
		java.awt.Shape outline = outline();
		return outline.contains(p) || lineStyle.stroke(Math.max(1, lineWidth)).createStrokedShape(outline).contains(p);
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean shadow) {
		Graphics2D local = local(g, transform);
		java.awt.Shape outline = outline();
		if (fillColor != null) {
			local.setPaint(fillColor);
			local.fill(outline);
		}
		if (lineColor != null) {
			local.setPaint(lineColor);
			local.setStroke(lineStyle.stroke(lineWidth));
			local.draw(outline);
		}
		local.dispose();
	}
}
