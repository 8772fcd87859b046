/*
 * Serializable holder of a camera's facing and orientation, with only getters and setters.
 */
package com.zalrotia.sdk.beans;

import java.io.Serializable;

public class CameraInformation implements Serializable {
	/**
	 * The front and back flags are independent; nothing stops both, or neither, from being true.
	 */
	private boolean isFrontCamera = false;
	private boolean isBackCamera = false;
	/**
	 * Stored as given; no range or unit is enforced.
	 */
	private int mOrientationCamera = 0;

	public boolean isBackCamera() {
		return isBackCamera;
	}

	public CameraInformation() {
		super();
	}

	public void setBackCamera(boolean isBackCamera) {
		this.isBackCamera = isBackCamera;
	}

	public int getmOrientationCamera() {
		return mOrientationCamera;
	}

	public void setmOrientationCamera(int mOrientationCamera) {
		this.mOrientationCamera = mOrientationCamera;
	}

	public boolean isFrontCamera() {
		return isFrontCamera;
	}

	public void setFrontCamera(boolean isFrontCamera) {
		this.isFrontCamera = isFrontCamera;
	}
}
