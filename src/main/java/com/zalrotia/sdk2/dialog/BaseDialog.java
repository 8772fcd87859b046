/*
 * Shared base for yes/no dialogs. onCreate inflates dialog_sign, blocks back and outside-touch
 * cancelling, and wires the two buttons to post a sticky EventBus Event (subclass tag plus OK or
 * NO) and then dismiss. Subclasses supply the tag through obtainDialogTag and must call
 * super.onCreate before setDialogTitle, because tvTitle is only set there.
 */
package com.zalrotia.sdk2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.zalrotia.sdk.utils.TypefaceUtils;
import com.zalrotia.sdk2.R;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseDialog extends Dialog {
    private TextView tvTitle;

    protected BaseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_sign);
        // With cancelling disabled, the dialog can only end through a button, so a close always
        // posts an Event.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // Read once so that both button lambdas capture the same tag.
        final String dialogTag = obtainDialogTag();
        tvTitle = findViewById(R.id.tvTitle);
        TypefaceUtils.setTypeface(R.string.helveticaneue_roman, tvTitle);

        findViewById(R.id.btYes).setOnClickListener(v -> close(new Event(dialogTag, Event.OK)));
        findViewById(R.id.btNo).setOnClickListener(v -> close(new Event(dialogTag, Event.NO)));
    }

    protected void setDialogTitle(String text) {
        tvTitle.setText(text);
    }

    protected void setDialogTitle(int resId) {
        setDialogTitle(getContext().getString(resId));
    }

    protected void close(Event actionEvent) {
        // Sticky posting keeps the last Event on the bus, so a subscriber that registers after the
        // dialog has gone still receives it.
        EventBus.getDefault().postSticky(actionEvent);
        dismiss();
    }

    protected abstract String obtainDialogTag();

    /**
     * Result posted on close: tag names the dialog that produced it, and action is OK (1) or NO
     * (2).
     */
    public static class Event {
        public static final int OK = 1;
        public static final int NO = 2;
        private final String tag;
        private final int action;

        Event(String tag, int action) {
            this.tag = tag;
            this.action = action;
        }

        public String getTag() {
            return tag;
        }

        public int getAction() {
            return action;
        }
    }
}
