package com.xj.anylogic.libraries.roadtraffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeArc;
import com.xj.anylogic.engine.presentation.ShapeLine;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class StandardDriverTest {
	private final TrafficModel model = new TrafficModel();
	private RoadNetwork<Car> network;
	private CarSource<Car> carSource;
	/** Lane, offset and speeding factor of the next car injected, and the cars made. */
	private int lane;
	private double offset, factor;
	private final List<Car> made = new ArrayList<>();
	private final List<Car> arrived = new ArrayList<>();

	/**
	 * Joins, as the example does, a CarSource on the road, a CarMoveTo to the target (its default
	 * offset, the road length minus 1) and a CarDispose. Speed limits are 30 on lines.
	 */
	private void join(Shape road, Shape target) {
		network = model.network();
		carSource = new CarSource<Car>(model.engine, model.root, null) {
			public Shape road(Car car) {
				return road;
			}

			public int laneIndex(Car car) {
				return lane;
			}

			public double offset(Car car, double roadLength) {
				return offset;
			}

			public double speedingFactor(Car car) {
				return factor;
			}

			public Car newCar() {
				Car car = new Car();
				made.add(car);
				return car;
			}
		};
		carSource.setParametersToDefaultValues();
		carSource.roadNetwork = network;
		carSource.randomLane = false;
		carSource.arrivalType = 4; // manual: inject() only
		CarMoveTo<Car> carMoveTo = new CarMoveTo<Car>(model.engine, model.root, null) {
			public Shape targetRoad(Car car) {
				return target;
			}

			public void onExit(Car car, boolean lost) {
				arrived.add(car);
			}
		};
		carMoveTo.setParametersToDefaultValues();
		CarDispose<Car> carDispose = new CarDispose<Car>(model.engine, model.root, null);
		carDispose.setParametersToDefaultValues();
		carSource.out.connect(carMoveTo.in);
		carMoveTo.out.connect(carDispose.in);
		TrafficModel.start(carSource);
		TrafficModel.start(carMoveTo);
		TrafficModel.start(carDispose);
	}

	/** Injects a car now and lets CarMoveTo hand it to its driver. */
	private Car inject(int lane, double offset, double factor) {
		this.lane = lane;
		this.offset = offset;
		this.factor = factor;
		carSource.inject();
		model.runFor(0);
		return made.get(made.size() - 1);
	}

	private static StandardDriver driver(Car car) {
		return (StandardDriver) car.getDriver();
	}

	/** A one-lane road 1000 m long. */
	private ShapeLine longRoad() {
		return model.line("road", 0, 100, 10000, 0, 1);
	}

	@Test
	void fasterCarFollowsSlowerOneAtTheNetworksDistance() {
		ShapeLine road = longRoad();
		join(road, road);
		Car slow = inject(0, 0, 0.5); // 30 * 0.5 = 15 m/s
		model.runFor(5);
		Car fast = inject(0, 0, 1); // 30 m/s, 71 m behind
		model.runFor(35);

		// At 15 m/s the network keeps a gap between minDistance 15 / 2 + 1 = 8.5 and maxDistance
		// 8.5 * 1.5 = 12.75; a crash would have stopped the run with an error.
		double gap = slow.getOffset(false) - fast.getOffset(true);
		assertEquals(15, fast.getSpeed());
		assertTrue(8.5 < gap && gap < 12.75, "gap " + gap);
	}

	@Test
	void carBehindGivesWayToSwitchingCar() {
		// The example's fork: only the main road's right lane 1 leads to the branch.
		ShapeLine mainRoad = model.line("mainRoad", 50, 200, 1500, 0, 2);
		model.line("straightOn", 1550, 200, 500, 0, 2);
		ShapeArc branch = model.arc("branch", 1550, 615, 400, -Math.PI / 2, Math.PI / 2, 1);
		join(mainRoad, branch);
		// The car behind comes first, so its driver is in control when asked to give way. Its
		// front is at 19 m, 1 m behind the other car's back.
		Car behind = inject(1, 15, 1);
		Car switching = inject(0, 20, 1);

		// The switching car's alert asks for lane 1 within 130 m of its start 20 (150 - 20), so
		// 126 m ahead of its front it is slowed to speedLimitBeforeSwitchTable(126) = 10 + 26 /
		// 100 * 15 = 13.9. The gap behind, 1 m, is below gapSwitchOK 1.5, so the car behind is
		// asked to give way at 13.9 + (1 - 1.5) / 0.5 = 12.9, clamped to 0.9 * 13.9 = 12.51.
		assertEquals(13.9, switching.getSpeed(), 1e-9);
		assertEquals(12.51, behind.getSpeed(), 1e-9);
		assertTrue(driver(behind).finishGivingWay.isActive());
		assertFalse(switching.isSwitching());
		// The switch is tried again once the gap has grown by 0.5 m: 0.5 / (13.9 - 12.51) s.
		model.runFor(0.5 / 1.39 + 1e-3);
		assertTrue(switching.isSwitching());

		model.runFor(20);
		assertEquals(List.of(switching, behind), arrived);
	}

	@Test
	void carKeepsItsSpeedWhileItsDriverHasGivenUpControl() {
		ShapeLine road = longRoad();
		join(road, road);
		Car car = inject(0, 0, 0.5);
		StandardDriver driver = driver(car);
		// In control, the driver puts its own speed, 30 * 0.5 = 15, back at once.
		car.setSpeed(5);
		assertEquals(15, car.getSpeed());

		driver.giveUpControl();
		car.setSpeed(5);
		double front = car.getOffset(true);
		model.runFor(2);
		assertEquals(5, car.getSpeed());
		assertEquals(front + 10, car.getOffset(true), 1e-9);
		car.stop();
		model.runFor(2);
		assertEquals(front + 10, car.getOffset(true), 1e-9);

		driver.resumeControl();
		assertEquals(15, car.getSpeed());
	}

	@Test
	void speedAdviceGivenTheCarInFront() {
		ShapeLine road = longRoad();
		ShapeLine other = model.line("other", 0, 300, 10000, 0, 1);
		join(road, road);
		Car car = inject(0, 0, 1); // its own speed 30
		StandardDriver driver = driver(car);
		// A car in front at 10 m/s, on another road so that only the advice given here counts:
		// minDistance(10) = 6, maxDistance(10) = 9, their middle 7.5.
		Car front = TrafficModel.placed(network, network.getRoad(other), 0, 0);
		front.setSpeed(10);

		// Within (6, 9): follow at 10, with no crash check pending.
		driver.updateCarsInFront(front, 7, null, Double.POSITIVE_INFINITY);
		assertEquals(10, car.getSpeed());
		assertFalse(driver.checkCrash.isActive());
		// At 5 <= 6: back off to 0.8 * 10, and check again when the gap is 7.5: 2.5 / (10 - 8) s.
		driver.updateCarsInFront(front, 5, null, Double.POSITIVE_INFINITY);
		assertEquals(8, car.getSpeed());
		assertEquals(1.25, driver.checkCrash.getRest(), 1e-9);
		// At 15 >= 9: catch up at (maxSpeed(15) + minSpeed(15)) / 2 = (28 + 18) / 2, and check when
		// the gap is minDistance(23) = 12.5: 2.5 / (23 - 10) s.
		driver.updateCarsInFront(front, 15, null, Double.POSITIVE_INFINITY);
		assertEquals(23, car.getSpeed());
		assertEquals(2.5 / 13, driver.checkCrash.getRest(), 1e-9);
		// No car in front: the driver's own speed; the switching cap comes over every rule.
		driver.speedLimitWhileSwitching = 7;
		driver.updateCarsInFront(null, Double.POSITIVE_INFINITY, null, Double.POSITIVE_INFINITY);
		assertEquals(7, car.getSpeed());
		assertFalse(driver.checkCrash.isActive());
		driver.speedLimitWhileSwitching = Double.POSITIVE_INFINITY;
		driver.updateCarsInFront(null, Double.POSITIVE_INFINITY, null, Double.POSITIVE_INFINITY);
		assertEquals(30, car.getSpeed());
		// Giving way, the car does not speed up again.
		driver.giveWay(front, 12, 1);
		driver.updateCarsInFront(null, Double.POSITIVE_INFINITY, null, Double.POSITIVE_INFINITY);
		assertEquals(12, car.getSpeed());

		// The speed cap before a switch falls linearly between the table's distances, and is 100
		// beyond them.
		assertEquals(0.1 + 45.0 / 95 * 9.9, StandardDriver.speedLimitBeforeSwitchTable(50), 1e-9);
		assertEquals(37.5, StandardDriver.speedLimitBeforeSwitchTable(250), 1e-9);
		assertEquals(100, StandardDriver.speedLimitBeforeSwitchTable(400));
	}
}
