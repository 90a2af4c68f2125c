package com.gallabex.paintpad.interfaces;

public interface PaintViewCallBack {
	void onTouchDown();

	/**
	 * y is the touch position in the paint view, used to scroll along while drawing.
	 */
	void onTouchMove(float y);

	/**
	 * Called after a tool is committed or a shape erased.
	 */
	void onHasDraw();
}
