/*
 * Exit block fed by the car generator. For each car it picks road, lane and offset through the
 * owning CarSource's hooks. It then adds the car to the network and passes it to the enter block,
 * or appends it to the owner's waiting list and makes sure the retry timeout is running.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.libraries.enterprise.Entity;
import com.xj.anylogic.libraries.enterprise.Exit;

final class CarSourceExit extends Exit {
    @AnyLogicInternalCodegenAPI
    private static final long serialVersionUID = -6185085484892870278L;
    private CarSource owner;

    CarSourceExit(CarSource owner, Engine engine, Agent agentOwner, AgentList agentList) {
        super(engine, agentOwner, agentList);
        this.owner = owner;
    }

    /**
     * Same steps as onExit, reading the owner's fields and hooks directly.
     */
    private void handleCar(Car car) {
        Shape road;
        if((road = owner.road(car)) == null) {
            owner.error("The road is not specified");
        }

        Road roadAgent;
        if((roadAgent = owner.roadNetwork.getRoad(road)) == null) {
            owner.error("There is no such road in the network: " + road.getName());
        }

        int laneIndex = owner.randomLane?owner.uniform_discr(0, roadAgent.getNLanes() - 1):owner.laneIndex(car);
        Lane laneAgent = roadAgent.getLane(laneIndex);
        double offset = owner.offset(car, roadAgent.getLength());
        double offsetEnd = offset + car.getLength();
        if(owner.pendingCars.isEmpty() && laneAgent.noCarsWithinInterval(offset, offsetEnd + owner.requiredSpace(car, roadAgent))) {
            owner.roadNetwork.addCar(car, roadAgent, laneIndex, offset);
            owner.enter.take(car);
        } else {
            if(owner.pendingCars.size() >= owner.bufferCapacity) {
                owner.error("Too many cars accumulated waiting to enter the road network");
            }

            CarSource.PendingCar pendingCar = owner.new PendingCar(car, roadAgent, laneAgent, offset);
            owner.pendingCars.add(pendingCar);
            if(!owner.check.isActive()) owner.check.restart();
        }

    }

    /**
     * Runs for each car that leaves this block. An error is reported when the road hook returns
     * null or when the road is not in the owner's network.
     */
    public final void onExit(Entity entity) {
        Car car = (Car) entity;
        Shape road;
        if((road = owner.road(car)) == null) {
            owner.error("The road is not specified");
        }

        Road roadAgent;
        if((roadAgent = owner.roadNetwork.getRoad(road)) == null) {
            owner.error("There is no such road in the network: " + road.getName());
        }

        // With randomLane set and a 2-lane road, the index is 0 or 1.
        int laneIndex = owner.randomLane?owner.uniform_discr(0, roadAgent.getNLanes() - 1):owner.laneIndex(car);
        Lane laneAgent = roadAgent.getLane(laneIndex);
        double offset = owner.offset(car, roadAgent.getLength());
        double offsetEnd = offset + car.getLength();
        // Example: offset 5, length 4 and a required space of 10 need the lane clear from 5 to 19.
        // The waiting list must also be empty, so the car does not overtake queued cars.
        if(owner.pendingCars.isEmpty() && laneAgent.noCarsWithinInterval(offset, offsetEnd + owner.requiredSpace(car, roadAgent))) {
            owner.roadNetwork.addCar(car, roadAgent, laneIndex, offset);
            owner.enter.take(car);
        } else {
            // The count is checked before the car is appended, so the error comes when the
            // capacity is already full.
            if(owner.pendingCars.size() >= owner.bufferCapacity) {
                owner.error("Too many cars accumulated waiting to enter the road network");
            }

            CarSource.PendingCar pendingCar = owner.new PendingCar(car, roadAgent, laneAgent, offset);
            owner.pendingCars.add(pendingCar);
            // The next retry is scheduled half a second from now only if none is due yet.
            if(!owner.check.isActive()) owner.check.restart();
        }

    }
}
