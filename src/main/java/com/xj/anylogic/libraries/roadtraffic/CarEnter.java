/*
 * Admits cars arriving at its in port onto a lane of a road in a RoadNetwork, then passes each
 * admitted car on through its out port. The in port is mapped to an inner Exit block whose exit
 * callback calls tryEnterNetwork. That method places the car with roadNetwork.addCar when the lane
 * stretch ahead of its offset is clear, then hands it to an inner Enter block; that block's output
 * is mapped to the out port and its enter callback invokes onExit. Cars that cannot enter wait in
 * pendingCars, and the check timeout retries them every half second until the list is empty. The
 * rest builds the block's icon, whose colors, texts and visibility follow pendingCars,
 * bufferCapacity and the inner blocks' counters.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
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
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeType;
import com.xj.anylogic.engine.presentation.TextAlignment;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.libraries.enterprise.Enter;
import com.xj.anylogic.libraries.enterprise.Exit;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Class represents a road entrance, i.e. location where cars can enter the road network
 *
 */
public class CarEnter<C extends Car> extends Agent {
	/**
	 * Must be set before any car arrives: tryEnterNetwork raises an error while it is null, and
	 * requiredSpace also asks it for safe distances.
	 */
	public RoadNetwork roadNetwork; // The road network the cars enter
	/**
	 * Checked only when a car has to wait. Once pendingCars already holds this many cars, the next
	 * waiting car raises an error instead of being queued, and the icon turns red at this size.
	 */
	public int bufferCapacity; // Maximum number of cars waiting to enter the road network
	/**
	 * When false, laneIndex(car) picks the lane instead.
	 */
	public boolean randomLane; // Whether the car chooses the road lane randomly
	/**
	 * When false, spaceInFront(car) gives the free distance instead; see requiredSpace.
	 */
	public boolean safeSpaceInFront; // Whether the space in front is derived from the safe distances at the road speed limit
	
	/**
	 * Records where a waiting car is to be placed. The retry in the check timeout reuses the road,
	 * lane and offset chosen on arrival instead of choosing them again.
	 */
	private final class PendingCar {
		C car;
		Road road;
		Lane lane;
		double offset;
		
		PendingCar(C car, Road road, Lane lane, double offset) {
			this.car = car;
			this.road = road;
			this.lane = lane;
			this.offset = offset;
		}
	}
	/**
	 * Cars waiting to enter, in arrival order. A new car is queued whenever this list is
	 * non-empty, even if its own lane is free, so an arriving car never overtakes cars already
	 * waiting.
	 */
	ArrayList<PendingCar> pendingCars = new ArrayList<PendingCar>();
	/**
	 * Retry timer for pendingCars. It is started when a car is queued while it is idle and after
	 * each pass that leaves cars waiting, and each run fires half a second of model time later
	 * (see evaluateTimeoutOf).
	 */
	public EventTimeout check = new EventTimeout(this);
	
	
	/**
	 * Inner block that receives cars from the in port; its exit callback feeds tryEnterNetwork.
	 */
	public Exit<C> exit;
	/**
	 * Inner block that takes admitted cars and sends them to the out port; its enter callback
	 * calls onExit.
	 */
	public Enter<C> enter;

	/**
	 * Called when a car has been taken into the road network.
	 * @param car A car that has entered the road network.
	 */
	public void onExit(C car) {
	}
	
	/**
	 * Puts the car onto its road if the lane has room, otherwise queues it until the timeout retries it.
	 */
	void tryEnterNetwork(C car) {
		// Each missing setting is reported through error() before it is used. road(car) and the
		// network lookup must both succeed before the car can be placed.
		if (roadNetwork == null) error("The road network is not specified");
		Shape roadShape = road(car);
		if (roadShape == null) error("The road is not specified");
		Road road = roadNetwork.getRoad(roadShape);
		if (road == null) error("There is no such road in the network: " + roadShape.getName());
		// With randomLane the lane is drawn uniformly from 0 to getNLanes()-1 inclusive, so 0, 1
		// or 2 on a three-lane road. Otherwise laneIndex(car) decides, and its result is not
		// range-checked here.
		int laneIndex = randomLane ? uniform_discr(0, road.getNLanes()-1) : laneIndex(car);
		Lane lane = road.getLane(laneIndex);
		// The car's rear sits at offset and its front at offset plus its length; offset 0 and
		// length 5 give the span 0 to 5.
		double offset = offset(car, road.getLength());
		double offsetEnd = offset + car.getLength();
		// The lane must be free from the car's rear to its front plus requiredSpace, e.g. 0 to 15
		// for length 5 and spaceInFront 10. The isEmpty test keeps new arrivals behind queued
		// cars.
		if (pendingCars.isEmpty() && lane.noCarsWithinInterval(offset, offsetEnd + requiredSpace(car, road))) {			
			// The car is placed on the road before enter.take, so by the time onExit runs the car
			// is already in the network.
			roadNetwork.addCar(car, road, laneIndex, offset);
			enter.take(car);
		} else {
			// With the default capacity of 1000, this error fires for the 1001st car that has to
			// wait at the same time.
			if (pendingCars.size() >= bufferCapacity) error("Too many cars accumulated waiting to enter the road network");
			PendingCar pendingCar = new PendingCar(car, road, lane, offset);
			pendingCars.add(pendingCar);
			// The check is started half a second from now only if it is idle, so newly queued cars
			// do not postpone a retry already due.
			if (!check.isActive()) check.restart();
		}
	}
	
	
	/**
	 * @return a road to enter the road network
	 */
	public Shape road(C car) {
		// The default gives no road, which tryEnterNetwork rejects with an error. An override has
		// to return a road shape that roadNetwork.getRoad recognizes.
		return null;
	}
	
	/**
	 * @return road lane of given car
	 */
	public int laneIndex(C car) {
		// Used only when randomLane is false; the default puts every car on lane 0.
		return 0;
	}
	
	/**
	 * @return road offset of given car
	 */
	public double offset(C car, double roadLength) {
		// Receives the road length so that an override can compute the position from it; the
		// default puts cars at offset 0.
		return 0;
	}
	
	/**
	 * @return space to keep free in front of a car entering the road
	 * when the safe space in front is not used.
	 */
	public double spaceInFront(C car) {
		// Used only when safeSpaceInFront is false. requiredSpace rejects negative values, and the
		// default keeps 10 length units free ahead of the car.
		return 10;
	}
	
	
	private void handleExit(C car) {
		onExit(car);
	}

	@Override
	public String toString() {
		String s = getFullName() + ": CarEnter\n";
		s += "Arrival type: ";
		// Admitted cars are counted at the inner Enter block's out port.
		s += "Cars entered road network: " + enter.out.count() + "\n";
		s += "Cars waiting to enter: " + pendingCars.size();
		return s;
	}
	
	/**
	 * Gives the free distance ahead of the car's front that the lane must have before the car is
	 * placed. Both tryEnterNetwork and the check retry call it, so it is recomputed on every retry
	 * and follows parameter changes.
	 */
	final double requiredSpace(C car, Road road) {
		if (safeSpaceInFront) {
			double v = road.getSpeedLimit();
			// The value is the mean of the network's maximum and minimum following distances at
			// the road's speed limit; for example, a maximum of 30 and a minimum of 10 give 20.
			return (roadNetwork.maxDistance(v, car) + roadNetwork.minDistance(v, car)) / 2;
		}
		double requiredSpace = spaceInFront(car);
		// Negative space is rejected. Zero is allowed, and then only the car's own length is
		// checked.
		if (requiredSpace < 0) {
			error("Required space in front of the car is < 0: " + requiredSpace);
		}
		return requiredSpace;
	}
	
	/**
	 * Icon shapes built by initShapes and returned by getPersistentShape under ids 7 to 11.
	 */
	private ShapeRectangle roadRectangle;
	private ShapeLine topLine;
	private ShapeLine bottomLine;
	private ShapeLine dottedLine;
	private ShapePolyLine arrowPolyLine;
	/**
	 * create() maps out to enter.out and in to exit.in, so cars only pass through the inner
	 * blocks.
	 */
	public Port<Object, Object> out;
	public Port<Object, Object> in;
	/**
	 * Agent links drawn by drawConnections and drawLinksToAgents.
	 */
	public LinkToAgentCollection<Agent, Agent> connections;

	/**
	 * Default provider used by setParametersToDefaultValues. It gives no network, so one has to be
	 * assigned before cars arrive.
	 */
	@AnyLogicInternalCodegenAPI
	public RoadNetwork _roadNetwork_DefaultValue_xjal(){
		return null;
	}

	/**
	 * The setter returns early when the value is unchanged, so onChange() runs only on a real
	 * change; the same pattern repeats for every parameter below.
	 */
	public void set_roadNetwork(RoadNetwork roadNetwork){
		if( roadNetwork == this.roadNetwork )
			return;
		this.roadNetwork = roadNetwork;
		onChange();
	}

	private void onRoadNetworkChanged(){
	}

	@AnyLogicInternalCodegenAPI
	private static void initRoadNetworkStatics(){
	}

	/**
	 * The default queue limit used by setParametersToDefaultValues.
	 */
	@AnyLogicInternalCodegenAPI
	public int _bufferCapacity_DefaultValue_xjal(){
		return 1000;
	}

	public void set_bufferCapacity(int bufferCapacity){
		if( bufferCapacity == this.bufferCapacity )
			return;
		this.bufferCapacity = bufferCapacity;
		onChange();
	}

	private void onBufferCapacityChanged(){
	}

	@AnyLogicInternalCodegenAPI
	private static void initBufferStatics(){
	}

	/**
	 * Both random lane choice and safe-space sizing are on by default.
	 */
	@AnyLogicInternalCodegenAPI
	public boolean _randomLane_DefaultValue_xjal(){
		return true;
	}

	public void set_randomLane(boolean randomLane){
		if( randomLane == this.randomLane )
			return;
		this.randomLane = randomLane;
		onChange();
	}

	private void onRandomLaneChanged(){
	}

	@AnyLogicInternalCodegenAPI
	private static void initLaneStatics(){
	}

	@AnyLogicInternalCodegenAPI
	public boolean _safeSpaceInFront_DefaultValue_xjal(){
		return true;
	}

	public void set_safeSpaceInFront(boolean safeSpaceInFront){
		if( safeSpaceInFront == this.safeSpaceInFront )
			return;
		this.safeSpaceInFront = safeSpaceInFront;
		onChange();
	}

	private void onSafeSpaceChanged(){
	}

	@AnyLogicInternalCodegenAPI
	private static void initSafeSpaceStatics(){
	}

	/**
	 * Resets all four parameters from their default providers by direct assignment, so onChange()
	 * is not called, unlike with the setters.
	 */
	@Override
	public void setParametersToDefaultValues(){
		super.setParametersToDefaultValues();
		roadNetwork = _roadNetwork_DefaultValue_xjal();
		bufferCapacity = _bufferCapacity_DefaultValue_xjal();
		randomLane = _randomLane_DefaultValue_xjal();
		safeSpaceInFront = _safeSpaceInFront_DefaultValue_xjal();
	}

	/**
	 * With evaluationRequired the value goes through the setter and may fire onChange(); otherwise
	 * it is assigned directly. Unknown names fall through to the superclass.
	 */
	@Override
	public boolean setParameter(String name, Object value, boolean evaluationRequired){
		if( "roadNetwork".equals(name) ){
			if( evaluationRequired )
				set_roadNetwork((RoadNetwork)value);
			else
				roadNetwork = (RoadNetwork)value;
			return true;
		}
		if( "bufferCapacity".equals(name) ){
			// Any Number is narrowed with intValue(), so 1000.7 becomes 1000.
			if( evaluationRequired )
				set_bufferCapacity(((Number)value).intValue());
			else
				bufferCapacity = ((Number)value).intValue();
			return true;
		}
		if( "randomLane".equals(name) ){
			// A null value fails when unboxed into the boolean field.
			if( evaluationRequired )
				set_randomLane((Boolean)value);
			else
				randomLane = (Boolean)value;
			return true;
		}
		if( "safeSpaceInFront".equals(name) ){
			if( evaluationRequired )
				set_safeSpaceInFront((Boolean)value);
			else
				safeSpaceInFront = (Boolean)value;
			return true;
		}
		return super.setParameter(name, value, evaluationRequired);
	}

	/**
	 * Together with getModeOf, getFirstOccurrenceTime and evaluateTimeoutOf, this describes the
	 * check timer to the engine by reference identity; other timeouts go to the superclass.
	 */
	@Override
	@AnyLogicInternalCodegenAPI
	public String getNameOf(EventTimeout timeout){
		if( timeout == check ){
			return "check";
		}
		return super.getNameOf(timeout);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public EventTimeout.Mode getModeOf(EventTimeout timeout){
		if( timeout == check ){
			// User-controlled mode; the schedule comes from the restart calls in tryEnterNetwork
			// and executeActionOf.
			return EVENT_TIMEOUT_MODE_USER;
		}
		return super.getModeOf(timeout);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getFirstOccurrenceTime(EventTimeout timeout){
		if( timeout == check ){
			return 0.0;
		}
		return super.getFirstOccurrenceTime(timeout);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double evaluateTimeoutOf(EventTimeout timeout){
		if( timeout == check ){
			// The delay between retries is half of second(), i.e. 0.5 s of model time expressed in
			// the model's time units.
			return 0.5 * second();
		}
		return super.evaluateTimeoutOf(timeout);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void executeActionOf(EventTimeout timeout){
		if( timeout == check ){
			// retry the waiting cars whose place on the lane has become free
			Iterator<PendingCar> iterator = pendingCars.iterator();
			// Every waiting car is tested in one pass, and removing through the iterator keeps the
			// loop valid. A later car on a free lane can therefore enter while an earlier car
			// stays blocked.
			while( iterator.hasNext() ){
				PendingCar pendingCar = iterator.next();
				// Same test as on arrival, using the stored lane and offset but with requiredSpace
				// recomputed now.
				if( pendingCar.lane.noCarsWithinInterval(pendingCar.offset, pendingCar.offset + pendingCar.car.getLength() + requiredSpace(pendingCar.car, pendingCar.road)) ){
					// The car leaves the queue before addCar and take, so onExit no longer sees it
					// in pendingCars.
					iterator.remove();
					roadNetwork.addCar(pendingCar.car, pendingCar.road, pendingCar.lane.getIndex(), pendingCar.offset);
					enter.take(pendingCar.car);
				}
			}
			// The timer is re-armed only while cars remain; an empty queue leaves it idle until
			// the next car is queued.
			if( !pendingCars.isEmpty() ){
				check.restart();
			}
			return;
		}
		super.executeActionOf(timeout);
	}

	@AnyLogicInternalCodegenAPI
	public boolean isPublicPresentationDefined(){
		return false;
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public Object getPersistentShape(int index){
		// The icon shapes are returned under rectangleShapeId, topLineShapeId, bottomLineShapeId,
		// dottedLineShapeId and polylineShapeId, declared further down.
		switch( index ){
			case 0:
				return null;
			case rectangleShapeId:
				return roadRectangle;
			case topLineShapeId:
				return topLine;
			case bottomLineShapeId:
				return bottomLine;
			case dottedLineShapeId:
				return dottedLine;
			case polylineShapeId:
				return arrowPolyLine;
			default:
				return super.getPersistentShape(index);
		}
	}

	@AnyLogicInternalCodegenAPI
	private static double[] triangleDxValues(){
		return new double[] { 0.0,0.0,5.0 };
	}

	@AnyLogicInternalCodegenAPI
	private static double[] triangleDyValues(){
		return new double[] { 0.0,8.0,4.0 };
	}

	/**
	 * Population constructor. It builds shapes, ports and links first, then the inner Exit and
	 * Enter blocks, but only when isTopLevelClass_xjal holds for CarEnter. create(), start() and
	 * the icon read exit and enter, so both must exist before those run.
	 */
	public CarEnter(Engine engine, Agent owner, AgentList<? extends CarEnter> population){
		super(engine, owner, population);
		initShapes();
		out = new Port(this);
		in = new Port(this);
		connections = new LinkToAgentStandardImpl(this, connectionSettings);
		if( isTopLevelClass_xjal(CarEnter.class) )instantiateBaseStructure_xjal();
	}

	/**
	 * Creates shapes, ports and links, but neither the inner blocks nor any parameter values.
	 */
	public CarEnter(){
		initShapes();
		out = new Port(this);
		in = new Port(this);
		connections = new LinkToAgentStandardImpl(this, connectionSettings);
	}

	/**
	 * Parameters are stored directly after markParametersAreSet(), without the setters, so
	 * onChange() is not called. The inner blocks are not created here.
	 */
	public CarEnter(RoadNetwork roadNetwork, int bufferCapacity, boolean randomLane, boolean safeSpaceInFront){
		initShapes();
		out = new Port(this);
		in = new Port(this);
		connections = new LinkToAgentStandardImpl(this, connectionSettings);
		markParametersAreSet();
		this.roadNetwork = roadNetwork;
		this.bufferCapacity = bufferCapacity;
		this.randomLane = randomLane;
		this.safeSpaceInFront = safeSpaceInFront;
	}

	public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal(){
		return connections;
	}

	@AnyLogicInternalCodegenAPI
	public void setupPlainVariables_xjal(){
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public String getNameOf(Port<?, ?> port){
		if( port == out ){
			return "out";
		}
		else if( port == in ){
			return "in";
		}
		return super.getNameOf(port);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void onOwnerChanged_xjal(){
		super.onOwnerChanged_xjal();
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void create(){
		// The inner blocks are created before their ports are mapped. The mapping sends cars
		// arriving at in to exit.in and makes cars leaving enter.out appear at out. onCreate runs
		// last, and only when CarEnter itself is the top-level class.
		super.create();
		exit.create();
		enter.create();
		in.map((Port) exit.in);
		out.map((Port) enter.out);
		setupInitialConditions_xjal(CarEnter.class);
		if( isTopLevelClass_xjal(CarEnter.class) )onCreate();
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void start(){
		// The agent starts first, then the check timer and the inner blocks; onStartup runs only
		// when CarEnter is the top-level class.
		super.start();
		check.start();
		exit.start();
		enter.start();
		if( isTopLevelClass_xjal(CarEnter.class) )onStartup();
	}

	/**
	 * Names the inner blocks for the engine; any other agent goes to the superclass.
	 */
	@Override
	public String getNameOf(Agent agent){
		if( agent == exit){
			return "exit";
		}
		else if( agent == enter){
			return "enter";
		}
		return super.getNameOf(agent);
	}

	@Override
	public String getNameOf(AgentList<?> agentList){
		return super.getNameOf(agentList);
	}

	/**
	 * Passes this CarEnter so that the Exit block's callback can reach tryEnterNetwork.
	 */
	private Exit<C> newExit(){
		return new CarEnterExit(this, getEngine(), this, null);
	}

	private static void initExitStatics(){
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void instantiateBaseStructure_xjal(){
		super.instantiateBaseStructure_xjal();
		exit = newExit();
		enter = newEnter();
	}

	private static void createExitAgent(Exit agent){
		agent.create();
	}

	/**
	 * Passes this CarEnter so that the Enter block's callback reaches onExit.
	 */
	private Enter<C> newEnter(){
		return new CarEntrance(this, getEngine(), this, null);
	}

	@AnyLogicInternalCodegenAPI
	private static void initInstantiation(){
	}

	@Override
	public AgentList<? extends CarEnter> getPopulation(){
		return (AgentList<? extends CarEnter>) super.getPopulation();
	}

	@Override
	public List<? extends CarEnter> agentsInRange(double radius){
		return (List<? extends CarEnter>) super.agentsInRange(radius);
	}

	private static void initEnterStatics(){
	}

	private static void createEnterAgent(Enter agent){
		agent.create();
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void onDestroy(){
		// The timer and ports are torn down before the inner blocks, and the agent itself last.
		check.onDestroy();
		out.onDestroy();
		in.onDestroy();
		exit.onDestroy();
		enter.onDestroy();
		super.onDestroy();
	}

	@Override
	public List<Object> getEmbeddedObjects(){
		// The superclass may return null, in which case a new list is started; exit and enter are
		// always appended.
		List<Object> list = super.getEmbeddedObjects();
		if( list == null ){
			list = new LinkedList<Object>();
		}
		list.add(exit);
		list.add(enter);
		return list;
	}

	/**
	 * Point offsets of the three-point poly1 shape, read by getShapePointsDx and getShapePointsDy.
	 */
	@AnyLogicInternalCodegenAPI
	private static double[] triangleDy = { 0.0,8.0,4.0 };
	@AnyLogicInternalCodegenAPI
	private static double[] triangleDx = { 0.0,0.0,5.0 };
	@AnyLogicInternalCodegenAPI
	private static final int bottomLineShapeId = 9;
	@AnyLogicInternalCodegenAPI
	private static final int dottedLineShapeId = 10;
	@AnyLogicInternalCodegenAPI
	private static final int rectangleShapeId = 7;
	/**
	 * Group ids: -1 is the whole icon, whose content is every id in shapeGroupIds, and 0 is an
	 * empty group.
	 */
	private static final int iconGroupId = -1;
	private static final int emptyGroupId = 0;
	@AnyLogicInternalCodegenAPI
	private static int[] emptyIntArray = new int[0];
	@AnyLogicInternalCodegenAPI
	private static final int spareShapeId = 13;
	@AnyLogicInternalCodegenAPI
	private static final int topLineShapeId = 8;
	@AnyLogicInternalCodegenAPI
	private static final int polylineShapeId = 11;
	/**
	 * Initial fill of roadRectangle, given as a packed color value with alpha. updateRectangleFill
	 * replaces it on every update.
	 */
	private static Color rectangleFillColor = new Color(0xFFBDB6FF, true);
	private static final int clickAreaShapeId = 2;
	private static final int cannotExitShapeId = 3;
	private static final int textInCountShapeId = 4;
	private static final int line3ShapeId = 5;
	private static final int poly1ShapeId = 6;
	private static final int textOutCountShapeId = 1;
	private static final int textSizeShapeId = 12;
	@AnyLogicInternalCodegenAPI
	private static int[] shapeGroupIds = { textOutCountShapeId, clickAreaShapeId, cannotExitShapeId, textInCountShapeId, line3ShapeId, poly1ShapeId, rectangleShapeId, topLineShapeId, bottomLineShapeId, dottedLineShapeId, polylineShapeId, textSizeShapeId };
	/**
	 * Link drawing settings shared by all three constructors for connections.
	 */
	@AnyLogicInternalCodegenAPI
	private static LinkToAgentAnimationSettings connectionSettings = new LinkToAgentAnimationSettingsImpl(false, UtilitiesColor.black, 1, CarEnter.LINE_STYLE_SOLID, CarEnter.ARROW_NONE, 0);

	@Override
	@AnyLogicInternalCodegenAPI
	public boolean onShapeClick(int shapeId, int pointIndex, double x, double y){
		switch (shapeId) {
			// Clicks on the click-sensitive area are consumed here and trigger nothing else.
			case clickAreaShapeId:
				return true;
			default:
					return super.onShapeClick(shapeId, pointIndex, x, y);
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public int[] getShapeGroupContent(int shapeId){
		switch (shapeId) {
			case iconGroupId:
				return shapeGroupIds;
			case emptyGroupId:
				return emptyIntArray;
		}
		return super.getShapeGroupContent(shapeId);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public String getNameOfShape(int shapeId){
		// Only the computed shapes are named here; the persistent ones, ids 7 to 11, are named
		// from their objects by getNameOfShape_xjal.
		switch (shapeId) {
			case textOutCountShapeId:
				return "textOutCount";
			case clickAreaShapeId:
				return "clickSensitiveArea";
			case cannotExitShapeId:
				return "cannotExitIndicator";
			case textInCountShapeId:
				return "textInCount";
			case line3ShapeId:
				return "line3";
			case poly1ShapeId:
				return "poly1";
			case textSizeShapeId:
				return "textSize";
		}
		return super.getNameOfShape(shapeId);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public ShapeType getShapeType(int shapeId){
		switch (shapeId) {
			case iconGroupId:
				return SHAPE_GROUP;
			case emptyGroupId:
				return SHAPE_GROUP;
			case textOutCountShapeId:
				return SHAPE_TEXT;
			case clickAreaShapeId:
				return SHAPE_ROUNDED_RECTANGLE;
			case cannotExitShapeId:
				return SHAPE_OVAL;
			case textInCountShapeId:
				return SHAPE_TEXT;
			case line3ShapeId:
				return SHAPE_LINE;
			case poly1ShapeId:
				return SHAPE_POLYLINE;
			case textSizeShapeId:
				return SHAPE_TEXT;
		}
		return super.getShapeType(shapeId);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public boolean isShapeVisible(int shapeId){
		switch (shapeId) {
			case cannotExitShapeId:
				// The red ring appears when the Enter block's out port reports a time violation,
				// or when the queue has reached bufferCapacity so that the next waiting car would
				// raise an error.
				return enter.out.timeViolation() || pendingCars.size() >= bufferCapacity;
		}
		return super.isShapeVisible(shapeId);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeX(int shapeId, int pointIndex){
		switch (shapeId) {
			case textOutCountShapeId:
				return 90.0;
			case clickAreaShapeId:
				return 65.0;
			case cannotExitShapeId:
				return 100.0;
			case textInCountShapeId:
				return 70.0;
			case line3ShapeId:
				return 64.0;
			case poly1ShapeId:
				return 69.0;
			case textSizeShapeId:
				return 81.0;
		}
		return super.getShapeX(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeY(int shapeId, int pointIndex){
		switch (shapeId) {
			case textOutCountShapeId:
				return 56.0;
			case clickAreaShapeId:
				return 40.0;
			case cannotExitShapeId:
				return 50.0;
			case textInCountShapeId:
				return 55.0;
			case line3ShapeId:
				return 50.0;
			case poly1ShapeId:
				return 46.0;
			case textSizeShapeId:
				return 33.0;
		}
		return super.getShapeY(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public Color getShapeLineColor(int shapeId, int pointIndex){
		switch (shapeId) {
			case clickAreaShapeId:
				return null;
			case cannotExitShapeId:
				return UtilitiesColor.red;
			case line3ShapeId:
				return UtilitiesColor.black;
			case poly1ShapeId:
				return null;
		}
		return super.getShapeLineColor(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public Color getShapeFillColor(int shapeId, int pointIndex){
		switch (shapeId) {
			case textOutCountShapeId:
				return UtilitiesColor.royalBlue;
			case textInCountShapeId:
				return UtilitiesColor.royalBlue;
			case poly1ShapeId:
				return UtilitiesColor.black;
			case textSizeShapeId:
				// The queue counter is green below capacity and red from capacity on; with
				// capacity 1000, it is green at 999 and red at 1000.
				return pendingCars.size() < bufferCapacity ? UtilitiesColor.green : UtilitiesColor.red;
		}
		return super.getShapeFillColor(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public LineStyle getShapeLineStyle(int shapeId, int pointIndex){
		switch (shapeId) {
			case clickAreaShapeId:
				return LINE_STYLE_SOLID;
			case cannotExitShapeId:
				return LINE_STYLE_SOLID;
			case line3ShapeId:
				return LINE_STYLE_SOLID;
			case poly1ShapeId:
				return LINE_STYLE_SOLID;
		}
		return super.getShapeLineStyle(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeLineWidth(int shapeId, int pointIndex){
		switch (shapeId) {
			case cannotExitShapeId:
				return 3.0;
		}
		return super.getShapeLineWidth(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeLineDx(int shapeId, int pointIndex){
		switch (shapeId) {
			case line3ShapeId:
				return 6.0;
		}
		return super.getShapeLineDx(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeLineDy(int shapeId, int pointIndex){
		switch (shapeId) {
			case line3ShapeId:
				return 0.0;
		}
		return super.getShapeLineDy(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeWidth(int shapeId, int pointIndex){
		switch (shapeId) {
			case clickAreaShapeId:
				return 30.0;
			case cannotExitShapeId:
				return 20.0;
		}
		return super.getShapeWidth(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeHeight(int shapeId, int pointIndex){
		switch (shapeId) {
			case clickAreaShapeId:
				return 20.0;
			case cannotExitShapeId:
				return 20.0;
		}
		return super.getShapeHeight(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeRadiusX(int shapeId, int pointIndex){
		switch (shapeId) {
			case clickAreaShapeId:
				return 5.0;
			case cannotExitShapeId:
				return 10.0;
		}
		return super.getShapeRadiusX(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeRadiusY(int shapeId, int pointIndex){
		switch (shapeId) {
			case clickAreaShapeId:
				return 5.0;
			case cannotExitShapeId:
				// Both axes get the same radius, so the indicator is a circle of radius 10.
				return getShapeRadiusX(shapeId, pointIndex);
		}
		return super.getShapeRadiusY(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public int getShapeNPoints(int shapeId, int pointIndex){
		switch (shapeId) {
			case poly1ShapeId:
				return 3;
		}
		return super.getShapeNPoints(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double[] getShapePointsDx(int shapeId, int pointIndex){
		switch (shapeId) {
			case poly1ShapeId:
				return triangleDx;
		}
		return super.getShapePointsDx(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double[] getShapePointsDy(int shapeId, int pointIndex){
		switch (shapeId) {
			case poly1ShapeId:
				return triangleDy;
		}
		return super.getShapePointsDy(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public Object getShapeText(int shapeId, int pointIndex){
		switch (shapeId) {
			case textOutCountShapeId:
				// textOutCount shows cars passed on by the Enter block, textInCount shows cars
				// that reached the Exit block, and textSize shows the queue length in brackets,
				// e.g. [3].
				return format(enter.out.count());
			case textInCountShapeId:
				return exit.in.count();
			case textSizeShapeId:
				return "[" + format(pendingCars.size()) + "]";
		}
		return super.getShapeText(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public Font getShapeFont(int shapeId, int pointIndex){
		switch (shapeId) {
			case textOutCountShapeId:
				return countFont;
			case textInCountShapeId:
				return inCountFont;
			case textSizeShapeId:
				return sizeFont;
		}
		return super.getShapeFont(shapeId, pointIndex);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public TextAlignment getShapeTextAlignment(int shapeId, int pointIndex){
		switch (shapeId) {
			case textOutCountShapeId:
				return ALIGNMENT_LEFT;
			case textInCountShapeId:
				return ALIGNMENT_RIGHT;
			case textSizeShapeId:
				return ALIGNMENT_LEFT;
		}
		return super.getShapeTextAlignment(shapeId, pointIndex);
	}

	/** The font of how many cars entered the road network */
	@AnyLogicInternalCodegenAPI
	private static Font countFont;
	/** The font of how many cars arrived at the input port */
	@AnyLogicInternalCodegenAPI
	private static Font inCountFont = countFont = new Font("SansSerif", Font.PLAIN, 8);
	/**
	 * Static fields initialize in textual order, so this reads countFont after the chained
	 * assignment above has set it. Moved above that line, it would stay null.
	 */
	@AnyLogicInternalCodegenAPI
	private static Font sizeFont = countFont;

	/**
	 * Four-point outline of arrowPolyLine, used by initShapes.
	 */
	@AnyLogicInternalCodegenAPI
	private static double[] arrowBodyDy(){
		return new double[] { 0.0,0.0,14.0,14.0 };
	}

	@AnyLogicInternalCodegenAPI
	private static double[] arrowBodyDx(){
		return new double[] { 0.0,-4.0,-4.0,0.0 };
	}

	@AnyLogicInternalCodegenAPI
	private static double[] arrowBodyZeros(){
		return new double[] { 0.0,0.0,0.0,0.0 };
	}

	@AnyLogicInternalCodegenAPI
	void updateRectangleFill(ShapeRectangle rectangle) {
		// Called by CarRectangleShape on each dynamic update. The road rectangle stays white until
		// the Exit block has received its first car, then takes RoadNetwork.busyLineColor.
		rectangle.setFillColor((exit.in.count() == 0) ? UtilitiesColor.white : RoadNetwork.busyLineColor);
	}

	@AnyLogicInternalCodegenAPI
	private void initShapes(){
		// The rectangle is 15 by 6 at (79,47), so it spans y 47 to 53. The top, bottom and dotted
		// lines at y 47, 53 and 50 are each 15 long and trace its edges and middle.
		roadRectangle = new CarRectangleShape(this, SHAPE_DRAW_2D, true, 79.0, 47.0, 0.0, 0.0, null, rectangleFillColor, 15.0, 6.0, 10.0, 1.0, LINE_STYLE_SOLID);
		topLine = new ShapeLine(SHAPE_DRAW_2D, true, 79.0, 47.0, 0.0, UtilitiesColor.darkBlue, 15.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID);
		bottomLine = new ShapeLine(SHAPE_DRAW_2D, true, 79.0, 53.0, 0.0, UtilitiesColor.darkBlue, 15.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID);
		dottedLine = new ShapeLine(SHAPE_DRAW_2D, true, 79.0, 50.0, 0.0, UtilitiesColor.darkBlue, 15.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_DOTTED);
		arrowPolyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 80.0, 43.0, 0.0, UtilitiesColor.black, null, 4, arrowBodyDx(), arrowBodyDy(), arrowBodyZeros(), false, 10.0, 2.0, LINE_STYLE_SOLID);
	}

	@AnyLogicInternalCodegenAPI
	private static void initPresentation(){
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public String getNameOfShape_xjal(Object object){
		// Null gives null, and any exception while matching also gives null instead of
		// propagating; objects that match none of these go to the superclass.
		if( object == null)
			return null;
		try{
			String name;
			if( (name = checkNameOfShape_xjal(object, roadRectangle, "rectangle")) != null )
				return name;
			if( (name = checkNameOfShape_xjal(object, topLine, "line")) != null )
				return name;
			if( (name = checkNameOfShape_xjal(object, bottomLine, "line1")) != null )
				return name;
			if( (name = checkNameOfShape_xjal(object, dottedLine, "line5")) != null )
				return name;
			if( (name = checkNameOfShape_xjal(object, arrowPolyLine, "polyline")) != null )
				return name;
		}
		catch (Exception ex){
			return null;
		}
		return super.getNameOfShape_xjal(object);
	}

	@AnyLogicInternalCodegenAPI
	private void drawPorts(Panel panel, Graphics2D g, boolean publicOnly, boolean isSuperClass){
		// Port positions here must match those in inspectPorts so that clicks find the drawn
		// ports; nothing is drawn when only the public part of a superclass is requested.
		if( isSuperClass && publicOnly){
			return;
		}
		drawPort(panel, g, 100, 50, -10, -20, null, out);
		drawPort(panel, g, 60, 50, -20, -10, null, in);
	}

	@AnyLogicInternalCodegenAPI
	private void drawConnections(Panel panel, Graphics2D g, boolean publicOnly){
		if( publicOnly ){
			return;
		}
		// The position must match inspectConnections so that a click finds the drawn link.
		drawLinkToAgent(panel, g, 40, -40, 10, 0, "connections", true, connections);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void drawModelElements(Panel panel, Graphics2D g, boolean publicOnly, boolean isSuperClass){
		// The superclass is always drawn in its superclass role, with true passed for
		// isSuperClass.
		super.drawModelElements(panel, g, publicOnly, true);
		drawPorts(panel, g, publicOnly, isSuperClass);
		if( !publicOnly ){
			drawConnections(panel, g, publicOnly);
		}
	}

	@AnyLogicInternalCodegenAPI
	private boolean inspectConnections(Panel panel, double x, double y){
		if( modelElementContains(x, y, 40, -40) ){
			panel.addInspect_xjal(40, -40, this, "connections", 2);
			return true;
		}
		return false;
	}

	@AnyLogicInternalCodegenAPI
	private boolean inspectPorts(Panel panel, double x, double y, boolean publicOnly, boolean isSuperClass){
		if( isSuperClass && publicOnly){
			return false;
		}
		if( modelElementContains(x, y, 100, 50) ){
			panel.addInspect(100, 50, this, "out");
			return true;
		}
		if( modelElementContains(x, y, 60, 50) ){
			panel.addInspect(60, 50, this, "in");
			return true;
		}
		return false;
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public boolean onClickModelAt(Panel panel, double x, double y, int button, boolean publicOnly, boolean isSuperClass){
		// Connections are tested before ports, then the superclass; the first hit handles the
		// click.
		if( inspectConnections(panel, x, y) ){
			return true;
		}
		if( inspectPorts(panel, x, y, publicOnly, isSuperClass) ){
			return true;
		}
		return super.onClickModelAt(panel, x, y, button, publicOnly, true);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void drawLinksToAgents(boolean drawLinks, LinkToAgentAnimator linkToAgentAnimator){
		super.drawLinksToAgents(drawLinks, linkToAgentAnimator);
		if( drawLinks ){
			linkToAgentAnimator.drawLink(this, connections, true, true);
		}
	}

	@AnyLogicInternalCodegenAPI
	private static void initSetup(){
	}

	@AnyLogicInternalCodegenAPI
	private static final long serialVersionUID = 2461265191724715626L;

	@AnyLogicInternalCodegenAPI
	private static short modelFlags = 0;
}
