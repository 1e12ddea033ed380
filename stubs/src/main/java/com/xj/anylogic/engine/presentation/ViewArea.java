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

	private final Agent agent;
	private final String name;
	private final double x, y, zoom, width, height;
	private final int alignment, zoomMode;

	private static final long serialVersionUID = 1L;

	public ViewArea(Agent agent, String name, double x, double y, int alignment, int zoomMode, double zoom, double width, double height) {
		this.agent = agent;
		this.name = name;
		this.x = x;
		this.y = y;
		this.alignment = alignment;
		this.zoomMode = zoomMode;
		this.zoom = zoom;
		this.width = width;
		this.height = height;
	}
}
