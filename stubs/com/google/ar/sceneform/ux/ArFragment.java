// Stand-in for Sceneform's ArFragment (com.google.ar.sceneform.ux): hosts an ARCore scene view.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;
import com.google.ar.sceneform.ArSceneView;

/**
 * A FrameLayout with the ArSceneView and, above it, the instruction area
 * (R.id.sceneform_hand_layout). The ARCore session is made on the first resume; a failure goes
 * to handleSessionException.
 */
public class ArFragment extends Fragment {
    private static final String TAG = "ArFragment";
    private ArSceneView arSceneView;
    private TransformationSystem transformationSystem;
    private final ViewTreeObserver.OnWindowFocusChangeListener focusListener = this::onWindowFocusChanged;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(inflater.getContext());
        arSceneView = new ArSceneView(inflater.getContext());
        arSceneView.setId(R.id.sceneform_ar_scene_view);
        root.addView(arSceneView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This hand area stays empty in this stub; in Sceneform it shows the animated hand that
        // tells the user how to find a surface.
        FrameLayout handLayout = new FrameLayout(inflater.getContext());
        handLayout.setId(R.id.sceneform_hand_layout);
        root.addView(handLayout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        transformationSystem = new TransformationSystem(getResources().getDisplayMetrics());
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
    }

    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null) {
            view.getViewTreeObserver().removeOnWindowFocusChangeListener(focusListener);
        }
        ArSceneView sceneView = getArSceneView();
        if (sceneView != null) {
            sceneView.destroy();
            if (sceneView.getSession() != null) {
                sceneView.getSession().close();
            }
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        ArSceneView sceneView = getArSceneView();
        if (sceneView == null) {
            return;
        }
        if (sceneView.getSession() == null) {
            try {
                // Unlike Sceneform, which first asks for the camera permission and for ARCore to
                // be installed before making the session, this stub makes the session at once with
                // no such request.
                Session session = new Session(requireContext());
                Config config = new Config(session);
                config.setUpdateMode(Config.UpdateMode.LATEST_CAMERA_IMAGE);
                session.configure(config);
                sceneView.setupSession(session);
            } catch (UnavailableException e) {
                handleSessionException(e);
                return;
            }
        }
        try {
            sceneView.resume();
        } catch (CameraNotAvailableException e) {
            handleSessionException(new UnavailableException(e.getMessage()));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ArSceneView sceneView = getArSceneView();
        if (sceneView != null) {
            sceneView.pause();
        }
    }

    public ArSceneView getArSceneView() {
        return arSceneView;
    }

    public TransformationSystem getTransformationSystem() {
        return transformationSystem;
    }

    /** The session could not be made or resumed: says so; subclasses show their own message. */
    protected void handleSessionException(UnavailableException sessionException) {
        Log.e(TAG, "AR session unavailable", sessionException);
        if (getContext() != null) {
            // This stub always shows one fixed message, unlike Sceneform, which picks its message
            // from the type of the exception.
            Toast.makeText(getContext(), "AR is not available", Toast.LENGTH_LONG).show();
        }
    }

    /** Called when the window gains or loses focus; subclasses hide the system bars here. */
    protected void onWindowFocusChanged(boolean hasFocus) {
    }
}
