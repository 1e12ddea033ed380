/* Stand-in of the host entity-flow library (stubs/): not the real library, only what the road traffic library calls. */
package com.xj.anylogic.libraries.enterprise;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.Schedule;
import com.xj.anylogic.engine.presentation.Shape;

/**
 * Makes entities and sends them out. Arrival types: 0 rate (exponential interarrival times), 1
 * interarrival time, 4 manual (inject), 5 rate schedule, 6 arrival schedule (at each time of the
 * schedule its value of entities arrives).
 */
public class Source<T extends Entity> extends Agent {
	private static final long serialVersionUID = 1L;
	public static final int RATE = 0, INTERARRIVAL_TIME = 1, MANUAL = 4, RATE_SCHEDULE = 5, ARRIVAL_SCHEDULE = 6;
	public int arrivalType;
	/** Entities per model time unit. */
	public double rate = 1;
	public Schedule<Double> rateSchedule;
	public Schedule<Integer> arrivalSchedule;
	public Object rateTable;
	public Object arrivalTable;
	public boolean modifyRate;
	public boolean limitArrivals;
	public int maxArrivals = Integer.MAX_VALUE;
	public boolean uniqueShape;
	public boolean enableRotation;
	public boolean enableVerticalRotation;
	public OutPortPush out = new OutPortPush(this);
	/** The arrival event: the next arrival is scheduled while it is active. */
	public EventTimeout arrival = new EventTimeout(this);
	private int arrivals;
	private boolean rateChange;

	public Source(Engine engine, Agent owner, AgentList<? extends Source<T>> population) {
		super(engine, owner, population);
	}

	public Object _rateTable_DefaultValue_xjal() {
		return null;
	}

	public Object _arrivalTable_DefaultValue_xjal() {
		return null;
	}

	public boolean _modifyRate_DefaultValue_xjal() {
		return false;
	}

	public boolean _uniqueShape_DefaultValue_xjal() {
		return false;
	}

	public boolean _enableVerticalRotation_DefaultValue_xjal() {
		return false;
	}

	public void set_arrivalType(int value) {
		arrivalType = value;
		scheduleArrival();
	}

	public void set_rate(double value) {
		rate = value;
		scheduleArrival();
	}

	public void set_rateSchedule(Schedule<Double> value) {
		rateSchedule = value;
		scheduleArrival();
	}

	public void set_arrivalSchedule(Schedule<Integer> value) {
		arrivalSchedule = value;
		scheduleArrival();
	}

	public void set_limitArrivals(boolean value) {
		limitArrivals = value;
	}

	public void set_maxArrivals(int value) {
		maxArrivals = value;
	}

	/** A new entity; the model overrides it. */
	public T newEntity() {
		return (T) new Entity();
	}

	/** The time to the next arrival with arrival type 1. */
	public double interarrivalTime() {
		return 1;
	}

	/** The entity's shape; null leaves it as it is. */
	public Shape entityShape(T entity) {
		return null;
	}

	public void start() {
		super.start();
		scheduleArrival();
		// An entry of the arrival schedule at the start time brings its entities then.
		double now = getEngine().time();
		if (arrivalType == ARRIVAL_SCHEDULE && arrivalSchedule != null
				&& arrivalSchedule.getNextChangeTime(Math.nextDown(now)) == now) {
			arrival.restart(0);
		}
	}

	/** Schedules the next arrival from now, as the arrival type says. */
	private void scheduleArrival() {
		if (getEngine() == null) {
			return;
		}
		arrival.reset();
		double now = getEngine().time();
		if (limitArrivals && arrivals >= maxArrivals) {
			return;
		}
		double dt = Double.POSITIVE_INFINITY;
		rateChange = false;
		switch (arrivalType) {
		case RATE:
			dt = rate > 0 ? exponential(rate) : dt;
			break;
		case INTERARRIVAL_TIME:
			dt = interarrivalTime();
			break;
		case RATE_SCHEDULE:
			if (rateSchedule != null) {
				Double r = rateSchedule.getValue(now);
				dt = r != null && r > 0 ? exponential(r) : dt;
				// The rate holds until its next change; with no arrival before it, a new draw then.
				double change = rateSchedule.getNextChangeTime(now) - now;
				rateChange = change <= dt;
				dt = Math.min(dt, change);
			}
			break;
		case ARRIVAL_SCHEDULE:
			if (arrivalSchedule != null) {
				dt = arrivalSchedule.getNextChangeTime(now) - now;
			}
			break;
		default:
			break;
		}
		if (dt < Double.POSITIVE_INFINITY) {
			arrival.restart(dt);
		}
	}

	public void executeActionOf(EventTimeout timeout) {
		if (timeout != arrival) {
			super.executeActionOf(timeout);
			return;
		}
		int n = rateChange ? 0 : 1;
		if (arrivalType == ARRIVAL_SCHEDULE) {
			Integer count = arrivalSchedule.getValue(getEngine().time());
			n = count == null ? 0 : count;
		}
		inject(n);
		scheduleArrival();
	}

	/** Makes n entities now and sends them out, up to maxArrivals when arrivals are limited. */
	public void inject(int n) {
		for (int i = 0; i < n; i++) {
			if (limitArrivals && arrivals >= maxArrivals) {
				return;
			}
			arrivals++;
			T entity = newEntity();
			Shape shape = entityShape(entity);
			if (shape != null) {
				entity.setShape(shape);
			}
			out.take(entity);
		}
	}
}
