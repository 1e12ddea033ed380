/*
 * Enter block that receives cars once they have been placed on the road network. For each car it
 * takes in, it calls the owning CarSource's onExit hook.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.libraries.enterprise.Enter;
import com.xj.anylogic.libraries.enterprise.Entity;

final class CarSourceEnter extends Enter {
    @AnyLogicInternalCodegenAPI
    private static final long serialVersionUID = -6185085484892853142L;
    private CarSource owner;

    CarSourceEnter(CarSource owner, Engine engine, Agent agentOwner, AgentList agentList) {
        super(engine, agentOwner, agentList);
        this.owner = owner;
    }

    private void handleCar(Car car) {
        owner.onExit(car);
    }

    public final void onEnter(Entity entity) {
        Car car = (Car) entity;
        owner.onExit(car);
    }
}
