package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.AnyLogicCustomSerialization;
import com.xj.anylogic.engine.DynamicEvent;
import com.xj.anylogic.engine.Utilities;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.engine.presentation.UtilitiesDrawing;
import com.xj.anylogic.libraries.enterprise.Entity;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/** 
 * A car moving on the lanes of a road network
 */
public class Car extends Entity implements Serializable {
	@AnyLogicCustomSerialization
	private transient RoadNetwork roadNetwork;
	private static final AtomicInteger instanceCounter = new AtomicInteger();
	/**
	 * Every new car draws the next value from one counter shared by all cars, so serial numbers
	 * are distinct within a run and do not depend on field values.
	 */
	private final int serialNumber = Car.instanceCounter.getAndIncrement();
	
	/** A dynamic object to model car motion when commanded to drive strictly
	 * within a single Road */
	@AnyLogicCustomSerialization
	private transient CarMoveTo carMoveTo; 
	/** A dynamic object to model driving along the route */
	@AnyLogicCustomSerialization
	private transient Driver driver;

	/** The color is used only when <code>shape == null</code> */
	private Color color;
	/** See {@link #getLength()} */
	private double length;
	/** See {@link #getWidth()} */
	private double width;
	/** See {@link #getDefaultAcceleration()} */
	private double defaultAcceleration;
	/** See {@link #getDefaultDeceleration()} */
	private double defaultDeceleration;
	
	/** Event fired when the car's back enters the next road */
	@AnyLogicCustomSerialization
	private transient RoadNetwork.CarExitsRoad exitRoadEvent;
	/** Event fired when the car's front enters the next road */
	@AnyLogicCustomSerialization
	private transient RoadNetwork.CarEntersRoad enterRoadEvent;
	/** See {@link #getLane(boolean)} */
	@AnyLogicCustomSerialization
	private transient Lane rearLane;
	/** See {@link #getLane(boolean)} */
	@AnyLogicCustomSerialization
	private transient Lane frontLane;
	/** Scheduled motion event on the main forked/merging lane the front of the car
	 * is on */
	@AnyLogicCustomSerialization
	private transient RoadNetwork.CarLaneForkOrMerge frontMainEvent;
	/** Scheduled motion event on the main forked/merging lane the back of the car
	 * is on */
	@AnyLogicCustomSerialization
	private transient RoadNetwork.CarLaneForkOrMerge rearMainEvent;
	/** The index of next command on the main forked/merging lane if the front of the
	 * car is on the main forked/merging lane to process */
	private int frontMainIndex;
	/** The index of next command on the main forked/merging lane if the back of the
	 * car is on the main forked/merging lane to process */
	private int rearMainIndex;
	/** Scheduled motion event on the side forked/merging lane the front of the car
	 * is on or order to switch lanes */
	@AnyLogicCustomSerialization
	private transient RoadNetwork.CarLaneForkOrMerge frontSideEvent;
	/** Scheduled motion event on the side forked/merging lane the back of the car is
	 * on or order to switach lanes */
	@AnyLogicCustomSerialization
	private transient RoadNetwork.CarLaneForkOrMerge rearSideEvent;
	/** The index of next command on the side forked/merging lane the front of the
	 * car is on. */
	private int frontSideIndex;
	/** The index of next command on the side forked/merging lane the back of the car
	 * is on. */
	private int rearSideIndex;
	/** The current speed of the car in meters per second */
	private double speed;
	/** The position of the rear edge of the car measured in meters from the start of
	 * the current road */
	private double rearOffset;
	/** The position of the front edge of the car measured in meters from the start
	 * of the current road */
	private double frontOffset;

	/** Scheduled lane switching event */
	@AnyLogicCustomSerialization
	private transient RoadNetwork.CarSwitchedLanes switchEvent; 
	/** True if the car is moving to another lane */
	private boolean switching; 
	/** The fraction of lane switching remaining - value in [0,1] range. Not
	 * defined when switching event is scheduled */ 
	private double switchProgress;
	/** The switching direction (typically +1 for right, or -1 for left) or 0 */
	private int switchDirection;
	/** How long does it take to switch lanes at low speed on an empty road. */
	private double switchDuration;

	/** Scheduled acceleration finish event */
	@AnyLogicCustomSerialization
	private transient RoadNetwork.CarAccelerationFinish accelerationFinishEvent;
	/** How fast the speed changes in m/sec */
	private double acceleration;

	/** Scheduled crash event */
	@AnyLogicCustomSerialization
	private transient RoadNetwork.CarCrash crashEvent;
	/** A reusable instance for searching a car in front on the same lane */
	private CarSearch frontSearch = new CarSearch();
	/** A reusable instance for searching a car in front on the adjacent lane */
	private CarSearch sideSearch = new CarSearch();

	/** The currently assigned route. */
	private Route route;
	/** The index of current route item. It can be invalid if there is no
	 * further movement required */
	private int routeLegIndex;
	/** The index of next lane alert of the current route item to process */
	private int routeAlertIndex;
	/** Scheduled route event */
	@AnyLogicCustomSerialization
	private transient RoadNetwork.CarRouteEvent routeEvent;

	private boolean highlighted = false;

	CarPhantom watcher;
	
	/**
	 * The fourth component is alpha, so the indicator colors are drawn slightly translucent.
	 */
	private static Color switchColor = new Color(0xff, 0xd7, 0, 200);
	private static Color brakeColor = new Color(0xff, 0x45, 0, 200);
	private static Color whiteColor = new Color(0xff, 0xff, 0xff, 200);

	private static final long serialVersionUID = 1; // NOTE: update version when
													// fields change!

	public Car() {
		color = UtilitiesColor.red;
		length = 4;
		width = 1.8;
		speed = 0;
		acceleration = 0;
		defaultAcceleration = 5;
		// Deceleration is kept as a negative number; the setters report an error for the opposite
		// sign.
		defaultDeceleration = -20;
	}

	/**
	 * Returns color of this car
	 */
	public Color getColor() {
		return color;
	}

	/**
	 * Sets color of this car
	 */
	public void setColor(Color color) {
		this.color = color;
	}

	/**
	 * Returns length of this car in meters. By default equals 4.
	 */
	public double getLength() {
		return length;
	}

	/**
	 * Sets length of this car in meters. By default equals 4.
	 */
	public void setLength(double newLength) {
		// Lane registrations and the front offset were computed from the length when the car
		// entered, so changing it on the road would break them.
		if (roadNetwork != null)
			reportError("Cannot set the length of the car that is already on the road");
		length = newLength;
	}

	/**
	 * Returns width of this car in meters. By default equals 1.8.
	 */
	public double getWidth() {
		return width;
	}

	/**
	 * Sets width of this car in meters. By default equals 1.8.
	 */
	public void setWidth(double width) {
		this.width = width;
	}

	/**
	 * Returns default acceleration of this car in meters per second per second.
	 * The value must be positive (greater than or equals 0). By default equals
	 * 5.
	 */
	public double getDefaultAcceleration() {
		return defaultAcceleration;
	}

	/**
	 * Sets default acceleration of this car in meters per second per second.
	 * The value must be positive (greater than or equals 0). By default equals
	 * 5.
	 */
	public void setDefaultAcceleration(double defaultAcceleration) {
		if (defaultAcceleration < 0)
			reportError("Acceleration must be > 0: " + defaultAcceleration);
		this.defaultAcceleration = defaultAcceleration;
	}

	/**
	 * Returns default deceleration of this car in meters per second per second.
	 * The value must be negative (less than or equals 0). By default equals
	 * -20.
	 */
	public double getDefaultDeceleration() {
		return defaultDeceleration;
	}

	/**
	 * Sets default deceleration of this car in meters per second per second.
	 * The value must be negative (less than or equals 0). By default equals
	 * -20.
	 */
	public void setDefaultDeceleration(double defaultDeceleration) {
		if (defaultDeceleration > 0)
			reportError("Deceleration must be < 0: " + defaultDeceleration);
		this.defaultDeceleration = defaultDeceleration;
	}

	/**
	 * Returns the driver currently assigned to this car
	 */
	public Driver getDriver() {
		return driver;
	}

	/**
	 * Returns the road network the car currently moving on
	 * @return the road network instance or <code>null</code> if the car
	 * is not included in the network 
	 */
	public RoadNetwork getRoadNetwork() {
		return roadNetwork;
	}

	/**
	 * Returns the road the front or the back of this car is on.
	 * @return the road network entity or <code>null</code> if the edge is not on
	 * any road (e.g. before entering or after leaving the network)
	 */
	public Road getRoad(boolean front) {
		Lane lane = getLane(front);
		if (lane == null)
			return null;
		return lane.getRoad();
	}

	/**
	 * Returns the lane the front or the back of this car is on.
	 * @return the lane object or <code>null</code> if the edge is not on any
	 * lane (e.g. before entering or after leaving the network)
	 */
	public Lane getLane(boolean front) {
		if (front)
			return frontLane;
		return rearLane;
	}

	/**
	 * Returns position of the front or the back edge of this car measured in
	 * meters from the start of the current road
	 */
	public double getOffset(boolean front) {
		Lane lane = getLane(front);
		// Off the network the car is treated as lying from 0 to its own length.
		if (lane == null) { // the car is outside of the lane network
			if (front)
				return length;
			return 0;
		}
		// note: lane != null implies roadNetwork != null
		if (!isMoving()) {
			if (front)
				return frontOffset;
			return rearOffset;
		} else {
			// While moving, positions are not stored but derived from how much time is left until
			// the edge reaches the end of its lane.
			DynamicEvent evt = front ? enterRoadEvent : exitRoadEvent;
			if (evt == null) { // the event will transit the car to the next
								// road immediately after this method ends
				if (front)
					return frontOffset;
				return rearOffset;
			}
			double laneLength = lane.getLength();
			double timeRest = evt.getRest();
			// A negative remaining time would mean an event that has already passed is still
			// scheduled.
			if (timeRest < 0)
				reportError("INTERNAL ERROR: time < 0: " + timeRest);
			double sRest; // exit/entrance distance
			if (timeRest == 0)
				sRest = 0;
			else if (timeRest == Double.POSITIVE_INFINITY) {
				// A car braking to a stop before the lane end never reaches it. The edge is where it
				// was when the speed was saved, plus the distance covered since, (v² - v0²) / 2a.
				// Example: saved at 30 m at 10 m/s, braking at -5 m/s², at 5 m/s it is at 37.5.
				double v = getSpeed();
				return (front ? frontOffset : rearOffset) + (v * v - speed * speed) / (2 * acceleration);
			} else {
				// Time left is turned into distance left; offset is lane length minus that
				// distance. Example: 100 m lane, 10 m/s, 3 s left gives 30 m left, so the offset
				// is 70.
				double t = roadNetwork.timeToSeconds(timeRest);
				if (acceleration == 0) {
					sRest = speed == 0 ? 0 : t * speed;
				} else {
					double v0 = getSpeed();
					double a0 = acceleration;
					double tv = roadNetwork
							.timeToSeconds(accelerationFinishEvent.getRest());
					// If acceleration ends before the edge reaches the end of the lane, the rest
					// of the distance is covered at the target speed.
					if (tv < t) {
						sRest = a0 * tv * tv / 2 + v0 * tv
								+ (t - tv) * accelerationFinishEvent.targetspeed; 
					} else {
						sRest = a0 * t * t / 2 + v0 * t;
					}
				}
			}
			// Rounding can make the remaining distance exceed the lane length; the offset is kept
			// at 0 or above.
			return Math.max(0, laneLength - sRest);
		}
	}

	/**
	 * Returns the speed limit of the road the front of the car is on, or 0 if
	 * the car is not on a road
	 */
	public double getSpeedLimit() {
		if (frontLane == null)
			return 0;
		Road road = frontLane.getRoad();
		return road.getSpeedLimit();
	}

	/**
	 * Returns the minimal distance defined by the road network for the
	 * current speed, or 0 if the car is not in a road network
	 */
	public double getMinDistance() {
		if (roadNetwork == null)
			return 0;
		return roadNetwork.minDistance(getSpeed(), this);
	}

	/**
	 * Returns the maximal distance defined by the road network for the
	 * current speed, or 0 if the car is not in a road network
	 */
	public double getMaxDistance() {
		if (roadNetwork == null)
			return 0;
		return roadNetwork.maxDistance(getSpeed(), this);
	}

	/**
	 * Returns whether the car is moving or waiting
	 */
	public boolean isMoving() {
		return speed > 0 || acceleration > 0;
	}

	/**
	 * Returns the current speed of the car in meters per second
	 */
	public double getSpeed() {
		if (acceleration == 0)
			return speed;
		double trest = roadNetwork.timeToSeconds(accelerationFinishEvent.getRest());
		// Speed is derived from the remaining acceleration time. Example: target 20 m/s,
		// acceleration 5, 2 s left gives 10 m/s.
		return accelerationFinishEvent.targetspeed - acceleration* trest;
	}

	/**
	 * Sets the current speed of the car in meters per second. Cancels any
	 * ongoing acceleration
	 */
	public void setSpeed(double newSpeed) {
		if (newSpeed < 0)
			reportError("Cannot set negative speed: " + newSpeed);
		// A constant-speed car given the same speed keeps its schedule. An accelerating car always
		// falls through, because the acceleration must be cancelled.
		if (!isAccelerating())
			if (newSpeed == speed)
				return;
		// Offsets and switch progress must be saved before the events are cancelled, because the
		// getters compute them from those events.
		rearOffset = getOffset(false);
		frontOffset = getOffset(true);
		switchProgress = getSwitchRemaining();
		cancelMotionEvents();
		acceleration = 0;
		speed = newSpeed;
		refreshMotion();
		if (!isMoving()) { // need updating as the rear of the car is the front
							// for the car behind
			updateCarsInFront();
		}
		// Cars behind on the rear lane, and on the side lane during a switch, have to recompute
		// their crash times against the new speed.
		updateCarsOnLane(rearLane, rearOffset, true);
		if (isSwitching())
			updateCarsOnLane(getAdjacentLane(false), rearOffset, true);
	}

	/**
	 * Stops the car immediately
	 */
	public void stop() {
		setSpeed(0);
	}

	/**
	 * Returns whether the car is accelerating
	 */
	public boolean isAccelerating() {
		return acceleration != 0;
	}

	/**
	 * Returns the current acceleration of the car in meters per second per
	 * second
	 */
	public double getAcceleration() {
		return acceleration;
	}

	/**
	 * Returns the target speed of the car in meters per second as scheduled by
	 * the current acceleration
	 */
	public double getTargetSpeed() {
		if (isAccelerating()) {
			return accelerationFinishEvent.targetspeed;
		}
		return speed;
	}

	/**
	 * Wether accelerating or braking, use default {@link Car#defaultAcceleration}
	 *  and {@link Car#defaultDeceleration} 
	 */
	public void accelerateTo(double targetSpeed) {
		// The default is chosen by direction. An equal target picks the deceleration, which gives
		// a zero-length acceleration.
		accelerateTo(targetSpeed, targetSpeed > getSpeed()
				? defaultAcceleration
				: defaultDeceleration);
	}

	/**
	 * Accelerates (or brakes) the car towards the given target speed with the
	 * given acceleration
	 */
	public void accelerateTo(double targetSpeed, double newAcceleration) {
		if (targetSpeed < 0)
			reportError("Cannot accelerate to negative speed: " + targetSpeed);
		if (targetSpeed > getSpeed() && newAcceleration < 0)
			reportError("Acceleration must be > 0 " + newAcceleration);
		if (targetSpeed < getSpeed() && newAcceleration > 0)
			reportError("Deceleration must be < 0 " + newAcceleration);
		// Position, switch progress and current speed are saved before the acceleration event is
		// cancelled, because they are read from it.
		rearOffset = getOffset(false);
		frontOffset = getOffset(true);
		switchProgress = getSwitchRemaining();
		speed = getSpeed();
		cancelMotionEvents();
		acceleration = newAcceleration;
		// Duration = speed change / acceleration. Example: 10 to 20 m/s at 5 m/s² gives 2 s,
		// converted to simulation time units.
		double timeRest = roadNetwork.secondsToTime((targetSpeed - speed) / acceleration);
		assertEventFree(accelerationFinishEvent);
		accelerationFinishEvent = roadNetwork.create_CarAccelerationFinish(
				timeRest, this, targetSpeed);
		refreshMotion();
		// A car that is not moving schedules nothing in refreshMotion, so cars in front are
		// queried here instead.
		if (!isMoving()) // need updating as the rear of the car is the front
							// for the car behind
			updateCarsInFront();
		updateCarsOnLane(rearLane, rearOffset, true);
		if (isSwitching())
			updateCarsOnLane(getAdjacentLane(false), rearOffset, true);
	}

	/*
	 * --- LANE SWITCHING -------------------------------------------------- -
	 */
	/**
	 * Return true if the car is moving to another lane
	 */
	public boolean isSwitching() {
		return switching;
	}

	/** Initiates the lane switch using the switch time of the road network */
	public void switchLanes(boolean right) {
		switchLanes(right, roadNetwork.switchTime);
	}

	/**
	 * Initiates the lane switch in the direction +1 (typically, right) or -1
	 * (typically, left).
	 * @param duration - what time it takes to switch lanes at lowest speeds on
	 * an empty road
	 */
	public void switchLanes(boolean right, double duration) {
		if (isSwitching())
			reportError("Cannot switch lanes: slready switching");
		// switching must be true before getAdjacentLane is called, because that method reports an
		// error otherwise.
		switchDirection = right ? +1 : -1;
		switching = true;
		// switchProgress holds the remaining fraction of the switch, so 1 means the switch has
		// just started.
		switchProgress = 1;
		// validate the chosen side lane
		int i = rearLane.getIndex() + switchDirection;
		if (i < 0 || rearLane.getRoad().getNLanes() <= i)
			reportError("Cannot switch: there is no lane on the "
					+ (right ? "right" : "left") + " of "
					+ rearLane.getName());
		// When the car spans two roads, both edges need a lane on the chosen side.
		if (frontLane != rearLane) {
			int j = frontLane.getIndex() + switchDirection;
			if (j < 0 || frontLane.getRoad().getNLanes() <= j)
				reportError("Cannot switch: there is no lane on the "
						+ (right ? "right" : "left") + " of "
						+ frontLane.getName());
		}
		switchDuration = duration;
		Lane rearSide = getAdjacentLane(false);
		rearSide.enterCar(this, getOffset(false));
		Lane frontSide = getAdjacentLane(true);
		// The front side lane is a different lane only when the car spans two roads. There it is
		// registered with the position of the back edge measured on that lane, which is the front
		// offset minus the length and can be negative.
		if (frontSide != rearSide)
			frontSide.enterCar(this, getOffset(true) - length);
		// Command pointers on the side lanes start at the first fork or merge not yet passed by
		// each edge.
		frontSideIndex = frontSide.findMergeIndex(getOffset(true));
		rearSideIndex = rearSide.findForkIndex(getOffset(false));
		scheduleSwitch();
		scheduleForkOrMerge(true, false);
		scheduleForkOrMerge(false, false);
		scheduleCrashCheck();
		// Cars behind on the target lane must now take this car into account.
		updateCarsOnLane(rearSide, getOffset(false), true);
	}

	/**
	 * Returns how long until the current lane switching is completed in
	 * seconds. Zero if no switch is in progress
	 */
	public double switchRemainingTime() {
		if (!isSwitching())
			return 0;
		if (switchEvent != null)
			return roadNetwork.timeToSeconds(switchEvent.getRest());
		// Without a scheduled event (car standing still), the saved fraction is scaled to seconds.
		// Example: 0.4 of 3 s gives 1.2 s.
		return switchProgress * switchDuration;
	}

	/*
	 * --- OTHER CARS ----------------------------------------------------- -
	 */

	/** An auxiliary method to populate the Driver with basic information
	 * on the current distances to the nearest car(s) */
	public void updateCarsInFront() {
		double offset = getOffset(true);
		frontSearch.reset();
		sideSearch.reset();
		findFirstCarAhead(frontSearch, frontLane, offset, null, routeLegIndex);
		if (isSwitching())
			findFirstCarAhead(sideSearch, getAdjacentLane(true), offset, null,
					routeLegIndex);
		if (driver != null) {
			driver.updateCarsInFront(frontSearch.car, frontSearch.distance,
					sideSearch.car, sideSearch.distance);
		}
		// The search objects are reused fields; clearing them keeps no references to other cars
		// between calls.
		frontSearch.reset(); // does not hold external references
		sideSearch.reset();
	}

	/*
	 * --- CRASH ------------------------------------------------------------
	 * -----
	 */
	/**
	 * Returns the remaining time until the car's crash in the directly front
	 * car. Equals infinity if no crash is scheduled
	 */
	public double timeToCrash() {
		if (crashEvent == null)
			return Double.POSITIVE_INFINITY;
		return roadNetwork.timeToSeconds(crashEvent.getRest());
	}

	/**
	 * Returns the most likely car to crash into given the current conditions
	 * or null if none
	 */
	public Car carToCrashInto() {
		if (crashEvent == null)
			return null;
		return crashEvent.carinfront;
	}

	/*
	 * --- LANE ALERTS ------------------------------------------------------
	 */

	/**
	 * True if the lane alert <code>routeAlertIndex - 1</code> requires a lane
	 * switch
	 * 
	 * @param toFront
	 *            - true to check for a switch to a lane with a greater index,
	 *            false for a lane with a smaller index
	 */
	public boolean needSwitch(boolean toFront) {
		// routeAlertIndex counts alerts already passed, so 0 means no alert applies yet and the
		// last passed one is at routeAlertIndex - 1.
		if (routeAlertIndex == 0)
			return false;
		Route.RouteItem item = route.getItem(routeLegIndex);
		Route.LaneAlert alert = item.alerts[routeAlertIndex - 1];
		int lane = frontLane.getIndex();
		if (toFront) {
			// Being below minLane requires moving to a higher index; being above maxLane requires
			// a lower one.
			if (lane < alert.minLane)
				return true;
			return false;
		} else {
			if (alert.maxLane < lane)
				return true;
			return false;
		}
	}

	/**
	 * Returns the distance between the front edge of this car and the next lane
	 * switch required by the route
	 * 
	 * @return positive infinity if no switch is needed
	 */
	public double distanceToSwitch() {
		if (!needSwitch(true) && !needSwitch(false))
			return Double.POSITIVE_INFINITY;
		Route.RouteItem item = route.getItem(routeLegIndex);
		Route.LaneAlert[] alerts = item.alerts;
		int lane = frontLane.getIndex();
		double o = getOffset(true);
		// Only alerts already passed are searched, and the first one the current lane violates
		// wins.
		for (int i = 0; i < routeAlertIndex; i++) {
			Route.LaneAlert alert = alerts[i];
			if (lane < alert.minLane || alert.maxLane < lane)
				return alert.distance - (o - alert.offset);
		}
		// Reached only if needSwitch and this loop disagree; the 0 after it is a fallback for when
		// reportError returns.
		reportError("INTERNAL ERROR: can't find incompleted alert");
		return 0;
	}

	/*
	 * --- POSITIONING ------------------------------------------------------
	 */

	/**
	 * Returns the <code>x</code> coordinate of the front or back edge of this
	 * car on the XY plane
	 */
	public double getX(boolean front) {
		Lane lane = getLane(front);
		if (lane == null)
			if (front)
				return roadNetwork == null ? length : roadNetwork.metersToPx(length);
			else
				return 0;
		double s = getOffset(front);
		double x = lane.offsetToX(s);
		if (!isSwitching())
			return x;
		Lane other = getAdjacentLane(front);
		double xOther = other.offsetToX(s);
		// Front and back move between lanes at different rates, which makes the car turn. Let r be
		// the remaining fraction. The front weight is max(0, 1 + e*r - e) and the back weight is
		// min(1, e*r). With e = 2 and r = 0.5, the front is fully on the new lane while the back
		// has not moved. With e = 1, both edges move together.
		double e = getDistanceFactor(getSpeed());
		double remaining = getSwitchRemaining();
		return xOther
				- (front ? Math.max(0, 1. + e * remaining - e)
						: Math.min(1, e * remaining)) * (xOther - x);
	}

	/**
	 * Returns the <code>y</code> coordinate of the front or back edge of this
	 * car on the XY plane
	 */
	public double getY(boolean front) {
		Lane lane = getLane(front);
		if (lane == null)
			return 0;
		double s = getOffset(front);
		double y = lane.offsetToY(s);
		if (!isSwitching())
			return y;
		Lane other = getAdjacentLane(front);
		double yOther = other.offsetToY(s);
		double e = getDistanceFactor(getSpeed());
		double remaining = getSwitchRemaining();
		return yOther
				- (front ? Math.max(0, 1. + e * remaining - e)
						: Math.min(1, e * remaining)) * (yOther - y);
	}

	/**
	 * Returns the <code>z</code> coordinate of the front or back edge of this
	 * car
	 */
	public double getZ(boolean front) {
		Lane lane = getLane(front);
		if (lane == null)
			return 0;
		return lane.offsetToZ(getOffset(front));
	}

	/**
	 * Returns this car's heading measured in radians w.r.t. the x-axis
	 */
	public double getAngle() {
		// Heading comes from the back edge to the front edge, so during a switch the car points
		// diagonally.
		return Math.atan2(getY(true) - getY(false), getX(true) - getX(false));
	}

	/*
	 * --- HIGHLIGHTING
	 * ----------------------------------------------------------
	 */
	/** Highlights or unhighlights the car for debugging purpose. */
	public void highlight(boolean condition) {
		highlighted = condition;
	}

	public boolean isHighlighted() {
		return highlighted;
	}

	@Override
	public String toString() {
		// hashCode is the serial number, so the text identifies the car without relying on
		// identity hashes.
		String s = "" + hashCode();
		if (roadNetwork == null)
			return s + " not on the road";
		s += " [" + rearLane.getName() + "@" + Utilities.format(getOffset(false));
		s += "," + frontLane.getName() + "@" + Utilities.format(getOffset(true)) + "]";
		s += " L: " + length;
		s += " speed: " + Utilities.format(getSpeed());
		if (isAccelerating())
			s += acceleration > 0 ? " accelerating" : " decelerating";
		if (isAccelerating())
			s += " to " + getTargetSpeed();
		if (isSwitching())
			s += " switching " + (switchDirection < 0 ? "left" : "right")
					+ " completed: "
					+ Utilities.format(1 - getSwitchRemaining());
		return s;
	}

	/** Returns the unique serial number of this car. */
	@Override
	public int hashCode() {
		// Stays constant for the lifetime of the object, regardless of position or speed.
		return serialNumber;
	}

	/**
	 * Places the car on the road specified with laneIndex and offset
	 */
	final void enterRoadNetwork(RoadNetwork roadNetwork, Road road,
			int laneIndex, double offset) {
		// check input parameters
		if (this.roadNetwork != null)
			reportError("The road network is already set");
		// The network is assigned before validation so that the following errors go to the network
		// and the car is highlighted.
		this.roadNetwork = roadNetwork;
		if (laneIndex < 0 || laneIndex >= road.getNLanes())
			reportError("Incorrect lane index: " + laneIndex);
		Lane lane = road.getLane(laneIndex);
		// The whole car must fit on one lane: back at offset, front at offset + length, both
		// within the lane.
		double r = offset + length;
		if (offset < 0 || r >= lane.getLength())
			reportError("The can being placed on the road must be "
					+ "entirely on one road");
		// set the dynamic variables
		speed = 0; // stay where you are
		acceleration = 0;
		rearOffset = offset;
		frontOffset = r;
		switching = false;
		switchProgress = 0;
		rearLane = lane;
		frontLane = lane;
		// register with the lanes the car is on
		lane.enterCar(this, offset);
		// The command pointers start at the first fork or merge not yet reached by each edge.
		frontMainIndex = lane.findMergeIndex(offset + length);
		rearMainIndex = lane.findForkIndex(offset);
		// Cars already on the lane behind the new car must recompute their crash checks.
		updateCarsOnLane(rearLane, offset, true);
		if (driver != null)
			driver.onEnterRoadNetwork(roadNetwork);
	}

	/**
	 * Clears the current lane assignment. Cancels all scheduled events.
	 * Defaults position, speed, and acceleration.
	 */
	final void exitRoadNetwork() {
		if (roadNetwork == null)
			reportError("The road network was not set");
		// unregister with the lanes the car was on
		Lane farewell = rearLane;
		Lane extra = null;
		// The back position and the lanes left are captured before the references are cleared; the
		// cars behind are notified about them afterwards.
		double offset = getOffset(false);
		rearLane.removeCar(this);
		if (frontLane != null && frontLane != rearLane)
			frontLane.removeCar(this);
		if (isSwitching()) {
			extra = getAdjacentLane(false);
			Lane adjacent = getAdjacentLane(false);
			adjacent.removeCar(this);
			Lane frontSide = getAdjacentLane(true);
			// During a switch across two roads the front side lane is a separate lane and has to
			// be left too.
			if (frontSide != adjacent)
				frontSide.removeCar(this);
		}
		// nullify the reference objects
		roadNetwork = null;
		rearLane = null;
		frontLane = null;
		cancelMotionEvents();
		speed = 0;
		acceleration = 0;
		switching = false;
		// The cars behind are updated after this car is deregistered, so their searches no longer
		// find it.
		updateCarsOnLane(farewell, offset, false);
		if (extra != null)
			updateCarsOnLane(extra, offset, false);
		route = null;
		if (driver != null)
			driver.onExitRoadNetwork();
	}

	/**
	 * Returns the position of the back edge of this car measured on the given
	 * lane. Reports an error if the car is not on that lane.
	 */
	final double getOffsetOnLane(Lane lane) {
		if (lane == rearLane)
			return getOffset(false);
		// Forks share positions with the back's lane. Merges place the lane shifted by delta.
		for (Lane.Command dc : rearLane.getForks())
			if (lane == dc.lane)
				return getOffset(false);
		for (Lane.Command dc : rearLane.getMerges())
			if (lane == dc.lane)
				return getOffset(false) + dc.delta;
		if (frontLane != rearLane) {
			if (lane == frontLane) 
				return getOffset(true) - length;
			for (Lane.Command dc : frontLane.getForks())
				if (lane == dc.lane)
					return getOffset(true) - length;
			for (Lane.Command dc : frontLane.getMerges())
				if (lane == dc.lane)
					return getOffset(true) + dc.delta - length;
		}
		if (isSwitching()) {
			Lane adjacent = getAdjacentLane(false);
			if (lane == adjacent)
				return getOffset(false);
			for (Lane.Command dc : adjacent.getForks())
				if (lane == dc.lane)
					return getOffset(false);
			for (Lane.Command dc : adjacent.getMerges())
				if (lane == dc.lane)
					return getOffset(false) + dc.delta;
			Lane frontSide = getAdjacentLane(true);
			if (frontSide != adjacent) {
				if (lane == frontSide)
					return getOffset(true) - length;
				for (Lane.Command dc : frontSide.getForks())
					if (lane == dc.lane)
						return getOffset(true) - length;
				for (Lane.Command dc : frontSide.getMerges())
					if (lane == dc.lane)
						return getOffset(true) + dc.delta - length;
			}
		}
		// The 0 after this is a fallback for when reportError returns instead of throwing.
		reportError("The car " + this + " is not on the lane " + lane.getName());
		return 0;
	}

	/**
	 * Makes the back of this car enter the next road.
	 */
	final void advanceToNextRoad() {
		// deregister the back edge from the current lane
		exitRoadEvent = null;
		// The back is set to the lane end first, so cars behind that search before re-registration
		// see it at the boundary.
		rearOffset = rearLane.getLength();
		Lane farewell = rearLane;
		rearLane.removeCar(this);
		if (isSwitching())
			getAdjacentLane(false).removeCar(this);
		// validate the correctness of the lane the back is moving to
		boolean connected = false;
		// The back may only move onto the lane the front is on. A car never spans more than two
		// consecutive lanes, so a lane shorter than the car breaks this.
		for (Lane nextLane : rearLane.nextLanes())
			if (nextLane == frontLane) {
				connected = true;
				break;
			}
		if (!connected)
			reportError("The back of the car is not entering the lane the front"
					+ " is currently on.\n"
					+ "Probably there is a road shorter than the car in between");
		// move the back edge to the lane the front edge is on
		rearLane = frontLane;
		// The back now starts at 0 on the front's lane, and its exit event is timed to the full
		// lane length.
		rearOffset = 0;
		// The front's offset and the speed are saved with it, as a braking car counts its
		// position from them.
		frontOffset = getOffset(true);
		speed = getSpeed();
		double t = getTimeToCover(rearLane.getLength());
		assertEventFree(exitRoadEvent);
		exitRoadEvent = roadNetwork.create_CarExitsRoad(t, this);
		// The new lane's commands are read from the beginning.
		rearMainIndex = 0;
		scheduleForkOrMerge(false, true);
		if (isSwitching()) {
			rearSideIndex = 0;
			scheduleForkOrMerge(false, false);
		}
		// notify other objects impacted by this change
		Road road = farewell.getRoad();
		if (driver != null)
			driver.onExitRoad(road);
		Shape r = road.getShape();
		roadNetwork.onExitRoad(this, r);
		if (carMoveTo != null)
			carMoveTo.onExitRoad(this, r);
	}

	/**
	 * Makes the front of this car enter the next road.
	 */
	final void enterNextRoad() {
		enterRoadEvent = null;
		frontOffset = frontLane.getLength();
		Lane next = null;
		Lane[] nexts = frontLane.nextLanes();
		// With no successor lane the car leaves the network; the caller of a move command is told
		// the stop was not at a target.
		if (nexts.length == 0)
			next = null;
		else if (route == null) {
			// SCENARIO: move along the road network randomly
			Shape nextRoad = roadNetwork.nextRoad(this, frontLane.getRoad()
					.getShape(), frontLane.getIndex());
			if (nextRoad == null)
				next = nexts[roadNetwork.uniform_discr(0, nexts.length - 1)];
			else {
				for (Lane candidate : nexts) {
					if (candidate.getRoad().getShape() == nextRoad) {
						next = candidate;
						break;
					}
				}
				if (next == null)
					reportError("Incorrect next road decision: "
							+ nextRoad.getName()
							+ " does not follow "
							+ frontLane.getRoad().getName());
			}
		} else {
			// The next route item must exist, because the front is about to enter the road it
			// names.
			if (routeLegIndex + 1 >= route.getItemCount())
				reportError("There is no further route. "
						+ "The car has probably missed the target point");
			// SCENARIO: move along a previously assigned route
			Road nextRoad = route.getItem(routeLegIndex + 1).road;
			for (Lane candidate : nexts) {
				if (candidate.getRoad() == nextRoad) {
					next = candidate;
					break;
				}
			}
			if (next == null) { // the car is not on the route
				String choices = "{ ";
				for (Lane candidate : nexts)
					choices += (candidate.getName() + ", ");
				choices += "}";
				reportError("The next road in the route ( " + nextRoad.getName()
						+ " ) is not among the current choices:\n" + choices
						+ "\nProbably could not switch and approached"
						+ " the end of the road in the incorrect lane");
			}
		}
		if (next == null) {
			if (carMoveTo != null)
				carMoveTo.exit(this, true);
			roadNetwork.removeCar(this);
			return;
		}
		if (isSwitching()) {
			int index = next.getIndex() + switchDirection;
			// The next road must also have a lane on the switching side; if it lacks one, the car
			// is frozen at its current position before the error is reported.
			if (index < 0 || next.getRoad().getNLanes() <= index) {
				// stop the car if the switch cannot continue on the next lane
				rearOffset = getOffset(false);
				switchProgress = getSwitchRemaining();
				cancelMotionEvents();
				speed = 0;
				acceleration = 0;
				reportError("The car cannot continue switching lanes after "
						+ "entering the lane " + next.getName());
			}
		}
		frontLane = next;
		Road road = frontLane.getRoad();
		frontOffset = 0;
		// The back's offset and the speed are saved with it, as in advanceToNextRoad.
		rearOffset = getOffset(false);
		speed = getSpeed();
		// The front lane is registered with the back edge position measured on it, which is
		// negative while the back is still on the previous lane.
		next.enterCar(this, -length);
		if (isSwitching())
			getAdjacentLane(true).enterCar(this, -length);
		double t = getTimeToCover(frontLane.getLength());
		assertEventFree(enterRoadEvent);
		enterRoadEvent = roadNetwork.create_CarEntersRoad(t, this);
		// The pointers restart at the first command of the new lane.
		frontMainIndex = 0;
		scheduleForkOrMerge(true, true);
		if (isSwitching()) {
			frontSideIndex = 0;
			scheduleForkOrMerge(true, false);
		}
		// A new lane means a new car in front, so the crash check is redone.
		scheduleCrashCheck();
		// advance the route if necessary
		if (route != null) {
			// One route leg per road: entering a road advances the leg and restarts the alert
			// pointer.
			routeLegIndex++;
			routeAlertIndex = 0;
			Route.RouteItem item = route.getItem(routeLegIndex);
			if (road != item.road)
				reportError("The car got off the route: entered "
						+ road.getName() + " instead of "
						+ item.road.getName());
			scheduleRouteEvent();
		}
		// notify other objects impacted by this change
		if (driver != null)
			driver.onEnterRoad(road);
		Shape r = road.getShape();
		int index = frontLane.getIndex();
		roadNetwork.onEnterRoad(this, r, index);
		if (carMoveTo != null)
			carMoveTo.onEnterRoad(this, r, index);
	}

	/**
	 * Chooses the next lane among the given ones: along the route if one is
	 * assigned, otherwise by the road network decision or at random.
	 */
	private Lane chooseNextLane(Lane[] nexts) {
		// SCENARIO: move along the road network randomly
		Lane next = null;
		if (route == null) {
			Shape nextRoad = roadNetwork.nextRoad(this, frontLane.getRoad()
					.getShape(), frontLane.getIndex());
			if (nextRoad == null)
				return nexts[roadNetwork.uniform_discr(0, nexts.length - 1)];
			else {
				for (Lane candidate : nexts) {
					if (candidate.getRoad().getShape() == nextRoad) {
						next = candidate;
						break;
					}
				}
				if (next == null)
					reportError("Incorrect next road decision: "
							+ nextRoad.getName()
							+ " does not follow "
							+ frontLane.getRoad().getName());
			}
		} else {
			if (routeLegIndex + 1 >= route.getItemCount())
				reportError("There is no further route. "
						+ "The car has probably missed the target point");
			// SCENARIO: move along a previously assigned route
			Road nextRoad = route.getItem(routeLegIndex + 1).road;
			for (Lane candidate : nexts) {
				if (candidate.getRoad() == nextRoad) {
					next = candidate;
					break;
				}
			}
			if (next == null) { // the car is not on the route
				String choices = "{ ";
				for (Lane candidate : nexts)
					choices += (candidate.getName() + ", ");
				choices += "}";
				reportError("The next road in the route ( " + nextRoad.getName()
						+ " ) is not among the current choices:\n" + choices
						+ "\nProbably could not switch and approached"
						+ " the end of the road in the incorrect lane");
			}
		}
		return next;
	}

	/*
	 * --- ADVANCING ON ROAD
	 * ------------------------------------------------------------
	 */
	/**
	 * Cancels carExitsRoad and carEntersRoad and, if the car is moving,
	 * reschedules them for the times the back and the front edges reach the
	 * end of their current lanes.
	 */
	private void rescheduleRoadEvents() {
		cancelRoadEvents();
		// A stopped car never reaches a lane end, so no events exist until it moves again.
		if (!isMoving())
			return;
		// Each edge's event is timed to the distance left on its own lane; they differ when the
		// car spans two roads.
		double rearRest = getTimeToCover(rearLane.getLength() - rearOffset);
		double frontRest = getTimeToCover(frontLane.getLength() - frontOffset);
		assertEventFree(exitRoadEvent);
		assertEventFree(enterRoadEvent);
		exitRoadEvent = roadNetwork.create_CarExitsRoad(rearRest, this);
		enterRoadEvent = roadNetwork.create_CarEntersRoad(frontRest, this);
	}

	/** Cancels carExitsRoad and carEntersRoad if present */
	private void cancelRoadEvents() {
		if (exitRoadEvent != null) {
			exitRoadEvent.reset();
			exitRoadEvent = null;
		}
		if (enterRoadEvent != null) {
			enterRoadEvent.reset();
			enterRoadEvent = null;
		}
	}

	/*
	 * --- FORKING ----------------------------------------------------------
	 */
	/**
	 * Moves the front or back edge of the car onto the lane of the given
	 * fork or merge command
	 */
	final void enterForkOrMerge(boolean front /* or back */,
			boolean main /* or side */, Lane.Command command) {
		// The event that fired is cleared first so that rescheduling below does not trigger the
		// double-scheduling check.
		if (main)
			if (front)
				frontMainEvent = null;
			else
				rearMainEvent = null;
		else
			/* side */if (front)
				frontSideEvent = null;
			else
				rearSideEvent = null;
		// execute the command
		double newPosition;
		Lane lane = command.lane;
		if (front) {
			// The front's offset is translated onto the target lane through delta. The car is
			// registered there from that point minus the length up to it.
			double oldPosition = getOffset(true) + command.delta;
			newPosition = oldPosition - getLength();
			lane.insertCar(this, newPosition, oldPosition);
		} else {
			newPosition = getOffset(false);
			lane.removeFromLane(this, true);
		}
		// update the index
		if (main)
			if (front)
				frontMainIndex += 1;
			else
				rearMainIndex += 1;
		else /* side */if (front)
			frontSideIndex += 1;
		else
			rearSideIndex += 1;
		scheduleForkOrMerge(front, main);
		// Cars behind on the joined lane must now take this car into account.
		updateCarsBehind(lane, newPosition, front, null);
	}

	private void scheduleForkOrMerge(boolean front, boolean main) {
		// don't react to command if there are is no movement
		if (!isMoving())
			return;
		Lane.Command[] commands;
		int index;
		if (main) {
			// The front follows the lane's merges and the back its forks.
			commands = front ? frontLane.getMerges() : rearLane
					.getForks();
			index = front ? frontMainIndex : rearMainIndex;
		} else {
			Lane side = getAdjacentLane(front);
			commands = front ? side.getMerges() : side
					.getForks();
			index = front ? frontSideIndex : rearSideIndex;
		}
		// All commands on this lane are already passed.
		if (commands.length <= index)
			return;
		Lane.Command command = commands[index];
		double distance = command.position - getOffset(front);
		// Small negative distances from floating-point drift are treated as zero; getTimeToCover
		// reports an error for any negative distance.
		if (distance < 0 && -1e-6 < distance)
			distance = 0;
		double time = getTimeToCover(distance);
		RoadNetwork.CarLaneForkOrMerge event = roadNetwork.create_CarLaneForkOrMerge(time,
				this, front, main, command);
		if (main)
			if (front) {
				assertEventFree(frontMainEvent);
				frontMainEvent = event;
			} else {
				assertEventFree(rearMainEvent);
				rearMainEvent = event;
			}
		else /* side */
			if (front) {
				assertEventFree(frontSideEvent);
				frontSideEvent = event;
			} else {
				assertEventFree(rearSideEvent);
				rearSideEvent = event;
			}
	}

	/**
	 * Cancels the execution of the main forked/merging lane both for the back
	 * and the front of the car.
	 */
	private void cancelMainForkOrMerge() {
		if (frontMainEvent != null) {
			frontMainEvent.reset();
			frontMainEvent = null;
		}
		if (rearMainEvent != null) {
			rearMainEvent.reset();
			rearMainEvent = null;
		}
	}

	/**
	 * Cancels the execution of the side forked/merging lane both for the back
	 * and the front of the car.
	 */
	private void cancelSideForkOrMerge() {
		if (frontSideEvent != null) {
			frontSideEvent.reset();
			frontSideEvent = null;
		}
		if (rearSideEvent != null) {
			rearSideEvent.reset();
			rearSideEvent = null;
		}
	}

	/*
	 * --- LANE SWITCHING -------------------------------------------------- -
	 */
	/** Informs the car it finished the current switch. */
	final void finishSwitchingLanes() {
		switchEvent = null;
		Lane farewell = rearLane;
		rearLane.removeCar(this); // deregister the back edge
		if (frontLane != rearLane)
			frontLane.removeCar(this); // deregister the front edge
		rearLane = getAdjacentLane(false);
		frontLane = getAdjacentLane(true);
		cancelMainForkOrMerge();
		if (frontSideEvent != null) {
			// After the switch the side lanes become the main lanes, so pending side events keep
			// running and are relabelled as main.
			frontSideEvent.main = true;
			frontMainEvent = frontSideEvent;
			frontSideEvent = null;
		}
		if (rearSideEvent != null) {
			rearSideEvent.main = true;
			rearMainEvent = rearSideEvent;
			rearSideEvent = null;
		}
		// The side command pointers carry over unchanged, because the side lanes are now the main
		// lanes.
		frontMainIndex = frontSideIndex;
		rearMainIndex = rearSideIndex;
		switching = false;
		switchProgress = 0;
		scheduleCrashCheck();
		// Cars behind on the lane just left no longer have this car ahead.
		updateCarsOnLane(farewell, getOffset(false), false);
		if (driver != null)
			driver.onSwitchedLanes();
	}

	/**
	 * Returns the adjacent lane for the front or back edge of the car.
	 * Reports an error if the car is not switching.
	 */
	private Lane getAdjacentLane(boolean forFrontEdge) {
		if (!switching)
			reportError("INTERNAL ERROR: the car is not switching");
		Lane lane = forFrontEdge ? frontLane : rearLane;
		Road road = lane.getRoad();
		// No range check is made here; switchLanes and enterNextRoad validate the index
		// beforehand.
		return road.getLane(lane.getIndex() + switchDirection);
	}

	/**
	 * Returns the remaining fraction of the lane switch, from 1 at its start
	 * to 0 at its end, or 0 if the car is not switching.
	 */
	private double getSwitchRemaining() {
		if (!isSwitching())
			return 0;
		if (switchEvent != null)
			return roadNetwork.timeToSeconds(switchEvent.getRest()) / switchDuration;
		return switchProgress;
	}

	/**
	 * Calculates and schedules when the ongoing switch should be completed
	 */
	private void scheduleSwitch() {
		// Every call drops the old event first, so a change of speed cannot leave two switch
		// events.
		cancelSwitch();
		// don't schedule switch event if there is no movement
		if (!isMoving())
			return;
		if (!isSwitching())
			return;
		// The switch takes the remaining fraction times switchDuration, and is paused (not
		// scheduled) while the car stands still.
		double timeRemaining = switchProgress * switchDuration;
		double rest = roadNetwork.secondsToTime(timeRemaining);
		assertEventFree(switchEvent);
		switchEvent = roadNetwork.create_CarSwitchedLanes(rest, this);
	}

	/**
	 * Clears the scheduled lane switching event if any
	 */
	private void cancelSwitch() {
		if (switchEvent != null) {
			switchEvent.reset();
			switchEvent = null;
		}
	}

	/** Speed-dependent factor used to interpolate the position of a switching car */
	private static double getDistanceFactor(double speed) {
		// Slower cars get a larger factor, so the front finishes its sideways move earlier in the
		// switch. At 10 m/s or more the whole car moves sideways uniformly.
		if (speed < 0.5)
			return 2.0;
		if (speed < 1.0)
			return 1.9;
		if (speed < 2.0)
			return 1.7;
		if (speed < 3.0)
			return 1.5;
		if (speed < 7.0)
			return 1.3;
		if (speed < 10.0)
			return 1.1;
		return 1.0;
	}

	/*
	 * --- ACCELERATION
	 * ---------------------------------------------------------- -
	 */
	/** Sets acceleration to 0 and speed to the value calculated when scheduled */
	final void finishAcceleration(double targetSpeed) {
		// The offsets are saved while the event still gives them: a car that braked to a stop
		// reads them from now on.
		rearOffset = getOffset(false);
		frontOffset = getOffset(true);
		switchProgress = getSwitchRemaining();
		accelerationFinishEvent = null;
		// Speed is set from the value passed with the event, not from a recomputation, so rounding
		// does not accumulate.
		acceleration = 0;
		speed = targetSpeed;
		// A car that braked to a stop keeps no motion events (its switch pauses) until it moves
		// again.
		if (!isMoving())
			cancelMotionEvents();
		if (driver != null)
			driver.onFinishedAcceleration();
	}

	/** Cancels acceleration event. Speed and acceleration values become invalid */
	private void cancelAcceleration() {
		// acceleration is left unchanged here; callers reset it or set a new one right after.
		if (accelerationFinishEvent != null) {
			accelerationFinishEvent.reset();
			accelerationFinishEvent = null;
		}
	}

	/*
	 * --- CRASH ------------------------------------------------------------
	 * -----
	 */
	/**
	 * Reports that <code>this</code> car crashed into the car in front.
	 */
	final void onCrash(Car carInFront) {
		// The fired event is cleared so that a caller rescheduling after the error does not
		// trigger the double-scheduling check.
		crashEvent = null;
		reportError("The car\n" + this + "\ncrashed into another car:\n"
				+ carInFront);
	}

	/* Cancels scheduled crashes for this car and reschedules for the car if any in front */
	private void scheduleCrashCheck() {
		cancelCrash();
		double offset = getOffset(true);
		frontSearch.reset();
		sideSearch.reset();
		findFirstCarAhead(frontSearch, frontLane, offset, null, routeLegIndex);
		if (isSwitching())
			findFirstCarAhead(sideSearch, getAdjacentLane(true), offset, null,
					routeLegIndex);
		if (driver != null)
			driver.updateCarsInFront(frontSearch.car, frontSearch.distance,
					sideSearch.car, sideSearch.distance);
		Car carInFront = frontSearch.car;
		double minTime = frontSearch.time;
		if (isSwitching())
			if (sideSearch.time < frontSearch.time
					|| getSwitchRemaining() * switchDuration < frontSearch.time) {
				carInFront = sideSearch.car;
				minTime = sideSearch.time;
			}
		// An infinite time means no collision is expected, so no crash event is created.
		if (minTime < Double.POSITIVE_INFINITY) {
			double rest = roadNetwork.secondsToTime(minTime);
			assertEventFree(crashEvent);
			crashEvent = roadNetwork.create_CarCrash(rest, this, carInFront);
		}
		frontSearch.reset();
		sideSearch.reset();
	}

	private void findFirstCarAhead(CarSearch c, Lane lane, double offset,
			ArrayList<Lane> visited, int legIndex) {
		// maintain recursion
		if (visited != null && visited.contains(lane))
			return;
		// find potential collisin point
		Car carInFront;
		// On lanes this car is registered on, only cars ahead of it count; on downstream lanes the
		// last-registered first car is the nearest.
		if (lane == frontLane || isSwitching() && lane == getAdjacentLane(true))
			carInFront = lane.getCarInFrontOf(this);
		else
			carInFront = lane.getFirstCar();
		// The car itself can be first on a downstream lane when it spans two lanes, so the search
		// continues past it.
		if (carInFront == null || carInFront == this) {
			// advance to downstream lanes
			if (visited == null)
				visited = new ArrayList<Lane>();
			visited.add(lane);
			// The leg index follows the lane depth, so with a route only the roads of the next
			// legs are followed.
			legIndex++;
			for (Lane next : lane.nextLanes())
				if (route == null || legIndex < route.getItemCount())
					if (route == null
							|| next.getRoad() == route.getItem(legIndex).road)
						findFirstCarAhead(c, next, offset - lane.getLength(),
								visited, legIndex);
			return;
		}
		double sa = carInFront.getOffsetOnLane(lane);
		double distance = sa - offset;
		double t = getCollisionTime(distance, getSpeed(),
				getAcceleration(), getTargetSpeed(), carInFront.getSpeed(),
				carInFront.getAcceleration(), carInFront.getTargetSpeed(), 0);
		// A smaller collision time wins. While no finite time has been found, the nearer car is
		// kept so the driver still learns a distance.
		if (t < c.time || c.time == Double.POSITIVE_INFINITY
				&& distance < c.distance) {
			c.car = carInFront;
			c.distance = distance;
			c.time = t;
		}
	}

	private void updateCarsOnLane(Lane lane, double offset, boolean front) {
		updateCarsBehind(lane, offset, front, null);
		for (int i = 0; i < lane.getMerges().length; i++) {
			Lane.Command c = lane.getMerges()[i];
			// Lanes joined by merges before the back of the car also have cars behind
			// that see this car, at the shifted position.
			if (c.position < offset + getLength())
				updateCarsBehind(c.lane, offset + c.delta, front, null);
		}
	}

	/**
	 * Updates the crash checks of the cars behind on this and backward lanes
	 * 
	 * @param lane
	 *            - the lane to update
	 * @param offset
	 *            - where on the lane to update
	 * @param behindThisCar
	 *            - true to search for the car behind this car, false to
	 *            search for the car behind the given position
	 * @param visited
	 *            - an already proceed portion of the lane graph
	 */
	private void updateCarsBehind(Lane lane, double offset, boolean behindThisCar,
			ArrayList<Lane> visited) {
		// maintain recursion
		if (visited != null && visited.contains(lane))
			return;
		// find potential collisin point
		Car carBehind;
		if (behindThisCar) {
			carBehind = lane.getCarBehind(this);
		} else if (offset < lane.getLength()) {
			// Beyond the lane end, the whole lane lies behind the position, so its last car is the
			// nearest.
			carBehind = lane.getCarBehind(offset);
		} else { // the car is partially on the next lane
			carBehind = lane.getLastCar();
		}
		if (carBehind == null) {
			// advance to upstream lanes
			if (visited == null)
				visited = new ArrayList<Lane>();
			visited.add(lane);
			for (Lane prev : lane.previousLanes()) {
				// A position on the current lane is measured from its start, so on the previous
				// lane it is offset by that lane's length. Example: 3 m on the current lane with a
				// 50 m previous lane gives 53.
				double prevOffset = prev.getLength() + offset; // extend beyond
															// length of the
															// lane for FORKS
				updateCarsBehind(prev, prevOffset, false, visited);
			}
			return;
		}
		// Reaching this car itself needs no update; every other car found recomputes its own crash
		// check.
		if (carBehind != this)
			carBehind.scheduleCrashCheck();
	}

	/** Cancels scheduled crash, does nothing if none */
	private void cancelCrash() {
		if (crashEvent != null) {
			crashEvent.reset();
			crashEvent = null;
		}
	}

	/*
	 * --- ROUTE ------------------------------------------------------------
	 * ------
	 */
	/** Returns the car route currently assigned with this car */
	final Route getRoute() {
		return route;
	}

	/** Sets the current route leg index to 0 and schedules route events */
	final void setRoute(Route route) {
		if (this.route != null)
			reportError("The route is already set");
		this.route = route;
		routeLegIndex = 0;
		routeAlertIndex = 0;
		// The leg and alert pointers restart from the first route item.
		scheduleRouteEvent();
		if (driver != null)
			driver.onNewRoute();
	}

	/** Clears both route and cancels the scheduled events */
	final void clearRoute() {
		cancelRouteEvent();
		route = null;
	}

	/**
	 * Handles a lane alert of the route or the arrival at the route target
	 */
	final void onRouteEvent(boolean atTarget) {
		routeEvent = null;
		if (!atTarget) {
			double offset = getOffset(true);
			Route.RouteItem item = route.getItem(routeLegIndex);
			Route.LaneAlert[] alerts = item.alerts;
			// synchronize the lane alert pointer
			do
				routeAlertIndex++;
			while (routeAlertIndex < alerts.length
					&& alerts[routeAlertIndex].offset <= offset);
			if (driver != null)
				driver.onNewLaneAlert();
			scheduleRouteEvent();
		} else {
			int targetIndex = route.getEndLane();
			int index = frontLane.getIndex();
			// A negative end lane means any lane is accepted at the target.
			if (targetIndex >= 0 && index != targetIndex)
				reportError("Arrived at target in incorrect lane: " + index
						+ " instead of " + targetIndex);
			if (carMoveTo != null)
				carMoveTo.exit(this, false);
			if (driver != null)
				driver.onAtTarget();
		}
	}

	/**
	 * Schedules the event of the next lane alert of the current route item or,
	 * on the last route item, the arrival at the route target
	 */
	private void scheduleRouteEvent() {
		cancelRouteEvent();
		if (route == null)
			return;
		if (!isMoving())
			return;
		double o = getOffset(true);
		Route.RouteItem item = route.getItem(routeLegIndex);
		Route.LaneAlert[] alerts = item.alerts;
		if (routeAlertIndex < alerts.length) {
			Route.LaneAlert alert = alerts[routeAlertIndex];
			// An alert already behind the front fires immediately.
			double distance = Math.max(0, alert.offset - o);
			double time = getTimeToCover(distance);
			assertEventFree(routeEvent);
			routeEvent = roadNetwork.create_CarRouteEvent(time, this, false);
		} else if (routeLegIndex == route.getItemCount() - 1) {
			double distance = Math.max(0, route.getEndOffset() - o);
			double time = getTimeToCover(distance);
			assertEventFree(routeEvent);
			routeEvent = roadNetwork.create_CarRouteEvent(time, this, true);
		}
	}

	/** Cancels carRouteEvent if any */
	private void cancelRouteEvent() {
		if (routeEvent != null) {
			routeEvent.reset();
			routeEvent = null;
		}
	}

	/*
	 * --- CONVENINENCE MOTION COMMANDS -------------------------------------
	 * ---
	 */

	final void setCarMoveTo(CarMoveTo o) {
		if (this.carMoveTo != null)
			reportError("INTERNAL ERROR: The CarMoveTo object is already set");
		this.carMoveTo = o;
	}

	final void clearCarMoveTo() {
		if (this.carMoveTo == null)
			reportError("INTERNAL ERROR: The CarMoveTo object is not set");
		this.carMoveTo = null;
	}

	/*
	 * --- DRIVER
	 * -------------------------------------------------------------
	 */
	final void setDriver(Driver o) {
		if (this.driver != null)
			reportError("INTERNAL ERROR: Driver is already set");
		this.driver = o;
	}

	final void clearDriver() {
		if (this.driver == null)
			reportError("INTERNAL ERROR: Driver is not set");
		this.driver = null;
	}

	/*
	 * --- GUI VIEW
	 * -------------------------------------------------------------
	 */
	/**
	 * Fills the given pose with the position and orientation of the back edge
	 * of this car
	 */
	final void fillPose(RoadNetwork.ClickInfo pose) {
		pose.x = getX(false);
		pose.y = getY(false);
		pose.angle = Math.atan2(getY(true) - pose.y, getX(true) - pose.x);
		// z and tilt are filled only in 3D. Tilt is the negative angle between the height
		// difference of the two edges and the car length in pixels.
		if (roadNetwork.is3D()) {
			pose.z = getZ(false);
			double zTip = getZ(true);
			if (zTip == pose.z) {
				pose.tilt = 0;
			} else {
				pose.tilt = -Math.atan2(zTip - pose.z,
						roadNetwork.metersToPx(length));
			}
		}
	}

	final void drawCar(Panel panel, Graphics2D g,
			AffineTransform transformBeforeCar, boolean is3D, RoadNetwork.ClickInfo pose) {
		// The pose is applied on top of the transform in place before the car, so the origin is
		// the back edge and x runs along the car.
		g.setTransform(transformBeforeCar);
		fillPose(pose);
		// translate and rotate to car position and orientation
		g.translate(pose.x, pose.y);
		g.rotate(pose.angle);
		double l = roadNetwork.metersToPx(length);
		// L is the full length and L2 its half, rounded to pixels; the highlight circle spans the
		// car lengthwise.
		int L = (int) Math.round(l);
		l /= 2.0;
		int L2 = (int) Math.round(l);
		if (highlighted) {
			g.setColor(UtilitiesColor.red);
			g.setStroke(UtilitiesDrawing.getDefaultStroke());
			g.drawOval(0, -L2, L, L);
		}
		// draw a car
		if (shape == null) {
			double w = roadNetwork.metersToPx(width);
			l = w / 2.0;
			// L2 is reused as the half width from here on.
			L2 = (int) l; // semi-width (in px)
			l = w / 4.0;
			int L4 = (int) l; // quarter width (in px)
			g.setColor(color);
			g.fillRoundRect(0, -L2, L, L2*2, L2, L2);
			g.setColor(UtilitiesColor.black);
			g.fillOval((int) (.75 * L) - L4, -L4, L4 * 2, L4 * 2);
			// draw switch indication
			if (isSwitching()) {
				// switchDirection is ±1, so the indicators go on the side the car is moving to.
				int side = switchDirection * L2;
				g.setColor(switchColor);
				g.fillOval(-L4, side - L4, L4 * 2, L4 * 2);
				g.fillOval(L - L4, side - L4, L4 * 2, L4 * 2);
			}
			// draw brake or acceleration indication
			if (isAccelerating()) {
				if (acceleration < 0) {
					// draw brake
					L2 *= -1;
					g.setColor(brakeColor);
					g.fillOval(-L4, L2, L4 * 2, L4 * 2); // left brake
					g.fillOval(-L4, -L2 - L4 * 2, L4 * 2, L4 * 2); // right
																	// brake
				} else {
					// draw acceleration
					g.setColor(whiteColor);
					g.fillOval(L - L4, -L2, L4 * 2, L4 * 2); // left accel
					g.fillOval(L - L4, L2 - L4 * 2, L4 * 2, L4 * 2); // right
																		// accel
				}
			}
		} else {
			shape.draw(panel, g, null, is3D);
		}
	}

	/*
	 * --- AUXILIARY METHODS
	 * --------------------------------------------------------
	 */

	/**
	 * Recalculates and reschedules all motion-related events of the car. This
	 * method is called when any of the car's motion-related parameters are
	 * modified, e.g change speed, acceleration etc.
	 */
	private void refreshMotion() {
		// Callers have already cancelled all events, so a stationary car keeps none until it moves
		// again.
		if (!isMoving())
			return;
		rescheduleRoadEvents();
		scheduleForkOrMerge(true, true);
		scheduleForkOrMerge(false, true);
		if (isSwitching()) {
			scheduleForkOrMerge(true, false);
			scheduleForkOrMerge(false, false);
		}
		scheduleSwitch();
		scheduleCrashCheck();
		scheduleRouteEvent();
	}

	/**
	 * Cancels all scheduled motion events of the car: road exit and entrance,
	 * forks and merges, lane switch, acceleration, crash and route events.
	 */
	private void cancelMotionEvents() {
		cancelRoadEvents();
		cancelMainForkOrMerge();
		if (frontSideEvent != null) {
			frontSideEvent.reset();
			frontSideEvent = null;
		}
		if (rearSideEvent != null) {
			rearSideEvent.reset();
			rearSideEvent = null;
		}
		cancelSwitch();
		cancelAcceleration();
		cancelCrash();
		cancelRouteEvent();
	}

	/**
	 * Useful standard check for double scheduling of the same event as a result
	 * of incomplete refreshMotion()
	 */
	private void assertEventFree(DynamicEvent event) {
		// Every event field has to be cleared (cancelled or consumed) before a new event is stored
		// in it.
		if (event != null)
			reportError("INTERNAL ERROR: double scheduling of "
					+ event.getName());
	}

	/*
	 * --- MOTION MATH
	 * ------------------------------------------------------------
	 */
	/**
	 * Returns the time it takes this car to cover the given distance assumming
	 * the current speed and acceleration. Takes into account the fact that the
	 * acceleration may influence only while the ongoing acceleration is in
	 * place.
	 * 
	 * @param distance
	 *            - the distance in meters
	 * @return the time may be POSITIVE_INFINITY if the car is not accelerating
	 *         and its speed is 0
	 */
	private double getTimeToCover(double distance) {
		if (distance < 0)
			reportError("INTERNAL ERROR: distance < 0: " + distance);
		// A zero distance costs no time even for a stopped car, so events at the current position
		// fire at once.
		if (distance == 0)
			return 0;
		double t;
		if (acceleration == 0) {
			if (speed == 0) {
				return Double.POSITIVE_INFINITY;
			} else
				t = distance / speed;
		} else {
			double v0 = getSpeed();
			double a0 = acceleration;
			// Solves a/2*t² + v0*t - d = 0. If acceleration ends first, the rest is covered at
			// target speed. Example: v0 10, a 5, 2 s left, d 40: 30 m in 2 s, the last 10 m at 20
			// m/s, 2.5 s in total.
			t = solveQuadratic(a0 / 2., v0, -distance);
			double tv = roadNetwork.timeToSeconds(accelerationFinishEvent
					.getRest());
			// A braking car that stops before the distance gets an infinite time, because the
			// leftover distance is divided by the target speed 0.
			if (tv < t)
				t = tv + (distance - (a0 * tv * tv / 2 + v0 * tv))
						/ accelerationFinishEvent.targetspeed;
		}
		// The result is in simulation time units; callers pass it straight to event creation.
		return roadNetwork.secondsToTime(t);
	}

	/**
	 * Returns how much distance the car will cover within the given period t
	 * assumming the current speed and acceleration. Takes into account the
	 * fact that the acceleration may influence only while the ongoing
	 * acceleration is in place.
	 * 
	 * @param rest
	 *            - the the given period in simulation units
	 * @see #getTimeToCover(double)
	 */
	private double getDistanceInTime(double rest) {
		if (rest < 0)
			reportError("INTERNAL ERROR: time < 0: " + rest);
		if (rest == 0)
			return 0;
		double t = roadNetwork.timeToSeconds(rest);
		double distance;
		if (acceleration == 0) {
			distance = speed == 0 ? 0 : t * speed;
		} else {
			double v0 = getSpeed();
			double a0 = acceleration;
			double tv = roadNetwork.timeToSeconds(accelerationFinishEvent.getRest());
			// Same piecewise motion as in getOffset: accelerate for the remaining acceleration
			// time, then move at target speed.
			if (tv < t) // the acceleration finishes within the period
				distance = a0 * tv * tv / 2 + v0 * tv + (t - tv)
						* accelerationFinishEvent.targetspeed;
			else
				// the acceleration acts till the end of the period
				distance = a0 * t * t / 2 + v0 * t;
		}
		return distance;
	}

	/**
	 * Returns the time until this car collides with the car in front, given
	 * the motion parameters of both cars, or positive infinity if they never
	 * collide.
	 * 
	 * @param distance
	 *            - the distance from the front of this car to the back of the
	 *            car in front
	 */
	static double getCollisionTime(double distance, double selfSpeed,
			double selfAcceleration, double selfTargetSpeed,
			double carInFrontSpeed, double carInFrontAcceleration,
			double targetSpeed, double carCrossDimension) {
		// case 1: neither car accelerates
		if (selfAcceleration == 0 && carInFrontAcceleration == 0) {
			// Gap divided by closing speed. Example: gap 20 m, 15 vs 10 m/s gives 4 s. A negative
			// result means the car is not catching up.
			double t = (distance - carCrossDimension)
					/ (selfSpeed - carInFrontSpeed);
			if (t < 0)
				return Double.POSITIVE_INFINITY; // inability to catch up with
													// the car in
													// front
			return t;
		}
		// case 2: at least one of the cars is accelerating
		double selfTf = selfAcceleration == 0 ? 0
				: (selfTargetSpeed - selfSpeed) / selfAcceleration;
		// The time each car stops accelerating. A car that is not accelerating gets 0.
		double otherTf = carInFrontAcceleration == 0 ? 0
				: (targetSpeed - carInFrontSpeed) / carInFrontAcceleration;
		// if they crash in the interval they both accelerate:
		double t = solveQuadratic((carInFrontAcceleration - selfAcceleration)
				/ 2, carInFrontSpeed - selfSpeed, distance - carCrossDimension);
		if (t <= selfTf && t <= otherTf)
			return t;
		if (selfTf < otherTf) {
			// this car finishes accelerating first
			double tf = selfTf;
			// x1 is the gap and s1, y1 the speeds of this car and the one in front at the moment
			// this car stops accelerating.
			double x1 = distance + (carInFrontSpeed - selfSpeed) * tf
					+ (carInFrontAcceleration - selfAcceleration) / 2 * tf * tf;
			double s1 = selfSpeed + selfAcceleration * tf;
			double y1 = carInFrontSpeed + carInFrontAcceleration * tf;
			// After that, only the car in front's acceleration changes the gap.
			t = selfTf + solveQuadratic(carInFrontAcceleration / 2, y1 - s1,
					x1 - carCrossDimension);
			if (t < otherTf)
				return t;
			double dtf = otherTf - selfTf;
			double x2 = x1 + (y1 - s1) * dtf + carInFrontAcceleration / 2
					* dtf * dtf;
			double y2 = y1 + carInFrontAcceleration * dtf;
			// both speeds are constant from now
			if (s1 <= y2)
				return Double.POSITIVE_INFINITY;
			return otherTf + (x2 - carCrossDimension) / (s1 - y2);
		} else {
			// the car in front finishes accelerating first
			double tf = otherTf;
			// Mirror case: the gap and speeds are taken when the car in front stops accelerating,
			// after which only this car's acceleration acts.
			double x1 = distance + (carInFrontSpeed - selfSpeed) * tf
					+ (carInFrontAcceleration - selfAcceleration) / 2 * tf * tf;
			double s1 = selfSpeed + selfAcceleration * tf;
			double y1 = carInFrontSpeed + carInFrontAcceleration * tf;
			t = otherTf + solveQuadratic(-selfAcceleration / 2, y1 - s1,
					x1 - carCrossDimension);
			if (t < selfTf)
				return t;
			double dtf = selfTf - otherTf;
			double x2 = x1 + (y1 - s1) * dtf + -selfAcceleration / 2 * dtf
					* dtf;
			double s2 = s1 + selfAcceleration * dtf;
			// both speeds are constant from now
			if (s2 <= y1)
				return Double.POSITIVE_INFINITY;
			return selfTf + (x2 - carCrossDimension) / (s2 - y1);
		}
	}

	/**
	 * Returns the smallest non-negative root of a*t^2 + b*t + c = 0 or
	 * positive infinity if there is none
	 */
	private static double solveQuadratic(double a, double b, double c) {
		// A zero quadratic coefficient leaves the linear root -c/b.
		if (a == 0)
			return b != 0 && -c / b >= 0 ? -c / b : Double.POSITIVE_INFINITY;
		double D = b * b - 4 * a * c;
		if (D >= 0) {
			double sqrtD = Math.sqrt(D);
			double t0 = (-b - sqrtD) / (a * 2);
			double t1 = (-b + sqrtD) / (a * 2);
			// choose the smallest non-negative root:
			if (t0 <= t1) {
				if (0 <= t0)
					return t0;
				else if (0 <= t1)
					return t1;
			} else {
				if (0 <= t1)
					return t1;
				else if (0 <= t0)
					return t0;
			}
		}
		return Double.POSITIVE_INFINITY;
	}

	/**
	 * Highlights the source of error on both this car and the road it is
	 * currently on (if any) and reports the error to the road network; throws
	 * an exception if the car is not in a road network
	 */
	final void reportError(String s) {
		highlight(true);
		// Only a car outside a network throws; inside one this method returns after notifying the
		// network, so callers supply fallback values after it.
		if (roadNetwork == null) {
			throw new RuntimeException(s);
		}
		Road road = getRoad(false);
		if (road != null)
			road.highlight(true);
		roadNetwork.error(s);
	}

	/**
	 * The nearest car found ahead with the distance to it and the time until
	 * the collision
	 */
	private static final class CarSearch implements Serializable {
		private static final long serialVersionUID = 1;
		Car car;
		double distance;
		double time;

		final void reset() {
			car = null;
			// Infinity is the "nothing found" value that the selection in findFirstCarAhead
			// compares against.
			distance = Double.POSITIVE_INFINITY;
			time = Double.POSITIVE_INFINITY;
		}
	} // class CarSearch
}
