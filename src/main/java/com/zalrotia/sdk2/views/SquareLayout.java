/*
 * Works like a RelativeLayout but is measured with its width spec in both directions, so its
 * height follows its width.
 */
package com.zalrotia.sdk2.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout {

	public SquareLayout(Context context) {
		super(context);
	}

	public SquareLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defstyleRes) {
		super(context, attrs, defStyleAttr, defstyleRes);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The width spec is passed twice, so with an exact width of 300 px the layout measures 300
		// by 300.
		super.onMeasure(widthMeasureSpec, widthMeasureSpec);
	}

}
