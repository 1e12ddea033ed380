package com.xj.anylogic.libraries.roadtraffic;

import static com.xj.anylogic.libraries.roadtraffic.TrafficModel.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.libraries.enterprise.Exit;
import com.xj.anylogic.libraries.enterprise.Source;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class CarEnterTest {
	private final TrafficModel model = new TrafficModel();
	/** 1000 px = 100 m, two lanes. */
	private final ShapeLine shape = model.line("road", 0, 100, 1000, 0, 2);
	private final RoadNetwork<Car> network = model.network();
	private final Road road = network.getRoad(shape);
	/** What the CarEnter's hooks give. */
	private Shape roadShape = shape;
	private int lane;
	private double space = 10;
	/** "lane@time" of each car entering the network, and the cars that came out. */
	private final List<String> log = new ArrayList<>();
	private final List<Car> out = new ArrayList<>();
	/** Plain cars, every 25 s with arrival type 1, as in the example. */
	private final Source<Car> source = new Source<Car>(model.engine, model.root, null) {
		public Car newEntity() {
			return new Car();
		}

		public double interarrivalTime() {
			return 25;
		}
	};

	@Test
	void carsArrivingAtInEnterTheRoadAndGoOut() {
		CarEnter<Car> carEnter = start(carEnter(), Source.INTERARRIVAL_TIME);
		model.runFor(30);
		assertEquals(List.of("0@25.0"), log);
		Car car = out.get(0);
		assertSame(network, car.getRoadNetwork());
		assertSame(road.getLane(0), car.getLane(false));
		assertEquals(0, car.getOffset(false), 0);
		assertEquals(1, carEnter.out.count());
	}

	@Test
	void aBlockedCarWaitsUntilItsLaneFrees() {
		CarEnter<Car> carEnter = start(carEnter(), Source.MANUAL);
		// the first car stays at 0 (it has no driver) and blocks the second
		source.inject(2);
		lane = 1;
		// lane 1 is free, but the car queues behind the one waiting
		source.inject(1);
		assertEquals(2, carEnter.pendingCars.size());
		// the check at 0.5 lets the car on lane 1 in; the one on lane 0 waits through 1.0
		model.runFor(1.2);
		network.removeCar(out.get(0));
		model.runFor(1);
		assertEquals(List.of("0@0.0", "1@0.5", "0@1.5"), log);
		assertEquals(3, out.size());
		assertTrue(carEnter.pendingCars.isEmpty());
		assertFalse(carEnter.check.isActive());
	}

	@Test
	void carsArrivingWhileOneWaitsDoNotPutOffItsRetry() {
		start(carEnter(), Source.MANUAL);
		source.inject(2);
		network.removeCar(out.get(0));
		// a car every 0.4 s queues behind the waiting one; the retry due at 0.5 still comes
		for (int i = 0; i < 3; i++) {
			model.runFor(0.4);
			source.inject(1);
		}
		assertEquals(List.of("0@0.0", "0@0.5"), log);
	}

	@Test
	void randomLaneUsesEveryLane() {
		CarEnter<Car> carEnter = carEnter();
		carEnter.randomLane = true;
		start(carEnter, Source.MANUAL);
		for (int i = 0; i < 20; i++) {
			source.inject(1);
			network.removeCar(out.get(i));
		}
		// uniform_discr(0, 1) for 20 cars: one lane left unused has chance 2^-19
		assertEquals(Set.of('0', '1'), log.stream().map(s -> s.charAt(0)).collect(Collectors.toSet()));
	}

	@Test
	void aCarEntersOnlyWhenItsSpaceInFrontIsFree() {
		// safe space at the road's limit 10 m/s: (maxDistance (10/2+1)*1.5 = 9 + minDistance 6) / 2
		// = 7.5, so with length 4 the lane must be free up to 11.5 (a car touching it counts)
		assertFalse(new CarEnterTest().entersWithACarAt(11.5, true));
		assertTrue(new CarEnterTest().entersWithACarAt(11.6, true));
		// spaceInFront 10: free up to 4 + 10 = 14
		assertFalse(new CarEnterTest().entersWithACarAt(14, false));
		assertTrue(new CarEnterTest().entersWithACarAt(14.1, false));
	}

	@Test
	void errors() {
		CarEnter<Car> carEnter = carEnter();
		carEnter.bufferCapacity = 1;
		carEnter.safeSpaceInFront = false;
		start(carEnter, Source.MANUAL);
		space = -1;
		assertError("Required space in front of the car is < 0: -1.0", () -> source.inject(1));

		roadShape = model.line("other", 0, 500, 1000, 0, 1);
		assertError("There is no such road in the network: other", () -> source.inject(1));

		roadShape = null;
		assertError("The road is not specified", () -> source.inject(1));

		roadShape = shape;
		space = 10;
		source.inject(2);
		assertError("Too many cars accumulated waiting to enter the road network", () -> source.inject(1));

		carEnter.roadNetwork = null;
		assertError("The road network is not specified", () -> source.inject(1));
	}

	/** A CarEnter on the lane given by laneIndex, its hooks reading the fields. */
	private CarEnter<Car> carEnter() {
		CarEnter<Car> carEnter = new CarEnter<Car>(model.engine, model.root, null) {
			public Shape road(Car car) {
				return roadShape;
			}

			public int laneIndex(Car car) {
				return lane;
			}

			public double spaceInFront(Car car) {
				return space;
			}

			public void onExit(Car car) {
				log.add(car.getLane(false).getIndex() + "@" + time());
			}
		};
		carEnter.setParametersToDefaultValues();
		carEnter.roadNetwork = network;
		carEnter.randomLane = false;
		return carEnter;
	}

	/** Joins source → CarEnter → Exit and starts them. */
	private CarEnter<Car> start(CarEnter<Car> carEnter, int arrivalType) {
		Exit<Car> exit = new Exit<Car>(model.engine, model.root, null) {
			public void onExit(Car car) {
				out.add(car);
			}
		};
		source.arrivalType = arrivalType;
		source.out.connect(carEnter.in);
		carEnter.out.connect(exit.in);
		TrafficModel.start(source);
		TrafficModel.start(exit);
		return TrafficModel.start(carEnter);
	}

	/** True if a car arriving at in enters at once with a car placed at the offset on its lane. */
	private boolean entersWithACarAt(double at, boolean safe) {
		road.setSpeedLimit(10);
		TrafficModel.placed(network, road, 0, at);
		CarEnter<Car> carEnter = carEnter();
		carEnter.safeSpaceInFront = safe;
		start(carEnter, Source.MANUAL);
		source.inject(1);
		return carEnter.pendingCars.isEmpty();
	}
}
