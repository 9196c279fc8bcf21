// Stand-in for the Truffle API: per thread, the node on whose behalf an uncached call runs.
package com.oracle.truffle.api.nodes;

public final class EncapsulatingNodeReference {
    private static final ThreadLocal<EncapsulatingNodeReference> CURRENT = ThreadLocal.withInitial(EncapsulatingNodeReference::new);

    private Node node;

    private EncapsulatingNodeReference() {
    }

    public static EncapsulatingNodeReference getCurrent() {
        return CURRENT.get();
    }

    public Node get() {
        return node;
    }

    public Node set(Node node) {
        Node previous = this.node;
        this.node = node;
        return previous;
    }
}
