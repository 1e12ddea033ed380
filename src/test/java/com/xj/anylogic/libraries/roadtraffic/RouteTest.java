package com.xj.anylogic.libraries.roadtraffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Over the example's fork: a 150 m two-lane main road, then a 50 m two-lane road straight on
 * and a one-lane quarter circle of radius 40 m that leaves from the right lane (1).
 */
class RouteTest {
	private final TrafficModel model = new TrafficModel();
	private final RoadNetwork<Car> network = fork();
	private final Road main = network.roads.get(0), straightOn = network.roads.get(1), branch = network.roads.get(2);

	private RoadNetwork<Car> fork() {
		model.line("mainRoad", 50, 200, 1500, 0, 2);
		model.line("straightOn", 1550, 200, 500, 0, 2);
		model.arc("branch", 1550, 615, 400, -Math.PI / 2, Math.PI / 2, 1);
		return model.network();
	}

	@Test
	void routeFollowsRoadsAndIsCachedPer5Meters() {
		Route route = network.getOrCreateRoute(main, 13.7, branch, 30, -1);
		assertEquals(10, route.getStartOffset()); // 13.7 rounded down to a multiple of 5
		assertEquals(2, route.getItemCount());
		assertSame(main, route.getItem(0).road);
		assertSame(branch, route.getItem(1).road);
		assertLanes(route.getItem(0), 1, 1); // only the right lane leads to the branch
		assertSame(route, network.getOrCreateRoute(main, 10, branch, 30, -1));
		assertNotSame(route, network.getOrCreateRoute(main, 15, branch, 30, -1));
		assertNotSame(route, network.getOrCreateRoute(main, 10, straightOn, 30, -1));

		// The end ahead on the same road needs no search; no way leads back to the main road.
		assertEquals(1, network.getOrCreateRoute(main, 20, main, 100, -1).getItemCount());
		RuntimeException e = assertThrows(RuntimeException.class, () -> network.getOrCreateRoute(straightOn, 0, main, 10, -1));
		assertTrue(e.getMessage().contains("There is no route from straightOn, offset 0.0 to mainRoad, offset 10.0"), e.getMessage());
	}

	@Test
	void endLanePinsTheLastRoadAndIsAlertedBackAcrossRoads() {
		// Either lane goes straight on, so no alert.
		Route free = network.getOrCreateRoute(main, 10, straightOn, 30, -1);
		assertAlerts(free.getItem(0));
		assertAlerts(free.getItem(1));
		// The 500 m alert before 40 m on straightOn is split: 40 m on it from 0, the rest clipped
		// to the start at 10 m on main, so 140 + 40 m.
		Route pinned = network.getOrCreateRoute(main, 10, straightOn, 40, 1);
		assertLanes(pinned.getItem(1), 1, 1);
		assertAlerts(pinned.getItem(1), 0, 40, 1, 1);
		assertAlerts(pinned.getItem(0), 10, 180, 1, 1);
	}

	@Test
	void carOnTheLeftLaneGetsALaneAlert() {
		Car left = TrafficModel.placed(network, main, 0, 10);
		Car right = TrafficModel.placed(network, main, 1, 10);
		for (Car car : new Car[] { left, right }) {
			car.setSpeed(10);
			car.setRoute(network.getOrCreateRoute(main, car.getOffset(true), branch, 30, -1));
		}
		assertFalse(left.needSwitch(true)); // no alert passed yet
		model.runFor(1);

		assertTrue(left.needSwitch(true));
		assertFalse(left.needSwitch(false));
		// The alert on main runs from the route start (front at 14 m rounded down to 10 m) 140 m to
		// the road's end; after 1 s at 10 m/s the front is at 24 m: 140 - (24 - 10).
		assertEquals(126, left.distanceToSwitch(), 1e-9);
		assertFalse(right.needSwitch(true) || right.needSwitch(false));
		assertEquals(Double.POSITIVE_INFINITY, right.distanceToSwitch());
	}

	private static void assertLanes(Route.RouteItem item, int minLane, int maxLane) {
		assertEquals(minLane, item.minLane);
		assertEquals(maxLane, item.maxLane);
	}

	/** Asserts the item's alerts, given as offset, distance, minLane, maxLane for each. */
	private static void assertAlerts(Route.RouteItem item, double... alerts) {
		assertEquals(alerts.length / 4, item.alerts.length);
		for (int i = 0; i < item.alerts.length; i++) {
			Route.LaneAlert alert = item.alerts[i];
			assertEquals(alerts[4 * i], alert.offset, 1e-9);
			assertEquals(alerts[4 * i + 1], alert.distance, 1e-9);
			assertEquals(alerts[4 * i + 2], alert.minLane);
			assertEquals(alerts[4 * i + 3], alert.maxLane);
		}
	}
}
