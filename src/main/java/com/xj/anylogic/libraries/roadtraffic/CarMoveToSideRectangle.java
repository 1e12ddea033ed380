/*
 * Side rectangle of the block's icon. It recolors its fill on each dynamic update from the owning
 * block's size(): white while the block is empty and RoadNetwork.busyLineColor otherwise.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.ShapeDrawMode;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Paint;

final class CarMoveToSideRectangle extends ShapeRectangle {

	private CarMoveTo owner;
	
	@Override
	public final void updateDynamicProperties(boolean isReadyForAnimation) {
		// The fill is set before the superclass update runs. For example, 5 cars entered and 2
		// exited gives size 3 and the busy color.
		setFillColor(owner.size()==0 ? UtilitiesColor.white : RoadNetwork.busyLineColor);
		super.updateDynamicProperties(isReadyForAnimation);
	}
	
	CarMoveToSideRectangle(CarMoveTo owner, ShapeDrawMode drawMode, boolean selectable, double x, double y, double z, double rotation, Paint lineColor, Paint fillColor, double width, double height, double zHeight, double lineWidth, LineStyle lineStyle) {
		// Selectable, z, rotation, line color and line width are fixed here, and the matching
		// constructor arguments are ignored.
		super(drawMode, true, x, y, 0.0, 0.0, null, fillColor, width, height, zHeight, 1.0, lineStyle);
		this.owner = owner;
	}
	
	@AnyLogicInternalCodegenAPI
	private static final long serialVersionUID = 615482075963021383L;
}
