/*
 * Icon label that shows the network's current car count in black, refreshed on every dynamic
 * update.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.presentation.ShapeDrawMode;
import com.xj.anylogic.engine.presentation.ShapeText;
import com.xj.anylogic.engine.presentation.TextAlignment;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.awt.Font;

final class RoadNetworkCountText extends ShapeText {
	private RoadNetwork network;

	@AnyLogicInternalCodegenAPI
	private static final long serialVersionUID = -8502220468610449965L;
	
	RoadNetworkCountText(RoadNetwork parent, ShapeDrawMode drawMode, boolean selectable, double x, double y, double z, double rotation, Color color, String text, Font font, TextAlignment alignment) {
		// Of the constructor arguments, selectable, z, rotation and color are not used; the color
		// is set to black on each update instead.
		super(drawMode, true, x, y, 0, 0, null, text, font, alignment);
		network = parent;
	}

	@Override
	public final void updateDynamicProperties(boolean shadow) {
		setColor(UtilitiesColor.black);
		setText(network.getNCars());
		super.updateDynamicProperties(shadow);
	}

}
