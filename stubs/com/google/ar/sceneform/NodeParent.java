// Stand-in for Sceneform's NodeParent (com.google.ar.sceneform): what nodes can be attached to.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Holds child nodes; the scene and every node are parents. */
public abstract class NodeParent {
    private final ArrayList<Node> children = new ArrayList<>();

    public List<Node> getChildren() {
        return Collections.unmodifiableList(new ArrayList<>(children));
    }

    void addChild(Node node) {
        children.add(node);
    }

    void removeChild(Node node) {
        children.remove(node);
    }

    /** Every node below this one, parents before their children. */
    void collectDescendants(List<Node> out) {
        for (Node child : children) {
            out.add(child);
            child.collectDescendants(out);
        }
    }
}
