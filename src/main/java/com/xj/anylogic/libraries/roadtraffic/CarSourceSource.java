/*
 * Car generator whose timing and car construction come from the owning CarSource. The interarrival
 * hook is converted from seconds to model time, and each new car gets its properties from the
 * hooks plus one driver.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.libraries.enterprise.Entity;
import com.xj.anylogic.libraries.enterprise.Source;

final class CarSourceSource extends Source {
    @AnyLogicInternalCodegenAPI
    private static final long serialVersionUID = -6185085485155865493L;
    private CarSource owner;

    CarSourceSource(CarSource owner, Engine engine, Agent agentOwner, AgentList agentList) {
        super(engine, agentOwner, null);
        this.owner = owner;
    }

    /**
     * The default of 10 becomes 10 * second() model time units.
     */
    public final double interarrivalTime() {
        return owner.interarrivalTimeSeconds() * owner.second();
    }

    /**
     * Checks the network first, then sets colour, size and dynamics from the hooks. It then
     * attaches either the custom driver or a newly added standard driver with its own speeding
     * factor.
     */
    public final Entity newEntity() {
        if(owner.roadNetwork == null) {
            owner.error("The road network is not specified");
        }

        Car car = owner.newCar();
        car.setColor(owner.color(car));
        car.setLength(owner.length(car));
        car.setWidth(owner.width(car));
        car.setDefaultAcceleration(owner.acceleration(car));
        car.setDefaultDeceleration(owner.deceleration(car));
        if(owner.customDriver) {
            owner.driver().setCar(car);
        } else {
            StandardDriver driver = owner.add_standardDrivers();
            driver.set_speedingFactor(owner.speedingFactor(car));
            driver.setCar(car);
        }

        return car;
    }

    private Shape carShape(Car car) {
        return owner.carAnimationShape(car);
    }

    /**
     * Every car is animated with the shape returned by the owner's carAnimationShape hook.
     */
    public final Shape entityShape(Entity entity) {
        Car car = (Car) entity;
        return owner.carAnimationShape(car);
    }
}
