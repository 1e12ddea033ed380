/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine.presentation;

import com.xj.anylogic.engine.Presentable;

/** The group that holds all the presentation of an object. */
public class ShapeTopLevelPresentationGroup extends ShapeGroup {
	private static final long serialVersionUID = 1L;

	public ShapeTopLevelPresentationGroup(Presentable presentable, boolean selectable, double x, double y, double z, double rotation, Object... shapes) {
		super(presentable, x, y, z, rotation, shapes);
	}
}
