/*
 * Enter block whose enter callback casts each arriving entity to Car and reports it to onExit of
 * the owning CarEnter; tryEnterNetwork reaches it through enter.take.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.libraries.enterprise.Enter;
import com.xj.anylogic.libraries.enterprise.Entity;

final class CarEntrance extends Enter{
	@AnyLogicInternalCodegenAPI
	private static final long serialVersionUID = 2461265196020682282L;
	/**
	 * The CarEnter given as owner, kept apart from the agentOwner passed to super.
	 */
	private CarEnter owner;
	
	CarEntrance(CarEnter owner, Engine engine, Agent agentOwner, AgentList population) {
		super(engine, agentOwner, population);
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
