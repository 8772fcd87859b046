// Stand-in for Sceneform's Node (com.google.ar.sceneform): a named transform in the scene tree.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.math.Vector3;
import com.google.ar.sceneform.rendering.Light;
import com.google.ar.sceneform.rendering.Renderable;

/**
 * A position, rotation and scale relative to its parent, with what is drawn there. World values
 * are worked out through the parents; setting one turns it back into a local value.
 */
public class Node extends NodeParent {
    /**
     * Nodes here get no per-frame onUpdate call and no tap listeners, both of which Sceneform's
     * Node has.
     */
    private NodeParent parent;
    private String name;
    private Vector3 localPosition = new Vector3();
    private Quaternion localRotation = new Quaternion();
    private Vector3 localScale = Vector3.one();
    private Renderable renderable;
    private Light light;

    /** Moves this node under parent (a scene or a node); null takes it out of the tree. */
    public void setParent(NodeParent parent) {
        if (this.parent != null) {
            this.parent.removeChild(this);
        }
        this.parent = parent;
        if (parent != null) {
            parent.addChild(this);
        }
    }

    public Node getParent() {
        return parent instanceof Node ? (Node) parent : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Renderable getRenderable() {
        return renderable;
    }

    public void setRenderable(Renderable renderable) {
        this.renderable = renderable;
    }

    public Light getLight() {
        return light;
    }

    public void setLight(Light light) {
        this.light = light;
    }

    public Vector3 getLocalPosition() {
        return new Vector3(localPosition);
    }

    public void setLocalPosition(Vector3 position) {
        localPosition = new Vector3(position);
    }

    public Quaternion getLocalRotation() {
        return new Quaternion(localRotation.x, localRotation.y, localRotation.z, localRotation.w);
    }

    public void setLocalRotation(Quaternion rotation) {
        localRotation = rotation.normalized();
    }

    public Vector3 getLocalScale() {
        return new Vector3(localScale);
    }

    public void setLocalScale(Vector3 scale) {
        localScale = new Vector3(scale);
    }

    public Vector3 getWorldPosition() {
        Node parentNode = getParent();
        if (parentNode == null) {
            return getLocalPosition();
        }
        Vector3 scaled = multiply(parentNode.getWorldScale(), getLocalPosition());
        return Vector3.add(parentNode.getWorldPosition(),
                Quaternion.rotateVector(parentNode.getWorldRotation(), scaled));
    }

    public void setWorldPosition(Vector3 position) {
        Node parentNode = getParent();
        if (parentNode == null) {
            setLocalPosition(position);
            return;
        }
        Vector3 relative = Quaternion.rotateVector(parentNode.getWorldRotation().inverted(),
                Vector3.subtract(position, parentNode.getWorldPosition()));
        setLocalPosition(divide(relative, parentNode.getWorldScale()));
    }

    public Quaternion getWorldRotation() {
        Node parentNode = getParent();
        if (parentNode == null) {
            return getLocalRotation();
        }
        return Quaternion.multiply(parentNode.getWorldRotation(), getLocalRotation()).normalized();
    }

    public void setWorldRotation(Quaternion rotation) {
        Node parentNode = getParent();
        if (parentNode == null) {
            setLocalRotation(rotation);
            return;
        }
        setLocalRotation(Quaternion.multiply(parentNode.getWorldRotation().inverted(), rotation));
    }

    public Vector3 getWorldScale() {
        Node parentNode = getParent();
        if (parentNode == null) {
            return getLocalScale();
        }
        return multiply(parentNode.getWorldScale(), getLocalScale());
    }

    public void setWorldScale(Vector3 scale) {
        Node parentNode = getParent();
        setLocalScale(parentNode == null ? scale : divide(scale, parentNode.getWorldScale()));
    }

    /** The direction this node looks in, in world space. */
    public Vector3 getForward() {
        return Quaternion.rotateVector(getWorldRotation(), Vector3.forward());
    }

    /** A world point in this node's own space. */
    Vector3 worldToLocalPoint(Vector3 point) {
        Vector3 relative = Quaternion.rotateVector(getWorldRotation().inverted(),
                Vector3.subtract(point, getWorldPosition()));
        return divide(relative, getWorldScale());
    }

    /** A world direction in this node's own space (not normalized). */
    Vector3 worldToLocalDirection(Vector3 direction) {
        return divide(Quaternion.rotateVector(getWorldRotation().inverted(), direction), getWorldScale());
    }

    private static Vector3 multiply(Vector3 a, Vector3 b) {
        return new Vector3(a.x * b.x, a.y * b.y, a.z * b.z);
    }

    private static Vector3 divide(Vector3 a, Vector3 b) {
        return new Vector3(b.x == 0f ? 0f : a.x / b.x, b.y == 0f ? 0f : a.y / b.y, b.z == 0f ? 0f : a.z / b.z);
    }
}
