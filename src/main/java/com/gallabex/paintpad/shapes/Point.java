/*
 * One touch point, as a pen records it in its point list.
 */
package com.gallabex.paintpad.shapes;

public class Point {
	public float x;
	public float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
