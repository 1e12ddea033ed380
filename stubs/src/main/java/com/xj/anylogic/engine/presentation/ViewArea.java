/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Agent;

import java.io.Serializable;

/** A named area of an agent's presentation the view can be moved to. */
public class ViewArea implements Serializable {
	/** Alignment of the area in the window. */
	public static final int TOP_LEFT = 0;
	/** Zoom modes: keep the zoom, or set the area's own. */
	public static final int NONE = 0, SPECIFIED_ZOOM = 1;

	private static final long serialVersionUID = 1L;

	/** The view is not moved here, so the area's place and zoom are not kept. */
	public ViewArea(Agent agent, String name, double x, double y, int alignment, int zoomMode, double zoom, double width, double height) {
	}
}
