/*
 * Builds a car's route through the road network and annotates it with lane alerts. The constructor
 * uses the start road alone or finds a road sequence by depth-first search over each road's
 * successors. It then walks the items from last to first, carrying pending lane constraints
 * backward. Each constraint is placed alertDistance before the point where it applies and spills
 * onto earlier roads when a road is too short. Lane ranges are remapped across each junction with
 * the connection's lane delta, so every item ends with the lane range it must finish in and its
 * alerts ordered by offset.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Utilities;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

final class Route implements Serializable {

    final int getItemCount() {
        return items.length;
    }

    final RouteItem getItem(int i) {
        if (i < 0 || items.length <= i)
            reportError("No route item with index "+i);
        return items[i];
    }

    final Road getStartRoad() {
        return startRoad;
    }

    final Road getEndRoad() {
        return endRoad;
    }

    final double getStartOffset() {
        return startOffset;
    }

    final double getEndOffset() {
        return endOffset;
    }

    final int getEndLane() {
        return endLane;
    }

    Route(RoadNetwork roadNetwork, Road startRoad, double startOffset, Road endRoad, double endOffset, int endLane) {
        this.roadNetwork = roadNetwork;
        this.startRoad = startRoad;
        this.startOffset = startOffset;
        this.endRoad = endRoad;
        this.endOffset = endOffset;
        this.endLane = endLane;

        // If the end is on the start road and not behind the start, the route has one item.
        // Otherwise findPath needs at least one hop, so an end behind the start on the same road
        // is reached only through a cycle back to that road.
        if (endRoad == startRoad && endOffset >= startOffset) {
            items = new RouteItem[]{new RouteItem(endRoad)};
        } else {
            boolean success = findPath(startRoad, endRoad, 0, new LinkedList<Road>());
            if (!success) {
                startRoad.highlight(true);
                endRoad.highlight(true);

                reportError("There is no route from "+startRoad.getName()+", offset "+startOffset
                        +" to "+endRoad.getName()+", offset "+endOffset+"\n");
            }
        }

        double alertDistance = roadNetwork.laneAlertDistance;
        final LinkedList<LaneAlert> activeAlerts = new LinkedList<LaneAlert>();
        // A requested end lane on a multi-lane road seeds the first pending alert and pins the
        // last item to that lane.
        if (endLane >= 0 && endRoad.getNLanes() > 1) {
            final LaneAlert alert = new LaneAlert(alertDistance, endLane, endLane);
            activeAlerts.add(alert);

            final RouteItem item = items[items.length-1];
            item.minLane = endLane;
            item.maxLane = endLane;
        }

        // walk the route backwards, placing lane alerts on each road
        double nextStartOffset = endOffset;
        // Alerts placed on the current road are collected here. Adding them with addFirst during
        // the backward walk keeps them in ascending offset order.
        final LinkedList<LaneAlert> nextActiveAlerts = new LinkedList<LaneAlert>();
        for (int i = items.length-1; 0 <= i ; i--) {
            final RouteItem item = items[i];
            final Road road = item.road;

            while (!activeAlerts.isEmpty()) {
                LaneAlert alert = activeAlerts.getFirst();
                double alertOffset = nextStartOffset-alert.distance;
                // An alert fits if its offset is not before the road start, or on the first road
                // not before startOffset.
                if ((0 < i && 0 <= alertOffset) || (0 == i && startOffset <= alertOffset)) {
                    activeAlerts.removeFirst();

                    alert.offset = alertOffset;
                    nextStartOffset = alertOffset;

                    // Later pending alerts are then measured from the offset just taken, so their
                    // distances shrink by the placed alert's distance.
                    for (Iterator<LaneAlert> it = activeAlerts.iterator(); it.hasNext(); ) {
                        LaneAlert activeAlert = it.next();
                        activeAlert.distance -= alert.distance;
                    }

                    alert.distance = alertDistance;
                    nextActiveAlerts.addFirst(alert);
                } else {
                    // An alert that does not fit loses the length consumed on this road and also
                    // gets a copy at offset 0 here. With alertDistance 100 and endOffset 30,
                    // alertOffset -70 fails and the pending distance becomes 70. The copy gets
                    // distance 30, and on a preceding road of length 200 the alert lands at 130.
                    if (0 < i) {
                        for (Iterator<LaneAlert> it = activeAlerts.iterator(); it.hasNext(); ) {
                            final LaneAlert pending = it.next();

                            pending.distance -= nextStartOffset;

                            final LaneAlert na = new LaneAlert(pending.distance, pending.minLane, pending.maxLane);
                            na.offset = 0.;
                            na.distance = alertDistance-na.distance;
                            nextActiveAlerts.addFirst(na);
                        }
                    }
                    break;
                }
            }

            if (0 < i) {
                final RouteItem prevItem = items[i-1];
                final Road prevRoad = prevItem.road;
                // On the preceding road the constraint point is its end, so offsets count back
                // from its length.
                nextStartOffset = prevRoad.getLength();

                int k;
                for (k = 0; k < prevRoad.nextRoads().length; k++)
                    if (prevRoad.nextRoads()[k] == road)
                        break;
                // k indexes this road among prevRoad's successors and selects that connection's
                // lane index delta.
                int laneDelta = prevRoad.nextRoadLaneIndexDeltas()[k];

                int prevMaxLaneIndex = prevRoad.getNLanes()-1;

                // Road lane r is prevRoad lane r - laneDelta. A range wholly below 0 collapses to
                // lane 0, one wholly above the last lane collapses to that lane, and any other
                // range is intersected with the existing lanes.
                for (Iterator<LaneAlert> it = activeAlerts.iterator(); it.hasNext(); ) {
                    LaneAlert alert = it.next();
                    alert.minLane -= laneDelta;
                    alert.maxLane -= laneDelta;
                    if (alert.maxLane < 0) {
                        alert.minLane = 0;
                        alert.maxLane = 0;
                    } else if (prevMaxLaneIndex < alert.minLane) {
                        alert.minLane = prevMaxLaneIndex;
                        alert.maxLane = prevMaxLaneIndex;
                    } else {
                        alert.minLane = Math.max(alert.minLane, 0);
                        alert.maxLane = Math.min(alert.maxLane, prevMaxLaneIndex);
                    }
                }

                for (ListIterator<LaneAlert> lit = activeAlerts.listIterator(); lit.hasNext(); ) {
                    final LaneAlert alert = lit.next();
                    // A range covering every lane of prevRoad no longer constrains anything.
                    if (0 == alert.minLane && prevMaxLaneIndex == alert.maxLane) {
                        lit.remove();
                    }
                }

                // Min..max are the prevRoad lanes that lead into this road. With laneDelta 1, 3
                // lanes on prevRoad and 2 on the road, min is 0 and max is min(2, 0) = 0. Only
                // lane 0 continues, so a new alert and the finishing range [0,0] are recorded.
                int min = Math.max(0, -laneDelta);
                int max = Math.min(prevMaxLaneIndex, road.getNLanes()-1-laneDelta);
                if (0 < min || max < prevRoad.getNLanes()-1) {
                    activeAlerts.addLast(new LaneAlert(alertDistance, min, max));

                    prevItem.maxLane = max;
                    prevItem.minLane = min;
                }
            } else {
                // On the first road, leftover alerts are pinned to startOffset. With alertDistance
                // 100, 70 still missing and 40 available, the distance becomes 100-(70-40)=70.
                while (!activeAlerts.isEmpty()) {
                    LaneAlert alert = activeAlerts.removeFirst();

                    alert.offset = startOffset;
                    double distanceMoved = nextStartOffset-startOffset;
                    alert.distance = alertDistance-(alert.distance-distanceMoved);

                    nextActiveAlerts.addFirst(alert);
                }
            }

            // drop alerts that allow every lane and merge duplicates
            for (ListIterator<LaneAlert> it = nextActiveAlerts.listIterator(); it.hasNext(); ) {
                final LaneAlert alert = it.next();
                if (alert.minLane <= 0 && item.road.getNLanes()-1 <= alert.maxLane)
                    it.remove();
                else if (it.hasNext()) {
                    LaneAlert na = it.next();
                    if (na.offset < alert.offset) {
                        reportError("INTERNAL ERROR: wrong offset order of alerts in route on road "+item.road.getName()+":\n"
                                +alert.offset+" ["+alert.minLane+".."+alert.maxLane+"]\n"
                                +na.offset+" ["+na.minLane+".."+na.maxLane+"]\n"
                                +this);
                    }
                    if (na.minLane < alert.minLane || na.maxLane > alert.maxLane) {
                        reportError(
                                "INTERNAL ERROR: wrong minlane/maxlane order of alerts in route "+item.road.getName()+":\n"
                                +alert.offset+" ["+alert.minLane+".."+alert.maxLane+"]\n"
                                +na.offset+" ["+na.minLane+".."+na.maxLane+"]\n"
                                +this);
                    }
                    // For equal ranges, previous() returns na, so remove() deletes the later
                    // alert. The next previous() steps back to alert, which is then compared with
                    // its new neighbour.
                    if (na.minLane == alert.minLane && na.maxLane == alert.maxLane) {
                        it.previous();
                        it.remove();
                    }
                    // Stepping back before na makes the next pass start from na.
                    it.previous();
                }
            }
            // The list is cleared so it can collect alerts for the preceding road.
            item.alerts = new LaneAlert[nextActiveAlerts.size()];
            nextActiveAlerts.toArray(item.alerts);
            nextActiveAlerts.clear();
        }
    }

    /**
     * Lists the end lane, then each road's length, finishing lane range and alerts; the text is
     * appended to internal error messages.
     */
    public final String toString() {
        if (null == items)
            return "<no route>";
        String result = "Route "+startRoad.getName()+"@"+startOffset+" -> ";
        result += endRoad.getName()+"@"+endOffset+"["+endLane+"]\n";
        if (null != items) {
            for (int i = 0; i < items.length; i++) {
                result += "  "+items[i].road.getName()
                        +" L="+Utilities.format(items[i].road.getLength())
                        +" must finish in ["+items[i].minLane+","+items[i].maxLane+"]\n";
                if (null != items[i].alerts) {
                    for (LaneAlert alert : items[i].alerts)
                        result += "    "+alert.offset+" ["+alert.minLane+".."+alert.maxLane+"] in "
                                +Utilities.format(alert.distance)+"\n";
                }
            }
        }
        return result;
    }

    /**
     * Depth-first search along nextRoads, where visited holds the current path. A match needs
     * pathLen above zero. The item array is allocated at the depth where the target is found and
     * filled as the recursion unwinds: A->B->C gives length 3, with C set first, then B, then A.
     */
    private boolean findPath(Road from, Road to, int pathLen, LinkedList<Road> visited) {
        if (from == to && 0 < pathLen) {
            items = new RouteItem[pathLen+1];
            items[pathLen] = new RouteItem(from);
            return true;
        }
        if (visited.contains(from))
            return false;
        Road[] roads = from.nextRoads();
        for (int i = 0; i < roads.length; i++) {
            Road nextRoad = roads[i];
            visited.addLast(from);
            if (findPath(nextRoad, to, pathLen + 1, visited)) {
                items[pathLen] = new RouteItem(from);
                return true;
            }
            visited.removeLast();
        }
        return false;
    }

    /**
     * Highlights every road of the route found so far, then passes the message to the network's
     * error handling.
     */
    private void reportError(String msg) {
        if (null != items) {
            for (RouteItem item : items)
                item.road.highlight(true);
        }
        roadNetwork.error(msg);
    }

    private RoadNetwork roadNetwork;
    private Road
            startRoad,
            endRoad;
    private double
            startOffset,
            endOffset;
    private int endLane;
    /**
     * Roads in travel order; this stays null if findPath finds no path.
     */
    private RouteItem[] items;

    private static final long serialVersionUID = 1L;


    /**
     * Holds a route road and the lane range a car must be in when it leaves it. All lanes are
     * allowed by default, and the Route constructor narrows the range at junctions and at the end
     * lane.
     */
    static final class RouteItem implements Serializable {
        RouteItem(Road road) {
            this.road = road;
            this.minLane = 0;
            this.maxLane = road.getNLanes()-1;
        }
        Road road;
        LaneAlert[] alerts;
        int minLane;
        int maxLane;

        private static final long serialVersionUID = 1L;
    }


    /**
     * Offset is the alert's position on its road. While pending, distance is what is still to
     * cover before the constraint point; once placed, it holds alertDistance or a shortened share
     * of it.
     */
    static final class LaneAlert implements Serializable {
        LaneAlert(double distance, int minLane, int maxLane) {
            this.distance = distance;
            this.minLane = minLane;
            this.maxLane = maxLane;
        }
        double offset;
        double distance;
        int minLane;
        int maxLane;

        private static final long serialVersionUID = 1L;
    }
}
