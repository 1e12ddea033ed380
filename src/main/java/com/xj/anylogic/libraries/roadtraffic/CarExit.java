/*
 * Removes cars from the road traffic simulation. A condition event watches the in port; each time
 * a car is ready, it runs the onEnter hook, takes the car off its road network if it has one, and
 * pushes it out through the out port. The event is started in start(), re-armed after every
 * firing, re-tested on each onChange and destroyed along with the ports in onDestroy. The rest of
 * the class answers the engine's shape queries by integer shape id. These shapes draw a small icon
 * with live in and out counters and a red ring that shows while the out port reports a time
 * violation.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventCondition;
import com.xj.anylogic.engine.LinkToAgentAnimationSettings;
import com.xj.anylogic.engine.LinkToAgentAnimationSettingsImpl;
import com.xj.anylogic.engine.LinkToAgentCollection;
import com.xj.anylogic.engine.LinkToAgentStandardImpl;
import com.xj.anylogic.engine.Port;
import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.LinkToAgentAnimator;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapePolyLine;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeType;
import com.xj.anylogic.engine.presentation.TextAlignment;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.libraries.enterprise.InPort;
import com.xj.anylogic.libraries.enterprise.OutPortPush;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;

public class CarExit<C extends Car> extends Agent {

	/**
	 * Condition event owned by this agent. The engine asks testConditionOf whether it should fire
	 * and executeActionOf what to do, and both methods find it by comparing identity with this
	 * field.
	 */
	public EventCondition inMonitor = new EventCondition(this);
	
	@AnyLogicInternalCodegenAPI
	private static short flags = 0;

	@AnyLogicInternalCodegenAPI
	private static Font inCountFont;
	@AnyLogicInternalCodegenAPI
	private static Font outCountFont;
	static {
		inCountFont = new Font("SansSerif", Font.PLAIN, 8);
		// Both counters share one font object, so getShapeFont gives the same instance for ids 2
		// and 7.
		outCountFont = inCountFont;
	}
	/**
	 * Created with alpha enabled, so the high byte of the int is taken as transparency. It is the
	 * starting fill of the rectangle, and CarExitRectangle replaces it on every dynamic update.
	 */
	private static Color fadedColor = new Color(0xFFBDB6FF, true);
	/**
	 * Shape ids used by the switch statements below. Ids 1 and 8 to 11 are persistent shape
	 * objects returned by getPersistentShape. Ids 2 to 7 have no object and are described only
	 * through the per-property getters, keyed by these same numbers.
	 */
	@AnyLogicInternalCodegenAPI
	private static int rectangleId = 1;
	private static int inCountTextId = 2;
	private static int clickAreaId = 3;
	private static int cannotExitId = 4;
	private static int line3Id = 5;
	private static int poly1Id = 6;
	private static int outCountTextId = 7;
	@AnyLogicInternalCodegenAPI
	private static int lineId = 8;
	@AnyLogicInternalCodegenAPI
	private static int line1Id = 9;
	@AnyLogicInternalCodegenAPI
	private static int line5Id = 10;
	@AnyLogicInternalCodegenAPI
	private static int polylineId = 11;
	@AnyLogicInternalCodegenAPI
	private static int unusedShapeId = 12;
	/**
	 * Filled in by the static block at the end of the class, and returned for group id 0.
	 */
	@AnyLogicInternalCodegenAPI
	private static int[] emptyShapeGroup;
	private static int unusedIndex = 0;
	/**
	 * Members of the top-level group, id -1, as returned by getShapeGroupContent. The literal
	 * numbers in the switch statements must stay in step with these ids.
	 */
	@AnyLogicInternalCodegenAPI
	private static int[] shapeGroupContent = new int[] {
	            rectangleId, 
	            inCountTextId, 
	            clickAreaId, 
	            cannotExitId, 
	            line3Id, 
	            poly1Id, 
	            outCountTextId, 
	            lineId, 
	            line1Id, 
	            line5Id, 
	            polylineId };
	private static int noShapeId = -1;
	/**
	 * Vertex offsets of poly1 (id 6), read together with pointsDy as three points: (0,0), (0,8)
	 * and (5,4). They are relative to the shape's position (81, 46), so the corners land at
	 * (81,46), (81,54) and (86,50). The arrays are static, so every CarExit hands out the same
	 * instances.
	 */
	@AnyLogicInternalCodegenAPI
	private static double[] pointsDx = new double[] {
	            0, 
	            0, 
	            5 };
	@AnyLogicInternalCodegenAPI
	private static double[] pointsDy = new double[] {
	            0, 
	            8, 
	            4 };
	/**
	 * Persistent shapes built by initShapes in both constructors, before the ports exist.
	 */
	private ShapeRectangle rectangle;
	private ShapeLine topLine;
	private ShapeLine bottomLine;
	private ShapeLine dottedLine;
	private ShapePolyLine arrowPolyLine;
	/**
	 * Ports created in both constructors; registered in onStartup and unregistered in onDestroy.
	 */
	public OutPortPush out;
	public InPort in;
	/**
	 * One static settings object shared by the connections collections of all instances.
	 */
	@AnyLogicInternalCodegenAPI
	private static LinkToAgentAnimationSettings connectionAnimationSettings = new LinkToAgentAnimationSettingsImpl(false, UtilitiesColor.black,
	            1.0, CarExit.LINE_STYLE_SOLID, CarExit.ARROW_NONE, 0.0);
	public LinkToAgentCollection<Agent, Agent> connections;
	public static final int TARGET_LANE_NOT_SET = 0;
	public static final int TARGET_LANE_RIGHTMOST = 1;
	public static final int TARGET_LANE_GIVEN = 2;
	@AnyLogicInternalCodegenAPI
	private static final long serialVersionUID = 766178926567657054L;

	/**
	 * Hook called for each car taken from the in port, while the car is still on its road network
	 * and before it is pushed to out. It is empty here, so any work on the exiting car belongs in
	 * an override.
	 */
	public void onEnter(C car) {
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public String getNameOf(EventCondition conditionObject) {
		if (conditionObject == inMonitor) {
	            return "inMonitor";
		}
		return super.getNameOf(conditionObject);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public boolean testConditionOf(EventCondition conditionObject) {
		if (conditionObject == inMonitor) {
                    // The event fires only when the in port holds a car that is ready to be taken.
                    return in.isEntityReady();
		}
		return super.testConditionOf(conditionObject);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void executeActionOf(EventCondition conditionObject) {
		if (conditionObject == inMonitor) {
		    C car;
		    // The cast to C is unchecked. If getEntity returns null, everything is skipped except
		    // the restart below.
		    if ((car = (C) in.getEntity()) != null) {
	                    onEnter(car);
	                    RoadNetwork roadNetwork;
	                    // A car with no network goes straight to the out port.
	                    if ((roadNetwork = car.getRoadNetwork()) != null) {
	                             roadNetwork.removeCar(car);
                            }
		            // The car is removed from its network before it is pushed, so downstream
		            // blocks receive a car the network no longer holds.
		            out.take(car);
		    }
	            // Re-arms the condition event for the next car, whether or not a car was taken
	            // this time.
	            inMonitor.restart();
		} else {
	            super.executeActionOf(conditionObject);
		}
	}

	@Override
	public String toString() {
		String s = getFullName() + ": CarExit\n";
		// Appends the number of cars that passed the in port after the label.
		return s + "Cars entered: " + in.count() + "\n";
	}

	@AnyLogicInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return false;
	}

	/**
	 * Returns a new array on each call, with the same values as pointsDx.
	 */
	@AnyLogicInternalCodegenAPI
	private static double[] defaultPointsDx() {
		return new double[] {
	            0, 
	            0, 
	            5 };
	}

	/**
	 * Returns a new array on each call, with the same values as pointsDy.
	 */
	@AnyLogicInternalCodegenAPI
	private static double[] defaultPointsDy() {
		return new double[] {
	            0, 
	            8, 
	            4 };
	}

	/**
	 * X offsets of a four-point outline 4 wide and 14 tall. These are the same values initShapes
	 * passes to arrowPolyLine.
	 */
	@AnyLogicInternalCodegenAPI
	private static double[] polyPointsDx() {
		return new double[] {
	            0, 
	            4, 
	            4, 
	            0 };
	}

	/**
	 * Y offsets that pair with polyPointsDx: (0,0), (4,0), (4,14), (0,14).
	 */
	@AnyLogicInternalCodegenAPI
	private static double[] polyPointsDy() {
		return new double[] {
	            0, 
	            0, 
	            14, 
	            14 };
	}

	/**
	 * Zero z offsets, one for each of the four outline points.
	 */
	@AnyLogicInternalCodegenAPI
	private static double[] zeroPointsDz() {
		return new double[] {
	            0, 
	            0, 
	            0, 
	            0 };
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public boolean onShapeClick(int shapeId, int index, double clickX, double clickY) {
		// A click on the click-sensitive area (id 3) is consumed by returning true. All other ids
		// go to Agent.
		switch (shapeId) {
	            case 3: {
	                    return true;
	                }
	            default: {
				return super.onShapeClick(shapeId, index, clickX, clickY);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public int[] getShapeGroupContent(int shapeId) {
		// Id -1 is the top-level group and id 0 is an empty group. Any other id falls through to
		// Agent.
		switch (shapeId) {
	            case -1: {
	                    return shapeGroupContent;
	                }
	            case 0: {
	                    return emptyShapeGroup;
	                }
	            default: {
				return super.getShapeGroupContent(shapeId);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public String getNameOfShape(int shapeId) {
		// Only the non-persistent ids 2 to 7 are named here. The objects behind ids 1 and 8 to 11
		// are named by getNameOfShape_xjal.
		switch (shapeId) {
	            case 2: {
	                    return "textInCount";
	                }
	            case 3: {
	                    return "clickSensitiveArea";
	                }
	            case 4: {
	                    return "cannotExitIndicator";
	                }
	            case 5: {
	                    return "line3";
	                }
	            case 6: {
	                    return "poly1";
	                }
	            case 7: {
	                    return "textOutCount";
	                }
	            default: {
				return super.getNameOfShape(shapeId);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public ShapeType getShapeType(int shapeId) {
		// Id 4 is an oval. Its radii are 10 and 10 inside a 20 by 20 box, so it draws as a circle.
		switch (shapeId) {
	            case -1: {
	                    return SHAPE_GROUP;
	                }
	            case 0: {
	                    return SHAPE_GROUP;
	                }
	            case 2: {
	                    return SHAPE_TEXT;
	                }
	            case 3: {
	                    return SHAPE_ROUNDED_RECTANGLE;
	                }
	            case 4: {
	                    return SHAPE_OVAL;
	                }
	            case 5: {
	                    return SHAPE_LINE;
	                }
	            case 6: {
	                    return SHAPE_POLYLINE;
	                }
	            case 7: {
	                    return SHAPE_TEXT;
	                }
	            default: {
				return super.getShapeType(shapeId);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public boolean isShapeVisible(int shapeId) {
		switch (shapeId) {
	            case 4: {
	                    // The red indicator is visible only while the out port's timeViolation()
	                    // returns true. The value is asked each time visibility is queried.
	                    return out.timeViolation();
	                }
	            default: {
				return super.isShapeVisible(shapeId);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeX(int shapeId, int index) {
		// Coordinates are in the agent's own space. The indicator at (90, 50) shares its position
		// with the out port drawn in drawModelElements.
		switch (shapeId) {
	            case 2: {
	                    return 60.0;
	                }
	            case 3: {
	                    return 55.0;
	                }
	            case 4: {
	                    return 90.0;
	                }
	            case 5: {
	                    return 76.0;
	                }
	            case 6: {
	                    return 81.0;
	                }
	            case 7: {
	                    return 80.0;
	                }
	            default: {
				return super.getShapeX(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeY(int shapeId, int index) {
		switch (shapeId) {
	            case 2: {
	                    return 56.0;
	                }
	            case 3: {
	                    return 40.0;
	                }
	            case 4: {
	                    return 50.0;
	                }
	            case 5: {
	                    return 50.0;
	                }
	            case 6: {
	                    return 46.0;
	                }
	            case 7: {
	                    return 56.0;
	                }
	            default: {
				return super.getShapeY(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public Color getShapeLineColor(int shapeId, int index) {
		// A null line color is given for the click area and for poly1, so poly1 shows only its
		// black fill.
		switch (shapeId) {
	            case 3: {
	                    return null;
	                }
	            case 4: {
	                    return UtilitiesColor.red;
	                }
	            case 5: {
	                    return UtilitiesColor.black;
	                }
	            case 6: {
	                    return null;
	                }
	            default: {
				return super.getShapeLineColor(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public Color getShapeFillColor(int shapeId, int index) {
		// For the text shapes, ids 2 and 7, the fill color is the text color.
		switch (shapeId) {
	            case 2: {
	                    return UtilitiesColor.royalBlue;
	                }
	            case 6: {
	                    return UtilitiesColor.black;
	                }
	            case 7: {
	                    return UtilitiesColor.royalBlue;
	                }
	            default: {
				return super.getShapeFillColor(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public LineStyle getShapeLineStyle(int shapeId, int index) {
		switch (shapeId) {
	            case 3: {
	                    return LINE_STYLE_SOLID;
	                }
	            case 4: {
	                    return LINE_STYLE_SOLID;
	                }
	            case 5: {
	                    return LINE_STYLE_SOLID;
	                }
	            case 6: {
	                    return LINE_STYLE_SOLID;
	                }
	            default: {
				return super.getShapeLineStyle(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeLineWidth(int shapeId, int index) {
		switch (shapeId) {
	            case 4: {
	                    // The indicator ring is drawn with a 3-pixel stroke, against the default
	                    // for every other id.
	                    return 3.0;
	                }
	            default: {
				return super.getShapeLineWidth(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeLineDx(int shapeId, int index) {
		switch (shapeId) {
	            // Together with dy 0, line3 runs from (76, 50) to (82, 50), a horizontal stroke 6
	            // long.
	            case 5: {
	                    return 6.0;
	                }
	            default: {
				return super.getShapeLineDx(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeLineDy(int shapeId, int index) {
		switch (shapeId) {
	            case 5: {
	                    return 0.0;
	                }
	            default: {
				return super.getShapeLineDy(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeWidth(int shapeId, int index) {
		switch (shapeId) {
	            // The click area at (55, 40) is 40 by 20. Its corner radii of 5 and 5 come from
	            // getShapeRadiusX and getShapeRadiusY.
	            case 3: {
	                    return 40.0;
	                }
	            case 4: {
	                    return 20.0;
	                }
	            default: {
				return super.getShapeWidth(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeHeight(int shapeId, int index) {
		switch (shapeId) {
	            case 3: {
	                    return 20.0;
	                }
	            case 4: {
	                    return 20.0;
	                }
	            default: {
				return super.getShapeHeight(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeRadiusX(int shapeId, int index) {
		switch (shapeId) {
	            case 3: {
	                    return 5.0;
	                }
	            case 4: {
	                    return 10.0;
	                }
	            default: {
				return super.getShapeRadiusX(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double getShapeRadiusY(int shapeId, int index) {
		switch (shapeId) {
	            case 3: {
	                    return 5.0;
	                }
	            case 4: {
	                    // Reuses id 4's x radius, so the indicator stays a circle if that radius
	                    // changes.
	                    return this.getShapeRadiusX(shapeId, index);
	                }
	            default: {
				return super.getShapeRadiusY(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public int getShapeNPoints(int shapeId, int index) {
		switch (shapeId) {
	            // Must equal the length of pointsDx and pointsDy, which is three entries each.
	            case 6: {
	                    return 3;
	                }
	            default: {
				return super.getShapeNPoints(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double[] getShapePointsDx(int shapeId, int index) {
		switch (shapeId) {
	            case 6: {
	                    return pointsDx;
	                }
	            default: {
				return super.getShapePointsDx(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public double[] getShapePointsDy(int shapeId, int index) {
		switch (shapeId) {
	            case 6: {
	                    return pointsDy;
	                }
	            default: {
				return super.getShapePointsDy(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public Object getShapeText(int shapeId, int index) {
		switch (shapeId) {
	            case 2: {
	                    // Counter text is read live each time it is drawn. The in count sits at x
	                    // 60, aligned right, and the out count at x 80, aligned left, so the two
	                    // numbers sit on either side of the span from 60 to 80.
	                    return this.format(in.count());
	                }
	            case 7: {
	                    return this.format(out.count());
	                }
	            default: {
				return super.getShapeText(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public Font getShapeFont(int shapeId, int index) {
		switch (shapeId) {
	            case 2: {
	                    return inCountFont;
	                }
	            case 7: {
	                    return outCountFont;
	                }
	            default: {
				return super.getShapeFont(shapeId, index);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public TextAlignment getShapeTextAlignment(int shapeId, int index) {
		switch (shapeId) {
	            case 2: {
	                    return ALIGNMENT_RIGHT;
	                }
	            case 7: {
	                    return ALIGNMENT_LEFT;
	                }
	            default: {
				return super.getShapeTextAlignment(shapeId, index);
			}
		}
	}

	/**
	 * Applies the same rule as CarExitRectangle: white while in.count() is 0, and RoadNetwork.busyLineColor
	 * after the first car has entered.
	 */
	@AnyLogicInternalCodegenAPI
	private void updateRectangleFill(ShapeRectangle rectangle) {
		rectangle.setFillColor(in.count() == 0 ? UtilitiesColor.white : RoadNetwork.busyLineColor);
	}

	@AnyLogicInternalCodegenAPI
	private void initShapes() {
		// The rectangle sits at (56, 47) and is 15 by 6. Solid lines run along its top edge (y 47)
		// and bottom edge (y 53), and a dotted line runs through its middle (y 50), each 15 long.
		// This method runs before the ports are assigned, so nothing here may read in or out.
		rectangle = new CarExitRectangle(this, SHAPE_DRAW_2D, true, 56.0, 47.0, 0.0, 0.0, null, fadedColor, 15.0, 6.0, 10.0, 1.0, LINE_STYLE_SOLID);
		topLine = new ShapeLine(SHAPE_DRAW_2D, true, 56.0, 47.0, 0.0, UtilitiesColor.darkBlue, 15.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID);
		bottomLine = new ShapeLine(SHAPE_DRAW_2D, true, 56.0, 53.0, 0.0, UtilitiesColor.darkBlue, 15.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID);
		dottedLine = new ShapeLine(SHAPE_DRAW_2D, true, 56.0, 50.0, 0.0, UtilitiesColor.darkBlue, 15.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_DOTTED);
		// Four-point outline starting at (70, 43). Using the polyPointsDx and polyPointsDy values,
		// it spans x from 70 to 74 and y from 43 to 57.
		arrowPolyLine = new ShapePolyLine(SHAPE_DRAW_2D, true, 70.0, 43.0, 0.0, UtilitiesColor.black, null, 4, new double[] {
			            0, 
			            4, 
			            4, 
			            0 }, new double[] {
			            0, 
			            0, 
			            14, 
			            14 }, new double[] {
			            0, 
			            0, 
			            0, 
			            0 }, false, 10.0, 2.0, LINE_STYLE_SOLID);
	}

	@AnyLogicInternalCodegenAPI
	private static void initStaticsA() {
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public Object getPersistentShape(int shapeId) {
		// Ids 1 and 8 to 11 map to the objects built in initShapes. Id 0, the empty group, has no
		// object.
		switch (shapeId) {
	            case 0: {
	                    return null;
	                }
	            case 1: {
	                    return rectangle;
	                }
	            case 8: {
	                    return topLine;
	                }
	            case 9: {
	                    return bottomLine;
	                }
	            case 10: {
	                    return dottedLine;
	                }
	            case 11: {
	                    return arrowPolyLine;
	                }
	            default: {
				return super.getPersistentShape(shapeId);
			}
		}
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public String getNameOfShape_xjal(Object shapeObject) {
		String name;
		// A null object never matches, and the superclass is not consulted for it.
		if (shapeObject == null) {
			return null;
		}
		try {
			// Checks run in a fixed order and the first match is returned. The names given here
			// differ from the field names.
			if ((name = this.checkNameOfShape_xjal(shapeObject, rectangle, "rectangle")) != null) {
				return name;
			}
			if ((name = this.checkNameOfShape_xjal(shapeObject, topLine, "line")) != null) {
				return name;
			}
			if ((name = this.checkNameOfShape_xjal(shapeObject, bottomLine, "line1")) != null) {
				return name;
			}
			if ((name = this.checkNameOfShape_xjal(shapeObject, dottedLine, "line5")) != null) {
				return name;
			}
			if ((name = this.checkNameOfShape_xjal(shapeObject, arrowPolyLine, "polyline")) != null) {
				return name;
			}
		} catch (Exception ex) {
			return null;
		}
		return super.getNameOfShape_xjal(shapeObject);
	}

	/**
	 * Draws out at (90, 50) and in at (50, 50) unless both ports and links are hidden. This is the
	 * same logic that drawModelElements carries inline.
	 */
	@AnyLogicInternalCodegenAPI
	private void drawPorts(Panel panel, Graphics2D graphics2D, boolean noLinks, boolean noPorts) {
		if (noPorts && noLinks) {
			return;
		}
		this.drawPort(panel, graphics2D, 90, 50, 0, -10, null, out);
		this.drawPort(panel, graphics2D, 50, 50, -20, -10, null, in);
	}

	@AnyLogicInternalCodegenAPI
	private void drawConnections(Panel panel, Graphics2D graphics2D, boolean noLinks) {
		if (noLinks) {
			return;
		}
		// The connections link icon is drawn at (40, -40).
		this.drawLinkToAgent(panel, graphics2D, 40, -40, 10, 0, "connections", true, connections);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void drawModelElements(Panel panel, Graphics2D g, boolean noLinks, boolean noPorts) {
		// Passes noPorts as true, so the superclass draws no ports and this method draws the two
		// ports itself. The ports are still drawn when only links are shown. For example, with
		// noPorts true and noLinks false, both ports appear.
		super.drawModelElements(panel, g, noLinks, true);
		if (!noPorts || !noLinks) {
			this.drawPort(panel, g, 90, 50, 0, -10, null, this.out);
			this.drawPort(panel, g, 50, 50, -20, -10, null, this.in);
		}
		if (!noLinks) {
			this.drawLinkToAgent(panel, g, 40, -40, 10, 0, "connections", true, connections);
		}
	}

	@AnyLogicInternalCodegenAPI
	private boolean inspectConnections(Panel panel, double px, double py) {
		// Hit-tests the connections icon at (40, -40) and opens its inspect window on a hit.
		if (modelElementContains(px, py, 40.0, -40.0)) {
			panel.addInspect_xjal(40.0, -40.0, this, "connections", 2);
			return true;
		}
		return false;
	}

	@AnyLogicInternalCodegenAPI
	private boolean inspectPorts(Panel panel, double px, double py, boolean noLinks, boolean noPorts) {
		// As when drawing, the ports are hit-tested only if ports or links are shown.
		if (noPorts && noLinks) {
			return false;
		}
		if (modelElementContains(px, py, 90.0, 50.0)) {
			panel.addInspect(90.0, 50.0, this, "out");
			return true;
		}
		if (modelElementContains(px, py, 50.0, 50.0)) {
			panel.addInspect(50.0, 50.0, this, "in");
			return true;
		}
		return false;
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public boolean onClickModelAt(Panel panel, double px, double py, int clickCount, boolean noLinks, boolean noPorts) {
		boolean inspectConnections;
		// Hit tests run in this order: connections icon, then out port, then in port. The first
		// hit opens an inspect window and ends the click.
		if ((inspectConnections = this.modelElementContains(px, py, 40.0, -40.0))) {
			panel.addInspect_xjal(40.0, -40.0, this, "connections", 2);
		}
		if (inspectConnections) {
			return true;
		}
		boolean inspectPorts;
		// Ports are skipped only when both ports and links are hidden, matching drawModelElements.
		if (noPorts && noLinks) {
			inspectPorts = false;
		} else if (this.modelElementContains(px, py, 90.0, 50.0)) {
			panel.addInspect(90.0, 50.0, this, "out");
			inspectPorts = true;
		} else if (this.modelElementContains(px, py, 50.0, 50.0)) {
			panel.addInspect(50.0, 50.0, this, "in");
			inspectPorts = true;
		} else {
			inspectPorts = false;
		}
		if (inspectPorts) {
			return true;
		}
		// Passes noPorts as true because the ports were already handled here.
		return super.onClickModelAt(panel, px, py, clickCount, noLinks, true);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public String getNameOf(Port<?, ?> port) {
		if (port == out) {
			return "out";
		}
		if (port == in) {
			return "in";
		}
		return super.getNameOf(port);
	}

	public CarExit(Engine engine, Agent agent, AgentList<? extends CarExit> agentList) {
		// Same setup order as the no-argument constructor. This one also passes the engine and
		// owner to Agent and may instantiate the base structure.
		super(engine, agent, agentList);
		this.initShapes();
		out = new OutPortPush(this);
		in = new InPort(this);
		connections = new LinkToAgentStandardImpl(this, connectionAnimationSettings);
		// Runs only when isTopLevelClass_xjal(CarExit.class) holds.
		if (isTopLevelClass_xjal(CarExit.class)) this.instantiateBaseStructure_xjal();
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
	}

	@AnyLogicInternalCodegenAPI
	private static void initStaticsB() {
	}

	public CarExit() {
		// Builds shapes, ports and connections without calling instantiateBaseStructure_xjal.
		this.initShapes();
		out = new OutPortPush(this);
		in = new InPort(this);
		connections = new LinkToAgentStandardImpl(this, connectionAnimationSettings);
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void create() {
		super.create();
		setupInitialConditions_xjal(CarExit.class);
		// onCreate runs only under the same top-level check used in the constructor.
		if (isTopLevelClass_xjal(CarExit.class)) this.onCreate();
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void start() {
		super.start();
		// The monitor is started before onStartup registers the ports.
		inMonitor.start();
		if (isTopLevelClass_xjal(CarExit.class)) this.onStartup();
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void onStartup() {
		super.onStartup();
		// These registrations are paired with the unregister calls in onDestroy.
		this.in.register();
		this.out.register();
	}

	@AnyLogicInternalCodegenAPI
	public void setupPlainVariables_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	private static void initStaticsC() {
	}

	public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
		return connections;
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void drawLinksToAgents(boolean drawLinks, LinkToAgentAnimator linkToAgentAnimator) {
		super.drawLinksToAgents(drawLinks, linkToAgentAnimator);
		if (drawLinks) {
			// The connections links are drawn only when the caller asks for links.
			linkToAgentAnimator.drawLink(this, connections, true, true);
		}
	}

	@Override
	public AgentList<? extends CarExit> getPopulation() {
		return super.getPopulation();
	}

	@Override
	public List<? extends CarExit> agentsInRange(double range) {
		return super.agentsInRange(range);
	}

	@Override
	public void onChange() {
		super.onChange();
		// Passes the change on to the monitor so it can test testConditionOf again.
		inMonitor.onChange();
	}

	@Override
	@AnyLogicInternalCodegenAPI
	public void onDestroy() {
		// The monitor is destroyed before the ports it tests. The ports are then destroyed and
		// unregistered, and Agent teardown comes last.
		inMonitor.onDestroy();
		out.onDestroy();
		in.onDestroy();
		in.unregister();
		out.unregister();
		super.onDestroy();
	}

	static {
		// Zero-length array returned for the empty group id 0.
		emptyShapeGroup = new int[] {};
	}

}
