/*
 * 3D overlay group that holds the car phantoms and sends clicks to the network's hit test; it is
 * never hit through ordinary containment.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Presentable;
import com.xj.anylogic.engine.presentation.ShapeGroup;

final class RoadNetworkGroup3D extends ShapeGroup {
	final private static long serialVersionUID = -4217082650187519193L;
	private RoadNetwork roadNetwork;
	// reuse the click info object for all cars
	private RoadNetwork.ClickInfo clickInfo = new RoadNetwork.ClickInfo();

	RoadNetworkGroup3D(RoadNetwork roadNetwork, Presentable presentable) {
		super(presentable);
		this.roadNetwork = roadNetwork;
	}
	
	@Override
	public boolean onClickAt(double x, double y, boolean pixelCoordinate) {
		return roadNetwork.clickCarAt(x, y, clickInfo);
	}
	
	@Override
	public boolean contains(double x, double y) { 
		return false; 
	}
}
