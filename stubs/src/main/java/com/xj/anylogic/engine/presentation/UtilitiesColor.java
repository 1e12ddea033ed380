/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import java.awt.Color;

/** Named colours (the usual web colour values) and colour helpers. */
public final class UtilitiesColor {
	public static final Color black = new Color(0, 0, 0);
	public static final Color blue = new Color(0, 0, 255);
	public static final Color cornflowerBlue = new Color(100, 149, 237);
	public static final Color darkBlue = new Color(0, 0, 139);
	public static final Color darkGray = new Color(169, 169, 169);
	public static final Color deepSkyBlue = new Color(0, 191, 255);
	public static final Color gold = new Color(255, 215, 0);
	public static final Color green = new Color(0, 128, 0);
	public static final Color lemonChiffon = new Color(255, 250, 205);
	public static final Color limeGreen = new Color(50, 205, 50);
	public static final Color magenta = new Color(255, 0, 255);
	public static final Color mediumBlue = new Color(0, 0, 205);
	public static final Color orange = new Color(255, 165, 0);
	public static final Color red = new Color(255, 0, 0);
	public static final Color royalBlue = new Color(65, 105, 225);
	public static final Color white = new Color(255, 255, 255);

	private UtilitiesColor() {
	}

	/** Colour i of n spread evenly over the hues, from red on. */
	public static Color spectrumColor(int i, int n) {
		return Color.getHSBColor((float) i / n, 1, 1);
	}

	/** The colour at half opacity. */
	public static Color semiTransparent(Color color) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), 128);
	}
}
