/*
 * Icon oval that shows whether the network is busy: its outline is white while the network has no
 * cars and busyLineColor while any are present. Clicks on it are forwarded to the network's
 * onShapeClick with shape id 1, which consumes them.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.ShapeDrawMode;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Paint;

final class RoadNetworkCarOval extends ShapeOval {
	private RoadNetwork network;

	@AnyLogicInternalCodegenAPI
	private static final long serialVersionUID = -8502220468610449961L;
	
	RoadNetworkCarOval(RoadNetwork parent, ShapeDrawMode drawMode, boolean selectable, double x, double y, double z, double rotation, Paint lineColor, Paint fillColor, double radiusX, double radiusY, double zHeight, double lineWidth, LineStyle lineStyle) {
		// The selectable, z and rotation arguments are not forwarded; the oval is always
		// selectable, with z and rotation 0.
		super(drawMode, true, x, y, 0, 0, lineColor, fillColor, radiusX, radiusY, zHeight, lineWidth, lineStyle);
		network = parent;
	}

	@Override
	public final void updateDynamicProperties(boolean shadow) {
		// Set before the base update runs, so each redraw shows the current car count state.
		Color lineColor = network.getCars().isEmpty() ? UtilitiesColor.white : RoadNetwork.busyLineColor;
		setLineColor(lineColor);
		super.updateDynamicProperties(shadow);
	}

	@AnyLogicInternalCodegenAPI
	public final boolean onClick(double x, double y) {
		return network.onShapeClick(1, 0, x, y);
	}

}
