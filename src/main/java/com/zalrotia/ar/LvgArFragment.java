/*
 * Extends Sceneform's AR fragment. After the base view is built, a full-size ConstraintLayout is
 * laid over the scene for callers' overlay views, and the hand-motion hint is swapped for a custom
 * instruction layout. The root view's drawing cache is exposed for snapshots. Session errors get
 * their own dialogs. A flag records while a dialog is on screen, so the host activity is finished
 * if the fragment stops then. Optional full-screen mode reapplies system UI flags when the window
 * regains focus.
 */
package com.zalrotia.ar;

import android.animation.LayoutTransition;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.google.ar.core.exceptions.UnavailableApkTooOldException;
import com.google.ar.core.exceptions.UnavailableArcoreNotInstalledException;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.core.exceptions.UnavailableSdkTooOldException;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.ux.ArFragment;
import com.zalrotia.sdk.activities.dialogs.LvgDialogs;
import com.zalrotia.sdk2.R;

public class LvgArFragment extends ArFragment {
    private static final String TAG = LvgArFragment.class.getSimpleName() + "Debug";
    private ArSceneView arSceneView;
    private ConstraintLayout clRoot;
    private FrameLayout frameLayout;
    private boolean isFullScreenEnabled;
    private boolean isErrorDialogShowing;


    public LvgArFragment() {
        isFullScreenEnabled = false;
    }

    /**
     * Super is not called; with full screen enabled each regain of focus writes the fixed flag
     * value to the decor view, otherwise focus changes are ignored.
     */
    @Override
    protected void onWindowFocusChanged(boolean hasFocus) {
        if (isFullScreenEnabled) {
            FragmentActivity fragmentActivity = getActivity();
            if (hasFocus && fragmentActivity != null) {
                fragmentActivity.getWindow().getDecorView().setSystemUiVisibility(5380);
            }
        }
    }

    public void setFullScreenEnabled(boolean isFullScreenEnabled) {
        this.isFullScreenEnabled = isFullScreenEnabled;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The base view is cast to FrameLayout, and the scene view is looked up once and cached
        // for getArSceneView.
        frameLayout = (FrameLayout) super.onCreateView(layoutInflater, container, savedInstanceState);
        arSceneView = frameLayout.findViewById(com.google.ar.sceneform.ux.R.id.sceneform_ar_scene_view);


        clRoot = new ConstraintLayout(frameLayout.getContext());
        clRoot.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Added children animate in, but DISAPPEARING is off so removed overlay views vanish
        // immediately.
        LayoutTransition lt = new LayoutTransition();
        lt.disableTransitionType(LayoutTransition.DISAPPEARING);
        clRoot.setLayoutTransition(lt);
        // Added after the base children, so the overlay draws above the AR scene.
        frameLayout.addView(clRoot);
        // The base hand-animation container is emptied and the custom instruction view is inflated
        // into it.
        ViewGroup viewGroup = frameLayout.findViewById(R.id.sceneform_hand_layout);
        viewGroup.removeAllViews();
        getLayoutInflater().inflate(R.layout.custom_instruction_view, viewGroup, true);
        return frameLayout;
    }

    @Override
    public ArSceneView getArSceneView() {
        // Null until onCreateView has run.
        return arSceneView;
    }

    /**
     * Overlay views go into the ConstraintLayout; calls before onCreateView are ignored.
     */
    public void addView(View view) {
        if (clRoot != null) {
            clRoot.addView(view);
        }
    }

    public void removeView(View view) {
        if (clRoot != null) {
            clRoot.removeView(view);
        }
    }

    public void setDrawingCacheEnabled(boolean enable) {
        if (frameLayout != null) {
            frameLayout.setDrawingCacheEnabled(enable);
        }
    }

    /**
     * Needs onCreateView to have run since it reads frameLayout directly; enable the cache first
     * to get a bitmap of the whole fragment view.
     */
    public Bitmap getDrawingCache() {
        return frameLayout.getDrawingCache();
    }

    /**
     * Maps exceptions to the same codes and dialogs as the starter, except that Cancel on the
     * install dialog finishes the activity; nothing is shown unless the host activity is resumed.
     */
    @Override
    protected void handleSessionException(UnavailableException ueException) {
        if (getActivity() == null || getActivity().getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }
        final byte errorCode;
        if (ueException instanceof UnavailableArcoreNotInstalledException) {
            errorCode = 1;
        } else if (ueException instanceof UnavailableApkTooOldException) {
            errorCode = 2;
        } else if (ueException instanceof UnavailableSdkTooOldException ||
                ueException instanceof UnavailableDeviceNotCompatibleException) {
            errorCode = 3;
        } else {
            errorCode = 0;
        }

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        final String alert = getString(R.string.alert);
        final LvgDialogs.OnOk finishActivity = () -> finishActivity();
        final LvgDialogs.OnOkAndCancel installLink = new LvgDialogs.OnOkAndCancel() {
            @Override
            public void ok() {
                isErrorDialogShowing = false;
                goToArCorePlayMarket();

            }

            @Override
            public void cancel() {
                isErrorDialogShowing = false;
                finishActivity();
            }
        };
        // Set before showing so onStop knows a dialog is up; only the install dialog's buttons
        // clear it, so after codes 0 and 3 it stays set.
        isErrorDialogShowing = true;
        switch (errorCode) {
            case 0:
                LvgDialogs.showArError(activity, "Something went wrong. Please retry.", finishActivity);
                break;
            case 1:
                LvgDialogs.showArError(activity, alert, "ARCore software is required for this function. Proceed with the install?",
                        getString(R.string.install), getString(R.string.cancel), installLink);
                break;
            case 2:
                LvgDialogs.showArError(activity, alert, "Please update ARCore to the latest version.",
                        getString(R.string.update), getString(R.string.cancel), installLink);

                break;
            case 3:
                LvgDialogs.showArError(activity, "This device does not support AR", finishActivity);
                break;
        }
    }

    /**
     * Used by the fatal dialogs, the install dialog's Cancel and onStop.
     */
    private void finishActivity(){
        try {
            getActivity().finish();
        } catch (Exception e) {
            // activity may already be detached; nothing to finish
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving while an error dialog is up finishes the host activity rather than leaving it
        // behind the dialog.
        if(isErrorDialogShowing) {
            finishActivity();
        }
    }

    /**
     * Same store-link behavior as the starter, using the host activity for the URL and the intent.
     */
    private void goToArCorePlayMarket() {
        if (getActivity() == null || getActivity().getLifecycle().getCurrentState() != Lifecycle.State.RESUMED) {
            return;
        }

        String arcoreApkPlayStoreUrl = getActivity().getString(R.string.ar_core_in_google_play);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(arcoreApkPlayStoreUrl));
        getActivity().startActivity(browserIntent);
    }
}
