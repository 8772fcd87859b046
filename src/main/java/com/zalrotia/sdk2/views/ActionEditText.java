/*
 * Text field that clears the IME flag suppressing the Enter action, so the soft keyboard offers
 * the editor action, such as Done, even for multi-line input. The constructors only forward to the
 * platform widget.
 */
package com.zalrotia.sdk2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

public class ActionEditText extends EditText {

    public ActionEditText(Context context) {
        super(context);
    }

    public ActionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ActionEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The flag is cleared after the super call because the platform fills outAttrs there, and
        // for multi-line text it sets this flag.
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        //emulate done behavior
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return conn;
    }

}
