package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.AnyLogicCustomSerialization;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapeOval;
import com.xj.anylogic.engine.presentation.UtilitiesColor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * One lane of a road. It keeps its cars in a list sorted by offset and records merges and forks
 * with lanes that share its space.
 */
public class Lane implements Serializable {
	/**
	 * The transient fields are left out of default Java serialization.
	 */
	@AnyLogicCustomSerialization
	private transient RoadNetwork roadNetwork;
	@AnyLogicCustomSerialization
	private transient Road road;
	private int index;

	@AnyLogicCustomSerialization
	private transient Lane[] nextLanes;
	@AnyLogicCustomSerialization
	private transient Lane[] previousLanes;

	/**
	 * Both arrays are kept sorted by ascending position, and the interval and insertion loops
	 * depend on that order. They start empty, never null.
	 */
	private Command[] merges;

	private Command[] forks;

	@AnyLogicCustomSerialization
	private transient LinkedList<Car> cars;

	private static final long serialVersionUID = 1L;




	/*** SIMULATION **/

	/**
	 * Returns the road, to which this lane belongs.
	 */
	public Road getRoad() {
		return road;
	}

	/**
	 * Returns the index of this lane on the road, to which it belongs
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * Returns the parallel lane to the right (or left) or null if no such lane exists
	 */
	public Lane getParallelLane(boolean toTheRight) {
		// Index plus one is the lane to the right, index minus one the lane to the left.
		int i = index + (toTheRight ? 1 : -1);
		if (i < 0 || road.getNLanes() <= i) return null;//no lane on that side exists
		return road.getLane(i);
	}

	public String getName() {
		return road.getName() + "[" + index + "]";
	}

	public double getLength() {
		return road.getLength();
	}

	public Lane[] nextLanes() {
		return nextLanes;
	}

	public Lane[] previousLanes() {
		return previousLanes;
	}


	/*** SIMULATION: Accessing cars on a lane **/

	/**
	 * Returns true if there are no cars on the lane.
	 */
	public boolean isEmpty() {
		return cars.isEmpty();
	}

	/**
	 * Returns the number of cars on the lane.
	 */
	public int nCars() {
		return cars.size();
	}

	/**
	 * Returns the car on the lane at the specified index (0 - nearest to the lane start)
	 */
	public Car getCar(int index) {
		return cars.get(index);
	}

	/**
	 * Returns the first car on the lane (nearest to the lane start) or null, if the lane is empty.
	 */
	public Car getFirstCar() {
		if (isEmpty()) return null;
		return cars.getFirst();
	}

	/**
	 * Returns the last car on the lane (nearest to the lane end) or null, if the lane is empty.
	 */
	public Car getLastCar() {
		if (isEmpty()) return null;
		return cars.getLast();
	}

	/**
	 * Returns the car on the lane in front of the specified on the same lane car or null,
	 * if there is no such car on the same lane.
	 */
	public Car getCarInFrontOf(Car car) {
		ListIterator<Car> iter = cars.listIterator();
		while (iter.hasNext()) {
			// Going toward the lane end, the element after the car is the one in front of it.
			if (iter.next() != car) continue;
			if (iter.hasNext()) {
				return iter.next();
			} else {
				return null;
			}
		}
		// Reached only when the car is not in this lane's list.
		car.reportError("The car is not on the lane " + getName());
		return null;
	}

	/**
	 * Returns the first car, which offset is greater than the given offset, on the same lane in front
	 * of the specified offset or null, if there is no such car on the same lane.
	 */
	public Car getCarInFrontOf(double offsetOnLane) {
		ListIterator<Car> iter = cars.listIterator();
		Car c;
		while (iter.hasNext()) {
			c = iter.next();
			if (c.getOffsetOnLane(this) > offsetOnLane) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Returns the car on the lane behind the specified on the same lane car or null, if there is no such car
	 * on the same lane.
	 */
	public Car getCarBehind(Car car) {
		ListIterator<Car> iter = cars.listIterator();
		while (iter.hasNext()) {
			if (iter.next() != car) continue;
			// After next() returned the car, previous() returns the same car again, so the
			// following previous() gives the car behind it.
			iter.previous();//skip the car
			if (iter.hasPrevious()) {
				return iter.previous();
			} else {
				return null;
			}
		}
		car.reportError("The car is not on the lane " + getName());
		return null;
	}

	/**
	 * Returns the first car, which front is less than the given offset, on the same lane behind
	 * the specified offset or null, if there is no such car on the same lane.
	 */
	public Car getCarBehind(double offsetOnLane) {
		// Scans from the lane end. The first car found with offset plus length strictly below the
		// given offset is the nearest one behind.
		Iterator<Car> iter = cars.descendingIterator();
		Car c;
		double backOffset;
		while (iter.hasNext()) {
			c = iter.next();
			backOffset = c.getOffsetOnLane(this) + c.getLength();
			if (backOffset < offsetOnLane) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Returns the car, partially or totally occupying the given offset or null, if there is no such car
	 */
	public Car getCarAt(double offsetOnLane) {
		ListIterator<Car> iter = cars.listIterator();
		Car c;
		double offset;
		while (iter.hasNext()) {
			c = iter.next();
			offset = c.getOffsetOnLane(this);
			// The bounds are strict, so an offset exactly at a car's back or front counts as free.
			if (offset < offsetOnLane && offsetOnLane < offset + c.getLength()) {
				//the car occupies the given offset
				return c;
			}
		}
		return null;
	}

	/**
	 * Checks that there are no cars on this lane and on the lanes of its merges and forks
	 * within the specified offsets interval.
	 * @param start the offset on this lane
	 * @param end the offset on this lane
	 */
	public boolean noCarsWithinInterval(double start, double end) {
		//first, check the current lane
		if (!noCarsOnThisLaneWithinInterval(start, end)) return false;

		//if this lane has merges or forks, check also their lanes
		//start checking the merges, which are within the given interval
		Command m;
		for (int i = 0; i < merges.length; i++) {
			m = merges[i];
			// A merge at or beyond the interval end shares no space with it. Because merges are
			// sorted, the rest are skipped too.
			if (m.position >= end) break;
			// delta turns an offset on this lane into one on the merged lane. Example: delta -20
			// maps [85, 95] to [65, 75].
			if (!m.lane.noCarsOnThisLaneWithinInterval(start + m.delta, end + m.delta)) return false;
		}
		//continue checking the forks, which are within the interval (backwards)
		Command f;
		for (int i = forks.length - 1; i >= 0; i--) {
			f = forks[i];
			// Forks are scanned from the last one. The first fork at or before start ends the
			// scan, and so do all earlier ones.
			if (start >= f.position) break;
			if (!f.lane.noCarsOnThisLaneWithinInterval(start, end)) return false;
		}
		return true;
	}

	/**
	 * Checks that there are no cars on this lane within the specified offsets interval.
	 * @param start the offset on this lane
	 * @param end the offset on this lane
	 */
	private boolean noCarsOnThisLaneWithinInterval(double start, double end) {
		if (end <= start)
			reportError("The end of the interval: " + end + " must be greater than the start: " + start);
		if (end < 0 || start > getLength())
			reportError("The interval is outside the lane " + getName() + ": [" + start + "," + end + "]");
		ListIterator<Car> iter = cars.listIterator();
		Car c;
		double offset, frontOffset;
		while (iter.hasNext()) {
			c = iter.next();
			offset = c.getOffsetOnLane(this);
			frontOffset = offset + c.getLength();
			// A front equal to start is not skipped, so a car that only touches the interval
			// counts as inside it.
			if (frontOffset < start) continue;//the car is not yet in the interval - check the next car
			if (end < offset) break;//the car is already beyond the end of the interval
			return false;//the car is inside the interval
		}
		return true;
	}

	/**
	 * Returns all cars, which are located on this lane and on the lanes of its merges and forks
	 * within the specified offsets interval.
	 * @param start the offset on this lane
	 * @param end the offset on this lane
	 * @param toOccupy if not null, it is cleared and filled in with the found cars
	 */
	public ArrayList<Car> carsWithinInterval(double start, double end, ArrayList<Car> toOccupy) {
		if (toOccupy != null) toOccupy.clear();

		// The found list may be null if no car is found and toOccupy was null.
		ArrayList<Car> found = carsWithinIntervalOnThisLaneOnly(start, end, toOccupy);

		//if this lane has merges or forks, check also their lanes
		//start checking the merges, which are within the given interval
		Command m;
		for (int i = 0; i < merges.length; i++) {
			m = merges[i];
			if (m.position >= end) break;
			found = m.lane.carsWithinIntervalOnThisLaneOnly(start + m.delta, end + m.delta, found);
		}
		//continue checking the forks, which are within the interval (backwards)
		Command f;
		for (int i = forks.length - 1; i >= 0; i--) {
			f = forks[i];
			if (start >= f.position) break;
			found = f.lane.carsWithinIntervalOnThisLaneOnly(start, end, found);
		}
		return found;
	}

	/**
	 * Collects the cars on this lane within the specified offsets interval.
	 * @param start the offset on this lane
	 * @param end the offset on this lane
	 * @param toOccupy if not null, the found cars, which are not yet in it, are added to this list.
	 * If it is null, a new list is created (only if some car(s) will be added to it).
	 * @return list of cars (do not modify it!), which occupy this lane within the specified interval,
	 * or null if there are none and no list was given.
	 */
	public ArrayList<Car> carsWithinIntervalOnThisLaneOnly(double start, double end, ArrayList<Car> toOccupy) {
		if (end <= start)
			reportError("The end of the interval: " + end + " must be greater than the start: " + start);
		if (end < 0 || start > getLength())
			reportError("The interval is outside the lane " + getName() + ": [" + start + "," + end + "]");
		ListIterator<Car> iter = cars.listIterator();
		Car c;
		double offset, frontOffset;
		while (iter.hasNext()) {
			c = iter.next();
			offset = c.getOffsetOnLane(this);
			frontOffset = offset + c.getLength();
			if (frontOffset < start) continue;//the car is not yet in the interval - check the next car
			if (end < offset) break;//the car is already beyond the end of the interval
			if (toOccupy == null) toOccupy = new ArrayList<Car>();//create lazily
			// A car sitting on a shared stretch is in the lists of several lanes. The check keeps
			// it in the result only once.
			if (!toOccupy.contains(c)) toOccupy.add(c);
		}
		return toOccupy;
	}


	/*** SIMULATION: Converting offset into coordinates ***/

	/**
	 * Returns X coordinate of the point on the lane with the given offset on the road
	 */
	public double offsetToX(double offset) {
		return road.offsetToX(index, offset);
	}

	/**
	 * Returns Y coordinate of the point on the lane with the given offset on the road
	 */
	public double offsetToY(double offset) {
		return road.offsetToY(index, offset);
	}

	/**
	 * Returns Z coordinate of the point on the lane with the given offset on the road
	 */
	public double offsetToZ(double offset) {
		return road.offsetToZ(offset);
	}

	/**
	 * Returns direction angle (Heading) of the point on the lane with the given offset on the road
	 */
	public double offsetToAngle(double offset) {
		return road.offsetToAngle(offset);
	}


	/*** DEBUG: String representation **/

	@Override
	public String toString() {
		String res = "  Lane " + getName() + "\n";
		res += "    Previous lanes: { ";
		for (Lane p : previousLanes) {
			res += p.getName() + ", ";
		}
		res += " }\n";
		res += "    Next lanes: { ";
		for (Lane n : nextLanes) {
			res += n.getName() + ", ";
		}
		res += " }\n";

		res += "    Merges: { ";
		for (Command m : merges)
			res += "(" + m.position + ":" + m.lane.getName() + "#" + m.delta + ")";
		res += " }\n";
		res += "    Forks: { ";
		for (Command f : forks)
			res += "(" + f.position + ":" + f.lane.getName() + "#" + f.delta + ")";
		res += " }\n";

		res += "    Cars: " + cars.size() + ": ";
		// At most 10 cars are printed. The ellipsis is also added when there are exactly 10.
		for (int i = 0; i < cars.size() && i < 10; i++) {
			res += cars.get(i) + " ";
		}
		if (cars.size() >= 10) res += " ...";

		return res;
	}


	/*** INITIALIZATION **/

	Lane(Road road, int index) {
		roadNetwork = road.getRoadNetwork();
		this.road = road;
		this.index = index;
		// Empty arrays rather than null, so loops and length checks need no null test.
		nextLanes = new Lane[0];
		previousLanes = new Lane[0];
		merges = new Command[0];
		forks = new Command[0];
		cars = new LinkedList<Car>();
	}


	/**
	 * This lane's start or end, as connectStart says, is its connecting point. The two points must
	 * lie within connectionTolerance. Then the points 1 unit inside each lane must be more than
	 * 1.5 m apart before the lanes count as connected.
	 */
	final boolean isConnectedTo(boolean connectStart, Lane otherLane, boolean connectOtherStart) {
		//find the connecting points on the two roads and check the distance between them
		double offset = connectStart ? 0 : getLength();
		double x = offsetToX(offset);
		double y = offsetToY(offset);

		double otherOffset = connectOtherStart ? 0 : otherLane.getLength();
		double otherX = otherLane.offsetToX(otherOffset);
		double otherY = otherLane.offsetToY(otherOffset);

		if (Math.hypot(otherX - x, otherY - y) > roadNetwork.connectionTolerance) return false;

		//the end points are linked; compare also the points 1 meter away from them
		offset = connectStart ? 1 : getLength() - 1;
		x = offsetToX(offset);
		y = offsetToY(offset);

		otherOffset = connectOtherStart ? 1 : otherLane.getLength() - 1;
		otherX = otherLane.offsetToX(otherOffset);
		otherY = otherLane.offsetToY(otherOffset);

		if (Math.hypot(otherX - x, otherY - y) > roadNetwork.metersToPx(1.5)) return true;

		return false;
	}

	/**
	 * Connects this lane to the given lane
	 */
	final void connectTo(Lane otherLane) {
		Lane lane = this, addedLane = otherLane;
		//NextLanes
		Lane[] oldLanes = lane.nextLanes;
		// A new array replaces the old one each time, so an array returned earlier by nextLanes()
		// or previousLanes() is left unchanged. Connection order sets index 0, which
		// connectSharedLanes relies on.
		lane.nextLanes = new Lane[oldLanes.length + 1];
		for (int i = 0; i < oldLanes.length; i++) lane.nextLanes[i] = oldLanes[i];
		lane.nextLanes[oldLanes.length] = addedLane;

		//PreviousLanes
		lane = otherLane;
		addedLane = this;
		oldLanes = lane.previousLanes;
		lane.previousLanes = new Lane[oldLanes.length + 1];
		for (int i = 0; i < oldLanes.length; i++) lane.previousLanes[i] = oldLanes[i];
		lane.previousLanes[oldLanes.length] = addedLane;

		//debug
		if (roadNetwork.drawDebugInfo && !roadNetwork.is3D()) {
			Shape roadShape = road.getShape();
			ShapeLine line = new ShapeLine();
			line.setLineWidth(roadNetwork.metersToPx(roadNetwork.laneWidth / 10.));
			line.setColor(UtilitiesColor.limeGreen);
			line.setPos(offsetToX(getLength() - 1), offsetToY(getLength() - 1));
			line.setEndX(otherLane.offsetToX(1));
			line.setEndY(otherLane.offsetToY(1));
			roadShape.getGroup().add(line);

			ShapeOval end = new ShapeOval();
			end.setFillColor(UtilitiesColor.limeGreen);
			end.setLineColor(null);
			end.setRadius(roadNetwork.metersToPx(roadNetwork.laneWidth / 5.));
			end.setPos(line.getEndX(), line.getEndY());
			roadShape.getGroup().add(end);
		}
	}

	private void addNextLane(Lane lane) {
		Lane[] oldLanes = nextLanes;
		nextLanes = new Lane[oldLanes.length + 1];
		for (int i = 0; i < oldLanes.length; i++) nextLanes[i] = oldLanes[i];
		nextLanes[oldLanes.length] = lane;
	}

	private void addPreviousLane(Lane lane) {
		Lane[] oldLanes = previousLanes;
		previousLanes = new Lane[oldLanes.length + 1];
		for (int i = 0; i < oldLanes.length; i++) previousLanes[i] = oldLanes[i];
		previousLanes[oldLanes.length] = lane;
	}

	/**
	 * Returns true, if this lane is connected with another lane at least in one of its ends.
	 */
	final boolean hasConnections() {
		if (nextLanes.length > 0 || previousLanes.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true, if this lane is connected with another lane at least in its end.
	 */
	final boolean hasNextLanes() {
		if (nextLanes.length > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Finds the other next lane(s) of its previous lane (forks) and
	 * the other previous lane(s) of its next lane (merges) and
	 * registers them as forks/merges of this lane.
	 */
	final void connectSharedLanes() {
		// Only the first previous lane and the first next lane are looked at. Their other children
		// or parents become this lane's forks and merges.
		Lane l;
		if (previousLanes.length > 0) {
			//check for forks
			l = previousLanes[0];
			if (l.nextLanes().length > 1) {
				for (Lane conflicting : l.nextLanes()) {
					if (conflicting == this) continue;
					addMergeOrFork(conflicting, false);
				}
			}
		}
		//check for merges
		if (nextLanes.length > 0) {
			l = nextLanes[0];
			if (l.previousLanes().length > 1) {
				for (Lane conflicting : l.previousLanes()) {
					if (conflicting == this) continue;
					addMergeOrFork(conflicting, true);
				}

			}
		}
	}

	/**
	 * Adds a merge (when isMerge is true) or a fork (otherwise) with the other given lane to this lane
	 */
	private void addMergeOrFork(Lane otherLane, boolean isMerge) {
		// With isMerge true the walk starts 1 unit before both lane ends and steps backward.
		// Otherwise it starts 1 unit after both starts and steps forward.
		double offset = 1.0;
		double length = getLength(), otherLength = otherLane.getLength();
		double otherOffset = 1.0;
		if (isMerge) {
			offset = length - 1;
			otherOffset = otherLength - 1;
		}

		//move along both lanes until they are far enough from each other
		double x, y;
		double otherX, otherY;
		// Both offsets move by the same step, so otherOffset - offset stays at its start value.
		// Example: lengths 100 and 80 give 79 - 99 = -20 for a merge. Forks start from 1 and 1,
		// giving 0.
		double step = isMerge ? -1 : 1;
		do {
			offset += step;
			otherOffset += step;
			if (offset <= 0)           {offset = 0; break;}
			if (offset >= length)      {offset = length; break;}
			if (otherOffset <= 0)      {offset = length - otherLength; break;}
			if (otherOffset >= otherLength) {offset = otherLength; break;}

			x = offsetToX(offset);
			y = offsetToY(offset);
			otherX = otherLane.offsetToX(otherOffset);
			otherY = otherLane.offsetToY(otherOffset);
		} while (Math.hypot(otherX - x, otherY - y) < roadNetwork.metersToPx(0.7 * roadNetwork.laneWidth));

		Command newCommand = new Command(offset, otherLane, otherOffset - offset);

		if (isMerge) {
			ShapeGroup shapes = roadNetwork.roadNetworkShapes;
			shapes.indexOf(road.getShape());
			shapes.indexOf(otherLane.getRoad().getShape());
		}

		//add the command to merges or forks
		Command[] oldCommands = isMerge ? merges : forks;
		//create a new set of commands
		Command[] newCommands = new Command[oldCommands.length + 1];
		//copy all commands placed before the new command
		int i = 0;
		// Ordered insertion keeps the array sorted by position. A new command goes after the
		// existing ones with a smaller position.
		while (i < oldCommands.length && oldCommands[i].position < offset) {
			newCommands[i] = oldCommands[i];
			i++;
		}
		//insert the new command
		newCommands[i] = newCommand;
		i++;
		//shift all commands placed after the new command to the right
		while (i < newCommands.length) {
			newCommands[i] = oldCommands[i - 1];
			i++;
		}

		if (isMerge) merges = newCommands;
		else forks = newCommands;

		//debug
		if (roadNetwork.drawDebugInfo && !roadNetwork.is3D()) {
			//draw the point, in which the command is placed
			ShapeOval marker = new ShapeOval();
			marker.setFillColor(UtilitiesColor.red);
			marker.setLineColor(null);
			marker.setRadius(roadNetwork.metersToPx(roadNetwork.laneWidth / 5.));
			marker.setPos(offsetToX(offset), offsetToY(offset));
			road.getShape().getGroup().add(marker);

			ShapeLine markerLine = new ShapeLine();
			markerLine.setLineWidth(roadNetwork.metersToPx(roadNetwork.laneWidth / 10.));
			markerLine.setColor(UtilitiesColor.red);
			markerLine.setPos(offsetToX(offset), offsetToY(offset));
			markerLine.setEndX(otherLane.offsetToX(otherOffset));
			markerLine.setEndY(otherLane.offsetToY(otherOffset));
			road.getShape().getGroup().add(markerLine);
		}


	}

	final Command[] getMerges() {
		return merges;
	}

	final Command[] getForks() {
		return forks;
	}

	/**
	 * Returns the index of the first merge at or after the offset, or merges.length if there is
	 * none. Example: positions [10, 40] and offset 25 give 1.
	 */
	final int findMergeIndex(double offsetOnThisLane) {
		for (int i = 0; i < merges.length; i++) {
			if (offsetOnThisLane <= merges[i].position) return i;
		}
		return merges.length;
	}

	/**
	 * Returns how many forks lie at or before the offset. Example: positions [5, 30] and offset 30
	 * give 2.
	 */
	final int findForkIndex(double offsetOnThisLane) {
		for (int i = forks.length - 1; i >= 0; i--) {
			if (forks[i].position <= offsetOnThisLane) return i + 1;
		}
		return 0;
	}

	/**
	 * The car is also inserted into every lane that shares the space it covers, so cars on those
	 * lanes see it when checking intervals.
	 */
	final void enterCar(Car car, double offsetOnLane) {
		double backOffsetOnLane = offsetOnLane;
		double frontOffsetOnLane = offsetOnLane + car.getLength();
		//first, add the car to the current lane
		insertCar(car, backOffsetOnLane, frontOffsetOnLane);

		//if this lane has merges or forks, add the car to their lanes
		//start adding the car to the merges, which are within the current car
		Command m;
		for (int i = 0; i < merges.length; i++) {
			m = merges[i];
			// Merges at or beyond the car front do not overlap the car. The loop relies on
			// ascending order.
			if (m.position >= frontOffsetOnLane) break;
			m.lane.insertCar(car, backOffsetOnLane + m.delta, frontOffsetOnLane + m.delta);
		}
		//continue adding the forks, which are within the current car (backwards)
		Command f;
		for (int i = forks.length - 1; i >= 0; i--) {
			f = forks[i];
			// Forks at or before the car back do not overlap it.
			if (backOffsetOnLane >= f.position) break;
			f.lane.insertCar(car, backOffsetOnLane + f.delta, frontOffsetOnLane + f.delta);
		}
	}

	/**
	 * Inserts the car onto the current lane, keeping the cars sorted by their offsets.
	 *
	 * @param car
	 * @param backOffsetOnLane  offset of the car's back end on the lane
	 * @param frontOffsetOnLane offset of the car's front end on the lane, should be > backOffsetOnLane
	 */
	final void insertCar(Car car, double backOffsetOnLane, double frontOffsetOnLane) {
		// contains scans the whole list, so each insert is linear in the number of cars.
		if (cars.contains(car)) {
			car.reportError("The car is already on the lane " + getName());
		}
		if (frontOffsetOnLane <= backOffsetOnLane) {
			car.reportError("The offset of car front: " + frontOffsetOnLane + " must be > the offset of car back: " + backOffsetOnLane);
		}

		if (frontOffsetOnLane < 0) {
			car.reportError("The car being added has not yet entered the lane " + getName());
		}
		// The small tolerance still accepts a back lying on the lane end after rounding.
		if (backOffsetOnLane >= getLength() + .000001) {
			car.reportError("The car being added has already exited the lane " + getName());
		}

		//find the right position for this car on this lane
		ListIterator<Car> iter = cars.listIterator();
		Car car2;
		double offsetOnLane2;

		while (iter.hasNext()) {
			car2 = iter.next();
			offsetOnLane2 = car2.getOffsetOnLane(this);

			// Cars are ordered by back offset. The new car goes before the first car whose back is
			// not behind its own back.
			if (offsetOnLane2 < backOffsetOnLane) { //car2 is behind the current car
				if (offsetOnLane2 + car2.getLength() > backOffsetOnLane) {
					car2.highlight(true);
					car.reportError("The car being added to the lane " + getName() + " overlaps with the car behind it:\n" + car2);
				}
				continue;
			} else if (offsetOnLane2 < frontOffsetOnLane) { //car2 occupies the same place as the current car
				car2.highlight(true);
				car.reportError("The car\n" + car + "\nbeing added to the lane " + getName() + " overlaps with the car in front of it:\n" + car2);
			}

			//found it
			iter.previous();
			break;
		}


		iter.add(car);
	}


	final void removeCar(Car car) {
		removeFromLane(car, true);
		//if this lane has merges or forks, remove the car from their lanes
		//start removing the car from the forks
		for (Command f : forks) {
			f.lane.removeFromLane(car, false);
		}
		//continue removing the car from the merges
		for (Command m : merges) {
			m.lane.removeFromLane(car, false);
		}
	}


	final void removeFromLane(Car car, boolean reportErrorIfNotExists) {
		boolean existedInCurrentLane = cars.remove(car);
		if (reportErrorIfNotExists && !existedInCurrentLane) {
			car.reportError("The car being removed is not on the lane " + getName());
		}
	}

	private void reportError(String msg) {
		road.reportError(msg);
	}





	/*** COMMAND **/

	public class Command implements Serializable {
		/**
		 * Offset on the owning lane where the shared stretch with lane ends (fork) or begins
		 * (merge).
		 */
		double position;
		@AnyLogicCustomSerialization
		transient Lane lane;
		/**
		 * Added to an offset on the owning lane to get the offset on lane.
		 */
		double delta;
		boolean flag;
		private Lane other;

		Command(double position, Lane otherLane, double delta) {
			this.position = position;
			this.lane = otherLane;
			this.delta = delta;
		}

	}

}
