package com.zalrotia.ar.helpers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.util.Pair;

import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.ArSceneView;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A placed point is measured on screen from the aim: the store projects the anchor through the
 * scene camera (its pose turned by a quaternion) into the triangle the point's line is drawn from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ArPointsStoreTest {

    @Test
    public void aPointIsMeasuredFromTheAimThroughTheTurnedCamera() {
        ArSceneView sceneView = new ArSceneView(RuntimeEnvironment.getApplication());
        // The 1000 by 1000 layout gives the camera a viewport to project into, and its centre
        // (500, 500) is the aim passed to add.
        sceneView.layout(0, 0, 1000, 1000);
        Camera camera = sceneView.getScene().getCamera();
        // turned 60° left: it looks along (-sin 60°, 0, -cos 60°), its right is (cos 60°, 0, -sin 60°)
        camera.setWorldRotation(Quaternion.axisAngle(Vector3.up(), 60f));
        double turn = Math.toRadians(60);
        // At 2 m ahead, the edge of a 60° view is 2·tan(30°) ≈ 1.155 m to the side, so tan(30°) ≈
        // 0.577 m lands at 500 + 500/2 = 750 px.
        double side = Math.tan(Math.toRadians(30));

        // 2 m ahead and tan(30°) m to the right: half way to the right edge of a 60° view
        AnchorNode point = new AnchorNode();
        point.setParent(sceneView.getScene());
        // The point is moved out of the turned camera's frame into world coordinates: 2 m along
        // its view direction plus `side` along its right.
        point.setWorldPosition(new Vector3((float) (-2 * Math.sin(turn) + side * Math.cos(turn)), 0f,
                (float) (-2 * Math.cos(turn) - side * Math.sin(turn))));

        ArPointsStore store = new ArPointsStore();
        store.add(point, camera, new Pair<>(500, 500));

        Triangle triangle = store.getAnchorTriangle(point.getName());
        assertEquals(750f, triangle.getBx(), 1f);
        assertEquals(500f, triangle.getBy(), 1f);
        // Side C runs from the aim (500, 500) to (750, 500), so it is 750 − 500 = 250 px.
        assertEquals(250f, triangle.getLengthSideC(), 1f);
        assertEquals(point, store.getLastPoint());
    }
}
