/*
 * Keeps placed anchor nodes in insertion order and, for each, a Triangle built from the aim's
 * screen point and the anchor's projected screen point, stored under a random UUID that add also
 * writes as the node's name. A node's triangle is found by passing its getName() to
 * getAnchorTriangle.
 */
package com.zalrotia.ar.helpers;

import android.util.Pair;

import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.Camera;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class ArPointsStore {

  private final ArrayList<AnchorNode> mAnchors = new ArrayList<>();
  private final HashMap<String, Triangle> pointsTriangleMap = new HashMap<>();

  public int size() {
    return mAnchors.size();
  }

  /**
   * Detaches each anchor and unparents its node before clearing both collections, so the nodes
   * leave the scene as well as the store.
   */
  public void removeAllPoints() {
    for (AnchorNode a: mAnchors) {
      if (a.getAnchor() != null) {
        a.getAnchor().detach();
      }
      a.setParent(null);
    }
    mAnchors.clear();
    pointsTriangleMap.clear();
  }

  /**
   * Null nodes are ignored; aim must be non-null with both components set, since they are unboxed.
   */
  public void add(AnchorNode anchorNode, Camera camera, Pair<Integer, Integer> aim) {
    if (anchorNode != null) {
      ArScreenCoordinates aimCoordinats = new ArScreenCoordinates(aim);
      ArScreenCoordinates anchorCoordinats = new ArScreenCoordinates(camera, anchorNode);
      Triangle triangle = new Triangle(aimCoordinats, anchorCoordinats);
      String key = UUID.randomUUID().toString();
      anchorNode.setName(key);
      mAnchors.add(anchorNode);
      pointsTriangleMap.put(key, triangle);
    }
  }

  /**
   * Returns the live list, so changes made through it bypass the triangle map.
   */
  public ArrayList<AnchorNode> getPoints() {
    return mAnchors;
  }

  public AnchorNode getLastPoint() {
    if (mAnchors.size() > 0) {
      return mAnchors.get(mAnchors.size()-1);
    }
    return null;
  }

  public Triangle getAnchorTriangle(String key) {
    if (pointsTriangleMap.containsKey(key)) {
      return pointsTriangleMap.get(key);
    }
    return null;
  }
}
