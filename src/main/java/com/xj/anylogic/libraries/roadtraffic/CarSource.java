/*
 * Generates cars according to a configured arrival pattern and places each one on a chosen road,
 * lane and offset of a road network. Cars that find their stretch of lane occupied wait in a
 * bounded list instead. Arrival parameters are copied into an embedded generator whose output is
 * wired to an exit block. The exit block either adds each car to the network at once or queues it,
 * and a half-second timeout retries the queue. Placed cars go to an enter block whose output is
 * mapped to this agent's out port. Per-car properties and drivers come from overridable hook
 * methods, and a drawn icon shows arrivals, the entered count and the queue length.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentArrayList;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.AnyLogicCustomSerialization;
import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventTimeout;
import com.xj.anylogic.engine.LinkToAgentAnimationSettings;
import com.xj.anylogic.engine.LinkToAgentAnimationSettingsImpl;
import com.xj.anylogic.engine.LinkToAgentCollection;
import com.xj.anylogic.engine.LinkToAgentStandardImpl;
import com.xj.anylogic.engine.Port;
import com.xj.anylogic.engine.Schedule;
import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.LinkToAgentAnimator;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeType;
import com.xj.anylogic.engine.presentation.TextAlignment;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.libraries.enterprise.Enter;
import com.xj.anylogic.libraries.enterprise.Entity;
import com.xj.anylogic.libraries.enterprise.Exit;
import com.xj.anylogic.libraries.enterprise.Source;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * C is the car type produced. The creation code casts the result of newCar to C before handing it
 * to the per-car hooks, so newCar must return that type.
 */
public class CarSource<C extends Car> extends Agent {
    /**
     * Network that receives every car. Building a car reports an error while this is null, and
     * placing a car reports one when the chosen road is not part of it.
     */
    public RoadNetwork roadNetwork;
    /**
     * Arrival mode code forwarded to the source. toString names the codes 0, 1, 4, 5 and 6 as
     * rate, interarrival time, manual, rate schedule and arrival schedule.
     */
    public int arrivalType;
    /**
     * Arrivals per minute. The source receives this value divided by minute(), which makes it a
     * rate per model time unit.
     */
    public double ratePerMinute;
    public Schedule<Integer> arrivalSchedule;
    public Schedule<Double> rateSchedule;
    /**
     * Both the flag and the count go to the source unchanged, and the source enforces the limit.
     */
    public boolean limitArrivals;
    public int maxArrivals;
    /**
     * Maximum number of waiting cars. When this many are already waiting, the next arrival that
     * cannot enter directly reports an error, and the icon shows the queue counter in red from
     * this size on.
     */
    public int bufferCapacity;
    /**
     * When true, the lane index is drawn uniformly from all lanes of the chosen road and
     * laneIndex(car) is never called.
     */
    public boolean randomLane;
    /**
     * Chooses how requiredSpace measures the clear stretch ahead of a new car. When true it uses
     * the network's distances at the road's speed limit; when false it uses the spaceInFront hook.
     */
    public boolean safeSpaceInFront;
    /**
     * When true, each car gets the driver returned by driver(). When false, a new standard driver
     * is added for every car.
     */
    public boolean customDriver;
    /**
     * Cars waiting for room, in arrival order. A new arrival is placed directly only while this
     * list is empty, so it never bypasses cars already queued.
     */
    ArrayList<CarSource<C>.PendingCar> pendingCars = new ArrayList();
    /**
     * Polls the pending queue every half second while it is non-empty; started on an enqueue while
     * idle and after a pass that leaves cars waiting.
     */
    public EventTimeout check = new EventTimeout(this);
    @AnyLogicInternalCodegenAPI
    private static short unusedShort = 0;
    /**
     * Car generator, wired in create so that its out port feeds exit.in.
     */
    public Source<C> source;
    /**
     * Receives each generated car and decides whether the car enters the network now or joins
     * pendingCars.
     */
    public Exit<C> exit;
    /**
     * Releases placed cars through its out port, which create maps to this agent's out port. Its
     * out count is the number of cars that have entered the network.
     */
    public Enter<C> enter;
    /**
     * Standard drivers, one per car built while customDriver is false. They are kept in this list
     * so that the agent starts and destroys them along with itself.
     */
    public CarSource<C>._standardDrivers_Class standardDrivers = new CarSource._standardDrivers_Class(this);
    @AnyLogicInternalCodegenAPI
    private static Font textOutCountFont;
    /**
     * The chained assignment makes the out-count text and the queue-size text share one 8-point
     * font object.
     */
    @AnyLogicInternalCodegenAPI
    private static Font textSizeFont = CarSource.textOutCountFont = new Font("SansSerif", Font.PLAIN, 8);
    private static Color unusedColor;
    private static Color rectangleFillColor;
    /**
     * Shape ids used by the shape switch methods below. Ids 6 to 9 are the persistent shapes built
     * in initShapes; the others are drawn from the per-id getters.
     */
    private static int ovalId = 1;
    private static int textOutCountId = 2;
    private static int polyId = 3;
    private static int clickAreaId = 4;
    private static int cannotExitId = 5;
    @AnyLogicInternalCodegenAPI
    private static int rectangleId = 6;
    @AnyLogicInternalCodegenAPI
    private static int line2Id = 7;
    @AnyLogicInternalCodegenAPI
    private static int line4Id = 8;
    @AnyLogicInternalCodegenAPI
    private static int line6Id = 9;
    private static int textSizeId = 10;
    @AnyLogicInternalCodegenAPI
    private static int unusedId = 11;
    @AnyLogicInternalCodegenAPI
    private static int[] emptyGroupIds;
    private static int unusedZero = 0;
    /**
     * Content of shape group -1, which holds all ten shape ids.
     */
    @AnyLogicInternalCodegenAPI
    private static int[] allShapeIds;
    private static int unusedMinusOne = -1;
    @AnyLogicInternalCodegenAPI
    private static double[] polyDx;
    @AnyLogicInternalCodegenAPI
    private static double[] polyDy;
    /**
     * Persistent icon shapes, created per instance by initShapes and returned by
     * getPersistentShape for ids 6 to 9.
     */
    private ShapeRectangle rectangleShape;
    private ShapeLine topLine;
    private ShapeLine bottomLine;
    private ShapeLine centerLine;
    /**
     * External output of this agent. create maps it onto enter.out, so cars released by enter
     * leave through here.
     */
    public Port<Object, Object> out;
    @AnyLogicInternalCodegenAPI
    private static LinkToAgentAnimationSettings connectionAnimation;
    /**
     * Link-to-agent collection. It is drawn with the static animation settings and shown in the
     * editor view at (40,-40).
     */
    public LinkToAgentCollection<Agent, Agent> connections;
    @AnyLogicInternalCodegenAPI
    private static final long serialVersionUID = -6185085485965296598L;

    /**
     * Default used by setParametersToDefaultValues. A real network has to be supplied before the
     * first car is built.
     */
    @AnyLogicInternalCodegenAPI
    public RoadNetwork _roadNetwork_DefaultValue_xjal() {
        return null;
    }

    /**
     * Only a changed value is stored, and nothing is forwarded to the source. Placement reads this
     * field anew for every car.
     */
    public void set_roadNetwork(RoadNetwork value) {
        if(value != this.roadNetwork) {
            this.roadNetwork = value;
            this.onChange();
        }

    }

    private void roadNetworkChanged() {
    }

    @AnyLogicInternalCodegenAPI
    private static void roadNetworkStatics() {
    }

    @AnyLogicInternalCodegenAPI
    public int _arrivalType_DefaultValue_xjal() {
        return 0;
    }

    /**
     * A changed value is stored and pushed to the embedded source at once, so the source's arrival
     * mode follows. An unchanged value does not trigger onChange.
     */
    public void set_arrivalType(int value) {
        if(value != this.arrivalType) {
            this.arrivalType = value;
            this.applyArrivalType();
            this.onChange();
        }

    }

    /**
     * Re-sends the current value to the source without the equality check that the setter
     * performs.
     */
    private void refreshArrivalType() {
        this.applyArrivalType();
    }

    @AnyLogicInternalCodegenAPI
    private void applyArrivalType() {
        this.source.set_arrivalType(this.arrivalType);
    }

    @AnyLogicInternalCodegenAPI
    public double _ratePerMinute_DefaultValue_xjal() {
        return 1.0;
    }

    /**
     * Like the other arrival setters, this forwards a changed value through its apply method and
     * then calls onChange.
     */
    public void set_ratePerMinute(double value) {
        if(value != this.ratePerMinute) {
            this.ratePerMinute = value;
            this.applyRatePerMinute();
            this.onChange();
        }

    }

    private void refreshRatePerMinute() {
        this.applyRatePerMinute();
    }

    @AnyLogicInternalCodegenAPI
    private void applyRatePerMinute() {
        // Converts to the source's time base. With a model time unit of seconds, minute() is 60,
        // so 1 car per minute becomes a rate of 1/60 per unit.
        this.source.set_rate(this.ratePerMinute / this.minute());
    }

    /**
     * Hook giving the interarrival time in seconds. CarSourceSource multiplies it by second(), so
     * the default 10 means ten seconds of model time whatever the time unit.
     */
    public double interarrivalTimeSeconds() {
        return 10.0;
    }

    @AnyLogicInternalCodegenAPI
    public Schedule<Integer> _arrivalSchedule_DefaultValue_xjal() {
        return null;
    }

    /**
     * The schedule reference itself is compared, so setting a different schedule object forwards
     * it even when its content is the same.
     */
    public void set_arrivalSchedule(Schedule<Integer> value) {
        if(value != this.arrivalSchedule) {
            this.arrivalSchedule = value;
            this.applyArrivalSchedule();
            this.onChange();
        }

    }

    private void refreshArrivalSchedule() {
        this.applyArrivalSchedule();
    }

    @AnyLogicInternalCodegenAPI
    private void applyArrivalSchedule() {
        this.source.set_arrivalSchedule(this.arrivalSchedule);
    }

    @AnyLogicInternalCodegenAPI
    public Schedule<Double> _rateSchedule_DefaultValue_xjal() {
        return null;
    }

    public void set_rateSchedule(Schedule<Double> value) {
        if(value != this.rateSchedule) {
            this.rateSchedule = value;
            this.applyRateSchedule();
            this.onChange();
        }

    }

    private void refreshRateSchedule() {
        this.applyRateSchedule();
    }

    @AnyLogicInternalCodegenAPI
    private void applyRateSchedule() {
        this.source.set_rateSchedule(this.rateSchedule);
    }

    @AnyLogicInternalCodegenAPI
    public boolean _limitArrivals_DefaultValue_xjal() {
        return false;
    }

    public void set_limitArrivals(boolean value) {
        if(value != this.limitArrivals) {
            this.limitArrivals = value;
            this.applyLimitArrivals();
            this.onChange();
        }

    }

    private void refreshLimitArrivals() {
        this.applyLimitArrivals();
    }

    @AnyLogicInternalCodegenAPI
    private void applyLimitArrivals() {
        this.source.set_limitArrivals(this.limitArrivals);
    }

    @AnyLogicInternalCodegenAPI
    public int _maxArrivals_DefaultValue_xjal() {
        // Integer.MAX_VALUE keeps the cap effectively unreachable, even when limitArrivals is
        // switched on.
        return Integer.MAX_VALUE;
    }

    public void set_maxArrivals(int value) {
        if(value != this.maxArrivals) {
            this.maxArrivals = value;
            this.applyMaxArrivals();
            this.onChange();
        }

    }

    private void refreshMaxArrivals() {
        this.applyMaxArrivals();
    }

    @AnyLogicInternalCodegenAPI
    private void applyMaxArrivals() {
        this.source.set_maxArrivals(this.maxArrivals);
    }

    @AnyLogicInternalCodegenAPI
    public int _bufferCapacity_DefaultValue_xjal() {
        return 1000;
    }

    /**
     * Not forwarded anywhere. The capacity is read from the field on every queued arrival and on
     * each icon refresh, so a new value takes effect at the next check.
     */
    public void set_bufferCapacity(int value) {
        if(value != this.bufferCapacity) {
            this.bufferCapacity = value;
            this.onChange();
        }

    }

    private void bufferCapacityChanged() {
    }

    @AnyLogicInternalCodegenAPI
    private static void bufferCapacityStatics() {
    }

    /**
     * Hook returning the road shape for a car. The default null makes every placement report that
     * no road is specified, so a working model must supply a road here.
     */
    public Shape road(C car) {
        return null;
    }

    @AnyLogicInternalCodegenAPI
    public boolean _randomLane_DefaultValue_xjal() {
        return true;
    }

    public void set_randomLane(boolean value) {
        if(value != this.randomLane) {
            this.randomLane = value;
            this.onChange();
        }

    }

    private void randomLaneChanged() {
    }

    @AnyLogicInternalCodegenAPI
    private static void randomLaneStatics() {
    }

    /**
     * Used only when randomLane is false. The result goes straight to getLane, so it must be a
     * valid lane index of the chosen road.
     */
    public int laneIndex(C car) {
        return 0;
    }

    /**
     * Start position along the road, given the road length. The lane must be clear from here to
     * here plus the car length plus requiredSpace before the car is added.
     */
    public double offset(C car, double roadLength) {
        return 0.0;
    }

    @AnyLogicInternalCodegenAPI
    public boolean _safeSpaceInFront_DefaultValue_xjal() {
        return true;
    }

    public void set_safeSpaceInFront(boolean value) {
        if(value != this.safeSpaceInFront) {
            this.safeSpaceInFront = value;
            this.onChange();
        }

    }

    private void safeSpaceInFrontChanged() {
    }

    @AnyLogicInternalCodegenAPI
    private static void safeSpaceInFrontStatics() {
    }

    /**
     * Clear distance ahead of the car, used when safeSpaceInFront is false. requiredSpace reports
     * an error if this is negative.
     */
    public double spaceInFront(C car) {
        return 10.0;
    }

    /**
     * Factory for each car. The per-car hooks that follow are called with its result cast to C.
     */
    public Car newCar() {
        return new Car();
    }

    public double length(C car) {
        return 4.0;
    }

    public double width(C car) {
        return 1.8;
    }

    /**
     * Picks one of 20 spectrum colours at random. uniform_discr(0, 19) includes both ends, so
     * indices 0 through 19 are possible.
     */
    public Color color(C car) {
        return UtilitiesColor.spectrumColor(this.uniform_discr(0, 19), 20);
    }

    public Shape carAnimationShape(C car) {
        return null;
    }

    /**
     * The acceleration and deceleration values become the car's defaults exactly as returned, so
     * the deceleration keeps its negative sign.
     */
    public double acceleration(C car) {
        return 10.0;
    }

    public double deceleration(C car) {
        return -50.0;
    }

    @AnyLogicInternalCodegenAPI
    public boolean _customDriver_DefaultValue_xjal() {
        return false;
    }

    public void set_customDriver(boolean value) {
        if(value != this.customDriver) {
            this.customDriver = value;
            this.onChange();
        }

    }

    private void customDriverChanged() {
    }

    @AnyLogicInternalCodegenAPI
    private static void customDriverStatics() {
    }

    /**
     * Called once per car when customDriver is true, and setCar is invoked on the result. An
     * override must therefore return a driver whenever that flag is set.
     */
    public Driver driver() {
        return null;
    }

    /**
     * Drawn uniformly between 0.7 and 1.2 for each car and given to that car's standard driver. It
     * is not called when customDriver is true.
     */
    public double speedingFactor(C car) {
        return this.uniform(0.7, 1.2);
    }

    /**
     * Hook invoked by the enter block for each car it takes in, which happens right after the car
     * has been added to the network.
     */
    public void onExit(C car) {
    }

    /**
     * Assigns the fields directly and bypasses the setters, so nothing reaches the source here.
     * configureSource copies the values into the source when the agent is created.
     */
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        this.roadNetwork = this._roadNetwork_DefaultValue_xjal();
        this.arrivalType = this._arrivalType_DefaultValue_xjal();
        this.ratePerMinute = this._ratePerMinute_DefaultValue_xjal();
        this.arrivalSchedule = this._arrivalSchedule_DefaultValue_xjal();
        this.rateSchedule = this._rateSchedule_DefaultValue_xjal();
        this.limitArrivals = this._limitArrivals_DefaultValue_xjal();
        this.maxArrivals = this._maxArrivals_DefaultValue_xjal();
        this.bufferCapacity = this._bufferCapacity_DefaultValue_xjal();
        this.randomLane = this._randomLane_DefaultValue_xjal();
        this.safeSpaceInFront = this._safeSpaceInFront_DefaultValue_xjal();
        this.customDriver = this._customDriver_DefaultValue_xjal();
    }

    /**
     * With setDefaultValue true, the value goes through the setter, which for the arrival
     * parameters also updates the source and calls onChange. With false, only the field is
     * written. Numeric values may be any Number and are narrowed, so a Double of 3.7 given for
     * maxArrivals becomes 3. Unknown names are passed to the superclass, whose result is returned.
     */
    public boolean setParameter(String name, Object value, boolean setDefaultValue) {
        if("roadNetwork".equals(name)) {
            if(setDefaultValue) {
                this.set_roadNetwork((RoadNetwork)value);
            } else {
                this.roadNetwork = (RoadNetwork)value;
            }

            return true;
        } else if("arrivalType".equals(name)) {
            if(setDefaultValue) {
                this.set_arrivalType(((Number)value).intValue());
            } else {
                this.arrivalType = ((Number)value).intValue();
            }

            return true;
        } else if("ratePerMinute".equals(name)) {
            if(setDefaultValue) {
                this.set_ratePerMinute(((Number)value).doubleValue());
            } else {
                this.ratePerMinute = ((Number)value).doubleValue();
            }

            return true;
        } else if("arrivalSchedule".equals(name)) {
            if(setDefaultValue) {
                this.set_arrivalSchedule((Schedule)value);
            } else {
                this.arrivalSchedule = (Schedule)value;
            }

            return true;
        } else if("rateSchedule".equals(name)) {
            if(setDefaultValue) {
                this.set_rateSchedule((Schedule)value);
            } else {
                this.rateSchedule = (Schedule)value;
            }

            return true;
        } else if("limitArrivals".equals(name)) {
            if(setDefaultValue) {
                this.set_limitArrivals(((Boolean)value).booleanValue());
            } else {
                this.limitArrivals = ((Boolean)value).booleanValue();
            }

            return true;
        } else if("maxArrivals".equals(name)) {
            if(setDefaultValue) {
                this.set_maxArrivals(((Number)value).intValue());
            } else {
                this.maxArrivals = ((Number)value).intValue();
            }

            return true;
        } else if("bufferCapacity".equals(name)) {
            if(setDefaultValue) {
                this.set_bufferCapacity(((Number)value).intValue());
            } else {
                this.bufferCapacity = ((Number)value).intValue();
            }

            return true;
        } else if("randomLane".equals(name)) {
            if(setDefaultValue) {
                this.set_randomLane(((Boolean)value).booleanValue());
            } else {
                this.randomLane = ((Boolean)value).booleanValue();
            }

            return true;
        } else if("safeSpaceInFront".equals(name)) {
            if(setDefaultValue) {
                this.set_safeSpaceInFront(((Boolean)value).booleanValue());
            } else {
                this.safeSpaceInFront = ((Boolean)value).booleanValue();
            }

            return true;
        } else if("customDriver".equals(name)) {
            if(setDefaultValue) {
                this.set_customDriver(((Boolean)value).booleanValue());
            } else {
                this.customDriver = ((Boolean)value).booleanValue();
            }

            return true;
        } else {
            return super.setParameter(name, value, setDefaultValue);
        }
    }

    /**
     * These overrides identify check by reference and give it the user timeout mode, so it fires
     * only after this code starts or restarts it.
     */
    @AnyLogicInternalCodegenAPI
    public String getNameOf(EventTimeout timeout) {
        return timeout == this.check?"check":super.getNameOf(timeout);
    }

    @AnyLogicInternalCodegenAPI
    public EventTimeout.Mode getModeOf(EventTimeout timeout) {
        return timeout == this.check?EVENT_TIMEOUT_MODE_USER:super.getModeOf(timeout);
    }

    @AnyLogicInternalCodegenAPI
    public double getFirstOccurrenceTime(EventTimeout timeout) {
        return timeout == this.check?0.0:super.getFirstOccurrenceTime(timeout);
    }

    /**
     * Each restart of check waits 0.5 * second(), which is half a second of model time in any time
     * unit.
     */
    @AnyLogicInternalCodegenAPI
    public double evaluateTimeoutOf(EventTimeout timeout) {
        return timeout == this.check?0.5 * this.second():super.evaluateTimeoutOf(timeout);
    }

    @AnyLogicInternalCodegenAPI
    public void executeActionOf(EventTimeout timeout) {
        // Each pass tests every waiting car in list order and places every car whose stretch is
        // clear. A car bound for a free lane can therefore enter before an earlier car that is
        // still blocked on another lane.
        if(timeout == this.check) {
            // Retry the waiting cars whose lane interval has become free
            Iterator iterator = this.pendingCars.iterator();

            while(iterator.hasNext()) {
                CarSource<C>.PendingCar pendingCar;
                // The end of the stretch is recomputed on every pass from the car length and the
                // current requiredSpace. Example: offset 0, length 4 and a required space of 10
                // test positions 0 to 14 of the stored lane.
                if((pendingCar = (CarSource.PendingCar)iterator.next()).lane.noCarsWithinInterval(pendingCar.offset, pendingCar.offset + pendingCar.car.getLength() + this.requiredSpace(pendingCar.car, pendingCar.road))) {
                    iterator.remove();
                    // The car is added to the network before take, so it is already on a road when
                    // enter calls the onExit hook.
                    this.roadNetwork.addCar(pendingCar.car, pendingCar.road, pendingCar.lane.getIndex(), pendingCar.offset);
                    this.enter.take(pendingCar.car);
                }
            }

            // The timeout is restarted only while cars remain, so polling stops once the list
            // drains. The next blocked arrival restarts it.
            if(!this.pendingCars.isEmpty()) {
                this.check.restart();
            }

        } else {
            super.executeActionOf(timeout);
        }
    }

    /**
     * Names for the three embedded blocks, matched by reference.
     */
    public String getNameOf(Agent child) {
        if(child == this.source) {
            return "source";
        } else if(child == this.exit) {
            return "exit";
        } else if(child == this.enter) {
            return "enter";
        } else {
            return super.getNameOf(child);
        }
    }

    public String getNameOf(AgentList<?> agentList) {
        return agentList == this.standardDrivers?"standardDrivers":super.getNameOf(agentList);
    }

    /**
     * index is read before createStandardDriver appends the new element, so it equals that
     * element's position; with three drivers present it is 3. Default parameters are applied
     * through callSetupParameters, then the driver is created and started.
     */
    public StandardDriver add_standardDrivers() {
        int index = this.standardDrivers.size();
        StandardDriver element = this.createStandardDriver();
        this.standardDrivers.callSetupParameters(element, index);
        this.standardDrivers.callCreate(element, index);
        element.start();
        return element;
    }

    /**
     * Variant that marks the parameters as set and assigns the given values in place of the
     * defaults, so callSetupParameters is not used.
     */
    public StandardDriver add_standardDrivers(double distEmergencySwitch, double gapSwitchOK, double speedEmergencySwitch, double speedingFactor) {
        int index = this.standardDrivers.size();
        StandardDriver element = this.createStandardDriver();
        element.markParametersAreSet();
        element.distEmergencySwitch = distEmergencySwitch;
        element.gapSwitchOK = gapSwitchOK;
        element.speedEmergencySwitch = speedEmergencySwitch;
        element.speedingFactor = speedingFactor;
        this.standardDrivers.callCreate(element, index);
        element.start();
        return element;
    }

    /**
     * Returns false and leaves the element untouched when it is not in the list. Otherwise the
     * element is removed and marked destroyed.
     */
    public boolean remove_standardDrivers(StandardDriver element) {
        if(!this.standardDrivers._remove(element)) {
            return false;
        } else {
            element.setDestroyed();
            return true;
        }
    }

    /**
     * The source is built with this agent both as the owner of its hooks and as its hierarchy
     * owner, and with a null population.
     */
    private Source<C> createSource() {
        return new CarSourceSource(this, this.getEngine(), this, null);
    }

    /**
     * Copies this agent's arrival parameters straight into the source fields and converts
     * ratePerMinute the same way applyRatePerMinute does. Rate tables, modify-rate and shape
     * settings take the source's own defaults, and rotation is turned on. create runs this before
     * the source is created.
     */
    private void configureSource(Source<C> source) {
        source.arrivalType = this.arrivalType;
        source.rate = this.ratePerMinute / this.minute();
        source.rateSchedule = this.rateSchedule;
        source.rateTable = source._rateTable_DefaultValue_xjal();
        source.arrivalSchedule = this.arrivalSchedule;
        source.arrivalTable = source._arrivalTable_DefaultValue_xjal();
        source.modifyRate = source._modifyRate_DefaultValue_xjal();
        source.limitArrivals = this.limitArrivals;
        source.maxArrivals = this.maxArrivals;
        source.uniqueShape = source._uniqueShape_DefaultValue_xjal();
        source.enableRotation = true;
        source.enableVerticalRotation = source._enableVerticalRotation_DefaultValue_xjal();
    }

    private static void createSourceAgent(Source firstAgent) {
        firstAgent.create();
    }

    private Exit<C> createExit() {
        return new CarSourceExit(this, this.getEngine(), this, null);
    }

    private static void exitStatics() {
    }

    private static void createExitAgent(Exit firstAgent) {
        firstAgent.create();
    }

    private Enter<C> createEnter() {
        return new CarSourceEnter(this, this.getEngine(), this, null);
    }

    private static void enterStatics() {
    }

    private static void createEnterAgent(Enter firstAgent) {
        firstAgent.create();
    }

    /**
     * Appends the driver to standardDrivers before returning it, so a caller that needs the new
     * element's index has to read size first.
     */
    private StandardDriver createStandardDriver() {
        StandardDriver agent = new StandardDriver(this.getEngine(), this, this.standardDrivers);
        this.standardDrivers._add(agent);
        return agent;
    }

    /**
     * Resets the driver's four parameters to the driver's own defaults. create applies this to
     * every driver present at creation time, and callSetupParameters applies it to each driver
     * added later.
     */
    private static void configureStandardDriver(StandardDriver agent) {
        agent.distEmergencySwitch = agent._distEmergencySwitch_DefaultValue_xjal();
        agent.gapSwitchOK = agent._gapSwitchOK_DefaultValue_xjal();
        agent.speedEmergencySwitch = agent._speedEmergencySwitch_DefaultValue_xjal();
        agent.speedingFactor = agent._speedingFactor_DefaultValue_xjal();
    }

    private static void createStandardDriverAgent(StandardDriver agent) {
        agent.create();
    }

    /**
     * Same seconds-to-model-time conversion as CarSourceSource.interarrivalTime.
     */
    private double computeInterarrivalTime() {
        return this.interarrivalTimeSeconds() * this.second();
    }

    /**
     * Builds a car the same way CarSourceSource.newEntity does: the hooks supply colour, size,
     * acceleration and deceleration, then one driver is attached. The null-network check comes
     * before anything is built.
     */
    private Entity createEntity() {
        if(this.roadNetwork == null) {
            this.error("The road network is not specified");
        }

        Car car = this.newCar();
        car.setColor(this.color((C) car));
        car.setLength(this.length((C) car));
        car.setWidth(this.width((C) car));
        car.setDefaultAcceleration(this.acceleration((C) car));
        car.setDefaultDeceleration(this.deceleration((C) car));
        // In the custom branch driver() is called once per car. The standard branch adds a fresh
        // driver and sets its speeding factor before linking it to the car.
        if(this.customDriver) {
            this.driver().setCar(car);
        } else {
            StandardDriver driver = this.add_standardDrivers();
            driver.set_speedingFactor(this.speedingFactor((C) car));
            driver.setCar(car);
        }

        return car;
    }

    @AnyLogicInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return false;
    }

    @AnyLogicInternalCodegenAPI
    private static double[] createPolyDx() {
        return new double[]{0.0, 0.0, 6.0};
    }

    @AnyLogicInternalCodegenAPI
    private static double[] createPolyDy() {
        return new double[]{0.0, 10.0, 5.0};
    }

    /**
     * Clicks on the click area, id 4, are consumed here and are not passed to the superclass.
     */
    @AnyLogicInternalCodegenAPI
    public boolean onShapeClick(int id, int index, double clickX, double clickY) {
        switch(id) {
            case 4:
                return true;
            default:
                return super.onShapeClick(id, index, clickX, clickY);
        }
    }

    /**
     * Group -1 lists every shape id and group 0 is empty; any other id is resolved by the
     * superclass.
     */
    @AnyLogicInternalCodegenAPI
    public int[] getShapeGroupContent(int id) {
        switch(id) {
            case -1:
                return allShapeIds;
            case 0:
                return emptyGroupIds;
            default:
                return super.getShapeGroupContent(id);
        }
    }

    /**
     * Ids 6 to 9 are not named here; getNameOfShape_xjal names those persistent shapes by object
     * instead.
     */
    @AnyLogicInternalCodegenAPI
    public String getNameOfShape(int id) {
        switch(id) {
            case 1:
                return "oval";
            case 2:
                return "textOutCount";
            case 3:
                return "poly";
            case 4:
                return "clickSensitiveArea";
            case 5:
                return "cannotExitIndicator";
            case 10:
                return "textSize";
            default:
                return super.getNameOfShape(id);
        }
    }

    @AnyLogicInternalCodegenAPI
    public ShapeType getShapeType(int id) {
        switch(id) {
            case -1:
                return SHAPE_GROUP;
            case 0:
                return SHAPE_GROUP;
            case 1:
                return SHAPE_OVAL;
            case 2:
                return SHAPE_TEXT;
            case 3:
                return SHAPE_POLYLINE;
            case 4:
                return SHAPE_ROUNDED_RECTANGLE;
            case 5:
                return SHAPE_OVAL;
            case 10:
                return SHAPE_TEXT;
            default:
                return super.getShapeType(id);
        }
    }

    /**
     * The red indicator, id 5, is visible while enter's output reports a time violation or the
     * waiting list has reached bufferCapacity, for example with 1000 cars waiting at the default
     * capacity.
     */
    @AnyLogicInternalCodegenAPI
    public boolean isShapeVisible(int id) {
        switch(id) {
            case 5:
                return this.enter.out.timeViolation() || this.pendingCars.size() >= this.bufferCapacity;
            default:
                return super.isShapeVisible(id);
        }
    }

    /**
     * Fixed icon coordinates. The indicator at (100,50) sits at the same point where drawOutPort
     * draws the out port.
     */
    @AnyLogicInternalCodegenAPI
    public double getShapeX(int id, int index) {
        switch(id) {
            case 1:
                return 75.0;
            case 2:
                return 90.0;
            case 3:
                return 73.0;
            case 4:
                return 65.0;
            case 5:
                return 100.0;
            case 10:
                return 62.0;
            default:
                return super.getShapeX(id, index);
        }
    }

    @AnyLogicInternalCodegenAPI
    public double getShapeY(int id, int index) {
        switch(id) {
            case 1:
                return 50.0;
            case 2:
                return 56.0;
            case 3:
                return 45.0;
            case 4:
                return 40.0;
            case 5:
                return 50.0;
            case 10:
                return 46.0;
            default:
                return super.getShapeY(id, index);
        }
    }

    @AnyLogicInternalCodegenAPI
    public Color getShapeLineColor(int id, int index) {
        switch(id) {
            case 1:
                return UtilitiesColor.darkBlue;
            case 3:
                return null;
            case 4:
                return null;
            case 5:
                return UtilitiesColor.red;
            default:
                return super.getShapeLineColor(id, index);
        }
    }

    /**
     * The oval, id 1, uses the network's busy colour while the source's arrival event is active
     * and white otherwise. The queue counter, id 10, is green below capacity and red at or above
     * it.
     */
    @AnyLogicInternalCodegenAPI
    public Color getShapeFillColor(int id, int index) {
        switch(id) {
            case 1:
                return this.source.arrival.isActive()?RoadNetwork.busyLineColor:UtilitiesColor.white;
            case 2:
                return UtilitiesColor.royalBlue;
            case 3:
                return UtilitiesColor.darkBlue;
            case 10:
                return this.pendingCars.size() < this.bufferCapacity?UtilitiesColor.green:UtilitiesColor.red;
            default:
                return super.getShapeFillColor(id, index);
        }
    }

    @AnyLogicInternalCodegenAPI
    public LineStyle getShapeLineStyle(int id, int index) {
        switch(id) {
            case 1:
                return LINE_STYLE_SOLID;
            case 3:
                return LINE_STYLE_SOLID;
            case 4:
                return LINE_STYLE_SOLID;
            case 5:
                return LINE_STYLE_SOLID;
            default:
                return super.getShapeLineStyle(id, index);
        }
    }

    @AnyLogicInternalCodegenAPI
    public double getShapeLineWidth(int id, int index) {
        switch(id) {
            case 5:
                return 3.0;
            default:
                return super.getShapeLineWidth(id, index);
        }
    }

    @AnyLogicInternalCodegenAPI
    public double getShapeWidth(int id, int index) {
        switch(id) {
            case 1:
                return 20.0;
            case 4:
                return 30.0;
            case 5:
                return 20.0;
            default:
                return super.getShapeWidth(id, index);
        }
    }

    @AnyLogicInternalCodegenAPI
    public double getShapeHeight(int id, int index) {
        switch(id) {
            case 1:
                return 20.0;
            case 4:
                return 20.0;
            case 5:
                return 20.0;
            default:
                return super.getShapeHeight(id, index);
        }
    }

    @AnyLogicInternalCodegenAPI
    public double getShapeRadiusX(int id, int index) {
        switch(id) {
            case 1:
                return 10.0;
            case 4:
                return 5.0;
            case 5:
                return 10.0;
            default:
                return super.getShapeRadiusX(id, index);
        }
    }

    /**
     * Ovals 1 and 5 reuse their X radius, so they stay circular if that radius changes. The click
     * area has fixed 5 by 5 corners.
     */
    @AnyLogicInternalCodegenAPI
    public double getShapeRadiusY(int id, int index) {
        switch(id) {
            case 1:
                return this.getShapeRadiusX(id, index);
            case 4:
                return 5.0;
            case 5:
                return this.getShapeRadiusX(id, index);
            default:
                return super.getShapeRadiusY(id, index);
        }
    }

    /**
     * The polyline has three vertices, matching the three entries in polyDx and polyDy.
     */
    @AnyLogicInternalCodegenAPI
    public int getShapeNPoints(int id, int index) {
        switch(id) {
            case 3:
                return 3;
            default:
                return super.getShapeNPoints(id, index);
        }
    }

    @AnyLogicInternalCodegenAPI
    public double[] getShapePointsDx(int id, int index) {
        switch(id) {
            case 3:
                return polyDx;
            default:
                return super.getShapePointsDx(id, index);
        }
    }

    @AnyLogicInternalCodegenAPI
    public double[] getShapePointsDy(int id, int index) {
        switch(id) {
            case 3:
                return polyDy;
            default:
                return super.getShapePointsDy(id, index);
        }
    }

    /**
     * Id 2 shows how many cars have left enter. Id 10 shows the queue length in brackets, for
     * example [3] with three cars waiting.
     */
    @AnyLogicInternalCodegenAPI
    public Object getShapeText(int id, int index) {
        switch(id) {
            case 2:
                return this.format(this.enter.out.count());
            case 10:
                return "[" + this.format(this.pendingCars.size()) + "]";
            default:
                return super.getShapeText(id, index);
        }
    }

    @AnyLogicInternalCodegenAPI
    public Font getShapeFont(int id, int index) {
        switch(id) {
            case 2:
                return textOutCountFont;
            case 10:
                return textSizeFont;
            default:
                return super.getShapeFont(id, index);
        }
    }

    @AnyLogicInternalCodegenAPI
    public TextAlignment getShapeTextAlignment(int id, int index) {
        switch(id) {
            case 2:
                return ALIGNMENT_LEFT;
            case 10:
                return ALIGNMENT_RIGHT;
            default:
                return super.getShapeTextAlignment(id, index);
        }
    }

    /**
     * Creates this instance's four persistent 2D shapes: a filled rectangle and three dark-blue
     * lines, the last of them dotted.
     */
    @AnyLogicInternalCodegenAPI
    private void initShapes() {
        this.rectangleShape = new ShapeRectangle(SHAPE_DRAW_2D, true, 87.0, 47.0, 0.0, 0.0, null, rectangleFillColor, 7.0, 6.0, 10.0, 1.0, LINE_STYLE_SOLID);
        this.topLine = new ShapeLine(SHAPE_DRAW_2D, true, 87.0, 47.0, 0.0, UtilitiesColor.darkBlue, 7.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID);
        this.bottomLine = new ShapeLine(SHAPE_DRAW_2D, true, 87.0, 53.0, 0.0, UtilitiesColor.darkBlue, 7.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_SOLID);
        this.centerLine = new ShapeLine(SHAPE_DRAW_2D, true, 87.0, 50.0, 0.0, UtilitiesColor.darkBlue, 7.0, 0.0, 0.0, 1.0, 10.0, LINE_STYLE_DOTTED);
    }

    @AnyLogicInternalCodegenAPI
    private static void initShapeStatics() {
    }

    /**
     * Id 0 has no persistent object. Ids 6 to 9 map to the shapes built in initShapes.
     */
    @AnyLogicInternalCodegenAPI
    public Object getPersistentShape(int id) {
        switch(id) {
            case 0:
                return null;
            case 6:
                return this.rectangleShape;
            case 7:
                return this.topLine;
            case 8:
                return this.bottomLine;
            case 9:
                return this.centerLine;
            default:
                return super.getPersistentShape(id);
        }
    }

    /**
     * Compares the object against each persistent shape in turn and returns the first matching
     * name. A null shape yields null, and an exception during matching also yields null instead of
     * propagating.
     */
    @AnyLogicInternalCodegenAPI
    public String getNameOfShape_xjal(Object shape) {
        if(shape == null) {
            return null;
        } else {
            String name;
            try {
                if((name = this.checkNameOfShape_xjal(shape, this.rectangleShape, "rectangle1")) != null) {
                    return name;
                }

                if((name = this.checkNameOfShape_xjal(shape, this.topLine, "line2")) != null) {
                    return name;
                }

                if((name = this.checkNameOfShape_xjal(shape, this.bottomLine, "line4")) != null) {
                    return name;
                }

                if((name = this.checkNameOfShape_xjal(shape, this.centerLine, "line6")) != null) {
                    return name;
                }
            } catch (Exception e) {
                return null;
            }

            return super.getNameOfShape_xjal(shape);
        }
    }

    /**
     * The out port is drawn except when an exported presentation is being drawn.
     */
    @AnyLogicInternalCodegenAPI
    private void drawOutPort(Panel panel, Graphics2D g, boolean isPresentation, boolean isPresentationExported) {
        if(!(isPresentationExported && isPresentation)) {
            this.drawPort(panel, g, 100, 50, -10, -20, null, this.out);
        }
    }

    /**
     * The speedingFactor parameter marker and the connections marker appear only in the editor
     * view, never in the presentation.
     */
    @AnyLogicInternalCodegenAPI
    private void drawSpeedingParameter(Panel panel, Graphics2D g, boolean isPresentation) {
        if(!isPresentation) {
            this.drawParameter(panel, g, 200, 1250, 10, 0, "speedingFactor", (String)null, 4096);
        }
    }

    @AnyLogicInternalCodegenAPI
    private void drawConnections(Panel panel, Graphics2D g, boolean isPresentation) {
        if(!isPresentation) {
            this.drawLinkToAgent(panel, g, 40, -40, 10, 0, "connections", true, this.connections);
        }
    }

    @AnyLogicInternalCodegenAPI
    public void drawModelElements(Panel panel, Graphics2D g, boolean isPresentation, boolean isPresentationExported) {
        // The superclass is always told that the presentation is exported, while this class's own
        // port drawing uses the real flag.
        super.drawModelElements(panel, g, isPresentation, true);
        this.drawOutPort(panel, g, isPresentation, isPresentationExported);
        this.drawSpeedingParameter(panel, g, isPresentation);
        this.drawConnections(panel, g, isPresentation);
    }

    @AnyLogicInternalCodegenAPI
    private boolean inspectConnections(Panel panel, double x, double y) {
        if(this.modelElementContains(x, y, 40.0, -40.0)) {
            panel.addInspect_xjal(40.0, -40.0, this, "connections", 2);
            return true;
        } else {
            return false;
        }
    }

    @AnyLogicInternalCodegenAPI
    private boolean inspectOut(Panel panel, double x, double y, boolean isPresentation, boolean isPresentationExported) {
        if(isPresentationExported && isPresentation) {
            return false;
        } else if(this.modelElementContains(x, y, 100.0, 50.0)) {
            panel.addInspect(100.0, 50.0, this, "out");
            return true;
        } else {
            return false;
        }
    }

    /**
     * The short-circuit order gives the connections marker priority over the out port, and both
     * priority over elements handled by the superclass.
     */
    @AnyLogicInternalCodegenAPI
    public boolean onClickModelAt(Panel panel, double x, double y, int clickCount, boolean isPresentation, boolean isPresentationExported) {
        return this.inspectConnections(panel, x, y) || this.inspectOut(panel, x, y, isPresentation, isPresentationExported) || super.onClickModelAt(panel, x, y, clickCount, isPresentation, true);
    }

    public String getNameOf(Port<?, ?> port) {
        return port == this.out?"out":super.getNameOf(port);
    }

    /**
     * Shapes, the out port and the link collection are created first. The embedded blocks are
     * built here only when isTopLevelClass_xjal reports CarSource as the top-level class.
     */
    public CarSource(Engine engine, Agent owner, AgentList<? extends CarSource> population) {
        super(engine, owner, population);
        this.initShapes();
        this.out = new Port<Object, Object>(this);

        this.connections = new LinkToAgentStandardImpl(this, connectionAnimation);
        if(isTopLevelClass_xjal(CarSource.class)) {
            this.instantiateBaseStructure_xjal();
        }

    }

    @AnyLogicInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
    }

    /**
     * create wires and creates the three blocks built here, so this must have run before create.
     */
    @AnyLogicInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        this.source = new CarSourceSource(this, this.getEngine(), this, null);
        this.exit = new CarSourceExit(this, this.getEngine(), this, null);
        this.enter = new CarSourceEnter(this, this.getEngine(), this, null);
    }

    @AnyLogicInternalCodegenAPI
    private static void constructorStatics() {
    }

    /**
     * Sets up only shapes, port and link collection; no parameter field is assigned here.
     */
    public CarSource() {
        this.initShapes();
        this.out = new Port<Object, Object>(this);
        this.connections = new LinkToAgentStandardImpl(this, connectionAnimation);
    }

    /**
     * Marks the parameters as set and writes the fields directly, so the given values are not
     * forwarded to a source at this point. configureSource applies them later.
     */
    public CarSource(RoadNetwork p_roadNetwork, int p_arrivalType, double p_ratePerMinute, Schedule<Integer> p_arrivalSchedule, Schedule<Double> p_rateSchedule, boolean p_limitArrivals, int p_maxArrivals, int p_bufferCapacity, boolean p_randomLane, boolean p_safeSpaceInFront, boolean p_customDriver) {
        this.initShapes();
        this.out = new Port<Object, Object>(this);
        this.connections = new LinkToAgentStandardImpl(this, connectionAnimation);
        this.markParametersAreSet();
        this.roadNetwork = p_roadNetwork;
        this.arrivalType = p_arrivalType;
        this.ratePerMinute = p_ratePerMinute;
        this.arrivalSchedule = p_arrivalSchedule;
        this.rateSchedule = p_rateSchedule;
        this.limitArrivals = p_limitArrivals;
        this.maxArrivals = p_maxArrivals;
        this.bufferCapacity = p_bufferCapacity;
        this.randomLane = p_randomLane;
        this.safeSpaceInFront = p_safeSpaceInFront;
        this.customDriver = p_customDriver;
    }

    /**
     * Order matters here. The source is configured before it is created so that it starts with
     * this agent's arrival settings. Connecting source out to exit in sends every generated car
     * through the placement logic, and mapping out to enter's out lets placed cars leave this
     * agent. onCreate runs only for the top-level class.
     */
    @AnyLogicInternalCodegenAPI
    public void create() {
        super.create();
        this.configureSource(this.source);
        createSourceAgent(this.source);
        createExitAgent(this.exit);
        createEnterAgent(this.enter);
        this.source.out.connect((Port)this.exit.in);
        this.out.map((Port)this.enter.out);

        // Drivers already present at creation get default parameters and are created here. Drivers
        // added later go through add_standardDrivers instead.
        for(int i = 0; i < this.standardDrivers.size(); ++i) {
            configureStandardDriver(this.standardDrivers.get(i));
            this.standardDrivers.get(i).create();
        }

        this.setupInitialConditions_xjal(CarSource.class);
        if(isTopLevelClass_xjal(CarSource.class)) {
            this.onCreate();
        }

    }

    /**
     * Starts check, then each existing driver, then source, exit and enter, and finally onStartup
     * when this is the top-level class.
     */
    @AnyLogicInternalCodegenAPI
    public void start() {
        super.start();
        this.check.start();
        Iterator iterator = this.standardDrivers.iterator();

        while(iterator.hasNext()) {
            ((Agent)iterator.next()).start();
        }

        this.source.start();
        this.exit.start();
        this.enter.start();
        if(isTopLevelClass_xjal(CarSource.class)) {
            this.onStartup();
        }

    }

    @AnyLogicInternalCodegenAPI
    public void setupPlainVariables_xjal() {
    }

    @AnyLogicInternalCodegenAPI
    private static void setupStatics() {
    }

    public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
        return this.connections;
    }

    @AnyLogicInternalCodegenAPI
    public void drawLinksToAgents(boolean isPresentation, LinkToAgentAnimator linkToAnimator) {
        super.drawLinksToAgents(isPresentation, linkToAnimator);
        if(isPresentation) {
            linkToAnimator.drawLink(this, this.connections, true, true);
        }

    }

    public List<Object> getEmbeddedObjects() {
        List list;
        // A null list from the superclass is replaced by an empty one, so the blocks and the
        // driver list are always returned.
        if((list = super.getEmbeddedObjects()) == null) {
            list = new LinkedList();
        }

        list.add(this.source);
        list.add(this.exit);
        list.add(this.enter);
        list.add(this.standardDrivers);
        return list;
    }

    public AgentList<? extends CarSource> getPopulation() {
        return super.getPopulation();
    }

    public List<? extends CarSource> agentsInRange(double radius) {
        return super.agentsInRange(radius);
    }

    /**
     * Destroys the timeout, port, blocks and every driver in the list before the superclass tears
     * down the agent itself.
     */
    @AnyLogicInternalCodegenAPI
    public void onDestroy() {
        this.check.onDestroy();
        this.out.onDestroy();
        this.source.onDestroy();
        this.exit.onDestroy();
        this.enter.onDestroy();
        Iterator iterator = this.standardDrivers.iterator();

        while(iterator.hasNext()) {
            ((Agent)iterator.next()).onDestroy();
        }

        super.onDestroy();
    }

    private Shape carShape(C car) {
        return this.carAnimationShape(car);
    }

    /**
     * Same placement steps as CarSourceExit.onExit, which is where generated cars arrive through
     * the source-to-exit connection.
     */
    private void handleArrivingCar(C car) {
        Shape road;
        if((road = this.road(car)) == null) {
            this.error("The road is not specified");
        }

        Road roadAgent;
        if((roadAgent = this.roadNetwork.getRoad(road)) == null) {
            this.error("There is no such road in the network: " + road.getName());
        }

        // With randomLane on a 3-lane road, the index is 0, 1 or 2. Otherwise laneIndex(car) is
        // used as given.
        int laneIndex = this.randomLane?this.uniform_discr(0, roadAgent.getNLanes() - 1):this.laneIndex(car);
        Lane laneAgent = roadAgent.getLane(laneIndex);
        double offset = this.offset(car, roadAgent.getLength());
        double offsetEnd = offset + car.getLength();
        // Direct placement needs both an empty waiting list and a clear stretch, so a car arriving
        // by this route never overtakes queued cars.
        if(this.pendingCars.isEmpty() && laneAgent.noCarsWithinInterval(offset, offsetEnd + this.requiredSpace(car, roadAgent))) {
            // addCar comes before take, so the car is already on the network when enter calls the
            // onExit hook.
            this.roadNetwork.addCar(car, roadAgent, laneIndex, offset);
            this.enter.take(car);
        } else {
            // The size is checked before the car is appended. With capacity 1000 and 1000 cars
            // waiting, the next car that cannot enter reports the error.
            if(this.pendingCars.size() >= this.bufferCapacity) {
                this.error("Too many cars accumulated waiting to enter the road network");
            }

            CarSource<C>.PendingCar pendingCar = new PendingCar(car, roadAgent, laneAgent, offset);
            this.pendingCars.add(pendingCar);
            // The poll starts half a second from now only if it is idle, so a retry already due is kept.
            if(!this.check.isActive()) this.check.restart();
        }

    }

    private void exitCar(C car) {
        this.onExit(car);
    }

    /**
     * Builds a multi-line summary with no newline after the last line. The maximum-arrivals line
     * appears only when limitArrivals is set.
     */
    public String toString() {
        String s = this.getFullName() + ": CarSource\n";
        s += "Arrival type: ";
        // A code outside 0, 1, 4, 5 and 6 adds no label, leaving "Arrival type: " followed
        // directly by the next line.
        switch(this.arrivalType) {
            case 0:
                s += "Rate\n";
                break;
            case 1:
                s += "Interarrival time\n";
                break;
            case 4:
                s += "Manual\n";
                break;
            case 5:
                s += "Rate schedule\n";
                break;
            case 6:
                s += "Arrival schedule\n";
        }

        if(this.limitArrivals) {
            s += "Maximum number of arrivals: " + this.format(this.maxArrivals) + "\n";
        }

        s += "Cars entered road network: " + this.enter.out.count() + "\n";
        s += "Cars waiting to enter: " + this.pendingCars.size();
        return s;
    }

    /**
     * Asks the source for one car now. That car follows the same exit placement path as scheduled
     * arrivals.
     */
    public void inject() {
        this.source.inject(1);
    }

    /**
     * Counts cars that have left the source, including those still waiting for room, so it can
     * exceed the entered count taken from enter.out.
     */
    public int count() {
        return this.source.out.count();
    }

    /**
     * Same construction as createEntity, but the car is returned typed as C.
     */
    private C createCar() {
        if(this.roadNetwork == null) {
            this.error("The road network is not specified");
        }

        Car car = newCar();
        car.setColor(this.color((C) car));
        car.setLength(this.length((C) car));
        car.setWidth(this.width((C) car));
        car.setDefaultAcceleration(this.acceleration((C) car));
        car.setDefaultDeceleration(this.deceleration((C) car));
        if(customDriver) {
            driver().setCar(car);
        } else {
            StandardDriver driver = add_standardDrivers();
            driver.set_speedingFactor(this.speedingFactor((C) car));
            driver.setCar(car);
        }

        return (C) car;
    }

    /**
     * When safeSpaceInFront is set, the stretch is the mean of the network's maximum and minimum
     * distances at the road's speed limit; 30 and 10 give 20. Otherwise spaceInFront is used, and
     * a negative value is reported as an error. The method is package-visible so CarSourceExit can
     * call it.
     */
    final double requiredSpace(C car, Road road) {
        if(this.safeSpaceInFront) {
            double speedLimit = road.getSpeedLimit();
            return (this.roadNetwork.maxDistance(speedLimit, car) + this.roadNetwork.minDistance(speedLimit, car)) / 2.0;
        } else {
            double requiredSpace = this.spaceInFront(car);
            if(requiredSpace < 0.0) {
                this.error("Required space in front of the car is < 0: " + requiredSpace);
            }

            return requiredSpace;
        }
    }

    static {
        // polyDx and polyDy hold the same values that createPolyDx and createPolyDy return.
        rectangleFillColor = new Color(0xFFBDB6FF, true);
        emptyGroupIds = new int[0];
        allShapeIds = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        polyDx = new double[]{0.0, 0.0, 6.0};
        polyDy = new double[]{0.0, 10.0, 5.0};
        connectionAnimation = new LinkToAgentAnimationSettingsImpl(false, UtilitiesColor.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0);
    }

    /**
     * Driver list whose hooks let add_standardDrivers reset each new driver to default parameters
     * and then create it; the index argument is ignored.
     */
    public class _standardDrivers_Class extends AgentArrayList<StandardDriver> {
        @AnyLogicInternalCodegenAPI
        private static final long serialVersionUID = -6185085486317884034L;

        _standardDrivers_Class(Agent owner) {
            super(owner);
        }

        /**
         * Only the first add_standardDrivers variant calls this; the variant taking explicit
         * values goes straight to callCreate.
         */
        @AnyLogicInternalCodegenAPI
        public void callSetupParameters(StandardDriver element, int index) {
            configureStandardDriver(element);
        }

        @AnyLogicInternalCodegenAPI
        public void callCreate(StandardDriver element, int index) {
            element.create();
        }
    }

    // A car waiting for enough free space on its lane before it is added to the network
    final class PendingCar implements Serializable {
        /**
         * Car, road and lane are transient and marked for the platform's custom serialization.
         * Only offset goes through default Java serialization.
         */
        @AnyLogicCustomSerialization
        transient C car;
        @AnyLogicCustomSerialization
        transient Road road;
        @AnyLogicCustomSerialization
        transient Lane lane;
        /**
         * Start of the stretch tested on every retry. The end is recomputed from the car length
         * and requiredSpace each time.
         */
        double offset;

        PendingCar(C car, Road road, Lane lane, double offset) {
            this.car = car;
            this.road = road;
            this.lane = lane;
            this.offset = offset;
        }
    }
}
