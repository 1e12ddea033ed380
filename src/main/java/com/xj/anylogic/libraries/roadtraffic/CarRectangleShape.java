/*
 * Rectangle shape of the CarEnter icon that recolors itself on every dynamic update. It asks its
 * CarEnter to set the fill and then runs the inherited update.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.ShapeDrawMode;
import com.xj.anylogic.engine.presentation.ShapeRectangle;

import java.awt.Paint;

final class CarRectangleShape extends ShapeRectangle {
	@AnyLogicInternalCodegenAPI
	private static final long serialVersionUID = 2461265196019633019L;
	/**
	 * The CarEnter whose updateRectangleFill decides this shape's fill.
	 */
	private CarEnter owner;
	
	CarRectangleShape(CarEnter owner, ShapeDrawMode shapeDrawMode, boolean selectable, double x, double y, double z, double rotation, Paint lineColor, Paint fillColor, double width, double height, double zHeight, double lineWidth, LineStyle lineStyle) {
		super(shapeDrawMode, selectable, x, y, z, rotation, lineColor, fillColor, width, height, zHeight, lineWidth, lineStyle);
		this.owner = owner;
	}
	@Override
	public final void updateDynamicProperties(boolean global) {
		// This runs on every dynamic update, so the fill follows exit.in.count() as it changes.
		owner.updateRectangleFill(this);
		super.updateDynamicProperties(global);
	}
}
