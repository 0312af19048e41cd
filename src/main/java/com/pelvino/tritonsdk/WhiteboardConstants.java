/*
 * Shared whiteboard settings and enums: timing delays, the canvas size, action kinds, drawable
 * shape kinds with conversions to and from names, and transform modes. The delay and size fields
 * are public, static and mutable, so any write changes them for every user.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;

public final class WhiteboardConstants {
    public static int DEFAULT_DELAY_MS = 2 * 1000;
    /**
     * Computed once at class initialisation, 1500 from 2000; later changes to DEFAULT_DELAY_MS do
     * not update it.
     */
    public static int SHORT_DELAY_MS = (int) (DEFAULT_DELAY_MS * 0.75);
    /**
     * The shared canvas size in canvas units (the web board's canvas is 1000 x 1000); every page
     * checks points against it, and uccSetCanvasSize changes it for all of them.
     */
    public static int screenWidth = 1000, screenHeight = 1000;

    /**
     * Kinds of whiteboard operation, ranging from page and component edits to individual drawing
     * primitives.
     */
    public enum WhiteboardAction {
        WB_CLEAR,
        WB_ADD_PAGE,
        WB_MOUSE_POINTER,
        WB_DELETE_PAGE,
        WB_DELETE_COMP,
        WB_FORWARD_BACKWARD,
        WB_MOVE_COMP,
        WB_RESIZE_COMP,
        WB_ROTATE_COMP,
        WB_ROTATED_RESIZE,
        WB_ERASE,
        WB_SHAPE_PROP,
        WB_TEXT_PROP,
        WB_STAMP,
        WB_SCRIBBLE,
        WB_RECTANGLE,
        WB_LINE,
        WB_ELLIPSE,
        WB_TEXT,
        WB_TRIANGLE
    }

    public enum ShapeType {
        ShapeUndefined,
        ShapeSelector,
        ShapeLaserPointer,
        ShapeScribble,
        ShapeHighlighter,
        ShapeRectangle,
        ShapeOval,
        ShapeLine,
        ShapeSingleArrow,
        ShapeDoubleArrow,
        ShapeStampArrow,
        ShapeStampCheck,
        ShapeStampCross,
        ShapeImage,
        ShapeTextArea,
        ShapeZoomPan,
        ShapeTriangle,
        NoneEndOfItem;

        /**
         * Matching ignores case, so "TextArea" and "textarea" both give ShapeTextArea. Null, empty
         * and unrecognised names all map to NoneEndOfItem, never ShapeUndefined. Only ten types
         * have names here, so selector, laser pointer, stamp and image types cannot be produced.
         */
        public static ShapeType fromString(String name){
            if (TextUtils.isEmpty(name))
                return NoneEndOfItem;

            switch (name.toLowerCase()){
                case "scribble":
                    return ShapeScribble;
                case "singlearrowline":
                    return ShapeSingleArrow;
                case "doublearrowline":
                    return ShapeDoubleArrow;
                case "highlighter":
                    return ShapeHighlighter;
                case "triangle":
                    return ShapeTriangle;
                case "rectangle":
                    return ShapeRectangle;
                case "oval":
                    return ShapeOval;
                case "line":
                    return ShapeLine;
                case "zoompan":
                    return ShapeZoomPan;
                case "textarea":
                    return ShapeTextArea;
                default:
                    return NoneEndOfItem;
            }
        }

        /**
         * Returns a display name for the same ten types that fromString handles; null and every
         * other type give an empty string.
         */
        public static String toDisplayString(ShapeType type) {
            if (type == null)
                return "";

            switch (type) {
                case ShapeRectangle:
                    return "Rectangle";
                case ShapeLine:
                    return "Line";
                case ShapeOval:
                    return "Ovel";
                case ShapeScribble:
                    return "Scribble";
                case ShapeHighlighter:
                    return "Highlighter";
                case ShapeSingleArrow:
                    return "AingleArrowLine";
                case ShapeDoubleArrow:
                    return "DoubleArrowLine";
                case ShapeTriangle:
                    return "Triangle";
                case ShapeTextArea:
                    return "TextArea";
                case ShapeZoomPan:
                    return "zoompan";
                default:
                    return "";
            }
        }
    }
    public enum TransformMode {
        none,
        move,
        resize,
        rotate
    }
}
