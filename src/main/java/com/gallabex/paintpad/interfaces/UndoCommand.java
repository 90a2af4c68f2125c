/*
 * Declares undo and redo, and whether each is possible now.
 */
package com.gallabex.paintpad.interfaces;

public interface UndoCommand {
	void undo();

	void redo();

	boolean canUndo();

	boolean canRedo();
}
