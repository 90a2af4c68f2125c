package com.gallabex.paintpad.interfaces;

import android.graphics.Canvas;

/**
 * A drawing tool driven by touch. draw may be called any number of times, since undo, redo and
 * load replay every kept tool.
 */
public interface ToolInterface {
	void touchDown(float x, float y);

	void touchMove(float x, float y);

	void touchUp(float x, float y);

	/**
	 * true once the touch has drawn something worth showing and keeping.
	 */
	boolean hasDraw();

	void draw(Canvas c);
}
