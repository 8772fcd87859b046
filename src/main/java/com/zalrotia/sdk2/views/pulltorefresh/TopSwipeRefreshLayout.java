/*
 * Top-edge indicator view for pull-to-refresh: it inflates the same spinner-and-text layout as the
 * bottom indicator and updates both as TopRefreshListener callbacks arrive. One infinitely
 * repeating rotation is shared by the callbacks. onRefreshBefore stops it while the user pulls,
 * onRefreshing starts it, and the other callbacks change at most the text.
 */
package com.zalrotia.sdk2.views.pulltorefresh;

import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.views.pulltorefresh.listeners.TopRefreshListener;

public class TopSwipeRefreshLayout extends LinearLayout implements TopRefreshListener {

    private final ImageView ivHeaderProgress;
    private final TextView tvHeaderState;
    private final Animation rotation;

    public TopSwipeRefreshLayout(Context context) {
        super(context);
        rotation = AnimationUtils.loadAnimation(context, R.anim.spinner_rotation);
        // Repeats until a later callback cancels it.
        rotation.setRepeatCount(Animation.INFINITE);

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(inflate(context, R.layout.layout_default_refresh, null), params);

        setGravity(Gravity.CENTER);

        ivHeaderProgress = (ImageView) findViewById(R.id.ivHeaderProgress);
        tvHeaderState = (TextView) findViewById(R.id.tvHeaderState);

        // Attached up front so the callbacks can reach it through getAnimation.
        ivHeaderProgress.setAnimation(rotation);
    }

    @Override
    public int getRefreshHeight() {
        return 0;
    }

    @Override
    public void onRefreshBefore(int currentHeight, int refreshHeight) {
        // Pull to refresh...
        if(ivHeaderProgress.getAnimation() == null) {
            ivHeaderProgress.setAnimation(rotation);
            rotation.cancel();
        } else {
            ivHeaderProgress.getAnimation().cancel();
        }
        tvHeaderState.setText(R.string.pull_to_refresh);
    }

    @Override
    public void onRefreshAfter(int currentHeight, int refreshHeight) {
        tvHeaderState.setText(R.string.release_to_refresh);
    }

    @Override
    public void onRefreshReady(int currentHeight, int refreshHeight) {
        // nothing for now
    }

    @Override
    public void onRefreshing(int currentHeight, int refreshHeight) {
        // Reattach if dropped, so that startNow below never runs on null.
        if(ivHeaderProgress.getAnimation() == null) {
            ivHeaderProgress.setAnimation(rotation);
        }
        ivHeaderProgress.getAnimation().startNow();
        tvHeaderState.setText(R.string.loading);

    }

    @Override
    public void onRefreshComplete(int currentHeight, int refreshHeight, boolean isRefreshMoreEnabled) {
        tvHeaderState.setText(R.string.load_complete);

    }

    @Override
    public void onRefreshCancel(int currentHeight, int refreshHeight) {
        tvHeaderState.setText(R.string.cancel);
    }
}
