/*
 * Holds one whiteboard shape's attributes as public fields, which WebRTCWBListener fills and
 * reads; both constructors start from the empty defaults that reset sets.
 */
package com.pelvino.tritonsdk;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

public class WBShape {

	public String shapeId;
	public String uri;
	public String type;
	public int width;
	public int color;
	public int fillColor;
	public boolean hasFillColor;
	public int fontStyle;
	public String fontName;
	public int fontColor;
	public float fontSize;

	public String text;
	public Point startPoint = new Point();
	public Point endPoint = new Point();
	public int x;
	public int y;
	public String data;
	public List<Point> points = new ArrayList<Point>();
	
	
	public WBShape () {
		reset();
	}
	
	/**
	 * Copies only the scalar and string fields; startPoint, endPoint and points are not copied, so
	 * the copy keeps its own fresh, empty ones.
	 */
	public WBShape(WBShape copy) {
		reset();
		this.shapeId = copy.shapeId;
		this.uri = copy.uri;
		this.type = copy.type;
		this.width = copy.width;
		this.color = copy.color;
		this.fillColor = copy.fillColor;
		this.hasFillColor = copy.hasFillColor;
		this.fontStyle = copy.fontStyle;
		this.fontName = copy.fontName;
		this.fontSize = copy.fontSize;
		this.fontColor = copy.fontColor;
		this.text = copy.text;
		this.x = copy.x;
		this.y = copy.y;
		this.data = copy.data;
	}
	
	/**
	 * Sets strings to empty and numbers to 0, but leaves startPoint, endPoint and points as they
	 * are.
	 */
	public void reset() {
		shapeId = "";
		uri = "";
		type = "";
		width = 0;
		color = 0;
		fillColor = 0;
		hasFillColor = false;
		fontStyle = 0;
		fontName = "";
		fontColor = 0;
		fontSize = 0f;
		text = "";
		x = 0;
		y = 0;
		data = "";
	}
	
	@Override
	public String toString() {
		return "";
	}
}
