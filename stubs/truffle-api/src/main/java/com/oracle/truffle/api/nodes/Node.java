// Stand-in for the Truffle API: a node of a tree that is only interpreted.
package com.oracle.truffle.api.nodes;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Node {
    private static final Lock LOCK = new ReentrantLock();

    private Node parent;

    public @interface Child {
    }

    /**
     * This stub sets only the child's parent, while Truffle's insert also adopts the child's own
     * subtree.
     */
    protected final <T extends Node> T insert(T child) {
        if (child != null) {
            ((Node) child).parent = this;
        }
        return child;
    }

    public final Node getParent() {
        return parent;
    }

    public final RootNode getRootNode() {
        Node node = this;
        while (node != null && !(node instanceof RootNode)) {
            node = node.parent;
        }
        return (RootNode) node;
    }

    protected final Lock getLock() {
        return LOCK;
    }

    public NodeCost getCost() {
        return NodeCost.MONOMORPHIC;
    }

    public boolean isAdoptable() {
        return true;
    }
}
