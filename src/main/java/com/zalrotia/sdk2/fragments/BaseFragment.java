/*
 * Base fragment that tags itself with a random UUID string, keeps that tag across state saves, and
 * uses it to pick its own sticky network events off the default EventBus. onViewCreated restores
 * or generates the tag and registers with the bus. onStart and onStop register and unregister, so
 * a matching event posted while stopped stays sticky until the fragment comes back. It also owns a
 * single non-cancelable spinner dialog, whose showing state is saved and shown again after
 * recreation, and a lazily created preferences proxy.
 */
package com.zalrotia.sdk2.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.ui.SpinnerDialog;
import com.zalrotia.sdk2.activities.starters.StartAuthActivity;
import com.zalrotia.sdk2.common.LvgBaseApplication;
import com.zalrotia.sdk2.net.Net;
import com.zalrotia.sdk2.net.NetEvent;
import com.zalrotia.sdk2.utils.LvgSharedPrefs;

import java.util.UUID;

import net.orange_box.storebox.StoreBox;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public abstract class BaseFragment extends Fragment {
    private static final String BUNDLE_HASH_CODE = "bundleHashCode";
    private static final String BUNDLE_IS_SPINNER_SHOWN = "bundleSpinnerShown";
    private LvgSharedPrefs lvgSharedPrefs;
    /**
     * Will be generated in onViewCreated and saved in onSaveInstanceState.
     * This value is used to identify ownership of network response.
     */
    protected String hashCode;
    /**
     * When request net, this dialog will be shown!
     */
    protected Dialog mDialog;

    public static String generateHashCode() {
        return UUID.randomUUID().toString();
    }

    /**
     * Creates the StoreBox proxy on the first call and reuses it afterwards, so the context passed
     * on later calls is ignored.
     */
    public LvgSharedPrefs getLvgSharedPrefs(Context context) {
        if (lvgSharedPrefs == null) {
            lvgSharedPrefs = StoreBox.create(context, LvgSharedPrefs.class);
        }
        return lvgSharedPrefs;
    }

    protected Net getNet() {
        return LvgBaseApplication.getApp(getContext()).getNet();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // On recreation the saved id is reused, so responses to requests sent before a rotation
        // still match this fragment; a fresh id would leave them unclaimed on the bus.
        if (savedInstanceState != null) {
            hashCode = savedInstanceState.getString(BUNDLE_HASH_CODE);
            // The old dialog does not survive recreation, so the spinner state saved in
            // onSaveInstanceState is turned back into a new dialog here.
            if (savedInstanceState.getBoolean(BUNDLE_IS_SPINNER_SHOWN)) {
                showSpinnerDialog();
            }
        } else {
            hashCode = generateHashCode();
        }

        // Guarded because onStart registers too, and EventBus rejects registering the same
        // subscriber twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStart() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onStop();
    }

    /**
     * Because the subscription is sticky, a matching event posted while this fragment was stopped
     * is delivered on the next registration; events carrying another hash code stay on the bus for
     * their owner.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onNewNetEvent(NetEvent event) {
        //check hashcode to identify ownership of event
        if (TextUtils.equals(event.getMetaData().getHashCode(), hashCode)) {
            //release this event
            EventBus.getDefault().removeStickyEvent(event);
            // The sticky event is removed before the subclass handler runs, so registering again
            // in onStart does not replay it.
            onNewStickyNetEvent(event);
        }
    }

    protected void onNewStickyNetEvent(NetEvent event) {
        //do nothing!
        //implements depend on each fragment.
    }

    /**
     * Clears the session preferences, launches the auth screen without flags and finishes the
     * given activity.
     */
    public void start(AppCompatActivity activity) {
        SessionPrefs.clear();
        StartAuthActivity.runWithoutFlags(activity);
        activity.finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(BUNDLE_HASH_CODE, hashCode);
        // Saved so that onViewCreated can show the spinner again after recreation.
        outState.putBoolean(BUNDLE_IS_SPINNER_SHOWN, isSpinnerShowing());
        super.onSaveInstanceState(outState);
    }

    protected boolean isSpinnerShowing() {
        return mDialog != null && mDialog.isShowing();
    }

    /**
     * Replaces mDialog after dismissing a spinner that may already be showing.
     */
    public void showSpinnerDialog() {
        // Dismissing first keeps at most one spinner alive; otherwise the previous dialog would
        // lose its only reference while still on screen.
        dismissSpinnerDialog();
        mDialog = new SpinnerDialog(getContext());
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    public void dismissSpinnerDialog() {
        // Exceptions from dismiss are caught and printed; in that case the assignment to null is
        // skipped and mDialog keeps the old dialog.
        try {
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            mDialog = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empty hook that subclasses override to react to the back button.
     */
    public void onBackAction() {
    }
}
