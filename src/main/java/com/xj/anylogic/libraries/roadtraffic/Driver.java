/*
 * Callbacks a car gives to its driving logic. They cover attachment and disposal; control
 * handover; network, road, lane and route events; yielding; and the cars ahead.
 */
package com.xj.anylogic.libraries.roadtraffic;

public interface Driver {

	public void setCar(Car car);
	
	public void dispose();
	
	public void giveUpControl();
	
	public void resumeControl();
	
	public void onEnterRoadNetwork(RoadNetwork roadNetwork);
	
	public void onExitRoadNetwork();
	
	public void onEnterRoad(Road road);
	
	public void onExitRoad(Road road);
	
	public void onFinishedAcceleration();
	
	public void onSwitchedLanes();

	public void giveWay(Car car, double speed, double duration);
	
	public void updateCarsInFront(Car front, double distFront, Car sideFront, double distSideFront);

	public void onNewRoute();
	
	public void onAtTarget();
	
	public void onNewLaneAlert();	
}
