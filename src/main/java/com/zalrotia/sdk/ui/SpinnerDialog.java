package com.zalrotia.sdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The busy indicator shown over a screen while it waits for the server: a spinning wheel, with a
 * message under it when one is given. The caller makes the window transparent and not cancelable.
 */
public class SpinnerDialog extends Dialog {
    private final String message;

    public SpinnerDialog(Context context) {
        this(context, null);
    }

    public SpinnerDialog(Context context, String message) {
        super(context);
        this.message = message;
        // Window features must be requested before any content is set, so this happens here rather
        // than in onCreate, which calls setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.addView(new ProgressBar(getContext()));
        // TextUtils.isEmpty covers both null and "", so the one-argument constructor shows the
        // wheel alone.
        if (!TextUtils.isEmpty(message)) {
            TextView text = new TextView(getContext());
            text.setText(message);
            // White, because the window is transparent and the text sits directly over the screen
            // behind it.
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            root.addView(text);
        }
        setContentView(root);
    }
}
