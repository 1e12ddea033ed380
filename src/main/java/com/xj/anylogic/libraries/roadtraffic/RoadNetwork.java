/*
 * Turns the shapes of one shape group into a road network, tracks the cars currently on it, and
 * runs the timed car events that call back into each car. Roads are built from roadNetworkShapes
 * once at startup, or again when that group is replaced, and only while no car is present. Cars
 * must enter through addCar and leave through removeCar, which keep the car set, the override
 * hooks and the 3D phantoms in step. All cars are drawn and hit-tested by one overlay shape added
 * to the road group. Routes are cached by start road, rounded start offset, end road, end offset
 * and end lane.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.DynamicEvent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.LinkToAgentAnimationSettings;
import com.xj.anylogic.engine.LinkToAgentAnimationSettingsImpl;
import com.xj.anylogic.engine.LinkToAgentCollection;
import com.xj.anylogic.engine.LinkToAgentStandardImpl;
import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.LinkToAgentAnimator;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.ShapeText;
import com.xj.anylogic.engine.presentation.ShapeTopLevelPresentationGroup;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.engine.presentation.UtilitiesDrawing;
import com.xj.anylogic.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class RoadNetwork<C extends Car> extends Agent
{
	@AnyLogicInternalCodegenAPI
	private static final long serialVersionUID = -8502220468340950634L;
	
	/**
	 * Source of every road: each member becomes a Road, the car overlay is added into it, and its
	 * draw mode decides 2D or 3D handling in createNetworkShape, addCar, removeCar and is3D.
	 */
	public ShapeGroup roadNetworkShapes; 
	/**
	 * Shapes from roadNetworkShapes that buildRoads turns into roads before all others; each one
	 * must be a member of that group.
	 */
	public Shape[] directionHints; 
	public double connectionTolerance; 
	/**
	 * Scale for pxToMeters and metersToPx, e.g. the default 10 maps 45 px to 4.5 m.
	 */
	public double pixelsPerMeter; 
	public double laneWidth; 
	public double defaultSpeedLimit; 
	public double laneAlertDistance; 
	public double switchTime; 
	public Color surfaceColor; 
	/**
	 * Read only by buildRoads, so a new value shows up only after the roads are rebuilt.
	 */
	public boolean drawMarking; 
	public Color markingColor; 
	public LineStyle markingStyle; 
	/**
	 * Read on every draw of the 2D overlay, so it takes effect on the next frame.
	 */
	public boolean drawDebugInfo; 

	/**
	 * Scratch pose that Car.fillPose writes into; clickCarAt reads its x and y, and drawCar
	 * receives the same instance.
	 */
	static final class ClickInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		double x,y,z,angle,tilt;
	}
	
	@AnyLogicInternalCodegenAPI
	public ShapeGroup _roadNetworkShapes_DefaultValue_xjal() {
		return null;
	}
	
	public void set_roadNetworkShapes(ShapeGroup value)
	{
		// Identity check: passing the current group again does not rebuild, even after
		// directionHints or drawMarking have changed.
		if( value == roadNetworkShapes )
			return;
		roadNetworkShapes = value;
		rebuildRoadNetwork();
		onChange();
	}
	
	private void refreshRoadNetwork() {
		rebuildRoadNetwork();
	}
	
	@AnyLogicInternalCodegenAPI
	private void rebuildRoadNetwork() {
		if( !cars.isEmpty() )
			error("Cannot reconfure the road network while it contains cars");
		roads.clear();
		routeCache.clear();
		if( networkShape!=null ) {
			networkShape.getGroup().remove(networkShape);
			networkShape = null;
		}
		if( roadNetworkShapes!=null ) {
			buildRoads();
			networkShape = createNetworkShape();
			roadNetworkShapes.add(networkShape);
		}
	}

	@AnyLogicInternalCodegenAPI
	public Shape[] _directionHints_DefaultValue_xjal() {
		return null;
	}
	
	public void set_directionHints(Shape[] value)
	{
		// Only stored; the roads keep their current order and directions until they are rebuilt.
		if( value == directionHints )
			return;
		directionHints = value;
		onChange();
	}
	
	// parameter change hooks, nothing to do
	private void onChangeDirectionHints() {
	}

	@AnyLogicInternalCodegenAPI
	private static void onChangeDirectionHints_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	public double _connectionTolerance_DefaultValue_xjal() {
		return 3.0;
	}
	
	public void set_connectionTolerance(double value)
	{
		// Each scalar and object setter compares with ==, so an equal but distinct Color or
		// LineStyle counts as a change, and NaN never equals itself, so setting NaN always runs
		// onChange. None of these setters rebuild the roads.
		if( value == connectionTolerance )
			return;
		connectionTolerance = value;
		onChange();
	}
	
	private void onChangeConnectionTolerance() {
	}

	@AnyLogicInternalCodegenAPI
	private static void onChangeConnectionTolerance_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	public double _pixelsPerMeter_DefaultValue_xjal() {
		return 10.0;
	}
	
	public void set_pixelsPerMeter(double value)
	{
		if( value == pixelsPerMeter )
			return;
		pixelsPerMeter = value;
		onChange();
	}
	
	private void onChangePixelsPerMeter() {
	}

	@AnyLogicInternalCodegenAPI
	private static void onChangePixelsPerMeter_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	public double _laneWidth_DefaultValue_xjal() {
		return 3.0;
	}
	
	public void set_laneWidth(double value)
	{
		if( value == laneWidth )
			return;
		laneWidth = value;
		onChange();
	}
	
	private void onChangeLaneWidth() {
	}

	@AnyLogicInternalCodegenAPI
	private static void onChangeLaneWidth_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	public double _defaultSpeedLimit_DefaultValue_xjal() {
		return 30.0;
	}
	
	public void set_defaultSpeedLimit(double value)
	{
		if( value == defaultSpeedLimit )
			return;
		defaultSpeedLimit = value;
		onChange();
	}
	
	private void onChangeDefaultSpeedLimit() {
	}

	@AnyLogicInternalCodegenAPI
	private static void onChangeDefaultSpeedLimit_xjal() {
	}

	/**
	 * Overridable driving rule; halves the speed, so 30 becomes 15.
	 */
	public double maxSpeedOnCurves(double speed)
	{
		return speed/2;
	}
	
	/**
	 * Gap kept behind the car ahead, e.g. speed 20 gives 20/2+1 = 11; the car argument is ignored
	 * here.
	 */
	public double minDistance(double speed, C car)
	{
		return speed/2+1;
	}
	
	/**
	 * Inverse of minDistance: distance 11 gives (11-1)*2 = 20; distances below 1 give a negative
	 * speed.
	 */
	public double maxSpeed(double distance, C car)
	{
		return (distance-1)*2;
	}
	
	/**
	 * One and a half times minDistance: speed 20 gives 11*1.5 = 16.5.
	 */
	public double maxDistance(double speed, C car)
	{
		return (speed/2+1)*1.5;
	}
	
	/**
	 * Inverse of maxDistance: 16.5/1.5 = 11, then (11-1)*2 = 20.
	 */
	public double minSpeed(double distance, C car)
	{
		return (distance/1.5-1)*2;
	}
	
	@AnyLogicInternalCodegenAPI
	public double _laneAlertDistance_DefaultValue_xjal() {
		return 500.0;
	}
	
	public void set_laneAlertDistance(double value)
	{
		if( value == laneAlertDistance )
			return;
		laneAlertDistance = value;
		onChange();
	}
	
	private void onChangeLaneAlertDistance() {
	}

	@AnyLogicInternalCodegenAPI
	private static void onChangeLaneAlertDistance_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	public double _switchTime_DefaultValue_xjal() {
		return 1.0;
	}
	
	public void set_switchTime(double value)
	{
		if( value == switchTime )
			return;
		switchTime = value;
		onChange();
	}
	
	private void onChangeSwitchTime() {
	}

	@AnyLogicInternalCodegenAPI
	private static void onChangeSwitchTime_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	public Color _surfaceColor_DefaultValue_xjal() {
		return UtilitiesColor.darkGray;
	}
	
	public void set_surfaceColor(Color value)
	{
		if( value == surfaceColor )
			return;
		surfaceColor = value;
		onChange();
	}
	
	private void onChangeSurfaceColor() {
	}

	@AnyLogicInternalCodegenAPI
	private static void onChangeSurfaceColor_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	public boolean _drawMarking_DefaultValue_xjal() {
		return true;
	}
	
	public void set_drawMarking(boolean value)
	{
		if( value == drawMarking )
			return;
		drawMarking = value;
		onChange();
	}
	
	private void onChangeDrawMarking() {
	}

	@AnyLogicInternalCodegenAPI
	private static void onChangeDrawMarking_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	public Color _markingColor_DefaultValue_xjal() {
		return UtilitiesColor.gold;
	}
	
	public void set_markingColor(Color value)
	{
		if( value == markingColor )
			return;
		markingColor = value;
		onChange();
	}
	
	private void onChangeMarkingColor() {
	}

	@AnyLogicInternalCodegenAPI
	private static void onChangeMarkingColor_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	public LineStyle _markingStyle_DefaultValue_xjal() {
		return LINE_STYLE_DASHED;
	}
	
	public void set_markingStyle(LineStyle value)
	{
		if( value == markingStyle )
			return;
		markingStyle = value;
		onChange();
	}
	
	private void onChangeMarkingStyle() {
	}

	@AnyLogicInternalCodegenAPI
	private static void onChangeMarkingStyle_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	public boolean _drawDebugInfo_DefaultValue_xjal() {
		return false;
	}
	
	public void set_drawDebugInfo(boolean value)
	{
		if( value == drawDebugInfo )
			return;
		drawDebugInfo = value;
		onChange();
	}
	
	private void onChangeDrawDebugInfo() {
	}

	@AnyLogicInternalCodegenAPI
	private static void onChangeDrawDebugInfo_xjal() {
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
		roadNetworkShapes = _roadNetworkShapes_DefaultValue_xjal();
		directionHints = _directionHints_DefaultValue_xjal();
		connectionTolerance = _connectionTolerance_DefaultValue_xjal();
		pixelsPerMeter = _pixelsPerMeter_DefaultValue_xjal();
		laneWidth = _laneWidth_DefaultValue_xjal();
		defaultSpeedLimit = _defaultSpeedLimit_DefaultValue_xjal();
		laneAlertDistance = _laneAlertDistance_DefaultValue_xjal();
		switchTime = _switchTime_DefaultValue_xjal();
		surfaceColor = _surfaceColor_DefaultValue_xjal();
		drawMarking = _drawMarking_DefaultValue_xjal();
		markingColor = _markingColor_DefaultValue_xjal();
		markingStyle = _markingStyle_DefaultValue_xjal();
		drawDebugInfo = _drawDebugInfo_DefaultValue_xjal();
	}
	
	@Override
	public boolean setParameter(String parameterName, Object value, boolean doReset) {
		if( "roadNetworkShapes".equals(parameterName) ) {
			if( doReset )
				set_roadNetworkShapes( (ShapeGroup)value);
			else
				roadNetworkShapes = (ShapeGroup)value;
			return true;
		}
		if( "directionHints".equals(parameterName) ) {
			if( doReset )
				set_directionHints( (Shape[])value);
			else
				directionHints = (Shape[])value;
			return true;
		}
		if( "connectionTolerance".equals(parameterName) ) {
			if( doReset )
				set_connectionTolerance( ((Number)value).doubleValue());
			else
				connectionTolerance = ((Number)value).doubleValue();
			return true;
		}
		if( "pixelsPerMeter".equals(parameterName) ) {
			if( doReset )
				set_pixelsPerMeter( ((Number)value).doubleValue());
			else
				pixelsPerMeter = ((Number)value).doubleValue();
			return true;
		}
		if( "laneWidth".equals(parameterName) ) {
			if( doReset )
				set_laneWidth( ((Number)value).doubleValue());
			else
				laneWidth = ((Number)value).doubleValue();
			return true;
		}
		if( "defaultSpeedLimit".equals(parameterName) ) {
			if( doReset )
				set_defaultSpeedLimit( ((Number)value).doubleValue());
			else
				defaultSpeedLimit = ((Number)value).doubleValue();
			return true;
		}
		if( "laneAlertDistance".equals(parameterName) ) {
			if( doReset )
				set_laneAlertDistance( ((Number)value).doubleValue());
			else
				laneAlertDistance = ((Number)value).doubleValue();
			return true;
		}
		if( "switchTime".equals(parameterName) ) {
			if( doReset )
				set_switchTime( ((Number)value).doubleValue());
			else
				switchTime = ((Number)value).doubleValue();
			return true;
		}
		if( "surfaceColor".equals(parameterName) ) {
			if( doReset )
				set_surfaceColor( (Color)value);
			else
				surfaceColor = (Color)value;
			return true;
		}
		if( "drawMarking".equals(parameterName) ) {
			if( doReset )
				set_drawMarking( (Boolean)value);
			else
				drawMarking = (Boolean)value;
			return true;
		}
		if( "markingColor".equals(parameterName) ) {
			if( doReset )
				set_markingColor( (Color)value);
			else
				markingColor = (Color)value;
			return true;
		}
		if( "markingStyle".equals(parameterName) ) {
			if( doReset )
				set_markingStyle( (LineStyle)value);
			else
				markingStyle = (LineStyle)value;
			return true;
		}
		if( "drawDebugInfo".equals(parameterName) ) {
			if( doReset )
				set_drawDebugInfo( (Boolean)value);
			else
				drawDebugInfo = (Boolean)value;
			return true;
		}
		return super.setParameter(parameterName, value, doReset);
	}
	
	
	/**
	 * Filled by buildRoads with direction hint roads first, then the remaining group members in
	 * group order; getRoad searches it linearly by shape identity.
	 */
	ArrayList<Road> roads = new ArrayList<>();
	/**
	 * Insertion-ordered, so drawing and click hit-testing visit cars in the order they were added,
	 * and adding a car twice keeps one entry.
	 */
	LinkedHashSet<C> cars = new LinkedHashSet<>();
	/**
	 * Searched linearly by getOrCreateRoute and emptied by rebuildRoadNetwork.
	 */
	private ArrayList<Route> routeCache = new ArrayList<>();
	
	private static double epsilon = 1e-6;

	@AnyLogicInternalCodegenAPI
	private static short codegenFlag = 0;
	
	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0, 0, ViewArea.TOP_LEFT, ViewArea.SPECIFIED_ZOOM, 1, 100, 100);
	
	/**
	 * The hooks below do nothing here. addCar calls onEnterRoadNetwork after the car has entered,
	 * and removeCar calls onExitRoadNetwork before it leaves, so the car's road, lane and offset
	 * are still readable there.
	 */
	public void onEnterRoadNetwork(C car, Shape road, int lane, double offset)
	{
	}
	
	public Shape nextRoad(C car, Shape road, int lane)
	{
		return null;
	}
	
	public void onEnterRoad(C car, Shape road, int lane)
	{
	}
	
	public void onExitRoad(C car, Shape road)
	{
	}
	
	/**
	 * Called by clickCarAt for the first car within 5 units of the click.
	 */
	public void onClickCar(C car)
	{
	}
	
	public void onExitRoadNetwork(C car, Shape road, int lane, double offset)
	{
	}

	/**
	 * Overlay built by createNetworkShape: a ShapeGroup in 3D, a plain Shape in 2D. addCar and
	 * removeCar cast it to ShapeGroup when is3D is true, which holds only while the draw mode
	 * matches the one used at build time.
	 */
	private Shape networkShape;

	@AnyLogicInternalCodegenAPI
	private static Font labelFont = new Font("SansSerif", 0, 8);

	private static Color highlightColor = new Color(0xFFBDB6FF, true);

	/**
	 * These indices match the case labels in getPersistentShape; index 1 is also the shapeId that
	 * RoadNetworkCarOval passes to onShapeClick.
	 */
	@AnyLogicInternalCodegenAPI
	private static int carOvalIndex = 1;

	@AnyLogicInternalCodegenAPI
	private static int outerOvalIndex = 2;

	@AnyLogicInternalCodegenAPI
	private static int countTextIndex = 3;

	@AnyLogicInternalCodegenAPI
	private static int innerOvalIndex = 4;

	@AnyLogicInternalCodegenAPI
	private static int dottedOvalIndex = 5;

	@AnyLogicInternalCodegenAPI
	private static int unusedIndex = 6;

	@AnyLogicInternalCodegenAPI
	private static int presentationIndex = 0;

	@AnyLogicInternalCodegenAPI
	private static int iconIndex = -1;

	private ShapeOval carOval;

	private ShapeOval outerOval;

	private ShapeText countText;

	private ShapeOval innerOval;

	private ShapeOval dottedOval;

	private ShapeTopLevelPresentationGroup presentationGroup;

	private ShapeGroup iconGroup;

	/**
	 * Static, so every network's connections share one animation style.
	 */
	@AnyLogicInternalCodegenAPI
	private static LinkToAgentAnimationSettings connectionAnimationSettings = new LinkToAgentAnimationSettingsImpl(false, UtilitiesColor.black, 1, LINE_STYLE_SOLID, ARROW_NONE, 0);

	public LinkToAgentCollection<Agent, Agent> connections; 

	/**
	 * Each nested event class stores its car and arguments; execute runs the base step and then
	 * the owner's matching handler, which calls one Car method. Here the handler calls
	 * advanceToNextRoad.
	 */
	public static class CarExitsRoad<C extends Car> extends DynamicEvent {
		public Car car;
		public CarExitsRoad(RoadNetwork owner, double timeout, Car car) {
			super(owner, timeout);
			this.car=car;
		}
		@AnyLogicInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			((RoadNetwork)getAgent()).on_CarExitsRoad_xjal(car);
		}
	
		@AnyLogicInternalCodegenAPI
		private static final long serialVersionUID = -8502220468610450045L;
	}
	
	public CarExitsRoad create_CarExitsRoad(double timeout, Car car) {
		return new CarExitsRoad<>(this, timeout, car);
	}
	
	@AnyLogicInternalCodegenAPI
	public void on_CarExitsRoad_xjal(Car car) {
		car.advanceToNextRoad();
	}
	
	/**
	 * The handler calls enterNextRoad on the stored car.
	 */
	public static class CarEntersRoad<C extends Car> extends DynamicEvent {
		public Car car;
		public CarEntersRoad(RoadNetwork owner, double timeout, Car car) {
			super(owner, timeout);
			this.car=car;
		}
		@AnyLogicInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			((RoadNetwork)getAgent()).on_CarEntersRoad_xjal(car);
		}
	
		@AnyLogicInternalCodegenAPI
		private static final long serialVersionUID = -8502220468610450045L;
	}
	
	public CarEntersRoad create_CarEntersRoad(double timeout, Car car) {
		return new CarEntersRoad<>(this, timeout, car);
	}
	
	@AnyLogicInternalCodegenAPI
	public void on_CarEntersRoad_xjal(Car car) {
		car.enterNextRoad();
	}
	
	/**
	 * The handler calls finishSwitchingLanes on the stored car.
	 */
	public static class CarSwitchedLanes<C extends Car> extends DynamicEvent {
		public Car car;
		public CarSwitchedLanes(RoadNetwork owner, double timeout, Car car) {
			super(owner, timeout);
			this.car=car;
		}
		@AnyLogicInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			((RoadNetwork)getAgent()).on_CarSwitchedLanes_xjal(car);
		}
	
		@AnyLogicInternalCodegenAPI
		private static final long serialVersionUID = -8502220468610450041L;
	}
	
	public CarSwitchedLanes create_CarSwitchedLanes(double timeout, Car car) {
		return new CarSwitchedLanes<>(this, timeout, car);
	}
	
	@AnyLogicInternalCodegenAPI
	public void on_CarSwitchedLanes_xjal(Car car) {
		car.finishSwitchingLanes();
	}
	
	/**
	 * Holds both cars; the handler calls onCrash on car with carinfront.
	 */
	public static class CarCrash<C extends Car> extends DynamicEvent {
		public Car car;
		public Car carinfront;
		public CarCrash(RoadNetwork owner, double timeout, Car car, Car carinfront) {
			super(owner, timeout);
			this.car=car;
			this.carinfront=carinfront;
		}
		@AnyLogicInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			((RoadNetwork)getAgent()).on_CarCrash_xjal(car, carinfront);
		}
	
		@AnyLogicInternalCodegenAPI
		private static final long serialVersionUID = -8502220468610450041L;
	}
	
	public CarCrash create_CarCrash(double timeout, Car car, Car carinfront) {
		return new CarCrash<>(this, timeout, car, carinfront);
	}
	
	@AnyLogicInternalCodegenAPI
	public void on_CarCrash_xjal(Car car, Car carinfront) {
		car.onCrash(carinfront);
	}
	
	/**
	 * Carries the target speed through to finishAcceleration.
	 */
	public static class CarAccelerationFinish<C extends Car> extends DynamicEvent {
		public Car car;
		public double targetspeed;
		public CarAccelerationFinish(RoadNetwork owner, double timeout, Car car, double targetspeed) {
			super(owner, timeout);
			this.car=car;
			this.targetspeed=targetspeed;
		}
		@AnyLogicInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			((RoadNetwork)getAgent()).on_CarAccelerationFinish_xjal(car, targetspeed);
		}
	
		@AnyLogicInternalCodegenAPI
		private static final long serialVersionUID = -8502220468610450045L;
	}
	
	public CarAccelerationFinish create_CarAccelerationFinish(double timeout, Car car, double targetspeed) {
		return new CarAccelerationFinish<>(this, timeout, car, targetspeed);
	}
	
	@AnyLogicInternalCodegenAPI
	public void on_CarAccelerationFinish_xjal(Car car, double targetspeed) {
		car.finishAcceleration(targetspeed);
	}
	
	/**
	 * Carries the merge and main flags and the lane command through to enterForkOrMerge.
	 */
	public static class CarLaneForkOrMerge<C extends Car> extends DynamicEvent {
		public Car car;
		public boolean merge;
		public boolean main;
		public Lane.Command command;
		public CarLaneForkOrMerge(RoadNetwork owner, double timeout, Car car, boolean merge, boolean main, Lane.Command command) {
			super(owner, timeout);
			this.car=car;
			this.merge=merge;
			this.main=main;
			this.command=command;
		}
		@AnyLogicInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			((RoadNetwork)getAgent()).on_CarLaneForkOrMerge_xjal(car, merge, main, command);
		}
	
		@AnyLogicInternalCodegenAPI
		private static final long serialVersionUID = -8502220468392068926L;
	}
	
	public CarLaneForkOrMerge create_CarLaneForkOrMerge(double timeout, Car car, boolean merge, boolean main, Lane.Command command) {
		return new CarLaneForkOrMerge<>(this, timeout, car, merge, main, command);
	}
	
	@AnyLogicInternalCodegenAPI
	public void on_CarLaneForkOrMerge_xjal(Car car, boolean merge, boolean main, Lane.Command command) {
		car.enterForkOrMerge(merge, main, command);
	}
	
	/**
	 * The attarget flag is passed through unchanged to onRouteEvent.
	 */
	public static class CarRouteEvent<C extends Car> extends DynamicEvent {
		public Car car;
		public boolean attarget;
		public CarRouteEvent(RoadNetwork owner, double timeout, Car car, boolean attarget) {
			super(owner, timeout);
			this.car=car;
			this.attarget=attarget;
		}
		@AnyLogicInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			((RoadNetwork)getAgent()).on_CarRouteEvent_xjal(car, attarget);
		}
	
		@AnyLogicInternalCodegenAPI
		private static final long serialVersionUID = -8502220469482673706L;
	}
	
	public CarRouteEvent create_CarRouteEvent(double timeout, Car car, boolean attarget) {
		return new CarRouteEvent<>(this, timeout, car, attarget);
	}
	
	@AnyLogicInternalCodegenAPI
	public void on_CarRouteEvent_xjal(Car car, boolean attarget) {
		car.onRouteEvent(attarget);
	}
	
	/**
	 * Expects roadNetworkShapes to be non-null and roads to be empty. Every Road is created before
	 * any linkNextRoads call, and all links are made before any refreshLanes call, so each pass
	 * runs over the complete list. Hint shapes are skipped in the main loop so each of them yields
	 * one Road, but a shape repeated in directionHints yields one Road per occurrence. A group
	 * member that is not a Shape is reported as an error.
	 */
	private void buildRoads() {	
		List<?> shapes = roadNetworkShapes.getShapes();

		List<Shape> directionShapes = null;
		
		if( directionHints!=null ) {
			for( Shape shape : directionHints ) {
				if( !shapes.contains(shape) ) {
					error("The direction hint road "+shape.getName()+" is not in the group of road network shapes");
				}
				roads.add(new Road(this,shape));
			}
			directionShapes = Arrays.asList(directionHints);
		}
		
		for( Object obj : shapes ) {
			if( obj instanceof Shape ) {
				Shape shape = (Shape)obj;
				if( directionShapes!=null && directionShapes.contains(shape) )
					continue;
				roads.add(new Road(this, shape));
			} else
				error("The shape of class '"+obj.getClass().getSimpleName()+"' is not supported" );
		}
		
		for( Road r : roads )
			r.linkNextRoads();
		for( Road r : roads )
			r.refreshLanes();
		
		if( drawMarking ) {
			for( Road r : roads )
				r.addMarkings();
		}
	}

	/**
	 * The 3D choice uses the same draw-mode test as is3D, so the casts in addCar and removeCar
	 * match what is built here.
	 */
	private Shape createNetworkShape() {
		return 
		roadNetworkShapes.getDrawMode().has3D()
		? new RoadNetworkGroup3D(this, roadNetworkShapes.getPresentable()) 
		: new Shape() {
			private static final long serialVersionUID = -4217082650187519192L;
			// reuse the click info object for all cars
			private ClickInfo clickInfo = new ClickInfo();
		// Returning false keeps the overlay out of ordinary containment hits; clicks reach the
		// cars only through onClickAt.
		@Override
		public boolean contains(double x, double y) { return false; }
		@Override
		public boolean onClickAt(double x, double y, boolean pixelCoordinate) {
			return clickCarAt(x, y, clickInfo);
		}
		@Override
		public void draw(Panel panel, Graphics2D g, AffineTransform transform, boolean shadow) {
			for( C car : cars )
				car.drawCar(panel, g, transform, shadow, clickInfo);
			
			if( drawDebugInfo ) {
				// draw debug info
				g.setColor(UtilitiesColor.cornflowerBlue);
				g.setStroke(UtilitiesDrawing.getDefaultStroke());
				g.setTransform(transform );
				for( C car : cars ) {
					Car other = car.carToCrashInto();
					if( other != null )
						g.drawLine((int)(car.getX(true)), (int)(car.getY(true)), (int)(other.getX(false)), (int)(other.getY(false)));
				}
			}
		}
	};
	}
	
	/**
	 * The road must belong to this network. The car joins the set before enterRoadNetwork runs. In
	 * 3D each car gets one phantom, created on its first entry and reused when it enters again.
	 */
	public void addCar(C car, Road road, int lane, double offset) {
		if( road.getRoadNetwork()!=this )
			error("The road is not in this network: " + road.getName());
		cars.add(car);
		if( this.is3D() ) {
			if( car.watcher == null )
				car.watcher = new CarPhantom(car);
			((ShapeGroup)networkShape).add(car.watcher);
		}
		car.enterRoadNetwork(this, road, lane, offset);
		onEnterRoadNetwork(car, road.getShape(), lane, offset);
	}

	/**
	 * A pixelsPerMeter of zero yields an infinite or NaN result.
	 */
	public double pxToMeters(double px) {
		return px/pixelsPerMeter;
	}
	
	public double metersToPx(double meters) {
		return meters*pixelsPerMeter;
	}
	
	/**
	 * Requires roadNetworkShapes to be set; it reads that group's draw mode each time it is
	 * called.
	 */
	public boolean is3D() {
		return roadNetworkShapes.getDrawMode().has3D();
	}

	/**
	 * Scales by second(), the length of one second in model time; timeToSeconds divides by it
	 * again.
	 */
	final double secondsToTime(double time) {
		return time*second();
	}

	final double timeToSeconds(double time) {
		return time/second();
	}

	/**
	 * The car must still be on a road, since its road, lane and offset are read for the hook
	 * before exitRoadNetwork runs. It leaves the set before its phantom is detached in 3D.
	 */
	public void removeCar(C car) {
		onExitRoadNetwork(car, car.getRoad(false).getShape(), car.getLane(false).getIndex(), car.getOffset(false));
		car.exitRoadNetwork();
		cars.remove(car);
		if( this.is3D() )
			((ShapeGroup)networkShape).remove(car.watcher);
	}
	
	/**
	 * Each car's pose is written into the shared clickInfo and compared with the click point. Only
	 * a distance strictly below 5 is a hit: a click at (100,100) against a car at (103,104) gives
	 * exactly 5 and misses. The first hit in insertion order wins.
	 */
	boolean clickCarAt(double x, double y, ClickInfo clickInfo) {
        for( C car : cars ) {
        	car.fillPose(clickInfo);
        	double distance = Math.hypot(x-clickInfo.x, y-clickInfo.y);
        	if( distance < 5 ) {
        		onClickCar(car);
        		return true;
        	}
        }
		return false;
	}
	
	@Override public String toString() {
		// Lists every road on its own line, followed by the route cache size and the car count.
		String str = getFullName()+": RoadNetwork\n";
		str += "Roads:\t" + roads.size() + "\n";
		for( Road r : roads ) {
			str += r + "\n";
		}
		str += "Route cache: " + routeCache.size() + " cached routes\n";
		str += "Cars:\t" + cars.size() + "\n";
		return str;
	}
	
	public int getNCars() {
		return cars.size();
	}
	
	public Road getRoad(Shape shape) {
		for( Road r : roads )
			if( r.getShape() == shape )
				return r;
		return null;
	}
	
	public LinkedHashSet<C> getCars() {
		// Returns the live set rather than a copy, so callers should not add or remove cars
		// through it.
		return cars;
	}

	final Route getOrCreateRoute(Road r0, double offset0, Road r1, double offset1, int lane) {
		// Integer division floors the start offset to a multiple of 5 (truncating toward zero), so
		// 12.7 becomes 12 and then 10, while -3.2 becomes 0. Starts within one band therefore
		// share a route. The other keys must match exactly, including the end offset, which is not
		// rounded.
		offset0 = 5*((int)(offset0)/5);
		// try to find a route in the cache - if not, create it
		for( Route r : routeCache )
			if( r.getStartRoad()==r0 && r.getStartOffset()==offset0 && r.getEndRoad()==r1 && r.getEndOffset()==offset1 && r.getEndLane()==lane )
				return r; // found a cached route
		
		// create a new route and cache it
		Route route = new Route(this, r0, offset0, r1, offset1, lane);
		routeCache.add(route);
		return route;
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public int getViewAreas(Map<String,ViewArea> viewAreas) {
		// A null map only counts the areas: the result is still 1 plus the superclass count.
		if( viewAreas != null ) {
			viewAreas.put("_origin_VA", _origin_VA);
		}
		return 1+super.getViewAreas(viewAreas);
	}

	@AnyLogicInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return false;
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public boolean onShapeClick(int shapeId, int objectId, double x, double y) {
		// Case 1 is the car oval; the click is consumed and nothing else happens.
		switch( shapeId ) {
			case 1: { // car oval
				return true;
			}
			default: return super.onShapeClick(shapeId, objectId, x, y);
		}
	}

	final static Color busyLineColor = new Color(189, 182, 255);

	@AnyLogicInternalCodegenAPI
	private void updateOvalColor(ShapeOval shape) {
		// Same rule as RoadNetworkCarOval.updateDynamicProperties: white while empty,
		// busyLineColor while cars are present.
		Color lineColor = cars.isEmpty() ?  UtilitiesColor.white : busyLineColor;
		shape.setLineColor(lineColor);
	}

	@AnyLogicInternalCodegenAPI
	private void updateCountText(ShapeText shape) {
		shape.setColor(UtilitiesColor.black);
		shape.setText(getNCars());
	}

	@AnyLogicInternalCodegenAPI
	private void initShapes() {
		carOval = new RoadNetworkCarOval(this, SHAPE_DRAW_2D, true, 49, 49, 0, 0, highlightColor, UtilitiesColor.white, 16, 16, 10, 8, LINE_STYLE_SOLID);
		outerOval = new ShapeOval(SHAPE_DRAW_2D, true, 49, 49, 0, 0, UtilitiesColor.darkBlue, null, 20, 20, 10, 1, LINE_STYLE_SOLID);
		countText = new RoadNetworkCountText(this, SHAPE_DRAW_2D, true, 49, 45, 0, 0, null, "123", labelFont, ALIGNMENT_CENTER);
		innerOval = new ShapeOval(SHAPE_DRAW_2D, true, 49, 49, 0, 0, UtilitiesColor.darkBlue, null, 12, 12, 10, 1, LINE_STYLE_SOLID);
		dottedOval = new ShapeOval(SHAPE_DRAW_2D, true, 49, 49, 0, 0, UtilitiesColor.darkBlue, null, 16, 16, 10, 1, LINE_STYLE_DOTTED);
	}

	@AnyLogicInternalCodegenAPI
	private static void initShapeDefaults() {
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public Object getPersistentShape(int shapeIndex) {
		switch( shapeIndex ) {
			case -1: return iconGroup;
			case 0: return presentationGroup;
			case 1: return carOval;
			case 2: return outerOval;
			case 3: return countText;
			case 4: return innerOval;
			case 5: return dottedOval;
			default: return super.getPersistentShape(shapeIndex);
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public String getNameOfShape_xjal(Object shape) {
		if( shape == null ) return null;
		// Compares the shape against each known shape in turn and returns the first name found.
		// Any exception during the checks yields null; if nothing matches, the superclass decides.
		try {
			String name;
			name = checkNameOfShape_xjal(shape, presentationGroup, "presentation");
			if( name != null ) return name;
			name = checkNameOfShape_xjal(shape, iconGroup, "icon");
			if( name != null ) return name;
			name = checkNameOfShape_xjal(shape, carOval, "oval");
			if( name != null ) return name;
			name = checkNameOfShape_xjal(shape, outerOval, "oval1");
			if( name != null ) return name;
			name = checkNameOfShape_xjal(shape, countText, "text");
			if( name != null ) return name;
			name = checkNameOfShape_xjal(shape, innerOval, "oval2");
			if( name != null ) return name;
			name = checkNameOfShape_xjal(shape, dottedOval, "oval3");
			if( name != null ) return name;
		}
		catch( Exception e ) {
			return null;
		}
		return super.getNameOfShape_xjal(shape);
	}

	@AnyLogicInternalCodegenAPI
	private void drawDirectionHints(Panel panel, Graphics2D g, boolean shadow) {
		if( !shadow ) {
			drawParameter(panel, g, 150, 100, 10, 0, "directionHints", directionHints, 0);
		}
	}

	@AnyLogicInternalCodegenAPI
	private void drawConnections(Panel panel, Graphics2D g, boolean shadow) {
		if( shadow ) 
			return;
		drawLinkToAgent(panel, g, 40, -40, 10, 0, "connections", true, connections);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void drawModelElements(Panel panel, Graphics2D g, boolean shadow, boolean dragged) {
		// The superclass always receives true for dragged, whatever the caller passed. The hints
		// and connections markers are skipped in the shadow pass.
		super.drawModelElements(panel, g, shadow, true);
		if( !shadow ) {
			drawParameter(panel, g, 150, 100, 10, 0, "directionHints", directionHints, 0);
		}
		if( !shadow ) {
			drawLinkToAgent(panel, g, 40, -40, 10, 0, "connections", true, connections);
		}
	}

	@AnyLogicInternalCodegenAPI
	private boolean inspectConnections(Panel panel, double x, double y) {
		if( modelElementContains(x, y, 40, -40) ) {
			panel.addInspect_xjal(40, -40, this, "connections", 2);
			return true;
		}
		return false;
	}

	@AnyLogicInternalCodegenAPI
	private boolean inspectDirectionHints(Panel panel, double x, double y, boolean shadow) {
		if( !shadow ) {
			if( modelElementContains(x, y, 150, 100) ) {
				panel.addInspect(150, 100, this, "directionHints");
				return true;
			}
		}
		return false;
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public boolean onClickModelAt(Panel panel, double x, double y, int layerId, boolean shadow, boolean dragged) {
		// The connections marker is tested before the hints marker, so where the two overlap the
		// connections inspect window opens.
		boolean processed = inspectConnections(panel, x, y);
		if( processed ) return true;
		processed = inspectDirectionHints(panel, x, y, shadow);
		if( processed ) return true;
		return super.onClickModelAt(panel, x, y, layerId, shadow, true);
	}

	public RoadNetwork(Engine engine, Agent owner, AgentList<? extends RoadNetwork> population) {
		// Builds the base structure only when RoadNetwork itself is the top-level class.
		super(engine, owner, population);
		initShapes();
		connections = new LinkToAgentStandardImpl(this, connectionAnimationSettings);
		if( isTopLevelClass_xjal(RoadNetwork.class) ) {
			instantiateBaseStructure_xjal();
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
	}

	@AnyLogicInternalCodegenAPI
	private static void initConstructionDefaults() {
	}

	/**
	 * Unlike the engine constructor, this one neither takes an owner nor builds the base
	 * structure.
	 */
	public RoadNetwork() {
		initShapes();
		connections = new LinkToAgentStandardImpl(this, connectionAnimationSettings);
	}

	public RoadNetwork(ShapeGroup roadNetworkShapes, Shape[] directionHints, double connectionTolerance, double pixelsPerMeter, double laneWidth, double defaultSpeedLimit, double laneAlertDistance, double switchTime, Color surfaceColor, boolean drawMarking, Color markingColor, LineStyle markingStyle, boolean drawDebugInfo) {
		initShapes();
		connections = new LinkToAgentStandardImpl(this, connectionAnimationSettings);
		// Assigns the parameters directly, so no roads are built here; they are built in
		// onStartup.
		markParametersAreSet();
		this.roadNetworkShapes = roadNetworkShapes;
		this.directionHints = directionHints;
		this.connectionTolerance = connectionTolerance;
		this.pixelsPerMeter = pixelsPerMeter;
		this.laneWidth = laneWidth;
		this.defaultSpeedLimit = defaultSpeedLimit;
		this.laneAlertDistance = laneAlertDistance;
		this.switchTime = switchTime;
		this.surfaceColor = surfaceColor;
		this.drawMarking = drawMarking;
		this.markingColor = markingColor;
		this.markingStyle = markingStyle;
		this.drawDebugInfo = drawDebugInfo;
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void create() {
		super.create();
		presentationGroup = new ShapeTopLevelPresentationGroup(this, true, 0, 0, 0, 0
		);
		// Requires initShapes to have already run, since these five shapes must exist before the
		// group is made.
		iconGroup = new ShapeGroup(this, true, 0, 0, 0, new Object[] {
			carOval,
			outerOval,
			countText,
			innerOval,
			dottedOval,
		});
		setupInitialConditions_xjal(RoadNetwork.class);
		// onCreate runs only for the top-level class, so it runs once per instance.
		if( isTopLevelClass_xjal(RoadNetwork.class) ) {
			onCreate();
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void start() {
		super.start();
		if( isTopLevelClass_xjal(RoadNetwork.class) ) {
			onStartup();
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void onStartup() {
		// Builds roads without clearing them first, relying on roads being empty at startup;
		// otherwise the steps match rebuildRoadNetwork.
		super.onStartup();
		if( roadNetworkShapes!=null ) {
			buildRoads();
			networkShape = createNetworkShape();
			roadNetworkShapes.add(networkShape);
		}
	}

	@AnyLogicInternalCodegenAPI
	public void setupPlainVariables_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	private static void initPlainVariables() {
	}

	public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
		return connections;
	}

	@Override
	public AgentList<? extends RoadNetwork> getPopulation() {
		return (AgentList<? extends RoadNetwork>)super.getPopulation();
	}

	@Override
	public List<? extends RoadNetwork> agentsInRange(double range) {
		return (List<? extends RoadNetwork>)super.agentsInRange(range);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void drawLinksToAgents(boolean shadow, LinkToAgentAnimator linkAnimator) {
		super.drawLinksToAgents(shadow, linkAnimator);
		// Connection links are drawn only in the shadow pass.
		if( shadow ) {
			linkAnimator.drawLink(this, connections, true, true);
		}
	}

}
