/*
 * Builds and maintains the measurement scene graph: whenever a point is added, a thin cylinder and
 * a distance label are hung from the newest point, and a per-frame update keeps them aimed. Two
 * public collections hold the shared state: lines mapped to the point node they hang from, and
 * every label node. update3dObjects turns all points toward the camera on every call, and re-aims
 * lines and resizes labels on a throttled schedule.
 */
package com.zalrotia.ar.helpers;

import android.widget.TextView;

import com.google.ar.sceneform.AnchorNode;
import com.google.ar.sceneform.Camera;
import com.google.ar.sceneform.Node;
import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.ModelRenderable;
import com.google.ar.sceneform.rendering.ShapeFactory;
import com.google.ar.sceneform.rendering.ViewRenderable;
import com.zalrotia.ar.ArInteractor;
import com.zalrotia.sdk2.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Ar3dWorkHelper {

	public HashMap<Node, AnchorNode> linesBetweenPoints = new HashMap<>();
	public ArrayList<Node> mTextLabels = new ArrayList<>();

	/**
	 * Counts calls between throttled updates; since it resets only after exceeding 5, the heavier
	 * work runs on every seventh call.
	 */
	private int eachFrameDelay = 0;

	public void update3dObjects(Camera camera, ArInteractor mArInteractor) {
		for (AnchorNode pointNode : mArInteractor.getPointsStore().getPoints()) {
			pointNode.setWorldRotation(camera.getWorldRotation());
		}

		if (eachFrameDelay > 5) {
			eachFrameDelay = 0;
			Quaternion rotation = mArInteractor.getInteractorCallback().getCamera().getWorldRotation();
			Vector3 cameraPosition = mArInteractor.getInteractorCallback().getCamera().getWorldPosition();

			// Labels take the camera's rotation so they face the viewer, and their scale grows
			// with camera distance so their size on screen stays about the same; a label 2 m away
			// gets scale 2.
			if (mTextLabels.size() > 0) {
				for (Node textNode : mTextLabels) {
					textNode.setWorldRotation(rotation);
					setScaleForTextNode(textNode, cameraPosition);
				}
			}

			if (linesBetweenPoints.size() > 0) {
				for (Map.Entry<Node, AnchorNode> entry : linesBetweenPoints.entrySet()) {
					Node lineNode = entry.getKey();
					AnchorNode pointNode = entry.getValue();
					// Each line is re-aimed from its anchor point toward the point stored just
					// before it, found by the anchor's index in the point store.
					int point = mArInteractor.getPointsStore().getPoints().indexOf(pointNode);

					updateLineRotation(lineNode,
							pointNode.getWorldPosition(),
							mArInteractor.getPointsStore().getPoints().get(point - 1)
									.getWorldPosition());
				}
			}
		} else {
			eachFrameDelay++;
		}
	}

	private void setScaleForTextNode(Node nodeInTree, Vector3 myPosition) {
		float distance = ArMathCalculations.getDistanceBetweenVectors(myPosition, nodeInTree.getWorldPosition());
		nodeInTree.setWorldScale(new Vector3(1f, 1f, 1f).scaled(distance));
	}

	private void setScaleForPointNode(AnchorNode nodeInTree, Vector3 myPosition) {
		float distance = ArMathCalculations.getDistanceBetweenVectors(myPosition, nodeInTree.getWorldPosition());
		nodeInTree.setWorldScale(new Vector3(1f, 1f, 1f).scaled(distance));
	}

	public void addLineBetweenPoints(ArInteractor arInteractor, ArModelCreator modelCreator) {
		// Needs at least two stored points; the cylinder's length is the distance between the last
		// two, and its center is offset by half that length on y so it starts at the parent's
		// origin and extends along the y axis.
		if (arInteractor.getPointsStore().size() < 2) {
			return;
		}

		int lastPoint = arInteractor.getPointsStore().size() - 1;
		AnchorNode lastNode = arInteractor.getPointsStore().getPoints().get(lastPoint);

		Vector3 position1 = arInteractor.getPointsStore().getPoints().get(lastPoint).getWorldPosition();
		Vector3 position2 = arInteractor.getPointsStore().getPoints().get(lastPoint - 1).getWorldPosition();
		float distance = ArMathCalculations.getDistanceBetweenVectors(position1, position2);

		ModelRenderable model = ShapeFactory.makeCylinder(0.0025f, distance,
				new Vector3(0f, distance / 2, 0f), modelCreator.getLineMaterial());
		model.setShadowReceiver(false);
		model.setShadowCaster(false);

		Node lineNode = new Node();
		lineNode.setRenderable(model);
		// Parenting to the newest point makes the line follow that anchor; the map entry records
		// the pair for later re-aiming.
		lineNode.setParent(lastNode);

		updateLineRotation(lineNode, position1, position2);

		addTextNodeToLine(lineNode, distance, modelCreator);

		linesBetweenPoints.put(lineNode, lastNode);
	}

	private void addTextNodeToLine(Node lineNode, float distance, ArModelCreator modelCreator) {
		// Locale.ENGLISH fixes a dot as the decimal separator; a distance of 1.23456 becomes
		// 1.235.m.
		String textDistance = String.format(Locale.ENGLISH, "%.3f", distance) + ".m";

		ViewRenderable mTextView = modelCreator.getTextView();
		// Without a text renderable no label is created, though the line itself remains.
		if (mTextView == null) return;
		((TextView) mTextView.getView().findViewById(R.id.textLabel)).setText(textDistance);

		Node textNode = new Node();
		textNode.setParent(lineNode);
		textNode.setRenderable(mTextView);
		// The label starts at zero scale, so it stays invisible until the next throttled update
		// rescales it by camera distance.
		Vector3 scale = new Vector3(1f, 1f, 1f).scaled(0);
		textNode.setWorldScale(scale);

		// Placed halfway along the line, slightly to its side, and turned -90 degrees about the z
		// axis.
		textNode.setLocalPosition(new Vector3(-0.025f, distance / 2, -0.002f));

		Quaternion rot1 = Quaternion.axisAngle(new Vector3(0f, 0f, 1f), -90f);
		Quaternion rot2 = Quaternion.axisAngle(new Vector3(0f, 0f, 0f), 30f);
		textNode.setLocalRotation(Quaternion.multiply(rot1, rot2));

		mTextLabels.add(textNode);
	}

	private void updateLineRotation(Node line, Vector3 position1, Vector3 position2) {
		// The direction runs from position2 toward position1; lookRotation aligns with it, and the
		// extra 90 degree turn about x lays the cylinder, which is built along its y axis, onto
		// that direction.
		Vector3 difference = Vector3.subtract(position1, position2);
		Vector3 directionFromTopToBottom = difference.normalized();
		Quaternion rotationFromAToB =
				Quaternion.lookRotation(directionFromTopToBottom, Vector3.up());
		Quaternion quaternion = Quaternion.axisAngle(new Vector3(1f, 0f, 0f), 90f);
		line.setWorldRotation(Quaternion.multiply(rotationFromAToB, quaternion));
	}
}
