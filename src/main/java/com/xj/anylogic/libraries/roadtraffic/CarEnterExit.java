/*
 * Exit block that hands every car leaving it to tryEnterNetwork of the owning CarEnter, which
 * either places the car on the network or queues it.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.libraries.enterprise.Entity;
import com.xj.anylogic.libraries.enterprise.Exit;

final class CarEnterExit extends Exit {
	@AnyLogicInternalCodegenAPI
	private static final long serialVersionUID = 2461265196020682282L;
	/**
	 * The CarEnter given as owner, kept apart from the agentOwner passed to super.
	 */
	private CarEnter owner;
	
	CarEnterExit(CarEnter owner, Engine engine, Agent agentOwner, AgentList population) {
		super(engine, agentOwner, population);
		this.owner = owner;
	}
	
	private void handleCar(Car car) {
		owner.tryEnterNetwork(car);
	}
	public final void onExit(Entity entity) {
		// The cast fails with ClassCastException for an entity that is not a Car.
		Car car = (Car) entity;
		owner.tryEnterNetwork(car);
	}
}
