/*
 * Geometry helpers for the AR measuring screen: distances, unit conversion, pose and quaternion
 * building, projection of world points to the screen, and visibility tests with a margin. The
 * search helpers project candidate world points through the callback's camera and use the
 * visibility test to pick the first visible point or to binary-search for the edge of visibility.
 * getCustomPlaneFromArPlane turns a detected plane into a wrapper holding its outline and a
 * four-corner reference object, in world and screen coordinates.
 */
package com.zalrotia.ar.helpers;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.zalrotia.ar.ArInteractor;
import com.zalrotia.ar.CustomPlaneWrapper;
import com.zalrotia.sdk.utils.Log;

import java.util.ArrayList;

public class ArMathCalculations {

	private final static String TAG = ArMathCalculations.class.getSimpleName() + "Debug";

	public static int dpToPx(int dp) {
		DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
		// Multiplies by the system display density and truncates; 16 dp at density 2.75 gives 44
		// px.
		return (int) (dp * displayMetrics.density);
	}

	public static float getDistanceBetweenScreenPoints(float x1, float y1, float x2, float y2) {
		return getDistanceBetweenVectors(new Vector3(x1, y1, 0), new Vector3(x2, y2, 0));
	}

	public static float getDistanceBetweenVectors(Vector3 v1, Vector3 v2) {
		// A missing vector yields 0 rather than an exception; otherwise the Euclidean distance is
		// returned, so (0,0,0) to (3,4,0) gives 5.
		if (v1 == null || v2 == null) {
			return 0;
		}

		float x = v1.x - v2.x;
		float y = v1.y - v2.y;
		float z = v1.z - v2.z;
		return (float) Math.sqrt(x * x + y * y + z * z);
	}

	public static Pose makePose(Vector3 position, Quaternion rotation) {
		float[] translation = {position.x, position.y, position.z};
		// Pose takes the rotation as x, y, z, w, the same order quaternionFromArray reads back.
		float[] rotationArray = {rotation.x, rotation.y, rotation.z, rotation.w};
		return new Pose(translation, rotationArray);
	}

	public static Quaternion quaternionFromArray(float[] a) {
		// A null array becomes four zeros; a non-null array must hold at least four values.
		if (a == null) {
			a = new float[]{0, 0, 0, 0};
		}
		return new Quaternion(a[0], a[1], a[2], a[3]);
	}

	public static Vector3 findFirstEntry(Vector3 defaultVector,
										 ArrayList<Vector3> vectors,
										 String TAG,
										 ArInteractor.ArInteractorCallback callback) {
		// Points are tested in list order, so the earliest visible point wins; its screen
		// projection is returned, not the world point.
		for (int index = 0; index < vectors.size(); index++) {
			Vector3 point = vectors.get(index);
			Vector3 pointOnScreen = callback.getCamera().worldToScreenPoint(point);
			if (isPointEnteredInCamera(pointOnScreen, callback)) {
				Log.d(TAG, "found point position = " + index + ", " + pointOnScreen);
				return pointOnScreen;
			}
		}
		return defaultVector;
	}

	public static Vector3 findLastEntry(ArrayList<Vector3> vectors,
										int currentPosition,
										int firstIndex,
										int lastIndex,
										String TAG,
										ArInteractor.ArInteractorCallback callback) {
		// currentPosition is checked against the list size; firstIndex and lastIndex are swapped
		// when given in reverse, so start is never above end.
		if (currentPosition < 0 || currentPosition > vectors.size()) {
			throw new IllegalArgumentException("current position must be in vectors list size");
		}

		int start = firstIndex;
		int end = lastIndex;
		if (firstIndex > lastIndex) {
			start = lastIndex;
			end = firstIndex;
		}

		Vector3 vector = vectors.get(currentPosition);
		Vector3 screenPoint = worldToScreen(vector, callback);

		// Reaching either bound ends the search with that point's projection, and a null
		// projection from a missing camera ends it with null.
		if (currentPosition == start ||
				currentPosition == end ||
				screenPoint == null) {
			return screenPoint;
		}

		// binary search for the last point that is still visible on screen
		if (isPointEnteredInCamera(screenPoint, callback)) {
			if (end - currentPosition <= 0) {
				return screenPoint;
			}

			// A visible point moves the search to the upper half between it and end; with start 0,
			// end 8 and point 4 visible, the next call checks 6 within 4..8.
			return findLastEntry(vectors,
					currentPosition + (end - currentPosition) / 2,
					currentPosition,
					end,
					TAG,
					callback);
		} else {
			// Once an invisible point is at most one step past start, its own projection is
			// returned.
			if (currentPosition - start <= 1) {
				return screenPoint;
			}

			// An invisible point moves the search to the lower half; if 6 is off screen within
			// 4..8, point 5 is checked within 4..6, and when visible it recurses onto itself as
			// the new start and is returned.
			return findLastEntry(vectors,
					start + (currentPosition - start) / 2,
					start,
					currentPosition,
					TAG,
					callback);
		}
	}

	public static Vector3 worldToScreen(Vector3 vector,
										ArInteractor.ArInteractorCallback callback) {
		// Returns null when no camera is available, which isPointEnteredInCamera treats as not
		// visible.
		if (callback == null || callback.getCamera() == null) {
			return null;
		}

		return callback.getCamera().worldToScreenPoint(vector);
	}

	public static boolean isPointEnteredInCamera(Pose screenPose,
												 ArInteractor.ArInteractorCallback callback) {
		if (screenPose == null || callback == null || callback.getCamera() == null) {
			return false;
		}

		// The pose's translation is treated as a world point and projected before the bounds
		// check.
		Vector3 point = new Vector3(screenPose.tx(), screenPose.ty(), screenPose.tz());
		Vector3 pointOnScreen = callback.getCamera().worldToScreenPoint(point);
		return isPointEnteredInCamera(pointOnScreen, callback);
	}

	public static boolean isPointEnteredInCamera(Vector3 pointOnScreen,
												 ArInteractor.ArInteractorCallback callback) {
		if (pointOnScreen == null || callback == null || callback.getScreenSize() == null) {
			return false;
		}

		// Screen bounds are widened by 50 px on each side; on a 1080 px wide screen x must be
		// above -50 and at most 1130.
		int additionalPoints = 50;
		return pointOnScreen.x > -additionalPoints &&
				pointOnScreen.x <= callback.getScreenSize().getWidth() + additionalPoints &&
				pointOnScreen.y > -additionalPoints &&
				pointOnScreen.y <= callback.getScreenSize().getHeight() + additionalPoints;
	}

	public static CustomPlaneWrapper getCustomPlaneFromArPlane(Plane plane, ArInteractor.ArInteractorCallback callback) {
		// A null plane or a missing camera gives a freshly constructed wrapper instead of one
		// filled from the plane.
		if (plane == null || callback.getCamera() == null) {
			return new CustomPlaneWrapper();
		}
		Camera camera = callback.getCamera();
		CustomPlaneWrapper wrapper = new CustomPlaneWrapper();
		wrapper.planes = new CustomPlaneWrapper.Planes[1];
		wrapper.planes[0] = new CustomPlaneWrapper.Planes();
		CustomPlaneWrapper.Planes planesItem = wrapper.planes[0];
		// The plane polygon is a flat array of x, z pairs in the plane's local frame, so its
		// vertex count is half the array length.
		planesItem.worldPolygon = new Vector3[plane.getPolygon().array().length / 2];
		planesItem.worldCenter = new Vector3();
		planesItem.worldCenter.x = plane.getCenterPose().tx();
		planesItem.worldCenter.y = plane.getCenterPose().ty();
		planesItem.worldCenter.z = plane.getCenterPose().tz();
		Vector3 screenCenter = camera.worldToScreenPoint(new Vector3(
				plane.getCenterPose().tx(),
				plane.getCenterPose().ty(),
				plane.getCenterPose().tz()));
		planesItem.screenPolygon = new Vector3[plane.getPolygon().array().length / 2];
		planesItem.screenCenter = new Vector3();
		planesItem.screenCenter.x = screenCenter.x;
		planesItem.screenCenter.y = screenCenter.y;
		float[] polygon = plane.getPolygon().array();

		// Each pass reads one pair, advancing i once inside the index expression and once at the
		// end; for i = 0 the values at 0 and 1 fill vertex (1 - 1) / 2 = 0, then i becomes 2. Each
		// vertex is lifted to world space with y = 0 through the center pose and then projected;
		// the screen copies keep only x and y.
		for (int i = 0; i < polygon.length; ) {
			final float[] worldCoords = new float[]{polygon[i], 0, polygon[++i]};
			float[] ret = plane.getCenterPose().transformPoint(worldCoords);
			planesItem.worldPolygon[(i - 1) / 2] = new Vector3();
			planesItem.worldPolygon[(i - 1) / 2].x = ret[0];
			planesItem.worldPolygon[(i - 1) / 2].y = ret[1];
			planesItem.worldPolygon[(i - 1) / 2].z = ret[2];
			planesItem.screenPolygon[(i - 1) / 2] = new Vector3();
			Vector3 tPoint = getScreenPoint(ret, camera);
			planesItem.screenPolygon[(i - 1) / 2].x = tPoint.x;
			planesItem.screenPolygon[(i - 1) / 2].y = tPoint.y;
			i++;
		}

		Plane.Type planeType = plane.getType();
		boolean isVertical = planeType.equals(Plane.Type.VERTICAL);

		// Reference corners are vertex 0 and the vertex at n/2 + 1, pulled back to n/2 when that
		// would run past the end; with 2 vertices it is 1, with 6 it is 4. The other two corners
		// take x from one point and y and z from the other. Fewer than 2 vertices give a default
		// reference object.
		if (planesItem.worldPolygon.length < 2) {
			planesItem.referenceObject = new CustomPlaneWrapper.CustomRefObject();
		} else {
			Vector3 p1 = planesItem.worldPolygon[0];
			int position2 = (planesItem.worldPolygon.length / 2) + 1;
			if (position2 >= planesItem.worldPolygon.length) {
				position2 = planesItem.worldPolygon.length / 2;
			}
			Vector3 p2 = planesItem.worldPolygon[position2];

			Vector3 p3 = new Vector3();
			Vector3 p4 = new Vector3();

			p3.x = p1.x;
			p3.y = p2.y;
			p3.z = p2.z;

			p4.x = p2.x;
			p4.y = p1.y;
			p4.z = p1.z;

			Vector3 screenP1 = getScreenPoint(p1, camera);
			Vector3 screenP2 = getScreenPoint(p2, camera);
			Vector3 screenP3 = getScreenPoint(p3, camera);
			Vector3 screenP4 = getScreenPoint(p4, camera);

			planesItem.referenceObject = new CustomPlaneWrapper.CustomRefObject(p1, p2, p3, p4,
					screenP1, screenP2, screenP3, screenP4);
		}

		return wrapper;
	}

	public static Vector3 getScreenPoint(float[] worldCoords, Camera camera) {
		// Only the first three entries are read, as x, y, z.
		return getScreenPoint(new Vector3(worldCoords[0], worldCoords[1], worldCoords[2]), camera);
	}

	public static Vector3 getScreenPoint(Vector3 worldCoords, Camera camera) {
		return camera.worldToScreenPoint(worldCoords);
	}

	/**
	 * Fits the line through (x1, y1) and (x2, y2) and returns the absolute y at xPoint; through
	 * (0, 0) and (2, 4), x = 1 gives 2.
	 */
	private float getY_FromLine(float xPoint, float x1, float x2, float y1, float y2) {
		float a = (y1 - y2) / (x1 - x2);
		float c = y2 - x2 * a;
		float yInLine = a * xPoint + c;
		if (yInLine < 0) {
			yInLine = yInLine * -1;
		}
		return yInLine;
	}
}
