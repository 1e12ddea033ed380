/*
 * Takes in cars through its input port, plans a route for each one to a point on a target road,
 * and pushes the car out through its output port when exit is called. An event condition watches
 * the input port. When a car is ready, its action binds the car to this block, runs the onEnter
 * hook, asks the overridable targetRoad, targetLaneIndex and targetOffset methods for a
 * destination, checks it, gets a route from the car's road network and resumes the driver. The
 * package-level exit method reverses that binding. size() is the input count minus the output
 * count, and the icon's fills and counter texts read size() and the port counts every time they
 * are drawn. The rest of the class holds parameter handling, lifecycle hooks and the icon's shape
 * tables.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventCondition;
import com.xj.anylogic.engine.LinkToAgentAnimationSettings;
import com.xj.anylogic.engine.LinkToAgentAnimationSettingsImpl;
import com.xj.anylogic.engine.LinkToAgentCollection;
import com.xj.anylogic.engine.LinkToAgentStandardImpl;
import com.xj.anylogic.engine.Port;
import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.LinkToAgentAnimator;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeType;
import com.xj.anylogic.engine.presentation.TextAlignment;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.libraries.enterprise.InPort;
import com.xj.anylogic.libraries.enterprise.OutPortPush;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;

/**
 * The CarMoveTo block routes a car entering it to a point on the road
 * returned by {@link #targetRoad(Car) targetRoad}, given by
 * {@link #targetLaneIndex(Car, Shape) targetLaneIndex} and 
 * {@link #targetOffset(Car, Shape, double) targetOffset}.
 * 
 * @see Car
 */
public class CarMoveTo<C extends Car> extends Agent {

	/**
	 * The shape of the road the car should drive to. It must be a road
	 * of the road network the car is in.
	 *  
	 * @see Car
	 */
	public Shape targetRoad(C car) {
		// The default returns null, so a working block overrides this method. executeActionOf
		// passes a null result to the car's reportError. A non-null shape is then looked up in the
		// car's road network.
		return null;
	}

	/**
	 * Default value of the target lane mode.
	 *  
	 * @return the default value 0
	 */
	@AnyLogicInternalCodegenAPI
	public int _targetLaneMode_DefaultValue_xjal() {
		// This default equals TARGET_LANE_NOT_SET. setParametersToDefaultValues copies it into
		// targetLaneMode.
		return 0;
	}
	/**
	 * Target lane mode: {@link #TARGET_LANE_NOT_SET},
	 * {@link #TARGET_LANE_RIGHTMOST} or {@link #TARGET_LANE_GIVEN}.
	 */
	public int targetLaneMode;

	/**
	 * executeActionOf compares targetLaneMode against these values. NOT_SET asks for a route with
	 * lane index -1. RIGHTMOST uses the last lane index of the target road. Any other value, GIVEN
	 * included, calls targetLaneIndex and checks the range of its result.
	 */
	public static final int TARGET_LANE_NOT_SET = 0;
	public static final int TARGET_LANE_RIGHTMOST = 1;
	public static final int TARGET_LANE_GIVEN = 2;

	/**
	 * An equal value returns early with no notification. A new value is stored and then onChange
	 * runs, which also forwards the change to inMonitor.
	 */
	public void set_targetLaneMode(int arg) {
		if (arg == targetLaneMode)
			return;
		targetLaneMode = arg;
		onChange();
	}

	private void onInitialize() {
		
	}

	@SuppressWarnings("rawtypes")
	@AnyLogicInternalCodegenAPI
	private static void onInitializeStatic() {
		
	}

	/**
	 * Index of the lane on the target road where the car should finish
	 * driving, used when the target lane mode is {@link #TARGET_LANE_GIVEN}.
	 * It must be at least 0 and less than the number of lanes of the
	 * target road.
	 */
	public int targetLaneIndex(C car, Shape targetRoad) {
		// The default is lane 0. It is only called in the given-lane branch. There, a result below
		// 0 or at least the road's lane count is passed to the car's reportError.
		return 0;
	}

	/**
	 * The offset of the point on the target road where the car should finish
	 * driving. It must be at least 0 and less than the target road length.
	 * 
	 * @see Car
	 */
	public double targetOffset(C car, Shape targetRoad, double targetRoadLength) {
		// The default aims one length unit before the end of the road. For a 100-unit road that is
		// 99, which passes both offset checks. A road shorter than 1 gives a negative offset,
		// which is reported.
		return targetRoadLength - 1;
	}

	/**
	 * Default value of {@link #stopAtTarget}.
	 */
	@AnyLogicInternalCodegenAPI
	public boolean _stopAtTarget_DefaultValue_xjal() {
		// With the default true, a car that reaches its target normally is stopped and its driver
		// gives up control in exit.
		return true;
	}
	/**
	 * If true, the driver gives up control and the car stops once the
	 * target is reached.
	 */
	public boolean stopAtTarget;

	/**
	 * Works like set_targetLaneMode: an unchanged value does nothing, and a new value triggers
	 * onChange.
	 */
	public void set_stopAtTarget(boolean arg) {
		if (arg == stopAtTarget)
			return;
		stopAtTarget = arg;
		onChange();
	}

	private void onReset() {
		
	}

	@SuppressWarnings("rawtypes")
	@AnyLogicInternalCodegenAPI
	private static void onResetStatic() {
		
	}

	/**
	 * Executes right after the car enters this block through the input port.
	 * 
	 * @see Car
	 */
	public void onEnter(C car) {
		
	}

	/**
	 * Executes when the car enters a road.
	 * 
	 * @see Car
	 */
	public void onEnterRoad(C car, Shape enteredRoad, int laneIndex) {
		
	}

	/**
	 * Executes when the car exits a road.
	 * 
	 * @see Car
	 */
	public void onExitRoad(C car, Shape leftRoad) {
		
	}

	/**
	 * Executes right before the car exits this block through the output port.
	 * 
	 * @see Car
	 */
	public void onExit(C car, boolean lost) {
		
	}

	@Override
	public void setParametersToDefaultValues() {
		// The superclass resets its own parameters first. Then both parameters of this block are
		// taken from their default-value methods.
		super.setParametersToDefaultValues();
		targetLaneMode = _targetLaneMode_DefaultValue_xjal();
		stopAtTarget = _stopAtTarget_DefaultValue_xjal();
	}

	@SuppressWarnings("rawtypes")
	@Override
	public boolean setParameter(String parameterName, Object parameterValue, boolean isDeclaredParameter) {
		// Parameters are matched by name string. Declared parameters go through the setters, so
		// onChange fires only on a real change. Other updates write the field directly with no
		// notification. Values arrive as Object and are cast to Number or Boolean, so a value of
		// another type throws ClassCastException. Unknown names go to the superclass.
		if ("targetLaneMode".equals(parameterName)) {
			if (isDeclaredParameter) {
				set_targetLaneMode(((Number) parameterValue).intValue());
			} else {
				targetLaneMode = ((Number) parameterValue).intValue();
			}
			return true;
		}
		if ("stopAtTarget".equals(parameterName)) {
			if (isDeclaredParameter) {
				set_stopAtTarget(((Boolean) parameterValue).booleanValue());
			} else {
				stopAtTarget = ((Boolean) parameterValue).booleanValue();
			}
			return true;
		}
		return super.setParameter(parameterName, parameterValue, isDeclaredParameter);
	}

	/**
	 * Condition event for this block. testConditionOf makes it true while the input port has a car
	 * ready, and executeActionOf admits that car. start() starts it, onChange forwards
	 * notifications to it, and onDestroy tears it down.
	 */
	public EventCondition inMonitor = new EventCondition(this);

	/**
	 * Interface to block input port
	 * @see InPort
	 */
	public InPort in;

	/**
	 * Interface to block output port
	 * @see OutPortPush
	 */
	public OutPortPush out;

	@Override
	@AnyLogicInternalCodegenAPI
	public String getNameOf(EventCondition monitor) {
		if (monitor == inMonitor)
			return "inMonitor";
		return super.getNameOf(monitor);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public boolean testConditionOf(EventCondition monitor) {
		if (monitor == inMonitor) {
			// The condition is exactly the input port's ready state, so it reads no other state.
			return in.isEntityReady();
		} else {
			return super.testConditionOf(monitor);
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void executeActionOf(EventCondition monitor) {
		if (monitor == inMonitor) {
			// The cast to the type parameter is unchecked. If no entity is returned, every routing
			// step is skipped, but the monitor is still restarted below.
			C c = (C)in.getEntity(); 
			if (c != null) {
				
				// The road network comes from the car itself. A null network is passed to error
				// with a message, before any binding takes place.
				RoadNetwork net = c.getRoadNetwork();
				if (net == null) {
					error("The car entering CarMoveTo is not in a road network, probably it has exited it");
				}

				// Start managing car by CarMoveTo:
				c.setCarMoveTo(this);
				
				// onEnter runs after the car is bound to this block and before any target method
				// is called. Per-car data set in the hook is therefore visible to targetRoad,
				// targetLaneIndex and targetOffset.
				onEnter(c);

				// Get the road the car should drive to:
				Shape targetRoadShape = targetRoad(c);
				// The checks below report through c.reportError(String); the lookups after them dereference
				// targetRoadShape and targetRoad, so they assume a non-null result.
				if (targetRoadShape == null) {
					c.reportError("The target road is not specified");
				}
				
				// This turns the shape into the network's Road object. Its lane count and length
				// drive the lane and offset checks below.
				Road targetRoad = net.getRoad(targetRoadShape);
				if (targetRoad == null) {
					c.reportError("There is no such road: " + targetRoadShape.getName());
				}

				// determine target lane index
				int targetLaneIndex;
				// Example on a 3-lane road: NOT_SET gives -1, RIGHTMOST gives 2 (getNLanes() - 1),
				// and GIVEN accepts only 0, 1 or 2 from targetLaneIndex.
				if (targetLaneMode == TARGET_LANE_NOT_SET) {
					targetLaneIndex = -1;
				}
				else if (targetLaneMode == TARGET_LANE_RIGHTMOST) {
					targetLaneIndex = targetRoad.getNLanes()-1;
				} else {
					targetLaneIndex = targetLaneIndex(c, targetRoadShape);
					if (targetLaneIndex < 0 || targetRoad.getNLanes() <=targetLaneIndex)
						c.reportError("Incorrect target lane index: " + targetLaneIndex);
						
				}
				
				// target offset
				double targetOffset = targetOffset(c, targetRoadShape, targetRoad.getLength());
				// The accepted offsets form the half-open range from 0 up to the road length. For
				// a 50-unit road, 0 and 49.9 pass, while -1 and 50 are each reported.
				if (targetOffset < 0) {
					c.reportError("The target offset must be > 0");
				}
				if (targetRoad.getLength() <= targetOffset) {
					c.reportError("The target offset must be < target road length");
				}
				
				// Ask the road network for a route to the target point:
				c.setRoute(net.getOrCreateRoute(c.getRoad(true), c.getOffset(true), targetRoad, targetOffset, targetLaneIndex));

				// Resume driver:
				c.getDriver().resumeControl();
			}

			// The monitor is restarted after every firing, whether or not a car was taken, so its
			// condition is watched again for the next car.
			inMonitor.restart();
			return;
		}
		
		// Any monitor other than inMonitor belongs to the superclass.
		super.executeActionOf(monitor);
	}

	/**
	 * Ends this block's handling of a car. The route is cleared first. On a normal arrival with
	 * stopAtTarget set, the driver gives up control and the car stops. When lost is true, the
	 * driver and motion are left as they are. onExit runs while the car is still bound, and only
	 * then is the car unbound and handed to the output port.
	 */
	final void exit(C car, boolean lost) {
		car.clearRoute();
		if (!lost && stopAtTarget) {
			car.getDriver().giveUpControl();
			car.stop();
		}
		
		onExit(car, lost);
		car.clearCarMoveTo();
		out.take(car);
	}

	/**
	 * Returns the number of cars currently located within this block.
	 * @return current block size
	 */
	public int size() {
		// Cars inside equal cars that entered minus cars that left. For example, 12 in and 9 out
		// gives 3. The fill of both icon rectangles and the middle counter text depend on this
		// value.
		return in.count() - out.count();
	}

	@Override
	public String toString() {
		// Builds a multi-line summary. The two port objects are added through their own string
		// form, and the number of cars moving comes from size().
		String s = this.getFullName() + ": CarMoveTo\n";
		s += "Cars entered: " + in + "\n";
		s += "Cars exited: " + out + "\n";
		s += "Cars moving: " + size() + "\n";
		return s;
	}

	/**
	 * Constructs a new CarMoveTo object in specified engine with given owner and
	 * population.
	 * @param engine engine which would control the created CarMoveTo.
	 * @param owner owner of the created CarMoveTo.
	 * @param ownerPopulation population which would include created CarMoveTo.
	 */
	public CarMoveTo(Engine engine, Agent owner, AgentList<? extends CarMoveTo> ownerPopulation) {
		// Shapes are built before the ports, and the link collection uses the shared static
		// connectionsAnimation settings. The base structure is set up only when
		// isTopLevelClass_xjal accepts CarMoveTo.class, the same guard that create and start apply
		// to onCreate and onStartup.
		super(engine, owner, ownerPopulation);
		createShapes();
		//Port
		out = new OutPortPush(this);
		//Port
		in = new InPort(this);
		//LinkToAgent
		connections = new LinkToAgentStandardImpl(this, connectionsAnimation);
		if (isTopLevelClass_xjal(CarMoveTo.class)) {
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

	@SuppressWarnings("rawtypes")
	@AnyLogicInternalCodegenAPI
	private static void onLinksCreatedStatic() {
	}

	/**
	 * Constructs a new CarMoveTo object with default parameter values.
	 */
	public CarMoveTo() {
		// Builds the same shapes, ports and link collection without an engine or owner.
		// targetLaneMode and stopAtTarget keep the Java defaults 0 and false until
		// setParametersToDefaultValues runs.
		createShapes();
		//Port
		out = new OutPortPush(this);
		//Port
		in = new InPort(this);
		//LinkToAgent
		connections = new LinkToAgentStandardImpl(this, connectionsAnimation);
	}

	/**
	 * Constructs a new CarMoveTo object with given parameter values.
	 */
	public CarMoveTo(int targetLaneMode, boolean stopAtTarget) {
		// Both fields are assigned directly, not through the setters, so construction raises no
		// onChange notification.
		createShapes();
		//Port
		out = new OutPortPush(this);
		//Port
		in = new InPort(this);
		//LinkToAgent
		connections = new LinkToAgentStandardImpl(this, connectionsAnimation);
		markParametersAreSet();
		this.targetLaneMode = targetLaneMode;
		this.stopAtTarget = stopAtTarget;
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void create() {
		super.create();
		// Initial conditions are set up for this class level after the superclass has created its
		// parts. onCreate runs only under the top-level guard.
		this.setupInitialConditions_xjal(CarMoveTo.class);
		if (isTopLevelClass_xjal(CarMoveTo.class)) {
			onCreate();
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void start() {
		super.start();
		// inMonitor starts only after the superclass start, so no car is admitted before that
		// point. The ports are registered separately in onStartup.
		inMonitor.start();
		if (isTopLevelClass_xjal(CarMoveTo.class)) {
			onStartup();
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void onStartup() {
		super.onStartup();
		// Both ports are registered here, and onDestroy unregisters them again.
		in.register();
		out.register();
	}

	//Setup plain variables
	@AnyLogicInternalCodegenAPI
	public void setupPlainVariables_xjal() {
	}

	@SuppressWarnings("rawtypes")
	@AnyLogicInternalCodegenAPI
	private static void onStaticSetup() {
	}

	/**
	 * Set of {@link LinkToAgent links} to {@link Agent Agent}s
	 */
	public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
		return connections;
	}

	/**
	 * Set of {@link LinkToAgent links} to {@link Agent Agent}s
	 */
	public LinkToAgentCollection<Agent, Agent> connections;

	@Override
	@AnyLogicInternalCodegenAPI
	public void drawLinksToAgents(boolean background, LinkToAgentAnimator animator) {
		super.drawLinksToAgents(background, animator);
		if (background) {
			// Links to other agents are drawn only in the background pass, using the connections
			// collection.
			animator.drawLink(this, connections, true, true);
		}
	}

	/**
	 * Get the population of agents this agent belongs to.
	 * @return the population of agents this agent belongs to.
	 */
	@Override
	public AgentList<? extends CarMoveTo> getPopulation() {
		return super.getPopulation();
	}

	/**
	 * Find agents within radius around this agents coordinates.
	 * @param searchDistance the search radius
	 * @return list of agents within radius around this agents coordinates
	 */
	@Override
	public List<? extends CarMoveTo> agentsInRange(double searchDistance) {
		return super.agentsInRange(searchDistance);
	}

	@Override
	public void onChange() {
		// Every change notification also reaches inMonitor, so a change made through a parameter
		// setter is passed on to the condition.
		super.onChange();
		inMonitor.onChange();
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void onDestroy() {
		// The monitor is torn down first, then both ports are destroyed and unregistered, and only
		// after that does the superclass clean up.
		inMonitor.onDestroy();
		out.onDestroy();
		in.onDestroy();
		in.unregister();
		out.unregister();
		super.onDestroy();
	}

	@AnyLogicInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return false;
	}
	
	////////////  GRAPHICS FIELDS BELOW ////////////

	@AnyLogicInternalCodegenAPI
	private static short reserved = 0;
	
	/**
	 * Starting fills for the two icon rectangles. Each rectangle replaces its fill from the
	 * owner's size() whenever its dynamic properties update.
	 */
	private static Color mainFillColor = new Color(0xFFBDB6FF, true);

	private static Color sideFillColor = new Color(0xFFBDB6FF, true);
	
	/**
	 * Both count texts share the same font object as the size text.
	 */
	@AnyLogicInternalCodegenAPI
	private static Font sizeFont = new Font("SansSerif", Font.PLAIN, 8);

	@AnyLogicInternalCodegenAPI
	private static Font outCountFont = sizeFont;

	@AnyLogicInternalCodegenAPI
	private static Font inCountFont = sizeFont;

	/**
	 * Integer ids for icon elements, used as switch keys by the shape overrides below. Ids 1 and 9
	 * to 15 are persistent shape objects returned by getPersistentShape. Ids 2 to 8 are described
	 * entirely by the per-property getters.
	 */
	@AnyLogicInternalCodegenAPI
	private static final int mainRectangleId = 1;

	@AnyLogicInternalCodegenAPI
	private static final int inCountTextId = 2;

	@AnyLogicInternalCodegenAPI
	private static final int clickAreaId = 3;

	@AnyLogicInternalCodegenAPI
	private static final int cannotExitId = 4;

	@AnyLogicInternalCodegenAPI
	private static final int line3Id = 5;

	@AnyLogicInternalCodegenAPI
	private static final int polyId = 6;

	@AnyLogicInternalCodegenAPI
	private static final int sizeTextId = 7;

	@AnyLogicInternalCodegenAPI
	private static final int outCountTextId = 8;

	@AnyLogicInternalCodegenAPI
	private static final int mainTopLineId = 9;

	@AnyLogicInternalCodegenAPI
	private static final int mainBottomLineId = 10;

	@AnyLogicInternalCodegenAPI
	private static final int sideRectangleId = 11;

	@AnyLogicInternalCodegenAPI
	private static final int sideTopLineId = 12;

	@AnyLogicInternalCodegenAPI
	private static final int sideBottomLineId = 13;

	@AnyLogicInternalCodegenAPI
	private static final int leftDottedLineId = 14;
	
	@AnyLogicInternalCodegenAPI
	private static final int rightDottedLineId = 15;

	@AnyLogicInternalCodegenAPI
	private static final int unusedShapeId = 16;
	
	/**
	 * Group 0 maps to this zero-length array, so that group has no members.
	 */
	@AnyLogicInternalCodegenAPI
	private static int[] emptyShapeGroup = new int[0];
	
	@AnyLogicInternalCodegenAPI
	private static final int emptyGroupId = 0;
	
	/**
	 * Contents of model group -1: every id from 1 to 15, while id 16 is left out.
	 */
	@AnyLogicInternalCodegenAPI
	private static int[] allShapeIds = new int[] {
		mainRectangleId,
		inCountTextId,
		clickAreaId,
		cannotExitId,
		line3Id,
		polyId,
		sizeTextId,
		outCountTextId,
		mainTopLineId,
		mainBottomLineId,
		sideRectangleId,
		sideTopLineId,
		sideBottomLineId,
		leftDottedLineId,
		rightDottedLineId
	};
	
	@AnyLogicInternalCodegenAPI
	private static final int modelGroupId = -1;

	/**
	 * These arrays pair by index with pointsDy to give poly1's three vertices: (0, 0), (0, 8) and
	 * (5, 4). getShapeNPoints returns 3 to match.
	 */
	@AnyLogicInternalCodegenAPI
	private static double[] pointsDx = new double[] {0.0,
		0.0,
		5.0
	};

	@AnyLogicInternalCodegenAPI
	private static double[] pointsDy = new double[] {0.0,
		8.0,
		4.0
	};

	@AnyLogicInternalCodegenAPI
	private static LinkToAgentAnimationSettings connectionsAnimation = new LinkToAgentAnimationSettingsImpl(
		false,
		UtilitiesColor.black, //color of links
		1.0,
		LINE_STYLE_SOLID,
		ARROW_NONE,
		0.0
	);

	@AnyLogicInternalCodegenAPI
	private static final long serialVersionUID = 615482074885872726L;
	
	/**
	 * Each call builds a new array with the same values as pointsDx, so the static array is not
	 * shared with the caller.
	 */
	@AnyLogicInternalCodegenAPI
	private static double[] defaultPointsDx() {
		return new double[]{0.0,
			0.0,
			5.0
		};
	}
	
	/**
	 * Each call builds a new array with the same values as pointsDy.
	 */
	@AnyLogicInternalCodegenAPI
	private static double[] defaultPointsDy() {
		return new double[]{0.0,
			8.0,
			4.0
		};
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public boolean onShapeClick(int shapeId, int index, double objectXcoordinate, double objectYcoordinate) {
		switch (shapeId) {
			// A click on the click-sensitive area is consumed by returning true, with no other
			// action. Other ids go to the superclass.
			case clickAreaId: {
				return true;
			}
			default: return super.onShapeClick(shapeId, index, objectXcoordinate, objectYcoordinate);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public int[] getShapeGroupContent(int shapeId) {
		switch (shapeId) {
			case modelGroupId: return allShapeIds;
			case emptyGroupId: return emptyShapeGroup;
			default: return super.getShapeGroupContent(shapeId);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public String getNameOfShape(int shapeId) {
		switch (shapeId) {
			// Names for the shapes drawn by getters, ids 2 to 8. The persistent shapes get their
			// names through getNameOfShape_xjal instead.
			case inCountTextId: return "textInCount";
			case clickAreaId: return "clickSensitiveArea";
			case cannotExitId: return "cannotExitIndicator";
			case line3Id: return "line3";
			case polyId: return "poly1";
			case sizeTextId: return "textSize";
			case outCountTextId: return "textOutCount";
			default: return super.getNameOfShape(shapeId);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public ShapeType getShapeType(int shapeId) {
		switch (shapeId) {
			case modelGroupId: return SHAPE_GROUP;
			case inCountTextId: return SHAPE_TEXT;
			case clickAreaId: return SHAPE_ROUNDED_RECTANGLE;
			case cannotExitId: return SHAPE_OVAL;
			case line3Id: return SHAPE_LINE;
			case polyId: return SHAPE_POLYLINE;
			case sizeTextId: return SHAPE_TEXT;
			case outCountTextId: return SHAPE_TEXT;
			case emptyGroupId: return SHAPE_GROUP;
			default: return super.getShapeType(shapeId);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public boolean isShapeVisible(int shapeId) {
		switch (shapeId) {
			// The red circle at (100, 50), where the output port is drawn, shows only while the
			// output port reports a time violation.
			case cannotExitId: return out.timeViolation();
			default: return super.isShapeVisible(shapeId);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public double getShapeX(int shapeId, int index) {
		switch (shapeId) {
			// The in-count text at x 60 is right-aligned and the out-count text at x 90 is
			// left-aligned, both at y 56. The two numbers therefore sit on either side of the
			// icon, with the centered size text at (76, 35) above it.
			case inCountTextId: return 60.0;
			case clickAreaId: return 55.0;
			case cannotExitId: return 100.0;
			case line3Id: return 73.0;
			case polyId: return 81.0;
			case sizeTextId: return 76.0;
			case outCountTextId: return 90.0;
			default: return super.getShapeX(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public double getShapeY(int shapeId, int index) {
		switch (shapeId) {
			case inCountTextId: return 56.0;
			case clickAreaId: return 40.0;
			case cannotExitId: return 50.0;
			case line3Id: return 50.0;
			case polyId: return 46.0;
			case sizeTextId: return 35.0;
			case outCountTextId: return 56.0;
			default: return super.getShapeY(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public Color getShapeLineColor(int shapeId, int index) {
		switch (shapeId) {
			case clickAreaId: return null;
			case cannotExitId: return UtilitiesColor.red;
			case line3Id: return UtilitiesColor.darkBlue;
			case polyId: return null;
			default: return super.getShapeLineColor(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public Color getShapeFillColor(int shapeId, int index) {
		switch (shapeId) {
			case inCountTextId: return UtilitiesColor.royalBlue;
			case polyId: return UtilitiesColor.darkBlue;
			case sizeTextId: return UtilitiesColor.green;
			case outCountTextId: return UtilitiesColor.royalBlue;
			default: return super.getShapeFillColor(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public LineStyle getShapeLineStyle(int shapeId, int index) {
		switch (shapeId) {
			case clickAreaId: return LINE_STYLE_SOLID;
			case cannotExitId: return LINE_STYLE_SOLID;
			case line3Id: return LINE_STYLE_SOLID;
			case polyId: return LINE_STYLE_SOLID;
			default: return super.getShapeLineStyle(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public double getShapeLineWidth(int shapeId, int index) {
		switch (shapeId) {
			case cannotExitId: return 3.0;
			default: return super.getShapeLineWidth(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public double getShapeLineDx(int shapeId, int index) {
		switch (shapeId) {
			// line3 runs from (73, 50) to (82, 50), a horizontal segment 9 units long.
			case line3Id: return 9.0;
			default: return super.getShapeLineDx(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public double getShapeLineDy(int shapeId, int index) {
		switch (shapeId) {
			case line3Id: return 0.0;
			default: return super.getShapeLineDy(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public double getShapeWidth(int shapeId, int index) {
		switch (shapeId) {
			// With its position at (55, 40), the click area covers x 55 to 95 and y 40 to 60, with
			// corner radii of 5.
			case clickAreaId: return 40.0;
			case cannotExitId: return 20.0;
			default: return super.getShapeWidth(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public double getShapeHeight(int shapeId, int index) {
		switch (shapeId) {
			case clickAreaId: return 20.0;
			case cannotExitId: return 20.0;
			default: return super.getShapeHeight(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public double getShapeRadiusX(int shapeId, int index) {
		switch (shapeId) {
			case clickAreaId: return 5.0;
			case cannotExitId: return 10.0;
			default: return super.getShapeRadiusX(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public double getShapeRadiusY(int shapeId, int index) {
		switch (shapeId) {
			case clickAreaId: return 5.0;
			// The oval's vertical radius reuses its horizontal radius of 10. With a 20 by 20 size,
			// that makes a circle.
			case cannotExitId: return getShapeRadiusX(shapeId, index);
			default: return super.getShapeRadiusY(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public int getShapeNPoints(int shapeId, int index) {
		switch (shapeId) {
			case polyId: return 3;
			default: return super.getShapeNPoints(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public double[] getShapePointsDx(int shapeId, int index) {
		switch (shapeId) {
			case polyId: return pointsDx;
			default: return super.getShapePointsDx(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public double[] getShapePointsDy(int shapeId, int index) {
		switch (shapeId) {
			case polyId: return pointsDy;
			default: return super.getShapePointsDy(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public Object getShapeText(int shapeId, int index) {
		switch (shapeId) {
			// The counters are read fresh on each call: cars entered, current size() and cars
			// exited, each passed through format().
			case inCountTextId: return format(in.count());
			case sizeTextId: return format(size());
			case outCountTextId: return format(out.count());
			default: return super.getShapeText(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public Font getShapeFont(int shapeId, int index) {
		switch (shapeId) {
			case inCountTextId: return inCountFont;
			case sizeTextId: return sizeFont;
			case outCountTextId: return outCountFont;
			default: return super.getShapeFont(shapeId, index);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public TextAlignment getShapeTextAlignment(int shapeId, int index) {
		switch (shapeId) {
			case inCountTextId: return ALIGNMENT_RIGHT;
			case sizeTextId: return ALIGNMENT_CENTER;
			case outCountTextId: return ALIGNMENT_LEFT;
			default: return super.getShapeTextAlignment(shapeId, index);
		}
	}
	
	/**
	 * Persistent icon shapes, built once in createShapes and exposed by id through
	 * getPersistentShape and by name through getNameOfShape_xjal.
	 */
	private ShapeRectangle mainRectangle;
	
	@AnyLogicInternalCodegenAPI
	private void updateMainFill(ShapeRectangle mainRectangle) {
		// The fill is white when the block holds no cars and RoadNetwork.busyLineColor otherwise.
		mainRectangle.setFillColor(size()==0 ? UtilitiesColor.white : RoadNetwork.busyLineColor);
	}
	
	private ShapeLine topLine;
	
	private ShapeLine bottomLine;
	
	private ShapeRectangle sideRectangle;
	
	private ShapeLine sideTopLine;
	
	private ShapeLine sideBottomLine;
	
	private ShapeLine leftDottedLine;
	
	private ShapeLine rightDottedLine;
	
	@AnyLogicInternalCodegenAPI
	private void updateSideFill(ShapeRectangle sideRectangle) {
		sideRectangle.setFillColor(size()==0 ? UtilitiesColor.white : RoadNetwork.busyLineColor);
	}
	
	@AnyLogicInternalCodegenAPI
	private void createShapes() {
		// The main body spans x 56 to 71 and the side part x 87 to 94, both over y 47 to 53. The
		// top and bottom lines trace those edges, and a dotted line runs through each part at y
		// 50. Every constructor calls this before the ports are created.
		mainRectangle = new CarMoveToMainRectangle(this, SHAPE_DRAW_2D, true, 56.0, 47.0, 0, 0, null, mainFillColor, 15.0,
			6.0, 10.0, 1.0, LINE_STYLE_SOLID);
		topLine = new ShapeLine(SHAPE_DRAW_2D, true, 56.0, 47.0, 0, UtilitiesColor.darkBlue, 15.0,
			0, 0, 1.0, 10.0, LINE_STYLE_SOLID);
		bottomLine = new ShapeLine(SHAPE_DRAW_2D, true, 56.0, 53.0, 0, UtilitiesColor.darkBlue, 15.0,
			0, 0, 1.0, 10.0, LINE_STYLE_SOLID);
		sideRectangle = new CarMoveToSideRectangle(this, SHAPE_DRAW_2D, true, 87.0, 47.0, 0, 0, null, sideFillColor, 7.0,
			6.0, 10.0, 1.0, LINE_STYLE_SOLID);
		sideTopLine = new ShapeLine(SHAPE_DRAW_2D, true, 87.0, 47.0, 0, UtilitiesColor.darkBlue, 7.0,
			0, 0, 1.0, 10.0, LINE_STYLE_SOLID);
		sideBottomLine = new ShapeLine(SHAPE_DRAW_2D, true, 87.0, 53.0, 0, UtilitiesColor.darkBlue, 7.0,
			0, 0, 1.0, 10.0, LINE_STYLE_SOLID);
		leftDottedLine = new ShapeLine(SHAPE_DRAW_2D, true, 56.0, 50.0, 0, UtilitiesColor.darkBlue, 15.0,
			0, 0, 1.0, 10.0, LINE_STYLE_DOTTED);
		rightDottedLine = new ShapeLine(SHAPE_DRAW_2D, true, 87.0, 50.0, 0, UtilitiesColor.darkBlue, 7.0,
			0, 0, 1.0, 10.0, LINE_STYLE_DOTTED);
	}
	
	@AnyLogicInternalCodegenAPI
	private static void createShapesStatic() {
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public Object getPersistentShape(int shapeId) {
		switch (shapeId) {
			case emptyGroupId: return null;
			case mainRectangleId: return mainRectangle;
			case mainTopLineId: return topLine;
			case mainBottomLineId: return bottomLine;
			case sideRectangleId: return sideRectangle;
			case sideTopLineId: return sideTopLine;
			case sideBottomLineId: return sideBottomLine;
			case leftDottedLineId: return leftDottedLine;
			case rightDottedLineId: return rightDottedLine;
			default: return super.getPersistentShape(shapeId);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public String getNameOfShape_xjal(Object shape) {
		// The object is compared against each persistent shape in turn, and the first name found
		// is returned. Any exception during the checks returns null instead of falling back to the
		// superclass.
		if (shape == null) {
			return null;
		} else {
			String name = null;
			try {
				name = checkNameOfShape_xjal(shape, mainRectangle, "rectangle");
				if (name != null) return name;
				name = checkNameOfShape_xjal(shape, topLine, "line");
				if (name != null) return name;
				name = checkNameOfShape_xjal(shape, bottomLine, "line1");
				if (name != null) return name;
				name = checkNameOfShape_xjal(shape, sideRectangle, "rectangle1");
				if (name != null) return name;
				name = checkNameOfShape_xjal(shape, sideTopLine, "line2");
				if (name != null) return name;
				name = checkNameOfShape_xjal(shape, sideBottomLine, "line4");
				if (name != null) return name;
				name = checkNameOfShape_xjal(shape, leftDottedLine, "line5");
				if (name != null) return name;
				name = checkNameOfShape_xjal(shape, rightDottedLine, "line6");
				if (name != null) return name;
			} catch (Exception e) {
				return null;
			}
		}
		return super.getNameOfShape_xjal(shape);
	}
	
	@AnyLogicInternalCodegenAPI
	private void drawPorts(Panel presentationPanel, Graphics2D graphics2D, boolean background, boolean selected) {
		if (!background || !selected) {
			drawPort(presentationPanel, graphics2D, 100, 50, 0, -10, null, out);
			drawPort(presentationPanel, graphics2D, 50, 50, -20, -10, null, in);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	private void drawStopAtTargetParameter(Panel presentationPanel, Graphics2D graphics2D, boolean background) {
		if (!background) {
			drawParameter(presentationPanel, graphics2D, 350, 250, 10, 0, "stopAtTarget", stopAtTarget, 0);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	private void drawConnections(Panel presentationPanel, Graphics2D graphics2D, boolean background) {
		if (!background) {
			drawLinkToAgent(presentationPanel, graphics2D, 40, -40, 10, 0, "connections", true, connections);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public void drawModelElements(Panel presentationPanel, Graphics2D graphics2D, boolean background, boolean selected) {
		// The superclass always receives true for selected. The ports are drawn except during a
		// background pass of a selected block. The stopAtTarget parameter and the connections
		// element appear only outside the background pass.
		super.drawModelElements(presentationPanel, graphics2D, background, true);
		if (!background || !selected) {
			drawPort(presentationPanel, graphics2D, 100, 50, 0, -10, null, out);
			drawPort(presentationPanel, graphics2D, 50, 50, -20, -10, null, in);
		}
		if (!background) {
			drawParameter(presentationPanel, graphics2D, 350, 250, 10, 0, "stopAtTarget", stopAtTarget, 0);
		}
		if (!background) {
			drawLinkToAgent(presentationPanel, graphics2D, 40, -40, 10, 0, "connections", true, connections);
		}
	}
	
	@AnyLogicInternalCodegenAPI
	private boolean inspectConnections(Panel presentationPanel, double panelXcoordinate, double panelYcoordinate) {
		// Hit-tests the connections element at (40, -40) without looking at the background flag,
		// unlike the other two inspectors.
		if (modelElementContains(panelXcoordinate, panelYcoordinate, 40D, -40D)) {
			presentationPanel.addInspect_xjal(40D, -40D, this, "connections", 2);
			return true;
		}
		return false;
	}
	
	@AnyLogicInternalCodegenAPI
	private boolean inspectStopAtTarget(Panel presentationPanel, double panelXcoordinate, double panelYcoordinate, boolean background) {
		if (!background) {
			if (modelElementContains(panelXcoordinate, panelYcoordinate, 350D, 250D)) {
				presentationPanel.addInspect(350D, 250D, this, "stopAtTarget");
				return true;
			}
		}
		return false;
	}
	
	@AnyLogicInternalCodegenAPI
	private boolean inspectPorts(Panel presentationPanel, double panelXcoordinate, double panelYcoordinate, boolean background, boolean selected) {
		if (!background || !selected) {
			if (modelElementContains(panelXcoordinate, panelYcoordinate, 100D, 50D)) {
				presentationPanel.addInspect(100D, 50D, this, "out");
				return true;
			}
			if (modelElementContains(panelXcoordinate, panelYcoordinate, 50D, 50D)) {
				presentationPanel.addInspect(50D, 50D, this, "in");
				return true;
			}
		}
		return false;
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public boolean onClickModelAt(Panel presentationPanel, double panelXcoordinate, double panelYcoordinate, int numberOfClicks, boolean background, boolean selected) {
		// Tries connections first, then stopAtTarget, then the output port before the input port.
		// The first hit opens an inspect and ends the search. Otherwise the superclass handles the
		// click with selected forced to true.
		boolean handled = inspectConnections(presentationPanel, panelXcoordinate, panelYcoordinate);
		if (handled) return true;
		handled = inspectStopAtTarget(presentationPanel, panelXcoordinate, panelYcoordinate, background);
		if (handled) return true;
		handled = inspectPorts(presentationPanel, panelXcoordinate, panelYcoordinate, background, selected);
		if (handled) return true;
		return super.onClickModelAt(presentationPanel, panelXcoordinate, panelYcoordinate, numberOfClicks, background, true);
	}
	
	@AnyLogicInternalCodegenAPI
	@Override
	public String getNameOf(Port<?, ?> port) {
		if (port == out)
			return "out";
		if (port == in)
			return "in";
		return super.getNameOf(port);
	}
}
