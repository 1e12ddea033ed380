package com.xj.anylogic.libraries.roadtraffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CarTest {
	private static final double INF = Double.POSITIVE_INFINITY;

	/** A started network over one 100 m road (1000 px at 10 px a meter) with the given lanes. */
	private static RoadNetwork<Car> network(TrafficModel model, int lanes) {
		model.line("road", 0, 100, 1000, 0, lanes);
		return model.network();
	}

	private static Road road(RoadNetwork<Car> network) {
		return network.roads.get(0);
	}

	@Test
	void setSpeedMovesTheCarAndStopHoldsIt() {
		TrafficModel model = new TrafficModel();
		RoadNetwork<Car> network = network(model, 1);
		Car car = TrafficModel.placed(network, road(network), 0, 0);
		car.setSpeed(10);
		model.runFor(2);
		// 10 m/s for 2 s; the front is one car length (4 m) ahead
		assertEquals(20, car.getOffset(false), 1e-9);
		assertEquals(24, car.getOffset(true), 1e-9);
		car.stop();
		model.runFor(3);
		assertFalse(car.isMoving());
		assertEquals(20, car.getOffset(false), 1e-9);
	}

	@Test
	void accelerateToFollowsUniformAccelerationThenKeepsTheTargetSpeed() {
		TrafficModel model = new TrafficModel();
		RoadNetwork<Car> network = network(model, 1);
		Car car = TrafficModel.placed(network, road(network), 0, 0);
		car.setSpeed(10);
		car.accelerateTo(20);
		// default acceleration 5: v = 10 + 5t, x = 10t + 5t^2/2, target reached at (20-10)/5 = 2 s
		model.runFor(1);
		assertTrue(car.isAccelerating());
		assertEquals(15, car.getSpeed(), 1e-9);
		assertEquals(12.5, car.getOffset(false), 1e-9);
		model.runFor(1);
		assertFalse(car.isAccelerating());
		assertEquals(20, car.getSpeed(), 1e-9);
		assertEquals(30, car.getOffset(false), 1e-9);
		model.runFor(1);
		assertEquals(50, car.getOffset(false), 1e-9);
	}

	@Test
	void brakingToAStopBeforeTheLaneEndStopsThereAndDrivesOnFromThere() {
		TrafficModel model = new TrafficModel();
		RoadNetwork<Car> network = network(model, 1);
		Car car = TrafficModel.placed(network, road(network), 0, 30);
		car.setSpeed(10);
		car.accelerateTo(0, -5);
		// v = 10 - 5t, x = 30 + 10t - 5t^2/2: it stops at 40 after 2 s
		model.runFor(1);
		assertEquals(37.5, car.getOffset(false), 1e-9);
		assertEquals(41.5, car.getOffset(true), 1e-9);
		// a car behind at 20 m/s: the gap of 33.5 m is 16 m when the car stops, then closes in 0.8 s
		Car behind = TrafficModel.placed(network, road(network), 0, 0);
		behind.setSpeed(20);
		assertEquals(1.8, behind.timeToCrash(), 1e-9);
		behind.stop();
		model.runFor(3);
		assertFalse(car.isMoving());
		assertEquals(40, car.getOffset(false), 1e-9);
		car.setSpeed(5);
		model.runFor(2);
		assertEquals(50, car.getOffset(false), 1e-9);
	}

	@Test
	void brakingToAStopMidSwitchPausesTheSwitchTillTheCarMovesOn() {
		TrafficModel model = new TrafficModel();
		RoadNetwork<Car> network = network(model, 2);
		Car car = TrafficModel.placed(network, road(network), 0, 30);
		car.setSpeed(10);
		car.switchLanes(true);
		car.accelerateTo(0, -20);
		// it stops after 0.5 s, halfway through the 1 s switch
		model.runFor(2);
		assertTrue(car.isSwitching());
		assertEquals(0.5, car.switchRemainingTime(), 1e-9);
		assertEquals(32.5, car.getOffset(false), 1e-9);
		car.setSpeed(10);
		model.runFor(0.5);
		assertFalse(car.isSwitching());
		assertEquals(road(network).getLane(1), car.getLane(false));
	}

	@Test
	void brakingToAStopAcrossTheEndOfARoadStopsOnTheNextRoad() {
		TrafficModel model = new TrafficModel();
		model.line("first", 0, 100, 500, 0, 1);
		model.line("second", 500, 100, 300, 0, 1);
		RoadNetwork<Car> network = model.network();
		Car car = TrafficModel.placed(network, network.roads.get(0), 0, 45);
		car.setSpeed(10);
		car.accelerateTo(0, -5);
		// the front passes the end of the 50 m road after 1 m, the back after 5 m; it stops 10 m on
		model.runFor(1);
		assertEquals(network.roads.get(1), car.getRoad(false));
		assertEquals(2.5, car.getOffset(false), 1e-9);
		assertEquals(6.5, car.getOffset(true), 1e-9);
		model.runFor(2);
		assertEquals(5, car.getOffset(false), 1e-9);
		assertEquals(9, car.getOffset(true), 1e-9);
	}

	@Test
	void switchLanesMovesTheCarToTheNeighbourLaneAfterTheSwitchTime() {
		TrafficModel model = new TrafficModel();
		RoadNetwork<Car> network = network(model, 2);
		Road road = road(network);
		Car car = TrafficModel.placed(network, road, 0, 0);
		car.setSpeed(10);
		car.switchLanes(true);
		// the network's switch time is 1 s
		model.runFor(0.5);
		assertTrue(car.isSwitching());
		assertEquals(0.5, car.switchRemainingTime(), 1e-9);
		model.runFor(0.5);
		assertFalse(car.isSwitching());
		assertEquals(road.getLane(1), car.getLane(false));
		assertEquals(road.getLane(1), car.getLane(true));
		assertEquals(10, car.getOffset(false), 1e-9);
		// the lane on the other side of lane 0 is missing
		Car other = TrafficModel.placed(network, road, 0, 50);
		RuntimeException e = assertThrows(RuntimeException.class, () -> other.switchLanes(false));
		assertTrue(e.getMessage().contains("no lane on the left"), e.getMessage());
	}

	@Test
	void aFasterCarBehindCrashesIntoTheCarInFront() {
		TrafficModel model = new TrafficModel();
		RoadNetwork<Car> network = network(model, 1);
		Car behind = TrafficModel.placed(network, road(network), 0, 0);
		Car ahead = TrafficModel.placed(network, road(network), 0, 20);
		behind.setSpeed(15);
		ahead.setSpeed(10);
		// gap 20 - 4 = 16 m closed at 15 - 10 = 5 m/s: they touch at 3.2 s
		assertEquals(3.2, behind.timeToCrash(), 1e-9);
		assertEquals(ahead, behind.carToCrashInto());
		model.runFor(3.1);
		RuntimeException e = assertThrows(RuntimeException.class, () -> model.runFor(0.2));
		assertTrue(e.getMessage().contains("crashed into another car"), e.getMessage());
		assertEquals(3.2, model.engine.time(), 1e-9);
	}

	@Test
	void setLengthOnTheRoadIsAnError() {
		TrafficModel model = new TrafficModel();
		RoadNetwork<Car> network = network(model, 1);
		Car car = new Car();
		car.setLength(5);
		network.addCar(car, road(network), 0, 0);
		RuntimeException e = assertThrows(RuntimeException.class, () -> car.setLength(6));
		assertTrue(e.getMessage().contains("Cannot set the length"), e.getMessage());
	}

	@Test
	void collisionTimeCoversEachPhaseOfTheMotion() {
		// (distance, own speed, acceleration, target speed, speed, acceleration, target speed of the
		// car in front, cross dimension)
		// neither accelerates: gap / closing speed, minus the cross dimension; no catching up
		assertEquals(4, Car.getCollisionTime(20, 15, 0, 15, 10, 0, 10, 0), 1e-9);
		assertEquals(3, Car.getCollisionTime(20, 15, 0, 15, 10, 0, 10, 5), 1e-9);
		assertEquals(INF, Car.getCollisionTime(20, 10, 0, 10, 15, 0, 15, 0));
		// own car accelerates 2 from 10 towards 30 behind a car at 10: 20 = t^2 while accelerating
		assertEquals(Math.sqrt(20), Car.getCollisionTime(20, 10, 2, 30, 10, 0, 10, 0), 1e-9);
		// it stops accelerating at 12 after 1 s, 11 m done: the 19 m gap closes at 2 m/s
		assertEquals(10.5, Car.getCollisionTime(20, 10, 2, 12, 10, 0, 10, 0), 1e-9);
		// it brakes 2 from 10 to 0 behind a car at 5: the gap 20 - 5t + t^2 stays above 0 till it stops
		assertEquals(INF, Car.getCollisionTime(20, 10, -2, 0, 5, 0, 5, 0));
		// car in front at 10 accelerates 2 towards 30, own car at 20: t^2 - 10t + 20 = 0 has roots
		// 5 -+ sqrt(5), the smaller one is taken
		assertEquals(5 - Math.sqrt(5), Car.getCollisionTime(20, 20, 0, 20, 10, 2, 30, 0), 1e-9);
		// car in front accelerates 5 from 10 to 15 in 1 s (12.5 m) while own car at 20 covers 20 m:
		// the 12.5 m gap then closes at 5 m/s
		assertEquals(3.5, Car.getCollisionTime(20, 20, 0, 20, 10, 5, 15, 0), 1e-9);
		// ... but if it goes on to 25 it ends faster than the own car and gets away
		assertEquals(INF, Car.getCollisionTime(20, 20, 0, 20, 10, 5, 25, 0));
		// both accelerate 2, own car 15 -> 25 (5 s), car in front 10 -> 30 (10 s): the gap 20 - 5t
		// closes at 4 s, while both still accelerate (the quadratic's linear case)
		assertEquals(4, Car.getCollisionTime(20, 15, 2, 25, 10, 2, 30, 0), 1e-9);
	}
}
