package com.xj.anylogic.libraries.roadtraffic;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.presentation.ShapeArc;
import com.xj.anylogic.engine.presentation.ShapeDrawMode;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeLine;

/**
 * Does the host's part for the tests, as the example does: an engine, a root agent that owns the
 * blocks, road shapes in one group, and a road network built from them. At the network's defaults
 * a lane is 3 m = 30 px wide and 10 px make a meter.
 */
class TrafficModel {
	final Engine engine = new Engine();
	final Agent root = new Agent(engine, null, null);
	final ShapeGroup roads = new ShapeGroup(root);

	/** A straight road from (x, y) by (dx, dy) pixels with the given number of lanes. */
	ShapeLine line(String name, double x, double y, double dx, double dy, int lanes) {
		ShapeLine line = new ShapeLine();
		line.setName(name);
		line.setPos(x, y);
		line.setDx(dx);
		line.setDy(dy);
		line.setLineWidth(30 * lanes);
		roads.add(line);
		return line;
	}

	/** A circular road around (x, y) from angleStart through angle radians, clockwise on screen. */
	ShapeArc arc(String name, double x, double y, double radius, double angleStart, double angle, int lanes) {
		ShapeArc arc = new ShapeArc();
		arc.setName(name);
		arc.setPos(x, y);
		arc.setRadius(radius);
		arc.setAngleStart(angleStart);
		arc.setAngle(angle);
		arc.setLineWidth(30 * lanes);
		roads.add(arc);
		return arc;
	}

	/** A network at its default parameters over the road shapes, created and started. */
	RoadNetwork<Car> network() {
		return start(network(new RoadNetwork<Car>(engine, root, null)));
	}

	/** Sets the network's defaults and the road shapes; the caller starts it. */
	<N extends RoadNetwork<Car>> N network(N network) {
		network.setParametersToDefaultValues();
		network.roadNetworkShapes = roads;
		return network;
	}

	/** Builds the roads in the 2D+3D draw mode, so the network draws cars through CarPhantom. */
	void in3D() {
		roads.setDrawMode(ShapeDrawMode.SHAPE_DRAW_2D3D);
	}

	static <A extends Agent> A start(A agent) {
		agent.create();
		agent.start();
		return agent;
	}

	void runFor(double seconds) {
		engine.run(engine.time() + seconds);
	}

	/** A driverless car of the default size, put on the lane of the road at the offset. */
	static Car placed(RoadNetwork<Car> network, Road road, int lane, double offset) {
		Car car = new Car();
		network.addCar(car, road, lane, offset);
		return car;
	}

	/** The action raises a model error whose message starts with the given text. */
	static void assertError(String message, Runnable action) {
		RuntimeException e = assertThrows(RuntimeException.class, action::run);
		assertTrue(e.getMessage().startsWith(message), e.getMessage());
	}
}
