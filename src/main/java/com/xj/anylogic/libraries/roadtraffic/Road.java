/*
 * Turns a line or arc presentation shape into a road with lanes. The lane count comes from the
 * drawn width, geometry is kept in pixels, and length and speed limit are in meters. The offsetTo
 * methods map a lane index and a distance in meters along the road to screen coordinates, height
 * and heading, mirroring both when the forward flag is false. linkNextRoads connects each lane to
 * the lanes of other roads in the network that it leads into, recursing into those roads. It also
 * flips the forward flag of any unconnected road that points the other way, so one road's call can
 * change another road's direction. addMarkings draws lane dividers into the shape's group.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeArc;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.io.Serializable;
import java.util.LinkedList;

public class Road implements Serializable
{
	private RoadNetwork roadNetwork;
	private Shape shape;
	/**
	 * When false, offsets are measured from the far end of the shape and lane indices are
	 * mirrored; linkNextRoads of another road may flip it.
	 */
	private boolean forward;
	private double length;
	private double radiusMeters;
	private double speedLimit;
	private Lane[] lanes;
	private Road[] nextRoads;
	/**
	 * Parallel to nextRoads: the lane index difference of the first connecting lane pair found for
	 * each next road.
	 */
	private int[] nextRoadLaneIndexDeltas;
	private double lengthPx;
	private double angle;
	private double x;
	private double y;
	private double z;
	/**
	 * After the constructor, dx and dy form a unit direction vector for lines, while dz holds the
	 * whole height change and is scaled in offsetToZ.
	 */
	private double dx;
	private double dy;
	private double dz;
	/**
	 * Perpendicular to the line direction, with the length of half a lane width, used to shift
	 * lanes and markings sideways.
	 */
	private double laneOffsetX;
	private double laneOffsetY;
	/**
	 * Arc radius in pixels; left at 0 for lines.
	 */
	private double radius;
	private double halfLaneWidthPx;
	private boolean highlighted = false;
	private static final long serialVersionUID = 1L;
/* Model properties */

public RoadNetwork getRoadNetwork()
{
	return roadNetwork;
}

public Shape getShape()
{
	return shape;
}

public String getName()
{
	return shape.getName();
}

public double getLength()
{
	return length;
}

public boolean getDirection()
{
	return forward;
}

public double getSpeedLimit()
{
	return speedLimit;
}

public void setSpeedLimit(double speedLimit)
{
	if (speedLimit <= 0) reportError("Speed limit must be > 0");
	this.speedLimit = speedLimit;
}

public Road[] nextRoads()
{
	return nextRoads;
}

public int[] nextRoadLaneIndexDeltas()
{
	return nextRoadLaneIndexDeltas;
}

public int getNLanes()
{
	return lanes.length;
}

public Lane getLane(int index)
{
	if (index < 0 || index >= lanes.length) reportError("There is no lane with index " + index + " on road " + this.getName());
	return lanes[index];
}

/* Model methods */

public boolean isEmpty() {
	// A road with no lanes counts as empty.
	for (Lane lane : lanes) {
		if (!lane.isEmpty()) return false;
	}
	return true;
}

public double offsetToX(int laneIndex, double offset) {
	// On a backward road 100 m long, an offset of 30 m becomes 70 m from the shape's start, and
	// with 3 lanes index 0 becomes 2.
	offset = roadNetwork.metersToPx(forward ? offset : length - offset);
	laneIndex = forward ? laneIndex : lanes.length - 1 - laneIndex;
	if (shape instanceof ShapeLine) {
		// The factor n-1-2i places lanes symmetrically about the centerline: with 3 lanes it gives
		// 2, 0 and -2 half-lane widths for indices 0, 1 and 2.
		return x + dx * offset + laneOffsetX * (lanes.length - 1 - (laneIndex << 1));
	}
	// offset/radius is the angle swept in radians. The radius grows or shrinks by the lane's
	// sideways shift, and the point is the center plus that radius times the sine and minus cosine
	// of the angle.
	return x + (radius + halfLaneWidthPx * (lanes.length - 1 - (laneIndex << 1))) * Math.sin(angle + offset / radius);
}

public double offsetToY(int laneIndex, double offset) {
	offset = roadNetwork.metersToPx(forward ? offset : length - offset);
	laneIndex = forward ? laneIndex : lanes.length - 1 - laneIndex;
	if (shape instanceof ShapeLine) {
		return y + dy * offset + laneOffsetY * (lanes.length - 1 - (laneIndex << 1));
	}
	return y - (radius + halfLaneWidthPx * (lanes.length - 1 - (laneIndex << 1))) * Math.cos(angle + offset / radius);
}

public double offsetToZ(double offset) {
	offset = roadNetwork.metersToPx(forward ? offset : length - offset);
	// Height changes linearly along the road; z and dz stay 0 when the network is not 3D.
	return z + dz * (offset / lengthPx);
}

public double offsetToAngle(double offset) {
	offset = roadNetwork.metersToPx(forward ? offset : length - offset);
	if (shape instanceof ShapeLine) {
		return angle;
	}
	// On an arc the heading turns by the swept angle offset/radius.
	return angle + offset / radius;
}

public void highlight(boolean highlight)
{
	highlighted = highlight;
	// Any shape that is not a line is treated as an arc here.
	if (shape instanceof ShapeLine)
	{
		((ShapeLine) shape).setColor(highlight ? UtilitiesColor.semiTransparent(UtilitiesColor.red) : roadNetwork.surfaceColor);
	}
	else
	{
		((ShapeArc) shape).setLineColor(highlight ? UtilitiesColor.semiTransparent(UtilitiesColor.red) : roadNetwork.surfaceColor);
	}
}

public boolean isHighlighted() {
	return highlighted;
}

public String toString()
{
	String res = "Road " + shape.getName() + "\n";
	res += "  Length: " + length + "\n";
	res += "  Direction: " + (forward ? "forward" : "backward") + "\n";
	res += "  Speed limit: " + speedLimit + " meters/sec\n";
	res += "  Lanes:\n";
	for (Lane lane : lanes)
		res += lane + "\n";
	return res;
}

/* INTERNAL CODE */

Road(RoadNetwork roadNetwork, Shape shape)
{
	/* Initialize input properties */
	this.roadNetwork = roadNetwork;
	this.shape = shape;

	/* Initialize output properties */
	forward = true;
	// Stays 0 if the shape is neither a line nor an arc, which leaves an empty lane array.
	int nLanes = 0;

	/* For calculations */
	double laneWidthPx = roadNetwork.metersToPx(roadNetwork.laneWidth);
	halfLaneWidthPx = laneWidthPx / 2;

	/* If line */
	if (shape instanceof ShapeLine)
	{
		ShapeLine line = (ShapeLine) shape;
		// For example, a 30 px wide line with 10 px lanes gives 3 lanes; widths round to the
		// nearest count.
		nLanes = (int) Math.round(line.getLineWidth() / laneWidthPx);
		lengthPx = line.getLength();
		length = roadNetwork.pxToMeters(lengthPx);
		speedLimit = roadNetwork.defaultSpeedLimit;
		x = line.getX();
		y = line.getY();
		dx = line.getDx();
		dy = line.getDy();
		// Normalizes the direction so offsetToX/Y can multiply it by a pixel distance.
		dx /= lengthPx;
		dy /= lengthPx;
		// Rotates the unit direction by a right angle and scales it to half a lane width.
		laneOffsetX = dy * halfLaneWidthPx;
		laneOffsetY = -dx * halfLaneWidthPx;
		angle = Math.atan2(dy, dx);
		if (roadNetwork.is3D()) {
			z = line.getZ() + line.getZOffset();
			dz = line.getDz();
		}
		line.setColor(roadNetwork.surfaceColor);
	}

	/* If arc */
	else if (shape instanceof ShapeArc)
	{
		ShapeArc arc = (ShapeArc) shape;
		radius = arc.getRadiusX();
		if (arc.getRadiusY() != radius)
		{
			highlight(true);
			reportError("The arc must have one radius (be a part of a circle)");
		}
		// A negative sweep is made positive and the start is moved back by it, keeping the same
		// span: start 1.0 with angle -0.5 becomes start 0.5 with angle 0.5.
		if (arc.getAngle() < 0)
		{
			arc.setAngle(-arc.getAngle());
			arc.setAngleStart(arc.getAngleStart() - arc.getAngle());
		}
		nLanes = (int) Math.round(arc.getLineWidth() / laneWidthPx);
		// Arc length is sweep angle times radius, computed once in pixels and once in meters.
		lengthPx = arc.getAngle() * radius;
		radiusMeters = roadNetwork.pxToMeters(radius);
		length = arc.getAngle() * radiusMeters;
		// Caps the default limit by the network's maximum speed for this curve radius.
		speedLimit = Math.min(roadNetwork.defaultSpeedLimit, roadNetwork.maxSpeedOnCurves(radiusMeters));
		x = arc.getX();
		y = arc.getY();
		// The quarter turn makes center plus radius times (sin, -cos) of angle the start point,
		// and the same value is the heading there, as offsetToAngle uses.
		angle = arc.getAngleStart() + arc.getRotation() + Math.PI / 2;
		if (roadNetwork.is3D()) {
			z = arc.getZ() + arc.getZOffset();
			dz = Utils3D.arcDz(arc);
		}
		arc.setLineColor(roadNetwork.surfaceColor);
	}

	else reportError("The shape of the road must be either a line or an arc");

	/* Create lanes */
	lanes = new Lane[nLanes];
	for (int i = 0; i < nLanes; i++)
		lanes[i] = new Lane(this, i);
}

final void addMarkings() {
	// Markings are one fifteenth of a lane wide and, in 3D, are raised one twentieth of their
	// width above the road surface.
	double markingWidthMeters = roadNetwork.laneWidth / 15;
	double markingWidthPx = roadNetwork.metersToPx(markingWidthMeters);
	double markingHeight = markingWidthPx / 20;
	if (shape instanceof ShapeLine) {
		ShapeLine line = (ShapeLine) shape;
		// n lanes need n-1 dividers.
		for (int i = 0; i < getNLanes() - 1; i++) {
			ShapeLine markingLine = roadNetwork.is3D() ? Utils3D.line(line.getZ() + markingHeight, line.getZOffset(), line.getDz()) : new ShapeLine();
			markingLine.setLineWidth(markingWidthPx);
			markingLine.setLineStyle(roadNetwork.markingStyle);
			markingLine.setColor(roadNetwork.markingColor);
			// k = n - 2(i+1) puts each divider halfway between lane centers: with 3 lanes, k is 1
			// and then -1.
			int k = lanes.length - 2 * (i + 1);
			markingLine.setPos(x + laneOffsetX * k, y + laneOffsetY * k);
			markingLine.setDx(line.getDx());
			markingLine.setDy(line.getDy());
			shape.getGroup().add(markingLine);
		}
	} else {
		ShapeArc arc = (ShapeArc) shape;
		for (int i = 0; i < getNLanes() - 1; i++) {
			ShapeArc markingArc = roadNetwork.is3D() ? Utils3D.arc(arc.getZ() + markingHeight, arc.getZOffset(), Utils3D.arcDz(arc)) : new ShapeArc();
			markingArc.setLineWidth(markingWidthPx);
			markingArc.setLineStyle(roadNetwork.markingStyle);
			markingArc.setLineColor(roadNetwork.markingColor);
			markingArc.setFillColor(null);
			markingArc.setPos(arc.getX(), arc.getY());
			markingArc.setAngleStart(arc.getAngleStart());
			markingArc.setAngle(arc.getAngle());
			markingArc.setRotation(arc.getRotation());
			// Uses the same spacing as for lines, applied to the radius.
			markingArc.setRadius(arc.getRadiusX() + halfLaneWidthPx * (lanes.length - 2 * (i + 1)));
			shape.getGroup().add(markingArc);
		}
	}
}

final void linkNextRoads()
{
	boolean alreadyLinked = false;
	for (Lane lane : lanes)
	{
		if (lane.hasNextLanes())
		{
			alreadyLinked = true;
			break;
		}
	}

	// Any lane already reporting hasNextLanes() means this road has been linked, which stops the recursion
	// below from looping forever.
	if (alreadyLinked) return;

	LinkedList<Road> nextRoads = new LinkedList<Road>();
	LinkedList<Integer> deltas = new LinkedList<Integer>();
	for (Lane laneA : lanes)
	{
		// Each lane of this road is tested against every lane of every other road in the network.
		for (Object o : roadNetwork.roads)
		{
			Road road = (Road) o;
			if (road == this) continue;
			for (int index = 0; index < road.getNLanes(); index++)
			{
				Lane laneB = road.getLane(index);
				// Only the first matching lane of a road is connected for each lane of this road,
				// and a delta is recorded only the first time a road is found.
				if (laneA.isConnectedTo(false, laneB, true))
				{
					laneA.connectTo(laneB);
					if (!nextRoads.contains(road))
					{
						nextRoads.add(road);
						deltas.add(laneB.getIndex() - laneA.getIndex());
					}
					// Recurses so the next road links its own successors.
					road.linkNextRoads();
					break;
				}
				if (laneA.isConnectedTo(false, laneB, false))
				{
					// A road whose lanes already have connections cannot be reversed, so the
					// conflict is reported instead.
					if (road.isDirectionFixed())
					{
						road.highlight(true);
						reportError("Lane direction conflict: lane " + laneA.getName() + " and " + laneB.getName());
					}
					else
					{
						// reverse the other road and check its lanes again from the start
						road.forward = !road.forward;
						index = -1;
					}
				}
			}
		}
	}

	// Roads with no successors get empty arrays rather than null.
	this.nextRoads = new Road[nextRoads.size()];
	nextRoads.toArray(this.nextRoads);
	nextRoadLaneIndexDeltas = new int[deltas.size()];
	int index = 0;
	for (int i : deltas) nextRoadLaneIndexDeltas[index++] = i;
}

/**
 * A road's direction counts as fixed once any of its lanes has a connection.
 */
private boolean isDirectionFixed()
{
	for (Lane lane : lanes)
	{
		if (lane.hasConnections()) return true;
	}
	return false;
}

private boolean anyLaneHasNextLanes()
{
	for (Lane lane : lanes)
	{
		if (lane.hasNextLanes()) return true;
	}
	return false;
}

/**
 * Delegates lane sharing to each lane.
 */
final void refreshLanes()
{
	for (Lane lane : lanes)
		lane.connectSharedLanes();
}

/**
 * All road errors go through the network's error handler.
 */
final void reportError(String message)
{
	roadNetwork.error(message);
}

}
