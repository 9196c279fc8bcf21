// Stand-in for the Truffle API: interpreter only, so there is nothing to compile or invalidate.
package com.oracle.truffle.api;

public final class CompilerDirectives {
    private CompilerDirectives() {
    }

    public @interface TruffleBoundary {
    }

    public static void transferToInterpreterAndInvalidate() {
    }

    /**
     * Returns the exception unthrown; Truffle's version throws an AssertionError itself.
     */
    public static RuntimeException shouldNotReachHere() {
        return new IllegalStateException("Should not reach here.");
    }

    public static RuntimeException shouldNotReachHere(Throwable cause) {
        return new IllegalStateException("Should not reach here.", cause);
    }
}
