/*
 * Switch whose text appearance follows its checked state: it places itself between the widget and
 * any caller listener, swaps the style on each toggle, then passes the event on.
 */
package com.zalrotia.ar.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import com.zalrotia.sdk.LvgApplication;
import com.zalrotia.sdk2.R;

public class ArSwitcher extends SwitchCompat implements CompoundButton.OnCheckedChangeListener {

	private final static String TAG = ArSwitcher.class.getSimpleName() + "Debug";

	private OnCheckedChangeListener listener;

	public ArSwitcher(Context context) {
		super(context);
	}

	public ArSwitcher(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ArSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
		super.setOnCheckedChangeListener(listener == null ? null : this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checked selects the metric style and unchecked the standard one, applied through the
		// application context; the caller's listener is then called with the same arguments.
		int style;
		if (isChecked) {
			style = R.style.SwitchArMetric;
		} else {
			style = R.style.SwitchArStandart;
		}
		setSwitchTextAppearance(LvgApplication.getContext(), style);

		if (listener != null) {
			listener.onCheckedChanged(buttonView, isChecked);
		}
	}
}
