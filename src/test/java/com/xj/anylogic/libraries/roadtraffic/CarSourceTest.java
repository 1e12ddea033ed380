package com.xj.anylogic.libraries.roadtraffic;

import static com.xj.anylogic.libraries.roadtraffic.TrafficModel.assertError;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.libraries.enterprise.Source;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class CarSourceTest {
	private final TrafficModel model = new TrafficModel();
	/** 1000 px = 100 m, two lanes. */
	private final ShapeLine shape = model.line("road", 0, 100, 1000, 0, 2);
	private final RoadNetwork<Car> network = model.network();
	private final Road road = network.getRoad(shape);
	/** What the source's hooks give: road, lane, offset, space in front, interarrival time, custom driver. */
	private Shape roadShape = shape;
	private int lane;
	private double offset;
	private double space = 10;
	private double interarrival = 10;
	private Driver driver;
	/** The cars as they enter the network, and "lane@time" of each entry. */
	private final List<Car> entered = new ArrayList<>();
	private final List<String> log = new ArrayList<>();

	@Test
	void carsArriveAtTheRatePerMinute() {
		CarSource<Car> source = source();
		source.arrivalType = Source.RATE;
		source.ratePerMinute = 6;
		CarDispose<Car> dispose = start(source);
		model.runFor(6000);
		// 6 a minute for 100 minutes: 600 expected, Poisson sd 24.5, so within 3 sd
		assertEquals(600, source.count(), 75);
		assertEquals(source.count(), dispose.count());
		assertEquals(0, network.getNCars());
	}

	@Test
	void interarrivalTimeInSecondsUpToTheArrivalLimit() {
		interarrival = 4;
		CarSource<Car> source = source();
		source.arrivalType = Source.INTERARRIVAL_TIME;
		source.limitArrivals = true;
		source.maxArrivals = 3;
		start(source);
		model.runFor(20);
		// a car every 4 s; the limit stops them after 3 of the 5 that fit in 20 s
		assertEquals(List.of("0@4.0", "0@8.0", "0@12.0"), log);
	}

	@Test
	void injectPutsACarOnTheGivenLaneWithAStandardOrTheCustomDriver() {
		CarSource<Car> source = source();
		start(source);
		lane = 1;
		offset = 30;
		source.inject();
		Car car = entered.get(0);
		assertSame(network, car.getRoadNetwork());
		assertSame(road.getLane(1), car.getLane(false));
		assertEquals(30, car.getOffset(false), 0);
		StandardDriver standard = (StandardDriver) car.getDriver();
		assertEquals(List.of(standard), source.standardDrivers);
		assertSame(car, standard.car);
		// speedingFactor: uniform(0.7, 1.2)
		assertTrue(standard.speedingFactor >= 0.7 && standard.speedingFactor < 1.2, "" + standard.speedingFactor);

		StandardDriver custom = new StandardDriver(model.engine, model.root, null);
		custom.setParametersToDefaultValues();
		driver = TrafficModel.start(custom);
		source.customDriver = true;
		lane = 0;
		source.inject();
		assertSame(custom, entered.get(1).getDriver());
		assertEquals(List.of(standard), source.standardDrivers);
	}

	@Test
	void randomLaneUsesEveryLane() {
		CarSource<Car> source = source();
		source.randomLane = true;
		start(source);
		for (int i = 0; i < 20; i++) {
			source.inject();
			model.runFor(1);
		}
		// uniform_discr(0, 1) for 20 cars: one lane left unused has chance 2^-19
		assertEquals(Set.of('0', '1'), log.stream().map(s -> s.charAt(0)).collect(Collectors.toSet()));
	}

	@Test
	void aCarEntersOnlyWhenItsSpaceInFrontIsFree() {
		// safe space at the road's limit 10 m/s: (maxDistance (10/2+1)*1.5 = 9 + minDistance 6) / 2
		// = 7.5, so with length 4 the lane must be free up to 11.5 (a car touching it counts)
		assertFalse(new CarSourceTest().entersWithACarAt(11.5, true));
		assertTrue(new CarSourceTest().entersWithACarAt(11.6, true));
		// spaceInFront 10: free up to 4 + 10 = 14
		assertFalse(new CarSourceTest().entersWithACarAt(14, false));
		assertTrue(new CarSourceTest().entersWithACarAt(14.1, false));
	}

	@Test
	void aBlockedCarWaitsAndTheCheckRetriesItEveryHalfSecond() {
		Car blocker = TrafficModel.placed(network, road, 0, 10);
		CarSource<Car> source = source();
		start(source);
		source.inject();
		lane = 1;
		// lane 1 is free, but the car queues behind the one waiting
		source.inject();
		assertEquals(2, source.pendingCars.size());
		assertEquals(List.of(), log);
		// the check at 0.5 lets the car on lane 1 in; the one on lane 0 enters at 1.0 once freed
		model.runFor(0.7);
		network.removeCar(blocker);
		model.runFor(1);
		assertEquals(List.of("1@0.5", "0@1.0"), log);
		assertTrue(source.pendingCars.isEmpty());
		assertFalse(source.check.isActive());
	}

	@Test
	void carsQueuedWhileOneWaitsDoNotPutOffItsRetry() {
		TrafficModel.placed(network, road, 1, 10);
		CarSource<Car> source = source();
		start(source);
		lane = 1;
		source.inject();
		lane = 0;
		// a car every 0.4 s queues behind the waiting one; the retries at 0.5 and 1.0 still come
		for (int i = 0; i < 3; i++) {
			model.runFor(0.4);
			source.inject();
		}
		assertEquals(List.of("0@0.5", "0@1.0"), log);
	}

	@Test
	void errors() {
		TrafficModel.placed(network, road, 0, 10);
		CarSource<Car> source = source();
		source.bufferCapacity = 1;
		start(source);
		source.inject();
		assertError("Too many cars accumulated waiting to enter the road network", source::inject);

		source = source();
		source.safeSpaceInFront = false;
		start(source);
		space = -1;
		assertError("Required space in front of the car is < 0: -1.0", source::inject);

		roadShape = model.line("other", 0, 500, 1000, 0, 1);
		assertError("There is no such road in the network: other", source::inject);

		source = source();
		source.roadNetwork = null;
		start(source);
		assertError("The road network is not specified", source::inject);
	}

	/** A source of manual arrivals on the lane given by laneIndex, its hooks reading the fields. */
	private CarSource<Car> source() {
		CarSource<Car> source = new CarSource<Car>(model.engine, model.root, null) {
			public Shape road(Car car) {
				return roadShape;
			}

			public int laneIndex(Car car) {
				return lane;
			}

			public double offset(Car car, double roadLength) {
				return offset;
			}

			public double spaceInFront(Car car) {
				return space;
			}

			public double interarrivalTimeSeconds() {
				return interarrival;
			}

			public Driver driver() {
				return driver;
			}

			public void onExit(Car car) {
				entered.add(car);
				log.add(car.getLane(false).getIndex() + "@" + time());
			}
		};
		source.setParametersToDefaultValues();
		source.roadNetwork = network;
		source.arrivalType = Source.MANUAL;
		source.randomLane = false;
		return source;
	}

	/** Joins the source's out to a CarDispose, as the example does, and starts both. */
	private CarDispose<Car> start(CarSource<Car> source) {
		CarDispose<Car> dispose = new CarDispose<Car>(model.engine, model.root, null);
		dispose.setParametersToDefaultValues();
		source.out.connect(dispose.in);
		TrafficModel.start(source);
		return TrafficModel.start(dispose);
	}

	/** True if an injected car enters at once with a car placed at the offset on its lane. */
	private boolean entersWithACarAt(double at, boolean safe) {
		road.setSpeedLimit(10);
		TrafficModel.placed(network, road, 0, at);
		CarSource<Car> source = source();
		source.safeSpaceInFront = safe;
		start(source);
		source.inject();
		return source.pendingCars.isEmpty();
	}
}
