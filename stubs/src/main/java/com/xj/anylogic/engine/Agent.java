/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.LinkToAgentAnimator;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ShapeType;
import com.xj.anylogic.engine.presentation.TextAlignment;
import com.xj.anylogic.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An agent of the model: lives in an engine, may have an owner and a population, holds events and
 * parameters. The host's drawing and inspection members are plain: no-ops and neutral defaults.
 */
public class Agent implements Presentable, Serializable {
	private static final long serialVersionUID = 1L;
	private Engine engine;
	private Agent owner;
	private AgentList<?> population;
	private boolean destroyed;
	final List<EventCondition> conditions = new ArrayList<>();

	public Agent(Engine engine, Agent owner, AgentList<? extends Agent> population) {
		this.engine = engine;
		this.owner = owner;
		this.population = population;
	}

	public Agent() {
	}

	/* Life cycle */

	public void create() {
	}

	/**
	 * Unlike the engine's own create() and start(), which build and start the agent and call
	 * onCreate() and onStartup(), the ones in this stub do nothing and call neither hook.
	 */
	public void start() {
	}

	public void onCreate() {
	}

	public void onStartup() {
	}

	/** Called on a change of the agent's state: tests its condition events again. */
	public void onChange() {
		for (EventCondition condition : new ArrayList<>(conditions)) {
			condition.onChange();
		}
	}

	public void onDestroy() {
	}

	/** Destroys the agent and takes it out of its population. */
	public void setDestroyed() {
		if (destroyed) {
			return;
		}
		destroyed = true;
		onDestroy();
		if (population != null) {
			population._remove(this);
		}
	}

	/** True when the runtime class is the given one; an anonymous subclass (hooks filled in) counts as it. */
	@AnyLogicInternalCodegenAPI
	public boolean isTopLevelClass_xjal(Class<?> c) {
		Class<?> k = getClass();
		while (k.isAnonymousClass()) {
			k = k.getSuperclass();
		}
		return k == c;
	}

	@AnyLogicInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
	}

	@AnyLogicInternalCodegenAPI
	public void setupInitialConditions_xjal(Class<?> c) {
	}

	@AnyLogicInternalCodegenAPI
	public void onOwnerChanged_xjal() {
	}

	/* Parameters */

	public void setParametersToDefaultValues() {
	}

	public boolean setParameter(String name, Object value, boolean setDefaultValue) {
		return false;
	}

	/** Parameters are set by the caller before create() here, so there is nothing to mark. */
	public void markParametersAreSet() {
	}

	/* Structure */

	public Engine getEngine() {
		return engine != null || owner == null ? engine : owner.getEngine();
	}

	public Agent getOwner() {
		return owner;
	}

	@SuppressWarnings("rawtypes")
	public AgentList getPopulation() {
		return population;
	}

	/** Agents have no location here: every other agent of the population is in range. */
	@SuppressWarnings("rawtypes")
	public List agentsInRange(double radius) {
		List<Agent> list = new ArrayList<>();
		if (population != null) {
			for (Agent a : population) {
				if (a != this) {
					list.add(a);
				}
			}
		}
		return list;
	}

	/** The owner's full name, a dot and the name the owner gives this agent; "root" without owner. */
	public String getFullName() {
		if (owner == null) {
			return "root";
		}
		String name = owner.getNameOf(this);
		if (name == null) {
			name = getClass().getSimpleName();
			if (population != null) {
				name = owner.getNameOf(population) + "[" + population.indexOf(this) + "]";
			}
		}
		return owner.getFullName() + "." + name;
	}

	public String getNameOf(Agent child) {
		return null;
	}

	public String getNameOf(AgentList<?> agentList) {
		return null;
	}

	public String getNameOf(Port<?, ?> port) {
		return null;
	}

	public String getNameOf(EventTimeout timeout) {
		return null;
	}

	public String getNameOf(EventCondition condition) {
		return null;
	}

	public List<Object> getEmbeddedObjects() {
		return null;
	}

	/* Events */

	public EventTimeout.Mode getModeOf(EventTimeout timeout) {
		return EventTimeout.Mode.USER;
	}

	public double getFirstOccurrenceTime(EventTimeout timeout) {
		return 0;
	}

	public double evaluateTimeoutOf(EventTimeout timeout) {
		return 0;
	}

	public void executeActionOf(EventTimeout timeout) {
	}

	public boolean testConditionOf(EventCondition condition) {
		return false;
	}

	public void executeActionOf(EventCondition condition) {
	}

	/* Errors, time units, random numbers */

	/** Throws a RuntimeException carrying the message and this agent's name. */
	public RuntimeException error(String message) {
		throw new RuntimeException(message + " (in " + getFullName() + ")");
	}

	/**
	 * Fixed at 1 here, and minute() at 60, so model time always counts in seconds; the engine's
	 * second() and minute() scale with the model's time unit.
	 */
	public double second() {
		return 1;
	}

	public double minute() {
		return 60;
	}

	public double time() {
		return getEngine().time();
	}

	public double uniform(double min, double max) {
		return min + (max - min) * getEngine().getDefaultRandomGenerator().nextDouble();
	}

	/** A whole number from min to max, both included. */
	public int uniform_discr(int min, int max) {
		return min + getEngine().getDefaultRandomGenerator().nextInt(max - min + 1);
	}

	public boolean randomTrue(double probability) {
		return getEngine().getDefaultRandomGenerator().nextDouble() < probability;
	}

	public double exponential(double rate) {
		return -Math.log(1 - getEngine().getDefaultRandomGenerator().nextDouble()) / rate;
	}

	public static double limit(double min, double value, double max) {
		return Math.max(min, Math.min(value, max));
	}

	public String format(double value) {
		return Utilities.format(value);
	}

	public String format(int value) {
		return Utilities.format(value);
	}

	/* Presentation: plain, the host's renderer is not rebuilt */

	public boolean isPublicPresentationDefined() {
		return false;
	}

	public int getViewAreas(Map<String, ViewArea> viewAreas) {
		return 0;
	}

	public Object getPersistentShape(int id) {
		return null;
	}

	public String getNameOfShape(int id) {
		return null;
	}

	public String getNameOfShape_xjal(Object shape) {
		return null;
	}

	public String checkNameOfShape_xjal(Object shape, Object candidate, String name) {
		return shape == candidate ? name : null;
	}

	public int[] getShapeGroupContent(int id) {
		return null;
	}

	public ShapeType getShapeType(int id) {
		return null;
	}

	public boolean isShapeVisible(int id) {
		return true;
	}

	public boolean onShapeClick(int id, int index, double x, double y) {
		return false;
	}

	public double getShapeX(int id, int index) {
		return 0;
	}

	public double getShapeY(int id, int index) {
		return 0;
	}

	public double getShapeWidth(int id, int index) {
		return 0;
	}

	public double getShapeHeight(int id, int index) {
		return 0;
	}

	public double getShapeRadiusX(int id, int index) {
		return 0;
	}

	public double getShapeRadiusY(int id, int index) {
		return 0;
	}

	public double getShapeLineDx(int id, int index) {
		return 0;
	}

	public double getShapeLineDy(int id, int index) {
		return 0;
	}

	public double getShapeLineWidth(int id, int index) {
		return 1;
	}

	public Color getShapeLineColor(int id, int index) {
		return null;
	}

	public Color getShapeFillColor(int id, int index) {
		return null;
	}

	public LineStyle getShapeLineStyle(int id, int index) {
		return LINE_STYLE_SOLID;
	}

	public int getShapeNPoints(int id, int index) {
		return 0;
	}

	public double[] getShapePointsDx(int id, int index) {
		return null;
	}

	public double[] getShapePointsDy(int id, int index) {
		return null;
	}

	public Object getShapeText(int id, int index) {
		return null;
	}

	public Font getShapeFont(int id, int index) {
		return null;
	}

	public TextAlignment getShapeTextAlignment(int id, int index) {
		return ALIGNMENT_LEFT;
	}

	public void drawModelElements(Panel panel, Graphics2D g, boolean isPresentation, boolean isPresentationExported) {
	}

	public void drawLinksToAgents(boolean isPresentation, LinkToAgentAnimator animator) {
	}

	public boolean onClickModelAt(Panel panel, double x, double y, int clickCount, boolean isPresentation, boolean isPresentationExported) {
		return false;
	}

	public boolean modelElementContains(double x, double y, double elementX, double elementY) {
		return false;
	}

	public void drawPort(Panel panel, Graphics2D g, int x, int y, int labelDx, int labelDy, String label, Port<?, ?> port) {
	}

	public void drawParameter(Panel panel, Graphics2D g, int x, int y, int labelDx, int labelDy, String name, Object value, int flags) {
	}

	public void drawPlainVariable(Panel panel, Graphics2D g, int x, int y, int labelDx, int labelDy, String name, Object value, boolean isConstant) {
	}

	public void drawFunction(Panel panel, Graphics2D g, int x, int y, int labelDx, int labelDy, String name) {
	}

	public void drawTableFunction(Panel panel, Graphics2D g, int x, int y, int labelDx, int labelDy, String name) {
	}

	public void drawEvent(Panel panel, Graphics2D g, int x, int y, int labelDx, int labelDy, String name, Object event) {
	}

	public void drawCollection(Panel panel, Graphics2D g, int x, int y, int labelDx, int labelDy, String name, Object collection) {
	}

	public void drawLinkToAgent(Panel panel, Graphics2D g, int x, int y, int labelDx, int labelDy, String name, boolean isCollection, Object link) {
	}

	public void drawLinkToContainer(Panel panel, Graphics2D g, int x, int y, int labelDx, int labelDy, String name, Object link) {
	}

	public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
		return null;
	}
}
