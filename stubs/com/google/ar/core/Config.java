// Stand-in for ARCore's Config (com.google.ar.core): how a session runs.
package com.google.ar.core;

/** Of the settings, the stand-in follows plane finding; the others change nothing it does. */
public class Config {

    public enum UpdateMode {LATEST_CAMERA_IMAGE}

    public enum PlaneFindingMode {DISABLED, HORIZONTAL, HORIZONTAL_AND_VERTICAL}

    public enum LightEstimationMode {DISABLED}

    public enum FocusMode {AUTO}

    PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;

    public Config(Session session) {
    }

    Config(Config other) {
        planeFindingMode = other.planeFindingMode;
    }

    public Config setUpdateMode(UpdateMode updateMode) {
        return this;
    }

    public Config setPlaneFindingMode(PlaneFindingMode planeFindingMode) {
        this.planeFindingMode = planeFindingMode;
        return this;
    }

    public Config setLightEstimationMode(LightEstimationMode lightEstimationMode) {
        return this;
    }

    public Config setFocusMode(FocusMode focusMode) {
        return this;
    }
}
