/*
 * Draws a car as a 3D phantom shape. Each draw uses the car's own shape or, if it has none, a
 * reused group holding one rectangle sized from the car's length and width in pixels. It then
 * copies the car's pose into its position and rotations and delegates to the superclass. A
 * highlighted car also gets a red circle drawn ahead of it.
 */
package com.xj.anylogic.libraries.roadtraffic;

import com.xj.anylogic.engine.presentation.Panel;
import com.xj.anylogic.engine.presentation.Shape;
import com.xj.anylogic.engine.presentation.Shape3DPhantom;
import com.xj.anylogic.engine.presentation.ShapeGroup;
import com.xj.anylogic.engine.presentation.ShapeRectangle;
import com.xj.anylogic.engine.presentation.UtilitiesColor;
import com.xj.anylogic.engine.presentation.UtilitiesDrawing;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.io.Serializable;

final class CarPhantom extends Shape3DPhantom implements Serializable {

    public CarPhantom(Car car) {
        super();
        this.car = car;
    }

    public final void draw(Panel panel, Graphics2D g, AffineTransform coordTransform, boolean fill) {
        final RoadNetwork roadNetwork = car.getRoadNetwork();
        Shape shape = car.getShape();
        if (null == shape) {
            double length = roadNetwork.metersToPx(car.getLength());
            double width = roadNetwork.metersToPx(car.getWidth());

            // The group and rectangle are built once and reused by later draws, so the rectangle's
            // width (the car length), x and line color keep the values set here.
            if (null == group) {
                group = new ShapeGroup(roadNetwork.roadNetworkShapes.getPresentable());

                shapeRect = Utils3D.rectangle(0., width*0.7);
                shapeRect.setWidth(length);
                shapeRect.setX(0);
                shapeRect.setLineColor(null);
                group.add(shapeRect);
            }

            // Y at minus half the width centers the rectangle on the car's axis, and height and
            // fill are refreshed on every draw.
            shapeRect.setY(-width/2);
            shapeRect.setHeight(width);
            shapeRect.setFillColor(car.getColor());
            setShape(group);
        } else
            setShape(shape);
        // The pose goes into one reused ClickInfo field; its angle drives the Z rotation and its
        // tilt the Y rotation.
        car.fillPose(pose);
        setPos(pose.x, pose.y, pose.z);
        setRotationZ(pose.angle);
        setRotationY(pose.tilt);
        super.draw(panel, g, coordTransform, fill);

        if (car.isHighlighted()) {
            // If metersToPx turns a 4.5 m car into 45 px, the diameter is 45 and the radius rounds
            // 22.5 up to 23. The oval's box starts at the pose point, so the circle lies ahead
            // along the heading.
            int diameter = (int)Math.round(roadNetwork.metersToPx(car.getLength()));
            int radius = (int)Math.round(roadNetwork.metersToPx(car.getLength()) / 2);

            g.setTransform(coordTransform);
            g.translate(pose.x, pose.y);
            g.rotate(pose.angle);
            g.setColor(UtilitiesColor.red);
            g.setStroke(UtilitiesDrawing.getDefaultStroke());
            g.drawOval(0, -radius, diameter, diameter);
        }
    }

    private RoadNetwork.ClickInfo pose = new RoadNetwork.ClickInfo();
    private Car car;
    private ShapeGroup group;
    private ShapeRectangle shapeRect;

    private static final long serialVersionUID = 1L;
}
