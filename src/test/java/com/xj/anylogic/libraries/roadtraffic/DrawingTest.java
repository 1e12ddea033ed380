package com.xj.anylogic.libraries.roadtraffic;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeDrawMode;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeText;
import com.xj.anylogic.engine.presentation.TextAlignment;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import org.junit.jupiter.api.Test;

class DrawingTest {
	private static final int RED = UtilitiesColor.red.getRGB();
	private static final int BLACK = Color.black.getRGB();
	private static final int SURFACE = UtilitiesColor.darkGray.getRGB();

	/** The shape drawn on a white 200 x 200 picture. */
	private static BufferedImage draw(Shape shape) {
		BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.white);
		g.fillRect(0, 0, 200, 200);
		shape.draw(null, g, new AffineTransform(), false);
		g.dispose();
		return image;
	}

	/** The picture's colour at the point the given fraction of the way from the car's back to its front. */
	private static int along(BufferedImage image, Car car, double fraction) {
		double x = car.getX(false) + fraction * (car.getX(true) - car.getX(false));
		double y = car.getY(false) + fraction * (car.getY(true) - car.getY(false));
		return image.getRGB((int) x, (int) y);
	}

	/** A one-lane road along y = 100 with a car whose back is at 10 m (100 px), front at 140 px. */
	private static Car carOnRoad(TrafficModel model) {
		model.line("road", 0, 100, 190, 0, 1);
		RoadNetwork<Car> network = model.network();
		return TrafficModel.placed(network, network.roads.get(0), 0, 10);
	}

	@Test
	void the2DLayerDrawsTheCarInItsColourWithItsBlackMark() {
		TrafficModel model = new TrafficModel();
		Car car = carOnRoad(model);
		BufferedImage image = draw(model.roads);
		// a rounded rectangle in the car's colour, with a black dot centred at three quarters of
		// its length
		assertEquals(RED, along(image, car, 0.5));
		assertEquals(BLACK, along(image, car, 0.75));
		assertEquals(SURFACE, image.getRGB(160, 100));
	}

	@Test
	void the3DGroupDrawsTheCarAsAPlainRectangleUntilItLeaves() {
		TrafficModel model = new TrafficModel();
		model.in3D();
		Car car = carOnRoad(model);
		BufferedImage image = draw(model.roads);
		// CarPhantom's rectangle has no dot
		assertEquals(RED, along(image, car, 0.5));
		assertEquals(RED, along(image, car, 0.75));
		// the 3D rectangle stands at the height asked for
		assertEquals(2, Utils3D.rectangle(2, 1).getZ());
		int x = (int) car.getX(false) + 20;
		car.getRoadNetwork().removeCar(car);
		assertEquals(SURFACE, draw(model.roads).getRGB(x, 100));
	}

	@Test
	void aHighlightedCarGetsTheSameRingInBothDrawModes() {
		for (boolean in3D : new boolean[] { false, true }) {
			TrafficModel model = new TrafficModel();
			if (in3D)
				model.in3D();
			carOnRoad(model).highlight(true);
			BufferedImage image = draw(model.roads);
			// a ring as wide as the car is long (40 px), centred on its axis: its top and bottom lie
			// beside the 30 px wide road, midway along the car
			assertEquals(RED, image.getRGB(120, 80), "3D: " + in3D);
			assertEquals(RED, image.getRGB(120, 120), "3D: " + in3D);
		}
	}

	@Test
	void theIconShowsTheCarCountAndTurnsBusyWithCars() {
		TrafficModel model = new TrafficModel();
		Car car = carOnRoad(model);
		RoadNetwork<Car> network = car.getRoadNetwork();
		ShapeGroup icon = (ShapeGroup) network.getPersistentShape(-1);
		icon.updateDynamicProperties(false);
		// the car oval: centre (49, 49), radius 16, line 8 px wide
		assertEquals(RoadNetwork.busyLineColor.getRGB(), draw((Shape) network.getPersistentShape(1)).getRGB(49 + 16, 49));
		// the count text draws as "1" would in its place, font and alignment
		ShapeText one = new ShapeText(ShapeDrawMode.SHAPE_DRAW_2D, true, 49, 45, 0, 0, Color.black, "1",
				new Font("SansSerif", 0, 8), TextAlignment.CENTER);
		assertArrayEquals(pixels(draw(one)), pixels(draw((Shape) network.getPersistentShape(3))));

		network.removeCar(car);
		icon.updateDynamicProperties(false);
		assertEquals(Color.white.getRGB(), draw((Shape) network.getPersistentShape(1)).getRGB(49 + 16, 49));
		one.setText(0);
		assertArrayEquals(pixels(draw(one)), pixels(draw((Shape) network.getPersistentShape(3))));
	}

	private static int[] pixels(BufferedImage image) {
		return image.getRGB(0, 0, 200, 200, null, 0, 200);
	}
}
