package com.gallabex.paintpad.interfaces;

import android.graphics.Path;

import com.gallabex.paintpad.painttools.FirstCurrentPosition;
import com.gallabex.paintpad.shapes.Point;

import java.util.ArrayList;

/**
 * A tool that carries a shape. The getters return the tool's own live objects, which the shapes
 * read and rebuild.
 */
public interface Shapable {
	FirstCurrentPosition getFirstLastPoint();

	Path getPath();

	ArrayList<Point> getPoints();

	void setShape(ShapesInterface s);
}
