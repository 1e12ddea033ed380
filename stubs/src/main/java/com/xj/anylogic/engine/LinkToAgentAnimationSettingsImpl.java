/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.presentation.LineStyle;

import java.awt.Color;
import java.io.Serializable;

/** Drawing settings of links; kept only, as links are not drawn here. */
public class LinkToAgentAnimationSettingsImpl implements LinkToAgentAnimationSettings, Serializable {
	private static final long serialVersionUID = 1L;

	public LinkToAgentAnimationSettingsImpl(boolean drawLinks, Color color, double width, LineStyle style, int arrow, double arrowSize) {
	}
}
