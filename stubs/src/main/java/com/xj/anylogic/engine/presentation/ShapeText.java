/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.AffineTransform;

/** A line of text whose top is at y; x is its left end, centre or right end, after its alignment. */
public class ShapeText extends Shape {
	private Paint color;
	private String text;
	private Font font;
	private TextAlignment alignment;

	private static final long serialVersionUID = 1L;

	public ShapeText(ShapeDrawMode drawMode, boolean selectable, double x, double y, double z, double rotation, Paint color, String text,
			Font font, TextAlignment alignment) {
		super(drawMode, x, y, z, rotation);
		this.color = color;
		this.text = text;
		this.font = font;
		this.alignment = alignment;
	}

	public void setColor(Paint color) {
		this.color = color;
	}

	/** Shows the value as text; null shows nothing. */
	public void setText(Object text) {
		this.text = text == null ? "" : text.toString();
	}

	@Override
	public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean shadow) {
		Graphics2D local = local(g, transform);
		if (color != null) {
			if (font != null) local.setFont(font);
			int width = local.getFontMetrics().stringWidth(text);
			double left = alignment == TextAlignment.CENTER ? -width / 2.0 : alignment == TextAlignment.RIGHT ? -width : 0;
			local.setPaint(color);
			local.drawString(text, (float) left, local.getFontMetrics().getAscent());
		}
		local.dispose();
	}
}
