package com.xj.anylogic.libraries.roadtraffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeArc;
import com.xj.anylogic.engine.presentation.ShapeLine;
import org.junit.jupiter.api.Test;

class CarMoveToTest {
	// The example's roads: the main road is 150 m with two lanes; the branch, a quarter circle of
	// radius 40 m (20π m long, one lane, speed limit 40 / 2 = 20), starts at the end of its right
	// lane 1. straightOn() adds the 50 m two-lane road straight on.
	private final TrafficModel model = new TrafficModel();
	private final ShapeLine mainRoad = model.line("mainRoad", 50, 200, 1500, 0, 2);
	private final ShapeArc branch = model.arc("branch", 1550, 615, 400, -Math.PI / 2, Math.PI / 2, 1);
	private RoadNetwork<Car> network;
	private CarMoveTo<Car> carMoveTo;
	private CarDispose<Car> carDispose;
	/** What onExit saw of the car leaving CarMoveTo. */
	private boolean lost;
	private Lane lane;
	private double front = Double.NaN, speed = Double.NaN;

	private ShapeLine straightOn;

	private ShapeLine straightOn() {
		return straightOn = model.line("straightOn", 1550, 200, 500, 0, 2);
	}

	/**
	 * Joins, as the example does, a CarSource that puts one car (speeding factor 1) on the main
	 * road's lane at the offset, a CarMoveTo to the target and a CarDispose, and injects the car at
	 * time 0. A NaN target offset keeps the default, the road length minus 1.
	 */
	private CarMoveToTest drive(int startLane, double startOffset, Shape target, int laneMode, int targetLane, double targetOffset) {
		if (network == null) {
			network = model.network();
		}
		CarSource<Car> carSource = new CarSource<Car>(model.engine, model.root, null) {
			public Shape road(Car car) {
				return mainRoad;
			}

			public int laneIndex(Car car) {
				return startLane;
			}

			public double offset(Car car, double roadLength) {
				return startOffset;
			}

			public double speedingFactor(Car car) {
				return 1;
			}
		};
		carSource.setParametersToDefaultValues();
		carSource.roadNetwork = network;
		carSource.randomLane = false;
		carSource.arrivalType = 4; // manual: inject() only
		carMoveTo = new CarMoveTo<Car>(model.engine, model.root, null) {
			public Shape targetRoad(Car car) {
				return target;
			}

			public int targetLaneIndex(Car car, Shape road) {
				return targetLane;
			}

			public double targetOffset(Car car, Shape road, double length) {
				return Double.isNaN(targetOffset) ? super.targetOffset(car, road, length) : targetOffset;
			}

			public void onExit(Car car, boolean lost) {
				CarMoveToTest.this.lost = lost;
				lane = car.getLane(true);
				front = car.getOffset(true);
				speed = car.getSpeed();
			}
		};
		carMoveTo.setParametersToDefaultValues();
		carMoveTo.targetLaneMode = laneMode;
		carDispose = new CarDispose<Car>(model.engine, model.root, null);
		carDispose.setParametersToDefaultValues();
		carSource.out.connect(carMoveTo.in);
		carMoveTo.out.connect(carDispose.in);
		TrafficModel.start(carSource);
		TrafficModel.start(carMoveTo);
		TrafficModel.start(carDispose);
		carSource.inject();
		model.runFor(0);
		return this;
	}

	private Road road(Shape shape) {
		return network.getRoad(shape);
	}

	@Test
	void carOnLeftLaneOfMainRoadReachesBranchAndStopsAtTarget() {
		straightOn();
		drive(0, 0, branch, CarMoveTo.TARGET_LANE_NOT_SET, 0, Double.NaN);
		model.runFor(20);

		// Only the main road's right lane leads on to the branch, so the car has switched lanes.
		assertFalse(lost);
		assertSame(road(branch).getLane(0), lane);
		assertEquals(road(branch).getLength() - 1, front, 1e-6);
		assertEquals(0, speed);
		assertEquals(1, carMoveTo.out.count());
		assertEquals(0, network.getNCars());
	}

	@Test
	void targetLaneModesChooseTheLaneTheCarEndsIn() {
		// Not set: the car from the left lane may stay in it; targetLaneIndex (1) is not read.
		CarMoveToTest free = new CarMoveToTest();
		free.drive(0, 0, free.straightOn(), CarMoveTo.TARGET_LANE_NOT_SET, 1, Double.NaN).model.runFor(20);
		assertSame(free.road(free.straightOn).getLane(0), free.lane);
		// Rightmost: the last of the two lanes, 1. Without stopAtTarget the car leaves at its
		// speed, 30.
		CarMoveToTest rightmost = new CarMoveToTest();
		rightmost.drive(0, 0, rightmost.straightOn(), CarMoveTo.TARGET_LANE_RIGHTMOST, 0, 20).carMoveTo.stopAtTarget = false;
		rightmost.model.runFor(20);
		assertSame(rightmost.road(rightmost.straightOn).getLane(1), rightmost.lane);
		assertEquals(20, rightmost.front, 1e-6);
		assertEquals(30, rightmost.speed);
		// Given: lane 0, reached from the right lane.
		CarMoveToTest given = new CarMoveToTest();
		given.drive(1, 0, given.straightOn(), CarMoveTo.TARGET_LANE_GIVEN, 0, Double.NaN).model.runFor(20);
		assertSame(given.road(given.straightOn).getLane(0), given.lane);
	}

	@Test
	void carThatCanNoLongerReachTargetLeavesLostAndUnstopped() {
		// No road straight on: the main road's left lane ends there. The lane alert is 50 m before
		// the end of the main road, and the driver gives up control before it, so the car stays in
		// the left lane at 30 m/s (speed limit 30 times speeding factor 1).
		network = model.network();
		network.laneAlertDistance = 50;
		drive(0, 0, branch, CarMoveTo.TARGET_LANE_NOT_SET, 0, Double.NaN);
		network.getCars().iterator().next().getDriver().giveUpControl();
		model.runFor(10);

		assertTrue(lost);
		assertSame(road(mainRoad).getLane(0), lane);
		assertEquals(150, front, 1e-6);
		assertEquals(30, speed);
		assertEquals(1, carMoveTo.out.count());
		assertEquals(0, network.getNCars());
	}

	private String errorOf(Shape target, int laneMode, int targetLane, double targetOffset) {
		return assertThrows(RuntimeException.class, () -> drive(0, 0, target, laneMode, targetLane, targetOffset)).getMessage();
	}

	@Test
	void badTargetsAreReported() {
		assertTrue(errorOf(null, 0, 0, Double.NaN).startsWith("The target road is not specified"));
		ShapeLine elsewhere = new ShapeLine();
		elsewhere.setName("elsewhere");
		assertTrue(new CarMoveToTest().errorOf(elsewhere, 0, 0, Double.NaN).startsWith("There is no such road: elsewhere"));
		// straightOn has lanes 0 and 1, and is 50 m long.
		CarMoveToTest t = new CarMoveToTest();
		assertTrue(t.errorOf(t.straightOn(), CarMoveTo.TARGET_LANE_GIVEN, 2, Double.NaN).startsWith("Incorrect target lane index: 2"));
		t = new CarMoveToTest();
		assertTrue(t.errorOf(t.straightOn(), 0, 0, -1).startsWith("The target offset must be > 0"));
		t = new CarMoveToTest();
		assertTrue(t.errorOf(t.straightOn(), 0, 0, 50).startsWith("The target offset must be < target road length"));
	}
}
