/*
 * Drives one Car's speed and lane changes on behalf of the road-traffic library, as an agent that
 * the car calls back through the Driver interface. Every callback returns at once unless
 * `controlling` is true, which resumeControl sets and giveUpControl clears. Speed is set in
 * adviseSpeedGivenCarInFront: computeAdvice derives a target speed and a collision time from the
 * car ahead, and the checkCrash event is armed for that time so the car refreshes its neighbours
 * and the cycle repeats. Lane changes go through applySwitchPolicy, which caps speed by distance
 * to the switch point, scans the target lane for gaps, and then either switches or adjusts speed,
 * asks the car behind to give way and re-arms checkSwitch to try again. The scan helpers write
 * their results into the shared fields carFront, carBack, dFront and dBack, and the flags updating
 * and preparingSwitch shape how nested speed updates behave. The rest registers events,
 * parameters, shapes and click inspection with the Agent base class.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.AnyLogicCustomSerialization;
import com.xj.anylogic.engine.AnyLogicCustomSerializationMode;
import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.LinkToAgentAnimationSettings;
import com.xj.anylogic.engine.LinkToAgentAnimationSettingsImpl;
import com.xj.anylogic.engine.LinkToAgentCollection;
import com.xj.anylogic.engine.LinkToAgentStandardImpl;
import com.xj.anylogic.engine.TableFunction;
import com.xj.anylogic.engine.presentation.LinkToAgentAnimator;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ReplicatedShape;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeText;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Parameters are changed through the set_ methods or setParameter, and the three events are
 * described to the base class through the getNameOf, getModeOf, getFirstOccurrenceTime,
 * evaluateTimeoutOf and executeActionOf overrides below.
 */
public class StandardDriver extends Agent implements Driver {
	// Parameters
	public double distEmergencySwitch;
	/**
	 * Clearance the car needs on both sides in the target lane before switchLanes is called;
	 * applySwitchPolicy tests dFront against its negative and dBack against it directly.
	 */
	public double gapSwitchOK;
	public double speedEmergencySwitch;
	/**
	 * Multiplier on the car's speed limit that gives this driver's own target speed; with a limit
	 * of 30 and a factor of 1.1 the driver aims for 33, so a factor above 1 lets it exceed the
	 * limit.
	 */
	public double speedingFactor;

	// Variables
	Car car;
	/**
	 * Results of the last lane scan, reset at the start of each switch evaluation in
	 * applySwitchPolicy and filled by findCarsForNormalSwitch.
	 */
	public Car carFront;
	public Car carBack;
	/**
	 * Signed gaps from the scans: dFront is negative when the nearest car ahead leaves a gap and
	 * positive when it overlaps; dBack is positive when the nearest car behind leaves a gap. They
	 * start at negative and positive infinity so that the first car found always replaces them.
	 */
	public double dFront;
	public double dBack;
	/**
	 * Counts timeouts below 5e-6 across all three scheduling helpers; it is never reset in this
	 * class, so the error threshold applies over the driver's whole life.
	 */
	public int smallTimeoutCount;
	/**
	 * Guards adviseSpeedGivenCarInFront against re-entry while one speed update is still running;
	 * giveUpControl clears it as well.
	 */
	private boolean updating;
	/**
	 * Reused result holders created in initPlainVariables: adviceMain holds the advice for the
	 * car's own lane and adviceSwitch the advice for the other lane while switching.
	 */
	private SpeedAdvice adviceMain;
	private SpeedAdvice adviceSwitch;
	/**
	 * canSpeedUp reads this flag, so any speed advice computed during that window cannot raise the
	 * speed above its current value.
	 */
	private boolean preparingSwitch; // flag indicating that speed changes are occurring from within applySwitchPolicy()
	/**
	 * Positive infinity means no cap; onSwitchedLanes, giveUpControl and initPlainVariables
	 * restore that value, and computeAdvice applies the cap after every other rule.
	 */
	public double speedLimitWhileSwitching; // speed cap applied while preparing or performing a lane switch
	/**
	 * False until resumeControl runs; while false every Driver callback except setCar and dispose
	 * does nothing.
	 */
	private boolean controlling;
	/**
	 * log and logColor are parallel lists read by the log-line shapes; updateLogLine reads both at
	 * the same index, so they must always have the same length.
	 */
	public ArrayList<String> log = new ArrayList<>();
	public ArrayList<Color> logColor = new ArrayList<>();
	/**
	 * Scratch buffer that carsWithinInterval fills; every scan clears it afterwards, because the
	 * next query adds to the same list.
	 */
	private ArrayList<Car> carsOnTheLane = new ArrayList<>();

	// Events
	public EventTimeout checkCrash = new EventTimeout( this );
	/**
	 * Active while this car is giving way to another car; it blocks acceleration through
	 * canSpeedUp, makes applySwitchPolicy skip switching, and when it fires the car refreshes its
	 * neighbours and looks at switching again.
	 */
	public EventTimeout finishGivingWay = new EventTimeout( this );
	/**
	 * Retry timer for lane-change evaluation; while it is active canGiveWay refuses requests and
	 * canSpeedUp blocks acceleration.
	 */
	public EventTimeout checkSwitch = new EventTimeout( this );

	@AnyLogicInternalCodegenAPI
	private static short reservedShort = 0;

	// the distances that are used in the switch table
	@AnyLogicInternalCodegenAPI
	private static final double[] tableDistanceValues = new double[] { 0.0, 1.0, 5.0, 100.0, 200.0, 300.0 };

	// the speeds correspond to the distances above, and constrain the speed before/while switching
	@AnyLogicInternalCodegenAPI
	private static final double[] tableSpeedValues = new double[] { 0.0, 0.01, 0.1, 10.0, 25, 50 };

	/**
	 * Linear interpolation of tableSpeedValues over tableDistanceValues, with the last constructor
	 * argument as the custom out-of-range value. For a distance of 50 the result is 0.1 + (45 /
	 * 95) * 9.9, about 4.79, and for 250 it is 37.5.
	 */
	public static final TableFunction speedLimitBeforeSwitchTable =
			new TableFunction(
					tableDistanceValues, tableSpeedValues,
					TableFunction.INTERPOLATION_LINEAR,
					1, TableFunction.OUTOFRANGE_CUSTOM, 100 );

	// ***************** Presentation elements ****************

	public ViewArea origin = new ViewArea( this, null, 0, 0, ViewArea.TOP_LEFT, ViewArea.NONE, 1, 100, 100 );
	public ViewArea _origin_VA = new ViewArea( this, "[Origin]", 0, 0, ViewArea.TOP_LEFT, ViewArea.SPECIFIED_ZOOM, 1, 100, 100 );

	// Fonts used by presentation elements
	@AnyLogicInternalCodegenAPI
	private static Font smallFont = new Font( "SansSerif", Font.BOLD, 12 );

	@AnyLogicInternalCodegenAPI
	private static Font largeFont = new Font( "SansSerif", Font.BOLD, 22 );

	/**
	 * routeFont, crashFont and crashDetailFont refer to the same Font instance as smallFont.
	 */
	@AnyLogicInternalCodegenAPI
	private static Font routeFont = smallFont;

	@AnyLogicInternalCodegenAPI
	private static Font crashFont = smallFont;

	@AnyLogicInternalCodegenAPI
	private static Font crashDetailFont = smallFont;

	/**
	 * These ids match the case labels in getPersistentShape, so keep the two in step when shapes
	 * are added or reordered.
	 */
	@AnyLogicInternalCodegenAPI
	static private int rectangleShapeId = 1;

	@AnyLogicInternalCodegenAPI
	static private int logShapeId = 2;

	@AnyLogicInternalCodegenAPI
	static private int speedShapeId = 3;

	@AnyLogicInternalCodegenAPI
	static private int routeShapeId = 4;

	@AnyLogicInternalCodegenAPI
	static private int crashShapeId = 5;

	@AnyLogicInternalCodegenAPI
	static private int crashDetailShapeId = 6;

	@AnyLogicInternalCodegenAPI
	private static int unusedShapeId = 7;

	@AnyLogicInternalCodegenAPI
	private static int groupShapeId = 0;

	@AnyLogicInternalCodegenAPI
	private static int noShapeId = -1;

	// Presentation
	private ShapeRectangle backgroundRectangle;
	/**
	 * Holds one text shape for each log entry; the number of shapes follows getLogCount.
	 */
	private ReplicatedShape<ShapeText> logLines;
	private ShapeText speedLabel;
	private ShapeText routeLabel;
	private ShapeText crashLabel;
	private ShapeText crashDetailLabel;

	// Groups
	private ShapeTopLevelPresentationGroup presentationGroup;
	/**
	 * Icon group created in create() with no members.
	 */
	private ShapeGroup iconGroup;

	// Exports
	@AnyLogicCustomSerialization( value = AnyLogicCustomSerializationMode.REFERENCE )
	public transient CarSource carSource;

	// Links to Agents
	@AnyLogicInternalCodegenAPI
	private static LinkToAgentAnimationSettings linkAnimationSettings = new LinkToAgentAnimationSettingsImpl( false, UtilitiesColor.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0 );

	public LinkToAgentCollection<Agent, Agent> connections;

	@AnyLogicInternalCodegenAPI
	private static final long serialVersionUID = 2891312815792071268L;

	/**
	 * Default distance factor; canGiveWay multiplies it by 20, so the default of 5 gives a band of
	 * 100 before the switch point.
	 */
	@AnyLogicInternalCodegenAPI
	public double _distEmergencySwitch_DefaultValue_xjal() {
		return 5.0;
	}

	/**
	 * Returns early on an unchanged value so that onChange runs only for real changes.
	 */
	public void set_distEmergencySwitch( double value ) {
		if( value == this.distEmergencySwitch ) { return; }
		this.distEmergencySwitch = value;
		onChange();
	}

	private void resetDistanceHook() {
	}

	@AnyLogicInternalCodegenAPI
	private static void resetGapHook() {
	}

	@AnyLogicInternalCodegenAPI
	public double _gapSwitchOK_DefaultValue_xjal() {
		return 1.5;
	}

	public void set_gapSwitchOK( double value ) {
		if( value == this.gapSwitchOK ) { return; }
		this.gapSwitchOK = value;
		onChange();
	}

	private void resetSpeedEmergencyHook() {
	}

	@AnyLogicInternalCodegenAPI
	private static void resetSpeedingHook() {
	}

	@AnyLogicInternalCodegenAPI
	public double _speedEmergencySwitch_DefaultValue_xjal() {
		return 0.1;
	}

	public void set_speedEmergencySwitch( double value ) {
		if( value == this.speedEmergencySwitch ) { return; }
		this.speedEmergencySwitch = value;
		onChange();
	}

	private void resetCrashHook() {
	}

	@AnyLogicInternalCodegenAPI
	private static void resetSwitchHook() {
	}

	/**
	 * Draws a new value on every call; setParametersToDefaultValues calls it once per agent, so
	 * each driver gets its own factor between 0.7 and 1.2.
	 */
	@AnyLogicInternalCodegenAPI
	public double _speedingFactor_DefaultValue_xjal() {
		return uniform( 0.7, 1.2 );
	}

	public void set_speedingFactor( double value ) {
		if( value == this.speedingFactor ) { return; }
		this.speedingFactor = value;
		onChange();
	}

	private void resetGiveWayHook() {
	}

	@AnyLogicInternalCodegenAPI
	private static void resetTimeoutHook() {
	}

	/**
	 * The base defaults are applied first, and then each parameter takes its own default value.
	 */
	@Override
	public void setParametersToDefaultValues()
	{
		super.setParametersToDefaultValues();
		distEmergencySwitch = _distEmergencySwitch_DefaultValue_xjal();
		gapSwitchOK = _gapSwitchOK_DefaultValue_xjal();
		speedEmergencySwitch = _speedEmergencySwitch_DefaultValue_xjal();
		speedingFactor = _speedingFactor_DefaultValue_xjal();
	}

	/**
	 * The value must be a Number, or the cast fails. With notify set the value goes through the
	 * setter, so onChange fires only if it changed; otherwise the field is written directly. It
	 * returns true when the name is one of the four parameters and leaves unknown names to the
	 * base class.
	 */
	@Override
	public boolean setParameter( String parameter, Object value, boolean notify ) {
		if( "distEmergencySwitch".equals( parameter ) ) {
			if( notify ) {
				set_distEmergencySwitch( ( (Number) value ).doubleValue() );
			}
			else {
				this.distEmergencySwitch = ( (Number) value ).doubleValue();
			}
			return true;
		}
		if( "gapSwitchOK".equals( parameter ) ) {
			if( notify ) {
				set_gapSwitchOK( ( (Number) value ).doubleValue() );
			}
			else {
				this.gapSwitchOK = ( (Number) value ).doubleValue();
			}
			return true;
		}
		if( "speedEmergencySwitch".equals( parameter ) ) {
			if( notify ) {
				set_speedEmergencySwitch( ( (Number) value ).doubleValue() );
			}
			else {
				this.speedEmergencySwitch = ( (Number) value ).doubleValue();
			}
			return true;
		}
		if( "speedingFactor".equals( parameter ) ) {
			if( notify ) {
				set_speedingFactor( ( (Number) value ).doubleValue() );
			}
			else {
				this.speedingFactor = ( (Number) value ).doubleValue();
			}
			return true;
		}
		return super.setParameter( parameter, value, notify );
	}

	/**
	 * Matches events by identity, so only these three instances are named here.
	 */
	@Override
	@AnyLogicInternalCodegenAPI
	public String getNameOf( EventTimeout timeout )
	{
		if( timeout == checkCrash ) {
			return "checkCrash";
		}
		else if( timeout == finishGivingWay ) {
			return "finishGivingWay";
		}
		else if( timeout == checkSwitch ) {
			return "checkSwitch";
		}
		return super.getNameOf( timeout );
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public EventTimeout.Mode getModeOf( EventTimeout timeout )
	{
		if( timeout == checkCrash ) {
			return EVENT_TIMEOUT_MODE_USER;
		}
		else if( timeout == finishGivingWay ) {
			return EVENT_TIMEOUT_MODE_USER;
		}
		else if( timeout == checkSwitch ) {
			return EVENT_TIMEOUT_MODE_USER;
		}
		return super.getModeOf( timeout );
	}

	/**
	 * The scheduling helpers below always restart these events with an explicit duration; these
	 * values only describe the events' default setup.
	 */
	@Override
	@AnyLogicInternalCodegenAPI
	public double getFirstOccurrenceTime( EventTimeout timeout )
	{
		if( timeout == checkCrash ) {
			return 0.0;
		}
		else if( timeout == finishGivingWay ) {
			return 0.0;
		}
		else if( timeout == checkSwitch ) {
			return 0.0;
		}
		return super.getFirstOccurrenceTime( timeout );
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double evaluateTimeoutOf( EventTimeout timeout )
	{
		if( timeout == checkCrash ) {
			return 0.0;
		}
		else if( timeout == finishGivingWay ) {
			return 1.0;
		}
		else if( timeout == checkSwitch ) {
			return 1.0;
		}
		return super.evaluateTimeoutOf( timeout );
	}

	/**
	 * checkCrash only asks the car to refresh its neighbours. finishGivingWay also recolours the
	 * car and looks at switching again, because applySwitchPolicy returns early while giving way
	 * is active. checkSwitch re-runs the switch decision.
	 */
	@Override
	@AnyLogicInternalCodegenAPI
	public void executeActionOf( EventTimeout timeout )
	{
		if( timeout == checkCrash ) {
			car.updateCarsInFront();
		}
		else if( timeout == finishGivingWay ) {
			car.updateCarsInFront();
			updateColor();
			applySwitchPolicy();
		}
		else if( timeout == checkSwitch ) {
			applySwitchPolicy();
		}
		else {
			super.executeActionOf( timeout );
		}
	}

	/**
	 * Called when the car has finished accelerating.
	 */
	@Override
	public void onFinishedAcceleration() {
		if( !controlling ) {
			return;
		}
	}

	/**
	* Called when the cars in front of this car change; adjusts the speed accordingly.
	*/
	@Override
	public void updateCarsInFront( Car front, double distFront, Car sideFront, double distSideFront ) {
		if( !controlling ) {
			return;
		}

		adviseSpeedGivenCarInFront( front, distFront, sideFront, distSideFront );
		updateColor();
	}

	/**
	 * Attaches this driver to the given car.
	 */
	@Override
	public void setCar( Car c ) {
		// Links the car and the driver both ways. It must run before any other callback, since
		// they all dereference car.
		car = c;
		c.setDriver( this );
		updateColor();
	}

	/**
	 * Called when the switching lanes has finished.
	 */
	@Override
	public void onSwitchedLanes() {
		if( !controlling ) {
			return;
		}

		// Lifts the switching cap so the car can return to its own target speed, then checks at
		// once whether another switch is needed.
		speedLimitWhileSwitching = Double.POSITIVE_INFINITY;
		applySwitchPolicy();
	}

	/**
	 * Called before the car enters a new lane.
	 */
	@Override
	public void onNewLaneAlert() {
		if( !controlling ) {
			return;
		}

		applySwitchPolicy();
	}

	/**
	 * Called as the car exits a road.
	 */
	@Override
	public void onExitRoad( Road r ) {
		if( !controlling ) {
			return;
		}

		applySwitchPolicy();
	}

	/**
	 * Called as the car enters a road.
	 */
	@Override
	public void onEnterRoad( Road r ) {
		if( !controlling ) {
			return;
		}
	}

	/**
	 * Detaches this driver from its car and from the car source.
	 */
	@Override
	public void dispose() {
		// Detaches from the car first and then from the CarSource; get_CarSource returns null when
		// the owner is not a CarSource, so this needs a CarSource owner.
		car.clearDriver();
		car = null;
		get_CarSource().remove_standardDrivers( this );
	}

	/**
	* Called by Car when the car enters a road network.
	*/
	@Override
	public void onEnterRoadNetwork( RoadNetwork rn ) {
		if( !controlling ) {
			return;
		}
	}

	/**
	 * Called by Car when the car exits a road network.
	 */
	@Override
	public void onExitRoadNetwork() {
		if( !controlling ) {
			return;
		}
	}

	/**
	* Called when a new route is given.
	*/
	@Override
	public void onNewRoute() {
		if( !controlling ) {
			return;
		}
	}

	/**
	* Called when the car has reached its destination
	*/
	@Override
	public void onAtTarget() {
		if( !controlling ) {
			return;
		}
	}

	/**
	* Asks this car to slow down so that another car can change lanes in front of it.
	* @param otherCar The car asking to switch.
	* @param speed The speed this car should slow down to
	* @param duration How long this car keeps giving way
	*/
	@Override
	public void giveWay( Car otherCar, double speed, double duration ) {
		// Accepts a request only when canGiveWay agrees. It can only lower the speed, through the
		// min, and it recolours the car even when the request is refused.
		if( !controlling ) {
			return;
		}

		if( canGiveWay() ) {
			// The timer is started before the speed changes, so any speed advice triggered by
			// setSpeed already finds finishGivingWay active and cannot accelerate.
			scheduleFinishGivingWay( duration );
			setSpeed( Math.min( car.getSpeed(), speed ) );
		}
		updateColor();
	}

	/**
	* Highlights the car before reporting the error.
	*/
	@Override
	public RuntimeException error( String aMessage )
	{
		// Highlights the car so that it stands out when the error is reported.
		car.highlight( true );

		return super.error( aMessage );
	}

	// ************ Utility functions ************

	private boolean canSpeedUp() {
		// Acceleration is blocked while a switch is being prepared, while a switch retry is
		// pending and while this car is giving way.
		return !preparingSwitch && !checkSwitch.isActive() && !finishGivingWay.isActive();
	}

	// reused result holders to avoid allocating on every speed update
	private static final class SpeedAdvice implements Serializable {
		double speed;
		double time;
	}

	/**
	 * Chooses a speed from the distance to carOnLane, compared with the band [minDistance,
	 * maxDistance] that the road network gives for the front car's speed. Suppose those were 8 and
	 * 20 with the front car at 10: at distance 15 it follows at min(limit, 10) with no hazard; at
	 * 5 it backs off to min(limit, speed, 8) and takes the time to reach safeDist 14; beyond 20 it
	 * catches up at the middle of the network's speed band. It writes into and returns the holder
	 * it is given.
	 */
	private SpeedAdvice computeAdvice( Car carOnLane, double distOnLane, SpeedAdvice advice ) {
		RoadNetwork rn = car.getRoadNetwork();
		double speed = car.getSpeed();
		double speedLimit = car.getSpeedLimit() * speedingFactor;
		// Positive infinity stands for no front car; it is only read in the branches where
		// carOnLane is non-null.
		double speedFront = ( carOnLane == null ) ? Double.POSITIVE_INFINITY : carOnLane.getSpeed();

		double suggested;
		double hazard;

		if( carOnLane == null ) {
			suggested = speedLimit;
			hazard = Double.POSITIVE_INFINITY;
		} else {
			double minDist = rn.minDistance( speedFront, car );
			double maxDist = rn.maxDistance( speedFront, car );
			double safeDist = ( minDist + maxDist ) / 2;

			if( minDist < distOnLane && distOnLane < maxDist ) {
				// inside the safe interval follow the car in front.
				suggested = Math.min( speedLimit, speedFront );
				hazard = Double.POSITIVE_INFINITY;
			} else if( distOnLane <= minDist ) {
				// too close (less than minDist) so back-off
				suggested = Math.min( speedLimit, Math.min( speed, speedFront * 0.8 ) );
				hazard = Car.getCollisionTime( distOnLane, suggested, 0, suggested, speedFront, 0, speedFront, safeDist );
			} else {
				// too far away so catch up
				suggested = Math.min( speedLimit, ( rn.maxSpeed( distOnLane, car ) + rn.minSpeed( distOnLane, car ) ) / 2 );

				hazard = Car.getCollisionTime( distOnLane, suggested, 0, suggested, speedFront, 0, speedFront, rn.minDistance( suggested, car ) );
			}
		}

		// When acceleration is blocked the speed is held at its current value, and the hazard is
		// recomputed against the minimum distance for that held speed.
		if( !canSpeedUp() && suggested > speed ) {
			suggested = speed;

			double minDist = car.getRoadNetwork().minDistance( suggested, car );

			// recompute the hazard based on the capped speed.
			hazard = ( carOnLane == null ) ? Double.POSITIVE_INFINITY : Car.getCollisionTime( distOnLane, suggested, 0, suggested, speedFront, 0, speedFront, minDist );
		}

		// The switching cap is applied last, so it overrides every earlier rule; the hazard is
		// kept as it was computed before this cap.
		if( suggested > speedLimitWhileSwitching ) {
			suggested = speedLimitWhileSwitching;
		}

		// Callers read the holder fields rather than the return value.
		advice.speed = suggested;
		advice.time = hazard;
		return advice;
	}

	/**
	 * Colours the car by its giving-way and switching state.
	 */
	private void updateColor() {
		// No car is attached before setCar or after dispose.
		if( car == null ) {
			return;
		}
		// Lime green means giving way, gold means a switch retry is pending, and orange means
		// both.
		if( finishGivingWay.isActive() && !checkSwitch.isActive() ) {
			car.setColor( UtilitiesColor.limeGreen );
		} else if( !finishGivingWay.isActive() && checkSwitch.isActive() ) {
			car.setColor( UtilitiesColor.gold );
		} else if( finishGivingWay.isActive() && checkSwitch.isActive() ) {
			car.setColor( UtilitiesColor.orange );
		} else if( Math.abs( car.getSpeed() - car.getSpeedLimit() * speedingFactor ) < 1e-6 ) {
			car.setColor( UtilitiesColor.deepSkyBlue );
		} else {
			car.setColor( UtilitiesColor.lemonChiffon );
		}
	}

	private void applySwitchPolicy() {
		// Any pending retry is cancelled first, so that canGiveWay and canSpeedUp see it as
		// inactive during this evaluation; each path that needs a retry re-arms it at the end.
		checkSwitch.reset();

		// Nothing is decided while a switch is in progress; onSwitchedLanes calls this method
		// again when it ends.
		if( car.isSwitching() ) {
			return;
		}

		boolean right;
		// right becomes true when a switch to the right is needed, and then the left is not
		// checked; otherwise the left is checked and right stays false. When neither is needed the
		// method does nothing further, not even recolouring.
		if( ( right = car.needSwitch( true ) ) || car.needSwitch( false ) ) {
			double dCurrentSwitch = car.distanceToSwitch();
			// Caps speed by distance to the switch point. At a distance of 50 the cap is about
			// 4.79, and a faster car is set to the cap times speedingFactor but never above the cap,
			// so 3.83 with a factor of 0.8 or 4.79 with 1.2; computeAdvice also clamps to the cap.
			speedLimitWhileSwitching = speedLimitBeforeSwitchTable( dCurrentSwitch );
			if( car.getSpeed() > speedLimitWhileSwitching ) {
				setSpeed( Math.min( speedLimitWhileSwitching, speedLimitWhileSwitching * speedingFactor ) );
			}

			// the car is giving way
			if( finishGivingWay.isActive() ) {
				return;
			} else {
				// the lanes next to the car's current back and front lanes
				Lane laneCurrentBack = car.getLane( false );
				Lane laneCurrentFront = car.getLane( true );

				Lane laneNewBack = laneCurrentBack.getParallelLane( right );
				Lane laneNewFront = laneCurrentFront.getParallelLane( right );

				// There is no lane where the car should switch
				if( laneNewBack == null || laneNewFront == null ) {
					return;
				} else {
					double zBack = car.getOffset( false );
					double zFront = car.getOffset( true );
					double length = car.getLength();

					double newSpeedLimit = car.getSpeedLimit() * speedingFactor;
					// safeDist is the minimum distance at the car's own target speed, and
					// emergencyDist widens the scan window by 1 on each side beyond it.
					double safeDist = car.getRoadNetwork().minDistance( newSpeedLimit, car );
					double emergencyDist = safeDist + 1;

					// look in front and behind
					carFront = null;
					carBack = null;
					dFront = Double.NEGATIVE_INFINITY;
					dBack = Double.POSITIVE_INFINITY;

					// The front lane is scanned over the car's footprint [zFront - length, zFront]
					// and the back lane over [zBack, zBack + length]; the second scan is skipped
					// when both are the same lane, so no car is counted twice. Both scans add to
					// the same fields.
					findCarsForNormalSwitch( laneNewFront, zFront - length, zFront, emergencyDist );
					if( laneNewBack != laneNewFront ) {
						findCarsForNormalSwitch( laneNewBack, zBack, zBack + length, emergencyDist );
					}

					// The same car can be classed as ahead in one scan and behind in the other; it
					// is then kept only as the car in front.
					if( carFront != null && carBack == carFront ) {
						carBack = null;
					}

					// we can switch, only if both gaps are large enough to accommodate the car
					if( dFront < -gapSwitchOK && dBack > gapSwitchOK ) {
						car.switchLanes( right );
						// Sets a cap so the car covers the remaining distance in about twice the
						// switch time; with 40 left and 2 time units remaining the cap is 40 / 4 =
						// 10.
						speedLimitWhileSwitching = dCurrentSwitch / ( 2 * car.switchRemainingTime() );
						if( car.getSpeed() > speedLimitWhileSwitching ) {
							setSpeed( speedLimitWhileSwitching );
						}
						// a stopped car needs to accelerate after the switch
						if( !car.isMoving() ) {
							setSpeed( newSpeedLimit );
						}
						return;
					}

					// try to adjust the current speed to get into some car's platoon gap
					double fSpeed = ( carFront == null ) ? 0 : carFront.getSpeed();
					double newSpeed;

					// free lane
					if( carFront == null || ( dFront < -safeDist ) ) {
						newSpeed = newSpeedLimit;
					}
					// we have opportunity to switch
					else if( dFront < -gapSwitchOK ) {
						newSpeed = fSpeed;
					}
					// the gap to the car in front is too small, so fall back behind it
					else {
						// Drops back so the needed gap would open within 0.5 time units, clamped
						// to between 10% and 90% of the front car's speed. With fSpeed 10, dFront
						// 0.5 and gap 1.5 it gives 10 - 2 / 0.5 = 6; with dFront 3 it gives 1, the
						// lower bound.
						newSpeed = limit( fSpeed * 0.1, fSpeed - ( dFront + gapSwitchOK + 1E-6 ) / 0.5, fSpeed * 0.9 );
					}

					// The flag is set only around this call, so speed advice triggered by it keeps
					// the car from accelerating; the speed actually reached is then read back from
					// the car.
					preparingSwitch = true;
					setSpeed( newSpeed );
					preparingSwitch = false;
					double dSpeed = car.getSpeed();

					// prediction when the gap to the car in front becomes large enough
					double tf = 0.0;
					// Time until the gap ahead opens: with dFront 0.5, gap 1.5, fSpeed 10 and
					// dSpeed 6 it is 2 / 4 = 0.5. It stays 0 when the gap is already open or there
					// is no front car. When dSpeed is not below fSpeed the quotient is negative or
					// infinite, and a negative value is reported through error below.
					if( carFront != null && !( dFront <= -gapSwitchOK ) ) {
						tf = ( dFront + gapSwitchOK ) / ( fSpeed - dSpeed );
					}

					// prediction how much the car in back should brake to give way
					double tb = 0.0;
					// The car behind is inside the gap. Its driver is cast to StandardDriver, so
					// this requires every car in the lane to be driven by this class.
					if( carBack != null && dBack <= gapSwitchOK ) {
						// we can request the car in back to slow down to give way,
						// otherwise we will have to wait
						if( ( (StandardDriver) carBack.getDriver() ).canGiveWay() ) {
							// Speed for the car behind, clamped to between 10% and 90% of this
							// car's speed. With dSpeed 6, dBack 0.5 and gap 1.5 it is 6 - 2 = 4,
							// and tb = 1 / (6 - 4) = 0.5.
							double slowSpeed = limit( dSpeed * 0.1, dSpeed + ( dBack - gapSwitchOK ) / 0.5, dSpeed * 0.9 );
							tb = -( dBack - gapSwitchOK ) / ( dSpeed - slowSpeed );

							// The car behind gives way for 0.5 beyond the longer of the two
							// predictions, but never for more than 3; for tf = tb = 0.5 that is
							// 1.0.
							double timeoutBack = Math.min( 3, Math.max( tf, tb ) + 0.5 );
							carBack.getDriver().giveWay( car, slowSpeed, timeoutBack );
						} else {
							// When the car behind refuses, the switch is tried again after 0.5.
							tb = 0.5;
						}
					}

					// The retry comes after the longer prediction and never later than 0.5. With
					// tf and tb both 0 it is 1e-6, below the 5e-6 threshold in
					// scheduleCheckSwitch, so it counts toward smallTimeoutCount.
					double timeout = Math.min( 0.5, Math.max( tf, tb ) + 1E-6 );
					if( tf < 0 ) {
						error( "tf < 0: " + tf );
					}

					scheduleCheckSwitch( timeout );
				}
			}
			// Recolours only on paths that reached the end without returning early.
			updateColor();
		}
	}

	private void adviseSpeedGivenCarInFront( Car front, double dF, Car sideFront, double dSideFront ) {
		if( updating ) {
			return;
		}
		updating = true;

		// Any pending crash check is cancelled, because it is rescheduled below from fresh data or
		// not at all.
		checkCrash.reset();

		double speed = car.getSpeed();

		computeAdvice( front, dF, adviceMain );
		double suggested = adviceMain.speed;
		double hazard = adviceMain.time;

		// while switching, also respect the car in front on the other lane
		if( car.isSwitching() ) {
			computeAdvice( sideFront, dSideFront, adviceSwitch );
			suggested = Math.min( adviceMain.speed, adviceSwitch.speed );
			hazard = Math.min( adviceMain.time, adviceSwitch.time );
		}

		// Exact comparison, so setSpeed is called only when the advice differs from the current
		// speed.
		if( suggested != speed ) {
			setSpeed( suggested );
		}

		// An infinite hazard leaves checkCrash reset, so no crash check is pending.
		if( hazard < Double.POSITIVE_INFINITY ) {
			scheduleCheckCrash( hazard );
		}

		updating = false;
	}

	/**
	 * Treats each other car's offset z as its rear and z + length as its front. A car whose front
	 * lies beyond frontNew, with a 1e-6 tolerance, counts as ahead with dFront = frontNew - z, and
	 * the largest value is kept. Any other car counts as behind with dBack = backNew - (z +
	 * length), and the smallest value is kept. For frontNew 50 and backNew 46, a car at z 53 with
	 * length 4 gives dFront -3, and one at z 40 gives dBack 2.
	 */
	private void findCarsForNormalSwitch( Lane checkForLane, double backNew, double frontNew, double emergencyDist ) {
		// take all cars (with a buffered part at front and backward) occupying the area for requirement
		checkForLane.carsWithinInterval( backNew - emergencyDist, frontNew + emergencyDist, carsOnTheLane );
		for( Car other : carsOnTheLane ) {
			double z = other.getOffsetOnLane( checkForLane );
			// cars reaching past the front end count as cars in front
			if( frontNew < ( z + other.getLength() ) - 1E-6 ) {
				double dTmpF = frontNew - z;

				if( dTmpF > dFront ) {
					carFront = other;
					dFront = dTmpF;
				}
			} else {
				// the rest count as cars behind
				double dTmpB = backNew - ( z + other.getLength() );
				if( dTmpB < dBack ) {
					carBack = other;
					dBack = dTmpB;
				}
			}
		}
		carsOnTheLane.clear();
	}

	/**
	 * Stops controlling the car and clears all pending decisions.
	 */
	@Override
	public void giveUpControl() {
		checkCrash.reset();
		updating = false;
		carsOnTheLane.clear();
		carFront = null;
		carBack = null;
		checkSwitch.reset();
		preparingSwitch = false;
		speedLimitWhileSwitching = Double.POSITIVE_INFINITY;
		finishGivingWay.reset();

		controlling = false;
	}

	/**
	 * Resumes control and sets the speed to this driver's own speed limit.
	 */
	@Override
	public void resumeControl() {
		controlling = true;
		setSpeed( car.getSpeedLimit() * speedingFactor );
	}

	/**
	 * Scans checkForLane over [z1 - lZBack, z1 + l + emergencyDist]. Cars whose front is more than
	 * emergencyDist behind z1 count as behind with distance z1 minus their front, and the rest
	 * count as ahead with z1 + l - z; then checkOldLane is scanned around z2 for cars ahead only.
	 */
	private void findCarsForEmergencySwitch( Lane checkForLane, Lane checkOldLane, double z1, double z2, double l, double lZBack, double emergencyDist ) {
		// take all cars (with a buffered part at front and backward) occupying the area for requirement
		checkForLane.carsWithinInterval( z1 - lZBack, z1 + l + emergencyDist, carsOnTheLane );
		for( Car other : carsOnTheLane ) {
			double z = other.getOffsetOnLane( checkForLane );

			// the cars from behind
			if( ( z + other.getLength() ) < z1 - emergencyDist ) {
				double dTmpB = z1 - ( z + other.getLength() );
				if( dTmpB < dBack ) {
					carBack = other;
					dBack = dTmpB;
				}
			}
			// the cars from front
			else {
				double dTmpF = z1 + l - z;
				if( dTmpF > dFront ) {
					carFront = other;
					dFront = dTmpF;
				}
			}
		}
		carsOnTheLane.clear();

		// When both lanes are the same, the second scan would find the same cars again.
		if( checkOldLane == checkForLane ) {
			return;
		}

		// check for the old lane of car only for cars from front
		checkOldLane.carsWithinInterval( z2 - l - emergencyDist, z2 + emergencyDist, carsOnTheLane );
		for( Car other : carsOnTheLane ) {
			double z = other.getOffsetOnLane( checkForLane );

			// the cars from front
			double dTmpF = z2 - z;
			if( dTmpF > dFront ) {
				carFront = other;
				dFront = dTmpF;
			}
		}
		carsOnTheLane.clear();
	}

	/**
	 * Hazards below 5e-6 are counted. Because of the post-increment the error first comes on the
	 * 52nd small timeout, and the event is restarted in any case, with the hazard converted from
	 * road-network time to model time.
	 */
	private void scheduleCheckCrash( double hazard ) {

		if( hazard < 0.000005 ) {
			String message = car.hashCode() + " INTERNAL ERROR: Timeout for checkCrash is too small: " + hazard;
			if( smallTimeoutCount++ > 50 ) {
				error( message );
			}
		}
		checkCrash.restart( car.getRoadNetwork().secondsToTime( hazard ) );
	}

	/**
	 * Same threshold and shared counter as scheduleCheckCrash, applied to the switch retry.
	 */
	private void scheduleCheckSwitch( double timeout ) {

		if( timeout < 0.000005 ) {
			String message = car.hashCode() + " INTERNAL ERROR: Timeout for checkSwitch is too small: " + timeout;
			if( smallTimeoutCount++ > 50 ) {
				error( message );
			}
		}
		checkSwitch.restart( car.getRoadNetwork().secondsToTime( timeout ) );
	}

	/**
	 * Same threshold and shared counter, applied to the giving-way period.
	 */
	private void scheduleFinishGivingWay( double timeoutBack ) {

		if( timeoutBack < 0.000005 ) {
			String message = car.hashCode() + " INTERNAL ERROR: Timeout for finishGivingWay is too small: " + timeoutBack;
			if( smallTimeoutCount++ > 50 ) {
				error( message );
			}
		}
		finishGivingWay.restart( car.getRoadNetwork().secondsToTime( timeoutBack ) );
	}

	/**
	 * Refuses while this car's own switch retry is pending. Within 20 * distEmergencySwitch of its
	 * own switch point it refuses half the time, at random, so repeated requests can get different
	 * answers.
	 */
	private boolean canGiveWay() {
		if( checkSwitch.isActive() ) {
			return false;
		}

		double dSwitch = car.distanceToSwitch();
		if( dSwitch < 20 * distEmergencySwitch && randomTrue( 0.5 ) ) {
			return false;
		}

		return true;
	}

	/**
	 * All speed changes made by this driver go through this one method.
	 */
	private void setSpeed( double s ) {
		car.setSpeed( s );
	}

	/**
	 * These return new arrays with the same breakpoints as tableDistanceValues and
	 * tableSpeedValues.
	 */
	@AnyLogicInternalCodegenAPI
	private static final double[] createDistanceValues() {
		return new double[] { 0.0, 1.0, 5.0, 100.0, 200.0, 300.0 };
	}

	@AnyLogicInternalCodegenAPI
	private static final double[] createSpeedValues() {
		return new double[] { 0.0, 0.01, 0.1, 10.0, 25.0, 50.0 };
	}

	/**
	 * Evaluates the table for a distance; the method and the static field share a name, and the
	 * call parentheses choose the method.
	 */
	public static final double speedLimitBeforeSwitchTable( double distSwitch ) {
		return speedLimitBeforeSwitchTable.get( distSwitch );
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public int getViewAreas( Map<String, ViewArea> viewAreas ) {
		if( viewAreas != null ) {
			viewAreas.put( "origin", origin );
			viewAreas.put( "_origin_VA", _origin_VA );
		}
		return 2 + super.getViewAreas( viewAreas );
	}

	@AnyLogicInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return true;
	}

	/**
	 * Index 0 shows the newest entry. With three entries, index 0 draws entry 2 at y 80 and index
	 * 2 draws entry 0 at y 104, 12 units per line.
	 */
	@AnyLogicInternalCodegenAPI
	private void updateLogLine( ShapeText shape, int index ) {
		shape.setY( 80 + index * 12 );
		shape.setColor( logColor.get( log.size() - 1 - index ) );
		shape.setText( log.get( log.size() - 1 - index ) );
	}

	/**
	* Creates a log line shape with its static properties set.
	*/
	@AnyLogicInternalCodegenAPI
	public ShapeText _text_createShapeWithStaticProperties_xjal( int index ) {
		return new ShapeText( SHAPE_DRAW_2D, true, 900 + 150., 90., 0., 0., UtilitiesColor.black, "log", smallFont, ALIGNMENT_LEFT );
	}

	/**
	 * Sets the number of log-line shapes, one per entry.
	 */
	@AnyLogicInternalCodegenAPI
	private int getLogCount() {
		return log.size();
	}

	/**
	 * Requires an attached car; the label shows the car object's text and takes the car's colour.
	 */
	@AnyLogicInternalCodegenAPI
	private void updateSpeedLabel( ShapeText shape ) {
		shape.setColor( car.getColor() );

		shape.setText( car );
	}

	/**
	 * Shows nothing when no car is attached.
	 */
	@AnyLogicInternalCodegenAPI
	private void updateRouteLabel( ShapeText shape ) {

		shape.setText( car == null ? null : car.getRoute() );
	}

	/**
	 * The label is blank unless the car reports a car it would crash into, and then it shows that
	 * car's hash code and the time to the crash.
	 */
	@AnyLogicInternalCodegenAPI
	private void updateCrashLabel( ShapeText shape ) {
		shape.setText( car == null || car.carToCrashInto() == null
				? null
				: ( "Crash: " + car.carToCrashInto().hashCode() + " in " + car.timeToCrash() ) );
	}

	@AnyLogicInternalCodegenAPI
	private void updateCrashDetailLabel( ShapeText shape ) {
		shape.setText( car == null
				? null
				: ( "front z: " + car.getZ( true ) + " back z: " + car.getZ( false ) ) );
	}

	/**
	 * Runs in every constructor, before create() puts these shapes into presentationGroup. Each
	 * label subclass refreshes its text before the base class updates its other properties.
	 */
	@AnyLogicInternalCodegenAPI
	private void createShapes() {
		backgroundRectangle = new ShapeRectangle( SHAPE_DRAW_2D, true, 0., 0., 0., 0., null, UtilitiesColor.darkGray, 1500 + 150., 50., 10., 1, LINE_STYLE_SOLID );
		logLines = new ReplicatedShape<ShapeText>() {
			@AnyLogicInternalCodegenAPI
			private static final long serialVersionUID = 2891312814914758432L;

			public final Class<ShapeText> getShapeClass() {
				return ShapeText.class;
			}

			public final int getReplication() {
				return getLogCount();
			}

			private ShapeText createShape( int aIndex ) {
				return _text_createShapeWithStaticProperties_xjal( aIndex );
			}

			private void updateLine( ShapeText aShape, int aIndex ) {
				updateLogLine( aShape, aIndex );
			}

			public final Shape createShapeWithStaticProperties_xjal( int aInitialIndex ) {
				return createShape( aInitialIndex );
			}

			public final void setShapeDynamicProperties_xjal( Shape aShape, int aInitialIndex ) {
				updateLine( (ShapeText) aShape, aInitialIndex );
			}
		};
		speedLabel = new ShapeText( SHAPE_DRAW_2D, true, 30., 10., 0., 0., UtilitiesColor.blue, "30 m/s", largeFont, ALIGNMENT_LEFT ) {
			@AnyLogicInternalCodegenAPI
			private static final long serialVersionUID = 2891312814915465841L;

			@Override
			public final void updateDynamicProperties( boolean aDecouple ) {
				updateSpeedLabel( this );
				super.updateDynamicProperties( aDecouple );
			}
		};

		routeLabel = new ShapeText( SHAPE_DRAW_2D, true, 500., 140., 0., 0., UtilitiesColor.mediumBlue, "route", routeFont, ALIGNMENT_LEFT ) {
			@AnyLogicInternalCodegenAPI
			private static final long serialVersionUID = 2891312814714398324L;

			@Override
			public final void updateDynamicProperties( boolean aDecouple ) {
				updateRouteLabel( this );
				super.updateDynamicProperties( aDecouple );
			}
		};

		crashLabel = new ShapeText( SHAPE_DRAW_2D, true, 500., 90., 0., 0., UtilitiesColor.red, "crash", crashFont, ALIGNMENT_LEFT ) {
			@AnyLogicInternalCodegenAPI
			private static final long serialVersionUID = 2891312810339738165L;

			@Override
			public final void updateDynamicProperties( boolean aDecouple ) {
				updateCrashLabel( this );
				super.updateDynamicProperties( aDecouple );
			}
		};

		crashDetailLabel = new ShapeText( SHAPE_DRAW_2D, true, 410., 60., 0., 0., UtilitiesColor.magenta, "crash", crashDetailFont, ALIGNMENT_LEFT ) {
			@AnyLogicInternalCodegenAPI
			private static final long serialVersionUID = 2891312811480330849L;

			@Override
			public final void updateDynamicProperties( boolean aDecouple ) {
				updateCrashDetailLabel( this );
				super.updateDynamicProperties( aDecouple );
			}
		};
	}

	@AnyLogicInternalCodegenAPI
	private static void resetShapesHook() {
	}

	/**
	 * Index -1 is the icon group, 0 the presentation group and 1 to 6 the individual shapes; other
	 * indices go to the base class.
	 */
	@Override
	@AnyLogicInternalCodegenAPI
	public Object getPersistentShape( int index ) {
		switch( index ) {
		case -1:
			return iconGroup;
		case 0:
			return presentationGroup;
		case 1:
			return backgroundRectangle;
		case 2:
			return logLines;
		case 3:
			return speedLabel;
		case 4:
			return routeLabel;
		case 5:
			return crashLabel;
		case 6:
			return crashDetailLabel;
		default:
			return super.getPersistentShape( index );
		}
	}

	/**
	 * Tries each known shape in turn under its fixed name, returns null if a lookup throws, and
	 * otherwise asks the base class.
	 */
	@Override
	@AnyLogicInternalCodegenAPI
	public String getNameOfShape_xjal( Object shape ) {
		if( shape == null ) {
			return null;
		}

		try {
			String resultPresentation = checkNameOfShape_xjal( shape, presentationGroup, "presentation" );
			if( resultPresentation != null ) {
				return resultPresentation;
			}

			String resultIcon = checkNameOfShape_xjal( shape, iconGroup, "icon" );
			if( resultIcon != null ) {
				return resultIcon;
			}

			String resultRectangle = checkNameOfShape_xjal( shape, backgroundRectangle, "rectangle" );
			if( resultRectangle != null ) {
				return resultRectangle;
			}

			String resultText = checkNameOfShape_xjal( shape, logLines, "text" );
			if( resultText != null ) {
				return resultText;
			}

			String resultText2 = checkNameOfShape_xjal( shape, speedLabel, "text2" );
			if( resultText2 != null ) {
				return resultText2;
			}

			String resultText1 = checkNameOfShape_xjal( shape, routeLabel, "text1" );
			if( resultText1 != null ) {
				return resultText1;
			}

			String resultText3 = checkNameOfShape_xjal( shape, crashLabel, "text3" );
			if( resultText3 != null ) {
				return resultText3;
			}

			String resultText4 = checkNameOfShape_xjal( shape, crashDetailLabel, "text4" );
			if( resultText4 != null ) {
				return resultText4;
			}
		} catch( Exception ex ) {
			return null;
		}

		return super.getNameOfShape_xjal( shape );
	}

	/**
	 * drawModelElements draws these same elements at the same coordinates itself, so move an
	 * element in both places.
	 */
	@AnyLogicInternalCodegenAPI
	private void drawEvents( Panel panel, Graphics2D g, boolean external ) {
		if( !external ) {
			drawEvent( panel, g, 250, 550, 10, 0, "checkCrash", checkCrash );
		}
		if( !external ) {
			drawEvent( panel, g, 250, 1150, 10, 0, "finishGivingWay", finishGivingWay );
		}
		if( !external ) {
			drawEvent( panel, g, 250, 950, 10, 0, "checkSwitch", checkSwitch );
		}
	}

	@AnyLogicInternalCodegenAPI
	private void drawParameters( Panel panel, Graphics2D g, boolean external ) {
		if( !external ) {
			drawParameter( panel, g, 50, 1250, 10, 0, "distEmergencySwitch", distEmergencySwitch, 0 );
		}
		if( !external ) {
			drawParameter( panel, g, 50, 1300, 10, 0, "gapSwitchOK", gapSwitchOK, 0 );
		}
		if( !external ) {
			drawParameter( panel, g, 50, 1350, 10, 0, "speedEmergencySwitch", speedEmergencySwitch, 0 );
		}
		if( !external ) {
			drawParameter( panel, g, 50, 1400, 10, 0, "speedingFactor", speedingFactor, 0 );
		}
	}

	@AnyLogicInternalCodegenAPI
	private void drawVariables( Panel panel, Graphics2D g, boolean external ) {
		if( !external ) {
			drawPlainVariable( panel, g, 250, 100, 10, 0, "car", car, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 850, 10, 0, "carFront", carFront, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 900, 10, 0, "carBack", carBack, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 400, 850, 10, 0, "dFront", dFront, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 400, 900, 10, 0, "dBack", dBack, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 400, 600, 10, 0, "smallTimeoutCount", smallTimeoutCount, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 350, 10, 0, "updating", updating, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 450, 10, 0, "adviceMain", adviceMain, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 500, 10, 0, "adviceSwitch", adviceSwitch, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 1000, 10, 0, "preparingSwitch", preparingSwitch, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 1050, 10, 0, "speedLimitWhileSwitching", speedLimitWhileSwitching, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 150, 10, 0, "controlling", controlling, false );
		}
	}

	@AnyLogicInternalCodegenAPI
	private void drawCollections( Panel panel, Graphics2D g, boolean external ) {
		if( !external ) {
			drawCollection( panel, g, 250, 1600, 10, 0, "log", log );
		}
		if( !external ) {
			drawCollection( panel, g, 300, 1600, 10, 0, "logColor", logColor );
		}
		if( !external ) {
			drawCollection( panel, g, 250, 800, 10, 0, "carsOnThelane", carsOnTheLane );
		}
	}

	@AnyLogicInternalCodegenAPI
	private void drawFunctions( Panel panel, Graphics2D g, boolean external ) {
		if( !external ) {
			drawFunction( panel, g, 50, 600, 10, 0, "onFinishedAcceleration" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 800, 10, 0, "updateCarsInFront" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 100, 10, 0, "setCar" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 650, 10, 0, "onSwitchedLanes" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 1000, 10, 0, "onNewLaneAlert" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 500, 10, 0, "onExitRoad" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 450, 10, 0, "onEnterRoad" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 150, 10, 0, "dispose" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 350, 10, 0, "onEnterRoadNetwork" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 400, 10, 0, "onExitRoadNetwork" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 900, 10, 0, "onNewRoute" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 950, 10, 0, "onAtTarget" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 700, 10, 0, "giveWay" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 1650, 10, 0, "error" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 400, 10, 0, "canSpeedUp" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 300, 10, 0, "adviseSpeedGivenCarInFront" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 1550, 10, 0, "updateColor" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 650, 10, 0, "applySwitchPolicy" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 250, 10, 0, "applySpeedPolicy" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 700, 10, 0, "findCarsForNormalSwitch" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 200, 10, 0, "giveUpControl" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 250, 10, 0, "resumeControl" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 750, 10, 0, "findCarsForEmergencySwitch" );
		}
		if( !external ) {
			drawFunction( panel, g, 400, 550, 10, 0, "scheduleCheckCrash" );
		}
		if( !external ) {
			drawFunction( panel, g, 400, 950, 10, 0, "scheduleCheckSwitch" );
		}
		if( !external ) {
			drawFunction( panel, g, 400, 1150, 10, 0, "scheduleFinishGivingWay" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 1200, 10, 0, "canGiveWay" );
		}
		if( !external ) {
			drawFunction( panel, g, 400, 1550, 10, 0, "setSpeed" );
		}
	}

	@AnyLogicInternalCodegenAPI
	private void drawTableFunctions( Panel panel, Graphics2D g, boolean external ) {
		if( !external ) {
			drawTableFunction( panel, g, 400, 650, 10, 0, "speedLimitBeforeSwitchTable" );
		}
	}

	@AnyLogicInternalCodegenAPI
	private void drawLinks( Panel panel, Graphics2D g, boolean external )
	{
		if( external ) {
			return;
		}
		drawLinkToContainer( panel, g, 50, -100, 10, 0, "carSource", carSource );

		drawLinkToAgent( panel, g, 40, -40, 10, 0, "connections", true, connections );
	}

	/**
	* Draws this agent's model elements.
	*/
	@Override
	@AnyLogicInternalCodegenAPI
	public void drawModelElements( Panel panel, Graphics2D g, boolean external, boolean hidden ) {
		super.drawModelElements( panel, g, external, true );
		if( !external ) {
			drawEvent( panel, g, 250, 550, 10, 0, "checkCrash", checkCrash );
		}
		if( !external ) {
			drawEvent( panel, g, 250, 1150, 10, 0, "finishGivingWay", finishGivingWay );
		}
		if( !external ) {
			drawEvent( panel, g, 250, 950, 10, 0, "checkSwitch", checkSwitch );
		}

		if( !external ) {
			drawParameter( panel, g, 50, 1250, 10, 0, "distEmergencySwitch", distEmergencySwitch, 0 );
		}
		if( !external ) {
			drawParameter( panel, g, 50, 1300, 10, 0, "gapSwitchOK", gapSwitchOK, 0 );
		}
		if( !external ) {
			drawParameter( panel, g, 50, 1350, 10, 0, "speedEmergencySwitch", speedEmergencySwitch, 0 );
		}
		if( !external ) {
			drawParameter( panel, g, 50, 1400, 10, 0, "speedingFactor", speedingFactor, 0 );
		}

		if( !external ) {
			drawPlainVariable( panel, g, 250, 100, 10, 0, "car", car, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 850, 10, 0, "carFront", carFront, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 900, 10, 0, "carBack", carBack, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 400, 850, 10, 0, "dFront", dFront, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 400, 900, 10, 0, "dBack", dBack, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 400, 600, 10, 0, "smallTimeoutCount", smallTimeoutCount, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 350, 10, 0, "updating", updating, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 450, 10, 0, "adviceMain", adviceMain, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 500, 10, 0, "adviceSwitch", adviceSwitch, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 1000, 10, 0, "preparingSwitch", preparingSwitch, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 1050, 10, 0, "speedLimitWhileSwitching", speedLimitWhileSwitching, false );
		}
		if( !external ) {
			drawPlainVariable( panel, g, 250, 150, 10, 0, "controlling", controlling, false );
		}

		if( !external ) {
			drawCollection( panel, g, 250, 1600, 10, 0, "log", log );
		}
		if( !external ) {
			drawCollection( panel, g, 300, 1600, 10, 0, "logColor", logColor );
		}
		if( !external ) {
			drawCollection( panel, g, 250, 800, 10, 0, "carsOnThelane", carsOnTheLane );
		}

		if( !external ) {
			drawFunction( panel, g, 50, 600, 10, 0, "onFinishedAcceleration" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 800, 10, 0, "updateCarsInFront" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 100, 10, 0, "setCar" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 650, 10, 0, "onSwitchedLanes" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 1000, 10, 0, "onNewLaneAlert" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 500, 10, 0, "onExitRoad" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 450, 10, 0, "onEnterRoad" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 150, 10, 0, "dispose" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 350, 10, 0, "onEnterRoadNetwork" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 400, 10, 0, "onExitRoadNetwork" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 900, 10, 0, "onNewRoute" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 950, 10, 0, "onAtTarget" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 700, 10, 0, "giveWay" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 1650, 10, 0, "error" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 400, 10, 0, "canSpeedUp" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 300, 10, 0, "adviseSpeedGivenCarInFront" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 1550, 10, 0, "updateColor" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 650, 10, 0, "applySwitchPolicy" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 250, 10, 0, "applySpeedPolicy" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 700, 10, 0, "findCarsForNormalSwitch" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 200, 10, 0, "giveUpControl" );
		}
		if( !external ) {
			drawFunction( panel, g, 50, 250, 10, 0, "resumeControl" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 750, 10, 0, "findCarsForEmergencySwitch" );
		}
		if( !external ) {
			drawFunction( panel, g, 400, 550, 10, 0, "scheduleCheckCrash" );
		}
		if( !external ) {
			drawFunction( panel, g, 400, 950, 10, 0, "scheduleCheckSwitch" );
		}
		if( !external ) {
			drawFunction( panel, g, 400, 1150, 10, 0, "scheduleFinishGivingWay" );
		}
		if( !external ) {
			drawFunction( panel, g, 250, 1200, 10, 0, "canGiveWay" );
		}
		if( !external ) {
			drawFunction( panel, g, 400, 1550, 10, 0, "setSpeed" );
		}

		if( !external ) {
			drawTableFunction( panel, g, 400, 650, 10, 0, "speedLimitBeforeSwitchTable" );
		}

		if( external ) {
			return;
		}
		drawLinkToContainer( panel, g, 50, -100, 10, 0, "carSource", carSource );

		drawLinkToAgent( panel, g, 40, -40, 10, 0, "connections", true, connections );
	}

	/**
	 * Hit areas must match the coordinates used when drawing; mouse button 2 opens the agent
	 * browser for carSource, and any other button adds an inspect window.
	 */
	@AnyLogicInternalCodegenAPI
	private boolean inspectLinks( Panel panel, double x, double y, int mouseButton ) {
		// carSource
		if( modelElementContains( x, y, 50, -100 ) ) {
			if( mouseButton == 2 ) {
				panel.browseAgent_xjal( 50, -100, this, "carSource" );
			} else {
				panel.addInspect( 50, -100, this, "carSource" );
			}
			return true;
		}

		// connections
		if( modelElementContains( x, y, 40, -40 ) ) {
			panel.addInspect_xjal( 40, -40, this, "connections", 2 );
			return true;
		}

		return false;
	}

	@AnyLogicInternalCodegenAPI
	private boolean inspectParameters( Panel panel, double x, double y, boolean external ) {
		if( !external && modelElementContains( x, y, 50, 1250 ) ) {
			panel.addInspect( 50, 1250, this, "distEmergencySwitch" );
			return true;
		}
		if( !external && modelElementContains( x, y, 50, 1300 ) ) {
			panel.addInspect( 50, 1300, this, "gapSwitchOK" );
			return true;
		}
		if( !external && modelElementContains( x, y, 50, 1350 ) ) {
			panel.addInspect( 50, 1350, this, "speedEmergencySwitch" );
			return true;
		}
		if( !external && modelElementContains( x, y, 50, 1400 ) ) {
			panel.addInspect( 50, 1400, this, "speedingFactor" );
			return true;
		}
		return false;
	}

	@AnyLogicInternalCodegenAPI
	private boolean inspectVariables( Panel panel, double x, double y, boolean external ) {
		if( !external && modelElementContains( x, y, 250, 100 ) ) {
			panel.addInspect( 250, 100, this, "car" );
			return true;
		}
		if( !external && modelElementContains( x, y, 250, 850 ) ) {
			panel.addInspect( 250, 850, this, "carFront" );
			return true;
		}
		if( !external && modelElementContains( x, y, 250, 900 ) ) {
			panel.addInspect( 250, 900, this, "carBack" );
			return true;
		}
		if( !external && modelElementContains( x, y, 400, 850 ) ) {
			panel.addInspect( 400, 850, this, "dFront" );
			return true;
		}
		if( !external && modelElementContains( x, y, 400, 900 ) ) {
			panel.addInspect( 400, 900, this, "dBack" );
			return true;
		}
		if( !external && modelElementContains( x, y, 400, 600 ) ) {
			panel.addInspect( 400, 600, this, "smallTimeoutCount" );
			return true;
		}
		if( !external && modelElementContains( x, y, 250, 350 ) ) {
			panel.addInspect( 250, 350, this, "updating" );
			return true;
		}
		if( !external && modelElementContains( x, y, 250, 450 ) ) {
			panel.addInspect( 250, 450, this, "adviceMain" );
			return true;
		}
		if( !external && modelElementContains( x, y, 250, 500 ) ) {
			panel.addInspect( 250, 500, this, "adviceSwitch" );
			return true;
		}
		if( !external && modelElementContains( x, y, 250, 1000 ) ) {
			panel.addInspect( 250, 1000, this, "preparingSwitch" );
			return true;
		}
		if( !external && modelElementContains( x, y, 250, 1050 ) ) {
			panel.addInspect( 250, 1050, this, "speedLimitWhileSwitching" );
			return true;
		}
		if( !external && modelElementContains( x, y, 250, 150 ) ) {
			panel.addInspect( 250, 150, this, "controlling" );
			return true;
		}
		return false;
	}

	@AnyLogicInternalCodegenAPI
	private boolean inspectCollections( Panel panel, double x, double y, boolean external ) {
		if( !external && modelElementContains( x, y, 250, 1600 ) ) {
			panel.addInspect( 250, 1600, this, "log" );
			return true;
		}
		if( !external && modelElementContains( x, y, 300, 1600 ) ) {
			panel.addInspect( 300, 1600, this, "logColor" );
			return true;
		}
		if( !external && modelElementContains( x, y, 250, 800 ) ) {
			panel.addInspect( 250, 800, this, "carsOnThelane" );
			return true;
		}
		return false;
	}

	@AnyLogicInternalCodegenAPI
	private boolean inspectEvents( Panel panel, double x, double y, boolean external ) {
		if( !external && modelElementContains( x, y, 250, 550 ) ) {
			panel.addInspect( 250, 550, this, "checkCrash" );
			return true;
		}
		if( !external && modelElementContains( x, y, 250, 1150 ) ) {
			panel.addInspect( 250, 1150, this, "finishGivingWay" );
			return true;
		}
		if( !external && modelElementContains( x, y, 250, 950 ) ) {
			panel.addInspect( 250, 950, this, "checkSwitch" );
			return true;
		}
		return false;
	}

	@AnyLogicInternalCodegenAPI
	private boolean inspectTableFunctions( Panel panel, double x, double y, boolean external )
	{
		if( !external && modelElementContains( x, y, 400, 650 ) ) {
			panel.addInspect( 400, 650, this, "speedLimitBeforeSwitchTable" );
			return true;
		}
		return false;
	}

	/**
	* Processes a click on this agent's model elements.
	*/
	@Override
	@AnyLogicInternalCodegenAPI
	public boolean onClickModelAt( Panel panel, double x, double y, int mouseButton, boolean external, boolean justGraphics )
	{
		if( inspectLinks( panel, x, y, mouseButton ) ) {
			return true;
		}
		if( inspectParameters( panel, x, y, external ) ) {
			return true;
		}
		if( inspectVariables( panel, x, y, external ) ) {
			return true;
		}
		if( inspectCollections( panel, x, y, external ) ) {
			return true;
		}
		if( inspectEvents( panel, x, y, external ) ) {
			return true;
		}
		if( inspectTableFunctions( panel, x, y, external ) ) {
			return true;
		}
		return super.onClickModelAt( panel, x, y, mouseButton, external, true );
	}

	/**
	 * Shapes and the link collection exist before the base structure is built, and only the most
	 * derived class builds it, so subclasses are not built twice.
	 */
	public StandardDriver( Engine root, Agent owner, AgentList<? extends StandardDriver> population )
	{
		super( root, owner, population );
		createShapes();

		connections = new LinkToAgentStandardImpl( this, linkAnimationSettings );

		if( isTopLevelClass_xjal( StandardDriver.class ) ) {
			instantiateBaseStructure_xjal();
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		// carSource is bound again whenever the agent moves to a new owner.
		super.onOwnerChanged_xjal();
		bindCarSource();
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		bindCarSource();
	}

	@AnyLogicInternalCodegenAPI
	private void bindCarSource() {
		carSource = get_CarSource();
	}

	/**
	 * Builds only the shapes and links; the structure is set up later by the engine's create and
	 * start calls.
	 */
	public StandardDriver() {
		createShapes();
		connections = new LinkToAgentStandardImpl( this, linkAnimationSettings );
	}

	/**
	 * Parameters are marked as set and then assigned directly, without onChange.
	 */
	public StandardDriver( double distEmergencySwitch, double gapSwitchOK, double speedEmergencySwitch, double speedingFactor ) {
		createShapes();
		connections = new LinkToAgentStandardImpl( this, linkAnimationSettings );
		markParametersAreSet();
		this.distEmergencySwitch = distEmergencySwitch;
		this.gapSwitchOK = gapSwitchOK;
		this.speedEmergencySwitch = speedEmergencySwitch;
		this.speedingFactor = speedingFactor;
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void create() {
		super.create();

		initPlainVariables();
		presentationGroup = new ShapeTopLevelPresentationGroup( this, true, 0, 0, 0., 0., new Object[] { backgroundRectangle, logLines, speedLabel, routeLabel, crashLabel, crashDetailLabel } );
		iconGroup = new ShapeGroup( this, true, 0, 0, 0., new Object[] {
		} );
		logLines.createShapes();

		setupInitialConditions_xjal( StandardDriver.class );
		if( isTopLevelClass_xjal( StandardDriver.class ) ) {
			onCreate();
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void start() {
		super.start();
		checkCrash.start();
		finishGivingWay.start();
		checkSwitch.start();

		if( isTopLevelClass_xjal( StandardDriver.class ) ) {
			onStartup();
		}
	}

	@AnyLogicInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		initPlainVariables();
	}

	/**
	 * Leaves the driver passive, with controlling false and no speed cap, until resumeControl is
	 * called.
	 */
	@AnyLogicInternalCodegenAPI
	private void initPlainVariables() {
		updating = false;
		adviceMain = new SpeedAdvice();
		adviceSwitch = new SpeedAdvice();
		preparingSwitch = false;
		speedLimitWhileSwitching = Double.POSITIVE_INFINITY;
		controlling = false;
	}

	/**
	 * Returns the owner only when it is a CarSource, and null otherwise.
	 */
	public CarSource get_CarSource() {
		Agent owner = getOwner();
		if( owner instanceof CarSource ) {
			return (CarSource) owner;
		}
		return null;
	}

	public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
		return connections;
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void drawLinksToAgents( boolean enabled, LinkToAgentAnimator animator ) {
		super.drawLinksToAgents( enabled, animator );
		if( enabled ) {
			animator.drawLink( this, connections, true, true );
		}
	}

	@Override
	public AgentList<? extends StandardDriver> getPopulation() {
		return (AgentList<? extends StandardDriver>) super.getPopulation();
	}

	@Override
	public List<? extends StandardDriver> agentsInRange( double distance ) {
		return (List<? extends StandardDriver>) super.agentsInRange( distance );
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void onDestroy() {
		checkCrash.onDestroy();
		finishGivingWay.onDestroy();
		checkSwitch.onDestroy();

		super.onDestroy();
	}

}
