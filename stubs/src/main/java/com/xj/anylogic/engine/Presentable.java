/* Stand-in of the host simulation engine (stubs/): not the real engine, only what the road traffic library calls. */
package com.xj.anylogic.engine;

import com.xj.anylogic.engine.presentation.LineStyle;
import com.xj.anylogic.engine.presentation.ShapeDrawMode;
import com.xj.anylogic.engine.presentation.ShapeType;
import com.xj.anylogic.engine.presentation.TextAlignment;

/** An object that owns shapes; holds the constants the generated code names unqualified. */
public interface Presentable {
	LineStyle LINE_STYLE_SOLID = LineStyle.SOLID;
	LineStyle LINE_STYLE_DOTTED = LineStyle.DOTTED;
	LineStyle LINE_STYLE_DASHED = LineStyle.DASHED;
	int ARROW_NONE = 0;
	ShapeDrawMode SHAPE_DRAW_2D = ShapeDrawMode.SHAPE_DRAW_2D;
	TextAlignment ALIGNMENT_LEFT = TextAlignment.LEFT;
	TextAlignment ALIGNMENT_CENTER = TextAlignment.CENTER;
	TextAlignment ALIGNMENT_RIGHT = TextAlignment.RIGHT;
	ShapeType SHAPE_GROUP = ShapeType.GROUP;
	ShapeType SHAPE_LINE = ShapeType.LINE;
	ShapeType SHAPE_OVAL = ShapeType.OVAL;
	ShapeType SHAPE_TEXT = ShapeType.TEXT;
	ShapeType SHAPE_POLYLINE = ShapeType.POLYLINE;
	ShapeType SHAPE_ROUNDED_RECTANGLE = ShapeType.ROUNDED_RECTANGLE;
	EventTimeout.Mode EVENT_TIMEOUT_MODE_USER = EventTimeout.Mode.USER;
}
