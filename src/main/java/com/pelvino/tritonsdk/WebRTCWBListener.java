/*
 * Lets an embedding app drive a whiteboard. Final methods check for a controller and forward to
 * WhiteboardController2 or its page, while subclasses implement the abstract uccOn callbacks and
 * uccSetWBLayout. uccSetSession must be called first; before that, every command does nothing and
 * returns false or null. Page commands also need the controller's page; the canvas, viewport,
 * draw-mode and zoom calls need only the controller. For commands that take a shape id, an empty
 * id changes the page's current drawing settings, and a non-empty id edits that shape and pushes
 * it back with updateShape.
 */
package com.pelvino.tritonsdk;

import android.text.TextUtils;
import android.widget.LinearLayout;

import com.pelvino.tritonsdk.WhiteboardConstants.ShapeType;

public abstract class WebRTCWBListener {
	private static final String TAG = "WebRTCWBListener";

	private String sessionId = "";
	private WhiteboardController2 session = null;
	
	/**
	 * True only when both the controller and its page exist.
	 */
	private boolean isSessionReady() {
		if (session == null) {
			return false;
		} 
		
		if (session.page == null) {
			return false;
		}
		
		
		return true;
	}
	
	public final void uccDeleteAllShapes () {
		if (isSessionReady() == false) {
			return;
		}
		
		// The clear command is sent only when the page has shapes.
		if (session.page.hasShapes() == true) {	
			session.page.runCommand("clear", true);
		}
		
	}
	
	public final void uccDeleteShape(String id) {
		if (isSessionReady() == false) {
			return;
		}
		
		session.page.removeShape(id);
		
	}
	
	public final void uccDrawShape(WBShape shape) {
		if (isSessionReady() == false || shape == null) {
			return;
		}
		
		session.page.loadShapes(shape);
		
	}
	
	/**
	 * With a shape id, copies the label, hint, content and serialized data plus the style of that
	 * shape; an unknown id returns a reset, empty shape. With an empty id, reads only the style of
	 * the page's current drawing shape.
	 */
	public final WBShape uccGetShapeAttributes(String shapeId) {
		if (isSessionReady() == false) {
			return null;
		}
		
		DrawableShape dwShape;
		
		WBShape shape = new WBShape();
		shape.reset();
		
		if (!TextUtils.isEmpty(shapeId)) {
			dwShape = session.page.findShape(shapeId);
			if (dwShape == null) {
				return shape;
			}
			
			// The shape's label becomes uri, and its hint becomes shapeId.
			shape.uri = dwShape.getLabel();
			shape.shapeId = dwShape.getHint();
			shape.text = dwShape.getContent();
			shape.data = session.page.serializeShape(dwShape);
		} else {
			dwShape = session.page.getDrawingShape();
		}
		
		shape.type = ShapeType.toDisplayString(dwShape.getShapeType());
		shape.width= dwShape.getStrokeWidth();
		shape.color = dwShape.getStrokeColor();
		shape.fillColor = dwShape.getFillColor();
		shape.fontStyle = dwShape.getFontStyle();
		shape.fontName = dwShape.getFontFamily();
		shape.fontSize = dwShape.getFontSize();
		shape.fontColor = dwShape.getTextColor();
		
		return shape;
	}
	

	public abstract void uccOnAllShapesDeleted();
	

	public abstract void uccOnShapeDeleted(String shapeId);
	

	public abstract void uccOnShapeDrawn(String shapeId);
	

	public abstract void uccOnShapeSelected(String shapeId);
	
	public final void uccSaveWB(String saveAsFileName) {

		if (isSessionReady() == false) {
			return;
		}
	
	}
	
	/**
	 * Non-positive sizes are ignored.
	 */
	public final void uccSetCanvasSize(int width, int height) {
		if (session == null) {
			return;
		}
		
		if (width <= 0 || height <= 0) {
			return;
		}
		
		session.setScreenSize(width, height);
	}
	
	
	public final boolean uccSetDrawMode(boolean isDraw) {

		if (session == null) {
			return false;
		}

		session.setShapeMode(isDraw, ShapeType.ShapeSelector);
		
		return true;
	}
	
	
	/**
	 * A color of -1 turns fill off, and any other value turns fill on with that color, for either
	 * the page or one shape.
	 */
	public final void uccSetFillColor(int newColor, String shapeId) {
		if (isSessionReady() == false) {
			return;
		}
		
		if (TextUtils.isEmpty(shapeId)) {
			session.page.setFill(newColor != -1, newColor);
		} else {
			DrawableShape shape = session.page.findShape(shapeId);
			if (shape != null) {
				if (newColor != -1) {
					shape.setFillColor(newColor);
				} else {
					shape.disableFill();
				}
				
				session.page.updateShape(shape);
			}
		}
		
	}
	
	
	public final void uccSetFont(int fontStyle, String fontFamily, float fontSize, int fontColor, String shapeId) {
		if (isSessionReady() == false) {
			return;
		}
		
		// Inputs are normalised first: color 0 becomes opaque red, size is clamped to 8..48, and a
		// style outside 1..4 becomes 1. For example, size 60 and style 7 become 48 and 1.
		if (fontColor == 0) {
			fontColor = 0xFFFF0000;
		}		
		
		if (fontSize > 48) {
			fontSize = 48;
		} 
		if (fontSize < 8) {
			fontSize = 8;
		}
		
		if (fontStyle <= 0 || fontStyle >= 5) {
			fontStyle = 1;
		}
		
		// The four page setters get false and are drawn together by the redraw afterwards.
		if (TextUtils.isEmpty(shapeId)) {
			session.page.loadTextAt(fontFamily, false);
			session.page.setFontSize(fontStyle, false);
			session.page.setTextSize(fontSize, false);
			session.page.setOpacity(fontColor, false);
			session.page.redraw();
		} else {
			DrawableShape shape = session.page.findShape(shapeId);
			
			if (shape != null) {
				// Font changes apply only to text-area shapes; other shapes are left unchanged.
				if (shape.getShapeType() == ShapeType.ShapeTextArea) {
					shape.setFontFamily(fontFamily);
					shape.setFontStyle(fontStyle);
					shape.setFontSize(fontSize);
					shape.setTextColor(fontColor);
					
					session.page.updateShape(shape);
				}
			}
		}
	}
	
	
	public final void uccSetLineColor(int newColor, String shapeId) {
		if (isSessionReady() == false) {
			return;
		}
		
		if (TextUtils.isEmpty(shapeId)) {
			session.page.setLineColor(newColor);
		} else {
			DrawableShape shape = session.page.findShape(shapeId);
			
			if (shape != null) {
				shape.setStrokeColor(newColor);
				session.page.updateShape(shape);
			}
			
		}
	}
	
	public final void uccSetLineWidth(int newWidth, String shapeId) {
		if (isSessionReady() == false) {
			return;
		}
		
		if (TextUtils.isEmpty(shapeId)) {
			session.page.setLineWidth(newWidth);
		} else {
			DrawableShape shape = session.page.findShape(shapeId);
			
			if (shape != null) {
				shape.setStrokeWidth(newWidth);
				session.page.updateShape(shape);
			}
		}
	}
	
	/**
	 * Replacing the controller sends all later commands to the new one; passing null makes every
	 * command do nothing again.
	 */
	public final void uccSetSession(String sessionId, WhiteboardController2 controller) {
		this.sessionId = sessionId;
		this.session = controller;
	}
	
	public final void uccSetShape(String shapeName) {
		
		if (isSessionReady() == false) {
			return;
		}
		
		ShapeType shape = ShapeType.fromString(shapeName);
		
		// A NoneEndOfItem result changes nothing.
		if (shape != ShapeType.NoneEndOfItem) {
			// Zoom/pan goes through setShapeMode with drawing off; any other tool first turns
			// zoom/pan off and then becomes the page's tool.
			if (shape == ShapeType.ShapeZoomPan) {
				session.setShapeMode(false, shape);
			} else {
				session.setZoomPanActive(false);
				session.page.setTool(shape);
			}
		}
		
	}
	
	public abstract void uccSetWBLayout(LinearLayout view);
	
	
	public final void uccSetViewportSize(int width, int height) {
		if (session == null) {
			return;
		}
		
		// Non-positive sizes are ignored.
		if (0 >= width || 0 >= height) {
			return;
		}
		
		session.resize(width, height);
	}
	
	public final boolean uccSetZoomFactor(float factor) {
		
		if (session == null) {
			return false;
		}
		
		// Accepts 0.25 to 3 inclusive; NaN is also rejected, because every comparison with it is
		// false.
		if (!(factor >= 0.25 && factor <= 3)) {
			return false;
		}
		
		session.setZoom(factor);
		
		return true;
	}
	
}
