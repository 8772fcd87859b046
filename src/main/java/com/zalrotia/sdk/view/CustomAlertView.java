/*
 * Alert overlay drawn inside the activity's own layout instead of a separate window. Construction
 * inflates the layout and caches its views. Callers fill in the title, message, buttons and colors
 * through chained setters, then show() and dismiss() toggle the root container and switch the
 * status bar between the dialog color and colorPrimaryDark. The status bar step only succeeds when
 * the view's context is an AppCompatActivity.
 */
package com.zalrotia.sdk.view;

import android.content.Context;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.zalrotia.sdk2.R;

public class CustomAlertView extends ConstraintLayout {

    private ConstraintLayout root;
    private ConstraintLayout textBlock;
    private TextView title;
    private TextView message;
    private LinearLayout bottomButtonsBlock;
    private TextView buttonNegative;
    private TextView buttonPositive;

    public CustomAlertView(Context context) {
        super(context);
        init();
    }

    public CustomAlertView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomAlertView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Passing this as parent attaches the inflated children here, so the returned view is this
        // and the lookups search that layout.
        View view = inflate(getContext(), R.layout.custom_alert_view, this);

        root = view.findViewById(R.id.customAlertRoot);
        textBlock = view.findViewById(R.id.customAlertTextBlock);
        title = view.findViewById(R.id.customAlertTitle);
        message = view.findViewById(R.id.customAlertMessage);
        bottomButtonsBlock = view.findViewById(R.id.customAlertBottomButtonsBlock);
        buttonNegative = view.findViewById(R.id.customAlertButtonNegative);
        buttonPositive = view.findViewById(R.id.customAlertButtonPositive);

        // Consume all touches so views below the alert don't receive them
        root.setOnTouchListener((v, event) -> true);

        // Lets a long message scroll inside its text view instead of being cut off.
        message.setMovementMethod(new ScrollingMovementMethod());
    }

    public CustomAlertView setTitle(String titleStr) {
        // Null or empty text hides the title with GONE so it takes no space; each call decides
        // visibility again.
        if (TextUtils.isEmpty(titleStr)) {
            title.setVisibility(GONE);
        } else {
            title.setVisibility(VISIBLE);
            title.setText(titleStr);
        }

        return this;
    }

    public CustomAlertView setMessage(String messageStr) {
        // Unlike the title, the message is made visible even for null or empty text.
        message.setVisibility(VISIBLE);
        message.setText(messageStr);
        return this;
    }

    /**
     * Each call replaces any earlier text and click listener.
     */
    public CustomAlertView setButtonNegative(String buttonNegativeStr, OnClickListener listener) {
        buttonNegative.setVisibility(VISIBLE);
        buttonNegative.setText(buttonNegativeStr);
        buttonNegative.setOnClickListener(listener);

        return this;
    }

    public CustomAlertView setButtonPositive(String buttonPositiveStr, OnClickListener listener) {
        buttonPositive.setVisibility(VISIBLE);
        buttonPositive.setText(buttonPositiveStr);
        buttonPositive.setOnClickListener(listener);

        return this;
    }

    public void show() {
        root.setVisibility(VISIBLE);
        changeStatusBarColor(true);
    }

    public void dismiss() {
        // Only the inner root hides, so its touch-consuming listener no longer blocks anything;
        // this view itself stays in the layout.
        root.setVisibility(GONE);
        changeStatusBarColor(false);
    }

    private void changeStatusBarColor(boolean whileDialog) {
        try {
            // A context that is not an AppCompatActivity throws ClassCastException, which is
            // caught and printed, leaving the status bar as it was. The flag is needed for
            // setStatusBarColor to take effect.
            Window window = ((AppCompatActivity) getContext()).getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Dismiss sets colorPrimaryDark rather than whatever color was showing before.
            window.setStatusBarColor(
                getResources().getColor(whileDialog ? R.color.status_bar_color_while_dialog : R.color.colorPrimaryDark)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public CustomAlertView setButtonsColor(@ColorInt int buttonTextColorInt) {
        buttonNegative.setTextColor(buttonTextColorInt);
        buttonPositive.setTextColor(buttonTextColorInt);

        return this;
    }

}
