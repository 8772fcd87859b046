/*
 * Holds an integer screen position, taken either directly from an aim pair or by projecting a
 * world position through the camera.
 */
package com.zalrotia.ar.helpers;

import android.util.Pair;

import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.math.Vector3;

public class ArScreenCoordinates {
  private int screenX;
  private int screenY;

  public ArScreenCoordinates(Pair<Integer, Integer> aim) {
    this.screenX = aim.first;
    this.screenY = aim.second;
  }

  public ArScreenCoordinates(Camera camera, AnchorNode anchorNode) {
    convertWorldPositionInScreenAndSet(camera, anchorNode.getWorldPosition());
  }

  /**
   * A null position falls back to the camera's own world position. Projected x and y are truncated
   * toward zero, so 120.9 becomes 120, and depth is dropped.
   */
  public void convertWorldPositionInScreenAndSet(Camera camera, Vector3 updatePosition) {
    Vector3 newPoint = updatePosition == null ? camera.getWorldPosition() : updatePosition;
    setNewScreenCoordinates(camera.worldToScreenPoint(newPoint));
  }

  public int getScreenX() {
    return screenX;
  }

  public int getScreenY() {
    return screenY;
  }

  public void setScreenX(int screenX) {
    this.screenX = screenX;
  }

  public void setScreenY(int screenY) {
    this.screenY = screenY;
  }

  private void setNewScreenCoordinates(Vector3 screenPoint) {
    setScreenX((int) screenPoint.x);
    setScreenY((int) screenPoint.y);
  }
}
