package com.xj.anylogic.libraries.roadtraffic;

import static com.xj.anylogic.libraries.roadtraffic.TrafficModel.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import org.junit.jupiter.api.Test;

class LaneTest {
	private final TrafficModel model = new TrafficModel();

	@Test
	void carsAreKeptInOffsetOrder() {
		model.line("road", 0, 100, 500, 0, 1);
		RoadNetwork<Car> network = model.network();
		Road road = network.roads.get(0);
		Lane lane = road.getLane(0);
		Car c30 = TrafficModel.placed(network, road, 0, 30);
		Car c10 = TrafficModel.placed(network, road, 0, 10);
		Car c20 = TrafficModel.placed(network, road, 0, 20);

		assertEquals(List.of(c10, c20, c30), List.of(lane.getCar(0), lane.getCar(1), lane.getCar(2)));
		assertSame(c20, lane.getCarInFrontOf(c10));
		assertNull(lane.getCarInFrontOf(c30));
		assertSame(c10, lane.getCarBehind(c20));
		assertNull(lane.getCarBehind(c10));
		assertSame(c20, lane.getCarInFrontOf(15.0)); // first back beyond 15
		assertSame(c20, lane.getCarBehind(25.0)); // first front (20 + 4) before 25
		assertSame(c20, lane.getCarAt(22));
		assertNull(lane.getCarAt(24)); // the front itself is free
	}

	@Test
	void carOverlappingAnotherIsAnError() {
		model.line("road", 0, 100, 500, 0, 1);
		RoadNetwork<Car> network = model.network();
		Road road = network.roads.get(0);
		TrafficModel.placed(network, road, 0, 10); // 10..14 m

		assertError("The car being added to the lane road[0] overlaps with the car behind it", () -> TrafficModel.placed(network, road, 0, 12));
		// this message starts with the new car itself, so only its middle is matched
		String inFront = assertThrows(RuntimeException.class, () -> TrafficModel.placed(network, road, 0, 8)).getMessage();
		assertTrue(inFront.contains("overlaps with the car in front of it"), inFront);
		TrafficModel.placed(network, road, 0, 14); // touching is allowed
		TrafficModel.placed(network, road, 0, 6);
		assertEquals(3, road.getLane(0).nCars());
	}

	/**
	 * a (50 m) and b (40 m) merge into c, which forks into d and e (50 m each). As the network
	 * finds them: a merges with b from 46 m on (b = a - 10), d forks from e up to 4 m.
	 */
	@Test
	void intervalQueriesSeeCarsOnMergingAndForkingLanes() {
		model.line("a", 0, 100, 500, 0, 1);
		model.line("b", 180, 340, 320, -240, 1);
		model.line("c", 500, 100, 500, 0, 1);
		model.line("d", 1000, 100, 500, 0, 1);
		model.line("e", 1000, 100, 400, 300, 1);
		RoadNetwork<Car> network = model.network();
		Road a = network.roads.get(0), b = network.roads.get(1), d = network.roads.get(3), e = network.roads.get(4);
		Lane la = a.getLane(0), ld = d.getLane(0);

		// On b before the merge (30..34 m = 40..44 m on a): seen once an interval on a reaches 46 m.
		Car onB = TrafficModel.placed(network, b, 0, 30);
		assertTrue(la.isEmpty());
		assertFalse(la.noCarsWithinInterval(40, 47));
		assertEquals(List.of(onB), la.carsWithinInterval(40, 47, null));
		assertTrue(la.noCarsWithinInterval(40, 46));
		// On e past the fork (5..9 m): seen by an interval on d that starts before 4 m.
		TrafficModel.placed(network, e, 0, 5);
		assertFalse(ld.noCarsWithinInterval(3, 10));
		assertTrue(ld.noCarsWithinInterval(4, 10));

		// A car over the shared part is on both lanes, at its offset on each; it leaves both.
		Car merging = TrafficModel.placed(network, b, 0, 35);
		assertEquals(List.of(merging), List.of(la.getCar(0)));
		assertEquals(45, merging.getOffsetOnLane(la), 1e-9);
		Car forking = TrafficModel.placed(network, e, 0, 0);
		assertSame(forking, ld.getFirstCar());
		network.removeCar(forking);
		assertTrue(ld.isEmpty());

		assertError("The end of the interval: 3.0 must be greater than the start: 3.0", () -> ld.noCarsWithinInterval(3, 3));
	}
}
