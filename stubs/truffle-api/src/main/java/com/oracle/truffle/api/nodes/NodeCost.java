// Stand-in for the Truffle API: how many specializations a node holds.
package com.oracle.truffle.api.nodes;

public enum NodeCost {
    NONE,
    UNINITIALIZED,
    MONOMORPHIC,
    POLYMORPHIC,
    MEGAMORPHIC;

    public static NodeCost fromCount(int count) {
        return count == 0 ? UNINITIALIZED : count == 1 ? MONOMORPHIC : POLYMORPHIC;
    }
}
