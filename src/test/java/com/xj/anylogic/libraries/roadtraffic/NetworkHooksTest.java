/*
 * Checks that a road network calls its overridable hooks as a car drives: entering the network,
 * moving from road to road, leaving it off the end of a road, a click near the car, and the branch
 * chosen at a fork. The recording subclass appends one formatted line per hook call, with the
 * model time, to a list the test owns, so each test compares the whole sequence in order. Its
 * nextRoad answers with a fixed shape given by the test. That fixed answer is also used to show
 * that a road which does not follow the current one is rejected.
 */
package com.xj.anylogic.libraries.roadtraffic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeLine;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class NetworkHooksTest {
	/** A network over the model's roads that records its hooks, with the model time. */
	private static RoadNetwork<Car> recording(TrafficModel model, List<String> log, Shape choice) {
		// The recording subclass is passed to the model's network and then started; it uses the
		// model's engine and root group.
		return TrafficModel.start(model.network(new RoadNetwork<Car>(model.engine, model.root, null) {
			public void onEnterRoadNetwork(Car car, Shape road, int lane, double offset) {
				// Offsets and times are formatted to one decimal, so the expected strings such as
				// "@4.6" match even when the simulated time carries floating-point error.
				log.add(String.format("enter network %s %d %.1f @%.1f", road.getName(), lane, offset, time()));
			}

			public void onEnterRoad(Car car, Shape road, int lane) {
				log.add(String.format("enter %s %d @%.1f", road.getName(), lane, time()));
			}

			public void onExitRoad(Car car, Shape road) {
				log.add(String.format("exit %s @%.1f", road.getName(), time()));
			}

			public void onExitRoadNetwork(Car car, Shape road, int lane, double offset) {
				log.add(String.format("exit network %s %d %.1f @%.1f", road.getName(), lane, offset, time()));
			}

			// The same shape is returned for every car, road and lane. With null, as in the first
			// and third tests, the car still moves on to the single road that follows.
			public Shape nextRoad(Car car, Shape road, int lane) {
				return choice;
			}

			public void onClickCar(Car car) {
				// The back offset at the time of the click identifies which car was clicked.
				log.add("click " + car.getOffset(false));
			}
		}));
	}

	@Test
	void hooksFollowACarAcrossTwoRoadsAndOffTheEnd() {
		TrafficModel model = new TrafficModel();
		ShapeLine first = model.line("first", 0, 100, 500, 0, 1);
		model.line("second", 500, 100, 300, 0, 1);
		List<String> log = new ArrayList<>();
		RoadNetwork<Car> network = recording(model, log, null);
		Car car = TrafficModel.placed(network, network.getRoad(first), 0, 0);
		car.setSpeed(10);
		// 10 s is past the 7.6 s at which the car leaves the network, so every hook in the run has
		// fired.
		model.runFor(10);
		// 50 m and 30 m roads at 10 m/s: the front (4 m ahead) enters the second road after 4.6 s,
		// the back leaves the first after 5 s; the front finds no next lane 30 m later, at 7.6 s,
		// with the back at 26 m
		assertEquals(List.of("enter network first 0 0.0 @0.0", "enter second 0 @4.6", "exit first @5.0",
				"exit network second 0 26.0 @7.6"), log);
		// Once it has left, the car belongs to no network and the network's count drops to zero.
		assertNull(car.getRoadNetwork());
		assertEquals(0, network.getNCars());
	}

	@Test
	void nextRoadChoosesTheBranchAtAForkAndMustFollowTheRoad() {
		List<String> log = new ArrayList<>();
		// The log is shared across both iterations, so the expected list holds both runs one after
		// the other; each iteration builds a fresh model and network.
		for (String branch : new String[] { "left", "right" }) {
			TrafficModel model = new TrafficModel();
			ShapeLine main = model.line("main", 0, 100, 500, 0, 1);
			ShapeLine left = model.line("left", 500, 100, 300, -300, 1);
			ShapeLine right = model.line("right", 500, 100, 300, 300, 1);
			RoadNetwork<Car> network = recording(model, log, branch.equals("left") ? left : right);
			TrafficModel.placed(network, network.getRoad(main), 0, 40).setSpeed(10);
			// At 0.8 s the back is at 48 m, still on main, so no exit line appears.
			model.runFor(0.8);
		}
		// the front at 44 m reaches the fork at 50 m after 0.6 s
		assertEquals(List.of("enter network main 0 40.0 @0.0", "enter left 0 @0.6", "enter network main 0 40.0 @0.0",
				"enter right 0 @0.6"), log);

		TrafficModel model = new TrafficModel();
		ShapeLine main = model.line("main", 0, 100, 500, 0, 1);
		model.line("next", 500, 100, 300, 0, 1);
		// nextRoad now answers with the car's own road, which cannot follow itself; the front
		// reaches the road's end within the 1 s run, so the run throws.
		RoadNetwork<Car> network = recording(model, log, main);
		TrafficModel.placed(network, network.getRoad(main), 0, 40).setSpeed(10);
		RuntimeException e = assertThrows(RuntimeException.class, () -> model.runFor(1));
		assertTrue(e.getMessage().contains("main does not follow main"), e.getMessage());
	}

	@Test
	void aClickNearTheBackOfACarCallsOnClickCar() {
		TrafficModel model = new TrafficModel();
		ShapeLine road = model.line("road", 0, 100, 500, 0, 1);
		List<String> log = new ArrayList<>();
		RoadNetwork<Car> network = recording(model, log, null);
		Car car = TrafficModel.placed(network, network.getRoad(road), 0, 10);
		// the car's pose is its back edge at (100, 100); a click counts within 5 px of it
		assertFalse(model.roads.onClickAt(95, 100, false));
		assertTrue(model.roads.onClickAt(103, 98, false));
		assertEquals(List.of("enter network road 0 10.0 @0.0", "click 10.0"), log);
	}
}
