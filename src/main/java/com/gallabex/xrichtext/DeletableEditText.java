package com.gallabex.xrichtext;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

/**
 * The EditText of a text block. RichTextEdit joins a block to the one above when KEYCODE_DEL
 * comes with the cursor at 0, but a soft keyboard usually deletes through the input connection
 * and sends no key. There, with nothing left to delete before the cursor, the delete is passed on
 * as the KEYCODE_DEL key so the block's key listener sees it.
 */
public class DeletableEditText extends EditText {

	public DeletableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		if (ic == null) {
			return null;
		}
		return new InputConnectionWrapper(ic, true) {
			@Override
			public boolean deleteSurroundingText(int beforeLength, int afterLength) {
				if (beforeLength == 1 && afterLength == 0
						&& getSelectionStart() == 0 && getSelectionEnd() == 0) {
					return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
							&& sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
				}
				return super.deleteSurroundingText(beforeLength, afterLength);
			}
		};
	}
}
