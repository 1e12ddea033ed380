/*
 * Acts as a sink: cars arriving at the in port are taken out of the model one at a time, and an
 * icon shows how many have left. The inMonitor condition fires whenever the port has a car ready,
 * and executeActionOf then runs the onEnter hook, removes the car from its road network, disposes
 * its driver and asks the car to check its own disposal. start() arms the monitor and onStartup()
 * registers the port; onDestroy() releases both. The switch-based getShape* methods describe icon
 * shapes 1 to 5 by id, while shapes 6 to 9 are objects built once by createShapes().
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.Agent;
import com.xj.anylogic.engine.AgentList;
import com.xj.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.xj.anylogic.engine.Engine;
import com.xj.anylogic.engine.EventCondition;
import com.xj.anylogic.engine.LinkToAgentAnimationSettings;
import com.xj.anylogic.engine.LinkToAgentAnimationSettingsImpl;
import com.xj.anylogic.engine.LinkToAgentCollection;
import com.xj.anylogic.engine.LinkToAgentStandardImpl;
import com.xj.anylogic.engine.Port;
import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.LinkToAgentAnimator;
import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.ShapeLine;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.ShapeType;
import com.xj.anylogic.engine.presentation.TextAlignment;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.libraries.enterprise.InPort;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.util.List;

/**
 * Represents a hub where cars exit the model.
 *
 */
public class CarDispose<C extends Car> extends Agent {

    /**
     * This event occurs when a car is received by this object.
     *
     * @param car A link to the car that entered the sink.
     */
    public void onEnter(C car) {
    }

    /**
     * Shapes are built before the port, and the link collection reads the static
     * connectionAnimationSettings, which is already set when the class initialises.
     */
    public CarDispose(Engine engine, Agent owner, AgentList<? extends CarDispose> agentList) {
        super(engine, owner, agentList);
        createShapes();
        // ! Model element creation
        in = new InPort(this);
        connections = new LinkToAgentStandardImpl<>(this, connectionAnimationSettings);

        // Base structure is built here only when isTopLevelClass_xjal reports CarDispose as the
        // top-level class of this object.
        if (isTopLevelClass_xjal(CarDispose.class)) {
            instantiateBaseStructure_xjal();
        }
    }

    /**
     * Same setup as the other constructor, without an engine or owner and without building the
     * base structure.
     */
    public CarDispose() {
        createShapes();
        // ! Model element creation
        in = new InPort(this);
        connections = new LinkToAgentStandardImpl<>(this, connectionAnimationSettings);
    }

    /**
     * Set by the static block further down; static initialisers run before any constructor, so
     * createShapes() always sees the assigned value.
     */
    private static Color fillColor;

    private static Color highlightColor;

    @AnyLogicInternalCodegenAPI
    private static short flags = 0;

    @AnyLogicInternalCodegenAPI
    private static Font countFont;

    private ShapeRectangle rectangleShape;
    private ShapeLine topLine;
    private ShapeLine bottomLine;
    private ShapeLine middleDottedLine;
    /**
     * Ids 1 to 5 are answered by the switch statements in the getShape* methods, and ids 6 to 9 by
     * getPersistentShape().
     */
    private static int ovalShapeId = 1;
    private static int textShapeId = 2;
    private static int crossLine1ShapeId = 3;
    private static int crossLine2ShapeId = 4;
    private static int clickAreaShapeId = 5;
    @AnyLogicInternalCodegenAPI
    private static int rectangleShapeId = 6;
    @AnyLogicInternalCodegenAPI
    private static int topLineShapeId = 7;
    @AnyLogicInternalCodegenAPI
    private static int bottomLineShapeId = 8;
    @AnyLogicInternalCodegenAPI
    private static int middleLineShapeId = 9;
    @AnyLogicInternalCodegenAPI
    private static int spareShapeId = 10;
    @AnyLogicInternalCodegenAPI
    private static int[] emptyShapeGroup = new int[0];
    private static int initialIndex = 0;
    @AnyLogicInternalCodegenAPI
    private static int[] shapeGroupIds = new int[]{ovalShapeId, textShapeId, crossLine1ShapeId, crossLine2ShapeId, clickAreaShapeId, rectangleShapeId, topLineShapeId, bottomLineShapeId, middleLineShapeId};
    private static int iconGroupId = -1;

    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
    }

    static {
        // Small 8-point plain font used only for the count text, shape 2.
        countFont = new Font("SansSerif", Font.PLAIN, 8);
    }

    /**
     * Watches the in port; testConditionOf decides when it fires and executeActionOf handles it.
     */
    public EventCondition inMonitor = new EventCondition(this);

    public InPort in;
    public LinkToAgentCollection<Agent, Agent> connections;

    @AnyLogicInternalCodegenAPI
    private static final long serialVersionUID = -6916953951856247571L;

    /**
     * Counts cars that have passed the in port, so it only grows; the oval colour and the icon
     * text both depend on it.
     */
    public int count() {
        return in.count();
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public String getNameOf(EventCondition event) {
        if (event == inMonitor) {
            return "inMonitor";
        }
        return super.getNameOf(event);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public boolean testConditionOf(EventCondition event) {
        if (event == inMonitor) {
            return in.isEntityReady();
        }
        return super.testConditionOf(event);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public void executeActionOf(EventCondition event) {
        if (event == inMonitor) {
            // The cast to C is unchecked, so a non-Car agent arriving at the port fails here
            // rather than at the port.
            C entity;
            RoadNetwork roadNetwork;
            // A null entity skips all car handling, but the monitor is still restarted below.
            if ((entity = (C) in.getEntity()) != null) {
                // ! on enter
                onEnter(entity);

                // Cars not on any network skip removal and go straight to driver disposal.
                if (((roadNetwork = entity.getRoadNetwork()) != null)) {
                    roadNetwork.removeCar(entity);
                }
                entity.getDriver().dispose();
                entity.checkDisposal(this);
            }

            // ! action finished
            inMonitor.restart();
            return;
        }
        super.executeActionOf(event);
    }

    @Override
    public String toString() {
        String s = getFullName() + ": CarDispose\n";
        // The number of cars that passed the in port is appended after the label.
        s = s + "Cars exited: " + in.count();
        return s;
    }

    @AnyLogicInternalCodegenAPI
    public boolean isPublicPresentationDefined() {
        return false;
    }

    /**
     * Black solid lines of width 1 with no arrowhead, used for the connections link.
     */
    @AnyLogicInternalCodegenAPI
    private static LinkToAgentAnimationSettings connectionAnimationSettings = new LinkToAgentAnimationSettingsImpl(false, UtilitiesColor.black, 1.0, LINE_STYLE_SOLID, ARROW_NONE, 0.0);

    @Override
    @AnyLogicInternalCodegenAPI
    public boolean onShapeClick(int id, int index, double x, double y) {
        // Only the click area (id 5) consumes the click by returning true; other ids go to the
        // superclass.
        switch (id) {
            case 5:
                // ! Element 'clickSensitiveArea' (click-sensitive)
                // ! on click
                return true;
        }
        return super.onShapeClick(id, index, x, y);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public int[] getShapeGroupContent(int id) {
        // Id -1 is the icon group with all nine shape ids, and id 0 is an empty group.
        switch (id) {
            case -1:
                return shapeGroupIds;
            case 0:
                return emptyShapeGroup;
        }
        return super.getShapeGroupContent(id);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public String getNameOfShape(int id) {
        switch (id) {
            case 1:
                return "oval";
            case 2:
                return "textInCount";
            case 3:
                return "line1";
            case 4:
                return "line2";
            case 5:
                return "clickSensitiveArea";
        }
        return super.getNameOfShape(id);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public ShapeType getShapeType(int id) {
        switch (id) {
            case 1:
                return SHAPE_OVAL;
            case 2:
                return SHAPE_TEXT;
            case 3:
                return SHAPE_LINE;
            case 4:
                return SHAPE_LINE;
            case 5:
                return SHAPE_ROUNDED_RECTANGLE;
            case 0:
                return SHAPE_GROUP;
            case -1:
                return SHAPE_GROUP;
        }
        return super.getShapeType(id);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public double getShapeX(int id, int index) {
        switch (id) {
            case 1:
                // The oval's centre is (75,50); with width 16 it spans x 67 to 83, so the count
                // text at x 86 sits just to its right.
                return 75;
            case 2:
                return 86;
            case 3:
                // Both cross lines start at x 72 and, with dx 6, end at x 78, centred on the
                // oval's x of 75.
                return 72;
            case 4:
                return 72;
            case 5:
                // The click area runs from (55,40) to (85,60) given its 30 by 20 size, covering
                // the oval and the text.
                return 55;
        }
        return super.getShapeX(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public double getShapeY(int id, int index) {
        switch (id) {
            case 1:
                return 50;
            case 2:
                return 46;
            case 3:
                return 47;
            case 4:
                return 53;
            case 5:
                return 40;
        }
        return super.getShapeY(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public Color getShapeLineColor(int id, int index) {
        switch (id) {
            case 1:
                return UtilitiesColor.darkBlue;
            case 3:
                return UtilitiesColor.darkBlue;
            case 4:
                return UtilitiesColor.darkBlue;
            case 5:
                // a return null draws no outline
                return null;
        }
        return super.getShapeLineColor(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public Color getShapeFillColor(int id, int index) {
        switch (id) {
            case 1:
                // The oval is white until the first car arrives; for example, a count of 0 gives
                // white and a count of 1 gives RoadNetwork.busyLineColor.
                if (in.count() > 0) {
                    return RoadNetwork.busyLineColor;
                } else {
                    return UtilitiesColor.white;
                }
            case 2:
                return UtilitiesColor.royalBlue;
        }
        return super.getShapeFillColor(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public LineStyle getShapeLineStyle(int id, int index) {
        switch (id) {
            case 1:
                return LINE_STYLE_SOLID;
            case 3:
                return LINE_STYLE_SOLID;
            case 4:
                return LINE_STYLE_SOLID;
            case 5:
                return LINE_STYLE_SOLID;
        }
        return super.getShapeLineStyle(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public double getShapeLineDx(int id, int index) {
        switch (id) {
            case 3:
                return 6;
            case 4:
                return 6;
        }
        return super.getShapeLineDx(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public double getShapeLineDy(int id, int index) {
        switch (id) {
            case 3:
                return 6;
            case 4:
                return -6;
        }
        return super.getShapeLineDy(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public double getShapeWidth(int id, int index) {
        switch (id) {
            case 1:
                return 16;
            case 5:
                return 30;
        }
        return super.getShapeWidth(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public double getShapeHeight(int id, int index) {
        switch (id) {
            case 1:
                return 16;
            case 5:
                return 20;
        }
        return super.getShapeHeight(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public double getShapeRadiusX(int id, int index) {
        switch (id) {
            case 1:
                return 8;
            case 5:
                return 5;
        }
        return super.getShapeRadiusX(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public double getShapeRadiusY(int id, int index) {
        switch (id) {
            case 1:
                // The Y radius mirrors the X radius of 8, so the oval stays a circle matching its
                // 16 by 16 size.
                return getShapeRadiusX(id, index);
            case 5:
                // ! Element 'clickSensitiveArea' (click-sensitive)
                return 5;
        }
        return super.getShapeRadiusY(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public Object getShapeText(int id, int index) {
        switch (id) {
            case 2:
                // The count is formatted fresh on every call, so the label follows in.count() as
                // cars leave.
                return format(in.count());
        }
        return super.getShapeText(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public Font getShapeFont(int id, int index) {
        switch (id) {
            case 2:
                return countFont;
        }
        return super.getShapeFont(id, index);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public TextAlignment getShapeTextAlignment(int id, int index) {
        switch (id) {
            case 2:
                return ALIGNMENT_LEFT;
        }
        return super.getShapeTextAlignment(id, index);
    }

    @AnyLogicInternalCodegenAPI
    private void createShapes() {
        // The rectangle and the three lines all start at x 57; the top line is at y 47, the bottom
        // at y 53, and the dotted middle line at y 50.
        rectangleShape = new ShapeRectangle(SHAPE_DRAW_2D, true, 57, 47, 0, 0, null, fillColor, 7, 6, 10, 1, LINE_STYLE_SOLID);
        topLine = new ShapeLine(SHAPE_DRAW_2D, true, 57, 47, 0, UtilitiesColor.darkBlue, 7, 0, 0, 1, 10, LINE_STYLE_SOLID);
        bottomLine = new ShapeLine(SHAPE_DRAW_2D, true, 57, 53, 0, UtilitiesColor.darkBlue, 7, 0, 0, 1, 10, LINE_STYLE_SOLID);
        middleDottedLine = new ShapeLine(SHAPE_DRAW_2D, true, 57, 50, 0, UtilitiesColor.darkBlue, 7, 0, 0, 1, 10, LINE_STYLE_DOTTED);
    }

    static {
        fillColor = new Color(0xFFBDB6FF, true);
    }

    @AnyLogicInternalCodegenAPI
    private static void initStaticCache() {
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public Object getPersistentShape(int id) {
        // Id 0 has no persistent object; ids 6 to 9 return the shapes built in createShapes().
        switch (id) {
            case 0:
                return null;
            case 6:
                return rectangleShape;
            case 7:
                return topLine;
            case 8:
                return bottomLine;
            case 9:
                return middleDottedLine;
        }
        return super.getPersistentShape(id);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public String getNameOfShape_xjal(Object shape) {
        // Each persistent shape is compared against the argument in turn, and the first match
        // gives its name. Any exception makes the method return null, and a shape matching none of
        // them is passed to the superclass.
        if (shape == null) {
            return null;
        }
        try {
            String name;
            if ((name = checkNameOfShape_xjal(shape, rectangleShape, "rectangle1")) != null) {
                return name;
            }
            if ((name = checkNameOfShape_xjal(shape, topLine, "line3")) != null) {
                return name;
            }
            if ((name = checkNameOfShape_xjal(shape, bottomLine, "line4")) != null) {
                return name;
            }
            if ((name = checkNameOfShape_xjal(shape, middleDottedLine, "line6")) != null) {
                return name;
            }
        } catch (Exception ex) {
            return null;
        }
        return super.getNameOfShape_xjal(shape);
    }

    @AnyLogicInternalCodegenAPI
    private static void initStaticLayout() {
    }

    @AnyLogicInternalCodegenAPI
    private void drawInPort(Panel panel, Graphics2D theGraphics, boolean p_creatingNewObject, boolean p_selectingLayout) {
        // The port is left out only when a new object is being created while a layout is being
        // selected.
        if (p_selectingLayout && p_creatingNewObject) {
            return;
        }
        // ! Element 'in' (accepts agents) (draw)
        drawPort(panel, theGraphics, 50, 50, -10, -20, null, in);
    }

    @AnyLogicInternalCodegenAPI
    private void drawConnectionsLink(Panel panel, Graphics2D theGraphics, boolean p_creatingNewObject) {
        if (p_creatingNewObject) {
            return;
        }
        // ! Link 'connections' (draw)
        drawLinkToAgent(panel, theGraphics, 40, -40, 10, 0, "connections", true, connections);
    }

    @AnyLogicInternalCodegenAPI
    private boolean inspectConnectionsLink(Panel panel, double x, double y) {
        if (modelElementContains(x, y, 40.0, -40.0)) {
            panel.addInspect_xjal(40.0, -40.0, this, "connections", 2);
            return true;
        }
        return false;
    }

    @AnyLogicInternalCodegenAPI
    private boolean inspectInPort(Panel panel, double x, double y, boolean p_creatingNewObject, boolean p_selectingLayout) {
        if (p_selectingLayout && p_creatingNewObject) {
            return false;
        }
        if (modelElementContains(x, y, 50.0, 50.0)) {
            panel.addInspect(50.0, 50.0, this, "in");
            return true;
        }
        return false;
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public void drawModelElements(Panel panel, Graphics2D theGraphics, boolean p_creatingNewObject, boolean p_selectingLayout) {
        // The superclass always receives true for p_selectingLayout, whatever this method was
        // given.
        super.drawModelElements(panel, theGraphics, p_creatingNewObject, true);
        drawInPort(panel, theGraphics, p_creatingNewObject, p_selectingLayout);
        drawConnectionsLink(panel, theGraphics, p_creatingNewObject);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public boolean onClickModelAt(Panel panel, double x, double y, int button, boolean p_creatingNewObject, boolean p_selectingLayout) {
        // The first element that contains the click wins: the connections link at (40,-40), then
        // the in port at (50,50), then the superclass.
        if (inspectConnectionsLink(panel, x, y)) {
            return true;
        }
        if (inspectInPort(panel, x, y, p_creatingNewObject, p_selectingLayout)) {
            return true;
        }
        if (super.onClickModelAt(panel, x, y, button, p_creatingNewObject, true)) {
            return true;
        }
        return false;
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public String getNameOf(Port<?, ?> port) {
        if (port == in) {
            return "in";
        }
        return super.getNameOf(port);
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
    }

    @AnyLogicInternalCodegenAPI
    public void setupPlainVariables_xjal() {
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public void create() {
        super.create();
        // Initial conditions are set up for every instance, but onCreate() runs only when
        // CarDispose is the top-level class.
        setupInitialConditions_xjal(CarDispose.class);
        if (isTopLevelClass_xjal(CarDispose.class)) {
            onCreate();
        }
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public void start() {
        super.start();
        // Starting the monitor after super.start() lets cars that are already waiting be detected
        // from the start.
        inMonitor.start();

        if (isTopLevelClass_xjal(CarDispose.class)) {
            onStartup();
        }
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public void onStartup() {
        super.onStartup();
        // The port is registered on startup and unregistered in onDestroy(), so the two calls form
        // a pair.
        in.register();
    }

    @AnyLogicInternalCodegenAPI
    private static void initStaticStyles() {
    }

    public LinkToAgentCollection<? extends Agent, ? extends Agent> getLinkToAgentStandard_xjal() {
        return connections;
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public void drawLinksToAgents(boolean p_creatingNewObject, LinkToAgentAnimator painter) {
        super.drawLinksToAgents(p_creatingNewObject, painter);
        // The connections link is drawn only while a new object is being created.
        if (p_creatingNewObject) {
            painter.drawLink(this, connections, true, true);
        }
    }

    @Override
    public AgentList<? extends CarDispose> getPopulation() {
        return super.getPopulation();
    }

    @Override
    public List<? extends CarDispose> agentsInRange(double p_distance) {
        return super.agentsInRange(p_distance);
    }

    @Override
    public void onChange() {
        super.onChange();
        // Forwarding the change notice lets the monitor re-test whether a car is ready at the
        // port.
        inMonitor.onChange();
    }

    @Override
    @AnyLogicInternalCodegenAPI
    public void onDestroy() {
        // The monitor is stopped before the port is torn down, so it cannot fire on a destroyed
        // port; the superclass is cleaned up last.
        inMonitor.onDestroy();
        in.onDestroy();
        in.unregister();
        super.onDestroy();
    }
}
