/*
 * Builds a small road-traffic model by hand and runs it. Three road shapes are made and grouped,
 * then eight blocks are constructed, given parameters and joined port to port. main calls create,
 * start and the engine run in that order, then prints counts from each block and can write a
 * picture. create and start are passed on to every block through blocks(). getNameOf finds a
 * block's name by its position in that same array, so blocks() and its list of names must stay in
 * the same order.
 */
package com.xj.anylogic.libraries.roadtraffic.example;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeArc;
import com.xj.anylogic.engine.presentation.ShapeDrawMode;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.libraries.enterprise.Exit;
import com.xj.anylogic.libraries.enterprise.Source;
import com.xj.anylogic.libraries.roadtraffic.Car;
import com.xj.anylogic.libraries.roadtraffic.CarDispose;
import com.xj.anylogic.libraries.roadtraffic.CarEnter;
import com.xj.anylogic.libraries.roadtraffic.CarExit;
import com.xj.anylogic.libraries.roadtraffic.CarMoveTo;
import com.xj.anylogic.libraries.roadtraffic.CarSource;
import com.xj.anylogic.libraries.roadtraffic.RoadNetwork;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Does the host's part for a small model: builds the road shapes, creates the library's blocks,
 * sets their parameters, joins their ports and runs the engine to a stop time.
 * <p>
 * Flow 1: CarSource (on the main road) → CarMoveTo (to the branch) → CarDispose.
 * Flow 2: Source of plain cars → CarEnter (on the main road) → CarExit → Exit.
 * <p>
 * Arguments: [stop time in seconds] [picture.png] [3d]
 */
public class Example extends Agent {
	private static final long serialVersionUID = 1L;

	/** The two-lane main road, the two-lane road straight on and the one-lane branch to the right. */
	public final ShapeLine mainRoad = road(new ShapeLine(), "mainRoad", 50, 200, 2);
	/**
	 * Starts at x 1550, where the main road ends once the constructor sets its dx to 1500. The
	 * field initializers run before the constructor body.
	 */
	public final ShapeLine straightOn = road(new ShapeLine(), "straightOn", 1550, 200, 2);
	/**
	 * One lane, so road() gives it a line width of 30, against 60 for the two-lane roads.
	 */
	public final ShapeArc branch = road(new ShapeArc(), "branch", 1550, 615, 1);
	public final ShapeGroup roads;

	public final RoadNetwork<Car> network;
	public final CarSource<Car> carSource;
	public final CarMoveTo<Car> carMoveTo;
	public final CarDispose<Car> carDispose;
	public final Source<Car> source;
	public final CarEnter<Car> carEnter;
	public final CarExit<Car> carExit;
	public final Exit<Car> exit;

	public Example(Engine engine, boolean in3D) {
		super(engine, null, null);
		// Lengths are in pixels: 1500 px is 150 m and 500 px is 50 m at the 10 pixels per meter
		// noted in road().
		mainRoad.setDx(1500);
		straightOn.setDx(500);
		// Centre below the end of the main road's right lane (y 215), radius 40 m: a quarter turn right.
		branch.setRadius(400);
		branch.setAngleStart(-Math.PI / 2);
		branch.setAngle(Math.PI / 2);
		roads = new ShapeGroup(this);
		// The 2D3D mode is used only when the 3d argument was given; otherwise the roads are drawn
		// in 2D only.
		roads.setDrawMode(in3D ? ShapeDrawMode.SHAPE_DRAW_2D3D : ShapeDrawMode.SHAPE_DRAW_2D);
		roads.add(mainRoad);
		roads.add(straightOn);
		roads.add(branch);

		network = new RoadNetwork<Car>(engine, this, null);
		network.setParametersToDefaultValues();
		// The network takes its roads from this group of the three shapes.
		network.roadNetworkShapes = roads;

		// The road hook places every car this source makes on the main road. At 4 per minute it
		// averages one car every 15 s.
		carSource = new CarSource<Car>(engine, this, null) {
			public Shape road(Car car) {
				return mainRoad;
			}
		};
		carSource.setParametersToDefaultValues();
		carSource.roadNetwork = network;
		carSource.ratePerMinute = 4;

		// Every car entering carMoveTo is sent toward the branch.
		carMoveTo = new CarMoveTo<Car>(engine, this, null) {
			public Shape targetRoad(Car car) {
				return branch;
			}
		};
		carMoveTo.setParametersToDefaultValues();
		carDispose = new CarDispose<Car>(engine, this, null);
		carDispose.setParametersToDefaultValues();

		// A plain Source: its cars are not on any road until carEnter places them on the main
		// road.
		source = new Source<Car>(engine, this, null) {
			public Car newEntity() {
				return new Car();
			}

			public double interarrivalTime() {
				return 25 * second();
			}
		};
		// Without this arrival type, the interarrivalTime override above is not the one that sets
		// arrivals; with it, a car comes every 25 s.
		source.arrivalType = Source.INTERARRIVAL_TIME;
		carEnter = new CarEnter<Car>(engine, this, null) {
			public Shape road(Car car) {
				return mainRoad;
			}
		};
		carEnter.setParametersToDefaultValues();
		carEnter.roadNetwork = network;
		carExit = new CarExit<Car>(engine, this, null);
		carExit.setParametersToDefaultValues();
		exit = new Exit<Car>(engine, this, null);

		carSource.out.connect(carMoveTo.in);
		carMoveTo.out.connect(carDispose.in);
		source.out.connect(carEnter.in);
		carEnter.out.connect(carExit.in);
		carExit.out.connect(exit.in);
	}

	/**
	 * Names and places the shape and sets its width to 30 px per lane. Any shape that is not a
	 * ShapeLine is cast to ShapeArc, so another Shape type throws ClassCastException. The type
	 * parameter lets each field keep its concrete shape type.
	 */
	private static <S extends Shape> S road(S shape, String name, double x, double y, int lanes) {
		shape.setName(name);
		shape.setPos(x, y);
		// Lanes are 3 m wide at 10 pixels per meter, the network's defaults.
		if (shape instanceof ShapeLine) {
			((ShapeLine) shape).setLineWidth(30 * lanes);
		} else {
			((ShapeArc) shape).setLineWidth(30 * lanes);
		}
		return shape;
	}

	/**
	 * Builds a new array on each call. create, start and getNameOf all rely on this order.
	 */
	private Agent[] blocks() {
		return new Agent[] { network, carSource, carMoveTo, carDispose, source, carEnter, carExit, exit };
	}

	public void create() {
		super.create();
		for (Agent block : blocks()) {
			block.create();
		}
	}

	public void start() {
		super.start();
		for (Agent block : blocks()) {
			block.start();
		}
	}

	/**
	 * Compares by identity against blocks() and returns the name at the same index; any other
	 * child falls back to super.
	 */
	public String getNameOf(Agent child) {
		String[] names = { "network", "carSource", "carMoveTo", "carDispose", "source", "carEnter", "carExit", "exit" };
		Agent[] blocks = blocks();
		for (int i = 0; i < blocks.length; i++) {
			if (blocks[i] == child) {
				return names[i];
			}
		}
		return super.getNameOf(child);
	}

	/** Draws the road shapes group, cars included, on a picture of the given size. */
	public BufferedImage draw(int width, int height) {
		// Fills a white background first, because a new TYPE_INT_RGB image starts black. The roads
		// group is then drawn with an identity transform.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.white);
		g.fillRect(0, 0, width, height);
		roads.draw(null, g, new AffineTransform(), false);
		g.dispose();
		return image;
	}

	public static void main(String[] args) throws IOException {
		// The first argument is always parsed as the stop time, 300 s by default. Every later
		// argument is either "3d" (in any case) or the picture path, and the last path wins. For
		// example, "600 out.png 3D" runs to 600 s, turns on 3D and writes out.png.
		double stopTime = args.length > 0 ? Double.parseDouble(args[0]) : 300;
		String png = null;
		boolean in3D = false;
		for (int i = 1; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("3d")) {
				in3D = true;
			} else {
				png = args[i];
			}
		}
		Engine engine = new Engine();
		Example model = new Example(engine, in3D);
		// Any RuntimeException from create, start or the run prints its message and exits with
		// status 1, before any statistics.
		try {
			model.create();
			model.start();
			System.out.println(model.network);
			engine.run(stopTime);
		} catch (RuntimeException e) {
			System.out.println("Model error: " + e.getMessage());
			System.exit(1);
		}
		System.out.println("At " + engine.time() + " s:");
		System.out.println("CarSource: " + model.carSource.count() + " cars made");
		System.out.println("RoadNetwork: " + model.network.getNCars() + " cars on the network");
		System.out.println("CarMoveTo: " + model.carMoveTo.in.count() + " entered, " + model.carMoveTo.out.count() + " exited, "
				+ model.carMoveTo.size() + " moving");
		System.out.println("CarDispose: " + model.carDispose.count() + " disposed");
		System.out.println(model.carEnter);
		System.out.println("CarEnter: " + model.carEnter.in.count() + " in, " + model.carEnter.out.count() + " out");
		System.out.println("CarExit: " + model.carExit.in.count() + " exited");
		// Prints at most three cars: when shown reaches 3 the check stops the loop before a fourth
		// is printed.
		int shown = 0;
		for (Car car : model.network.getCars()) {
			if (shown++ == 3) {
				break;
			}
			System.out.println(car);
		}
		if (png != null) {
			// The picture is 2100 px wide, so it reaches past the end of the straight-on road at x
			// 2050.
			ImageIO.write(model.draw(2100, 700), "png", new File(png));
			System.out.println("Picture written to " + png);
		}
	}
}
