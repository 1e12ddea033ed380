/*
 * Checks how a road network turns the line and arc shapes in the model's group into roads and
 * lanes. It covers lane counts from the line width, lengths in meters at 10 px a meter, and speed
 * limits on straights and curves. It also covers lane links within a 3 px tolerance, the reversal
 * of roads drawn against the flow, and fork and merge points found by walking along neighbouring
 * lanes. The remaining tests cover lane markings, errors for shapes that cannot be roads,
 * rebuilding from a new group only while no cars are on it, and the network's distance, speed,
 * unit and time formulas.
 */
package com.xj.anylogic.libraries.roadtraffic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeArc;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapeOval;
import java.util.List;
import org.junit.jupiter.api.Test;

class RoadNetworkTest {
	@Test
	void linesMeetingEndToStartLinkTheirLanes() {
		TrafficModel model = new TrafficModel();
		ShapeLine first = model.line("first", 0, 100, 500, 0, 2);
		ShapeLine second = model.line("second", 500, 100, 300, 0, 2);
		RoadNetwork<Car> network = model.network();

		Road a = network.getRoad(first);
		Road b = network.getRoad(second);
		assertEquals(2, a.getNLanes());
		assertEquals(50, a.getLength(), 1e-9);
		// Each lane links to the lane with the same index on the next road.
		assertArrayEquals(new Lane[] { b.getLane(0) }, a.getLane(0).nextLanes());
		assertArrayEquals(new Lane[] { b.getLane(1) }, a.getLane(1).nextLanes());
		assertArrayEquals(new Lane[] { a.getLane(1) }, b.getLane(1).previousLanes());
		assertArrayEquals(new Road[] { b }, a.nextRoads());
		// seen from b: its start joins a's end
		assertTrue(b.getLane(0).isConnectedTo(true, a.getLane(0), false));
	}

	@Test
	void roadsAndLanesComeFromLineAndArcShapes() {
		TrafficModel model = new TrafficModel();
		ShapeLine wide = model.line("wide", 0, 0, 300, 400, 3);
		ShapeLine narrow = model.line("narrow", 0, 600, 500, 0, 1);
		narrow.setLineWidth(40); // 40 / 30 px rounds to 1 lane
		ShapeArc curve = model.arc("curve", 1000, 1000, 400, 0, Math.PI / 2, 2);
		ShapeArc wideCurve = model.arc("wideCurve", 3000, 1000, 1000, 0, -Math.PI / 2, 1);
		RoadNetwork<Car> network = model.network();

		Road w = network.getRoad(wide);
		assertEquals(3, w.getNLanes());
		assertEquals(50, w.getLength(), 1e-9); // hypot(300, 400) = 500 px at 10 px/m
		assertEquals(30, w.getSpeedLimit()); // defaultSpeedLimit
		assertEquals(1, network.getRoad(narrow).getNLanes());
		Road c = network.getRoad(curve);
		assertEquals(2, c.getNLanes());
		assertEquals(20 * Math.PI, c.getLength(), 1e-9); // radius 40 m, a quarter turn
		assertEquals(20, c.getSpeedLimit()); // maxSpeedOnCurves(40 m) = 20 < 30
		// A negative sweep is flipped: the arc keeps its points and gets a positive length.
		assertEquals(Math.PI / 2, wideCurve.getAngle());
		assertEquals(-Math.PI / 2, wideCurve.getAngleStart());
		// Radius 1000 px is 100 m, so the quarter turn is 2 * pi * 100 / 4 = 50 * pi m.
		assertEquals(50 * Math.PI, network.getRoad(wideCurve).getLength(), 1e-9);
		assertEquals(30, network.getRoad(wideCurve).getSpeedLimit()); // min(30, 100 m / 2)
	}

	@Test
	void lanesLinkOnlyWithinConnectionTolerance() {
		TrafficModel model = new TrafficModel();
		ShapeLine a = model.line("a", 0, 100, 500, 0, 1);
		ShapeLine near = model.line("near", 502, 100, 500, 0, 1); // 2 px <= 3 px
		ShapeLine c = model.line("c", 0, 300, 500, 0, 1);
		ShapeLine far = model.line("far", 504, 300, 500, 0, 1); // 4 px > 3 px
		RoadNetwork<Car> network = model.network();

		assertArrayEquals(new Road[] { network.getRoad(near) }, network.getRoad(a).nextRoads());
		// far starts 4 px from c's end, so c gets no next road.
		assertEquals(0, network.getRoad(c).nextRoads().length);
		// The link is missing from far's side too, not only from c's.
		assertEquals(0, network.getRoad(far).getLane(0).previousLanes().length);
	}

	@Test
	void roadDrawnBackwardsIsReversedWhenLinked() {
		TrafficModel model = new TrafficModel();
		ShapeLine first = model.line("first", 0, 100, 500, 0, 2);
		ShapeLine back = model.line("back", 1000, 100, -500, 0, 2); // ends where first ends
		RoadNetwork<Car> network = model.network();

		Road a = network.getRoad(first);
		Road b = network.getRoad(back);
		// back is drawn from x 1000 towards x 500, against the flow that leads on from first, so
		// it is marked reversed while first keeps its drawn direction.
		assertFalse(b.getDirection());
		assertTrue(a.getDirection());
		assertArrayEquals(new Lane[] { b.getLane(0) }, a.getLane(0).nextLanes());
		// Reversed lane 0 starts where first's lane 0 ends: (500, 100 - 15) and runs to x 1000.
		assertEquals(500, b.getLane(0).offsetToX(0), 1e-9);
		// 85 is 100 minus half of a 30 px lane width, the centre of lane 0 on a two-lane road
		// centred on y 100.
		assertEquals(85, b.getLane(0).offsetToY(0), 1e-9);
		// At 50 m, its full length, the reversed lane reaches x 1000, the point where the line was
		// drawn from.
		assertEquals(1000, b.getLane(0).offsetToX(50), 1e-9);
	}

	@Test
	void forksAndMergesAreFound() {
		TrafficModel model = new TrafficModel();
		ShapeLine a = model.line("a", 0, 100, 500, 0, 1);
		ShapeLine b = model.line("b", 180, 340, 320, -240, 1); // 40 m, joins a's end from below
		ShapeLine c = model.line("c", 500, 100, 500, 0, 1);
		ShapeLine d = model.line("d", 1000, 100, 500, 0, 1);
		ShapeLine e = model.line("e", 1000, 100, 400, 300, 1); // 50 m, leaves c's end downwards
		RoadNetwork<Car> network = model.network();

		Lane la = network.getRoad(a).getLane(0), lb = network.getRoad(b).getLane(0), lc = network.getRoad(c).getLane(0);
		Lane ld = network.getRoad(d).getLane(0), le = network.getRoad(e).getLane(0);
		assertArrayEquals(new Lane[] { la, lb }, lc.previousLanes());
		assertArrayEquals(new Lane[] { ld, le }, lc.nextLanes());
		// Walking back from the ends 1 m a step, a and b are 0.7 lane width (21 px) apart 4 m
		// before the end: a at 46 m; delta = (40 - 1) - (50 - 1).
		assertCommand(la.getMerges(), 46, lb, -10);
		// Seen from b the same merge lies at 46 - 10 = 36 m, and the delta changes sign: a's
		// offset is b's plus 10.
		assertCommand(lb.getMerges(), 36, la, 10);
		// Walking on from the start, d and e are 21 px apart 4 m after it.
		assertCommand(ld.getForks(), 4, le, 0);
		// d and e are both 50 m and fork from the start, so the offsets on both lanes agree and
		// the delta is 0.
		assertCommand(le.getForks(), 4, ld, 0);
		// A merge alone gives no fork entry, and a fork alone gives no merge entry.
		assertEquals(0, la.getForks().length);
		assertEquals(0, ld.getMerges().length);
	}

	/**
	 * Expects exactly one fork or merge command and checks where it applies, which lane it pairs
	 * with and the offset difference between the two lanes.
	 */
	private static void assertCommand(Lane.Command[] commands, double position, Lane lane, double delta) {
		assertEquals(1, commands.length);
		assertEquals(position, commands[0].position, 1e-9);
		assertSame(lane, commands[0].lane);
		assertEquals(delta, commands[0].delta, 1e-9);
	}

	@Test
	void markingsAreDrawnBetweenLanes() {
		TrafficModel model = new TrafficModel();
		model.line("three", 0, 100, 500, 0, 3);
		model.line("one", 0, 300, 500, 0, 1);
		model.arc("two", 1000, 1000, 400, 0, Math.PI / 2, 2);
		model.network();

		// 3 roads, 2 + 0 + 1 markings and the network's drawing shape.
		List<Shape> shapes = model.roads.getShapes();
		assertEquals(7, shapes.size());
		// The markings come after all three roads in the group: indexes 3 and 4 are the two lines
		// between the three lanes of "three".
		ShapeLine upper = (ShapeLine) shapes.get(3), lower = (ShapeLine) shapes.get(4);
		assertEquals(85, upper.getY(), 1e-9); // halfway between lanes 0 and 1: 100 - 15
		assertEquals(115, lower.getY(), 1e-9);
		assertEquals(500, upper.getDx(), 1e-9);
		assertEquals(400, ((ShapeArc) shapes.get(5)).getRadiusX(), 1e-9); // 2 lanes: on the centre line

		TrafficModel plain = new TrafficModel();
		plain.line("three", 0, 100, 500, 0, 3);
		// Building the network with its constructor lets drawMarking be turned off before start;
		// the group then holds only the road and the network's drawing shape.
		RoadNetwork<Car> network = plain.network(new RoadNetwork<Car>(plain.engine, plain.root, null));
		network.drawMarking = false;
		TrafficModel.start(network);
		assertEquals(2, plain.roads.getShapes().size());
	}

	@Test
	void shapesThatCannotBeRoadsAreErrors() {
		TrafficModel oval = new TrafficModel();
		oval.roads.add(new ShapeOval());
		// An oval is neither a line nor an arc, so building the network throws.
		assertError("The shape of the road must be either a line or an arc", oval);

		TrafficModel ellipse = new TrafficModel();
		// An arc whose two radii differ by 1 px describes an ellipse, not a circle, and is
		// refused.
		ellipse.roads.add(new ShapeArc() {
			private static final long serialVersionUID = 1L;

			@Override
			public double getRadiusY() {
				return getRadiusX() + 1;
			}
		});
		assertError("The arc must have one radius", ellipse);

		// A half circle of radius 15 px from lane 0's end back into lane 1's end: lane 1 would be
		// driven both ways.
		TrafficModel uTurn = new TrafficModel();
		uTurn.line("road", 0, 100, 500, 0, 2);
		uTurn.arc("uTurn", 500, 100, 15, -Math.PI / 2, Math.PI, 1);
		assertError("Lane direction conflict: lane uTurn[0] and road[1]", uTurn);
	}

	/**
	 * Expects building the network to throw with a message that contains the given text.
	 */
	private static void assertError(String message, TrafficModel model) {
		RuntimeException e = assertThrows(RuntimeException.class, model::network);
		assertTrue(e.getMessage().contains(message), e.getMessage());
	}

	@Test
	void newShapesRebuildOnlyAnEmptyNetwork() {
		TrafficModel model = new TrafficModel();
		ShapeLine a = model.line("a", 0, 100, 500, 0, 1);
		RoadNetwork<Car> network = model.network();
		ShapeGroup next = new ShapeGroup(model.root);
		ShapeLine b = model.line("b", 0, 300, 500, 0, 2);
		next.add(b);

		network.set_roadNetworkShapes(next);
		// After rebuilding from the new group, the old shape maps to no road.
		assertNull(network.getRoad(a));
		assertEquals(2, network.getRoad(b).getNLanes());
		assertEquals(List.of(a), model.roads.getShapes()); // the drawing shape moved to the new group
		assertEquals(3, next.getShapes().size()); // b, its marking, the drawing shape

		TrafficModel.placed(network, network.getRoad(b), 0, 10);
		// Once a car is on the network it cannot be rebuilt; the call throws and the existing
		// roads stay mapped.
		RuntimeException e = assertThrows(RuntimeException.class, () -> network.set_roadNetworkShapes(model.roads));
		assertTrue(e.getMessage().contains("Cannot reconfure the road network while it contains cars"));
		assertNotNull(network.getRoad(b));
	}

	@Test
	void distancesAndSpeedsFollowTheNetworkFormulas() {
		TrafficModel model = new TrafficModel();
		// With no road shapes the network still gives its formulas, which take no road (null).
		RoadNetwork<Car> network = model.network();
		assertEquals(11, network.minDistance(20, null), 1e-9); // 20 / 2 + 1
		assertEquals(20, network.maxSpeed(11, null), 1e-9); // (11 - 1) * 2
		assertEquals(16.5, network.maxDistance(20, null), 1e-9); // 11 * 1.5
		assertEquals(20, network.minSpeed(16.5, null), 1e-9); // (16.5 / 1.5 - 1) * 2
		// 60 / 2 = 30, equal to the default speed limit, the same rule that gives 20 for a 40 m
		// radius.
		assertEquals(30, network.maxSpeedOnCurves(60), 1e-9);
		assertEquals(3.5, network.pxToMeters(35), 1e-9); // 10 px a meter
		assertEquals(35, network.metersToPx(3.5), 1e-9);
		// secondsToTime and timeToSeconds scale by second(), so each undoes the other.
		assertEquals(2 * network.second(), network.secondsToTime(2), 1e-9);
		assertEquals(2, network.timeToSeconds(2 * network.second()), 1e-9);
	}
}
