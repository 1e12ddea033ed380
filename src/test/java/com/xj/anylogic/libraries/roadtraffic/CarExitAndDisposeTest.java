/*
 * Checks that CarExit and CarDispose take cars off the road network. In the first test, a car goes
 * Source to CarEnter, onto the network, then through CarExit to an Exit. A car that never entered
 * a network also passes through CarExit. The second test sends a CarSource car with a standard
 * driver into CarDispose. It then checks that the car, its driver and the source's standardDrivers
 * list are all unlinked. Each block's onEnter hook records in onNetwork whether the car still
 * belonged to the network at that moment.
 */
package com.xj.anylogic.libraries.roadtraffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.libraries.enterprise.Exit;
import com.xj.anylogic.libraries.enterprise.Source;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class CarExitAndDisposeTest {
	private final TrafficModel model = new TrafficModel();
	/**
	 * 1000 px from (0, 100), that is 100 m, with two lanes.
	 */
	private final ShapeLine shape = model.line("road", 0, 100, 1000, 0, 2);
	private final RoadNetwork<Car> network = model.network();
	/** For each car reaching the hook of CarExit or CarDispose: whether it was still on the network. */
	private final List<Boolean> onNetwork = new ArrayList<>();

	@Test
	void carExitTakesTheCarOffTheNetworkAndSendsItOn() {
		Source<Car> source = cars();
		CarEnter<Car> carEnter = new CarEnter<Car>(model.engine, model.root, null) {
			public Shape road(Car car) {
				return shape;
			}
		};
		carEnter.setParametersToDefaultValues();
		carEnter.roadNetwork = network;
		CarExit<Car> carExit = new CarExit<Car>(model.engine, model.root, null) {
			public void onEnter(Car car) {
				onNetwork.add(car.getRoadNetwork() == network);
			}
		};
		carExit.setParametersToDefaultValues();
		List<Car> out = new ArrayList<>();
		Exit<Car> exit = new Exit<Car>(model.engine, model.root, null) {
			public void onExit(Car car) {
				out.add(car);
			}
		};
		// as the example: Source → CarEnter → CarExit → Exit
		source.out.connect(carEnter.in);
		carEnter.out.connect(carExit.in);
		carExit.out.connect(exit.in);
		// and a car that never entered a network goes straight to CarExit
		Source<Car> loose = cars();
		loose.out.connect(carExit.in);
		TrafficModel.start(carEnter);
		TrafficModel.start(carExit);
		TrafficModel.start(exit);

		// The car is on the network as soon as CarEnter places it; runFor(1) then lets it pass to
		// CarExit.
		source.inject(1);
		assertEquals(1, network.getNCars());
		model.runFor(1);
		loose.inject(1);
		model.runFor(1);
		// true for the CarEnter car, since onEnter sees it before CarExit takes it off; false for
		// the loose car.
		assertEquals(List.of(true, false), onNetwork);
		assertEquals(2, out.size());
		assertEquals(0, network.getNCars());
		assertNull(out.get(0).getRoadNetwork());
		assertNull(out.get(0).getLane(false));
	}

	@Test
	void carDisposeTakesTheCarOffAndDisposesItsStandardDriver() {
		CarSource<Car> carSource = new CarSource<Car>(model.engine, model.root, null) {
			public Shape road(Car car) {
				return shape;
			}
		};
		carSource.setParametersToDefaultValues();
		carSource.roadNetwork = network;
		carSource.arrivalType = Source.MANUAL;
		CarDispose<Car> carDispose = new CarDispose<Car>(model.engine, model.root, null) {
			public void onEnter(Car car) {
				onNetwork.add(car.getRoadNetwork() == network);
			}
		};
		carDispose.setParametersToDefaultValues();
		carSource.out.connect(carDispose.in);
		TrafficModel.start(carSource);
		TrafficModel.start(carDispose);

		carSource.inject();
		Car car = network.getCars().iterator().next();
		// Without a custom driver, the source gives the car a StandardDriver and records it in
		// standardDrivers.
		StandardDriver driver = (StandardDriver) car.getDriver();
		assertEquals(List.of(driver), carSource.standardDrivers);
		model.runFor(1);
		assertEquals(List.of(true), onNetwork);
		assertEquals(1, carDispose.count());
		assertEquals(0, network.getNCars());
		// After disposal the car has no network and no driver, the driver no longer points to the
		// car, and the source's list is empty.
		assertNull(car.getRoadNetwork());
		assertNull(car.getDriver());
		assertNull(driver.car);
		assertEquals(List.of(), carSource.standardDrivers);
	}

	/** A source of plain cars on demand. */
	private Source<Car> cars() {
		// Started but not connected: each caller joins its out port and injects cars by hand.
		Source<Car> source = new Source<Car>(model.engine, model.root, null) {
			public Car newEntity() {
				return new Car();
			}
		};
		source.arrivalType = Source.MANUAL;
		return TrafficModel.start(source);
	}
}
