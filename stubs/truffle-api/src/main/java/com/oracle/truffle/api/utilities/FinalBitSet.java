// Stand-in for the Truffle API: a bit set that does not change.
package com.oracle.truffle.api.utilities;

import java.util.BitSet;

public final class FinalBitSet {
    private final BitSet bits;

    private FinalBitSet(BitSet bits) {
        this.bits = bits;
    }

    public static FinalBitSet valueOf(BitSet bitSet) {
        return new FinalBitSet((BitSet) bitSet.clone());
    }

    public boolean get(int index) {
        return bits.get(index);
    }
}
