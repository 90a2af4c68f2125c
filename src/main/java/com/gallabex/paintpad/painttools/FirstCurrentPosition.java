package com.gallabex.paintpad.painttools;

/**
 * first is the touch down point, current the latest point of the touch.
 */
public class FirstCurrentPosition {
	public float firstX;
	public float firstY;
	public float currentX;
	public float currentY;
}
