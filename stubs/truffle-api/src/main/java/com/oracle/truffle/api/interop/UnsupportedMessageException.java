// Stand-in for the Truffle API: a receiver does not support the message.
package com.oracle.truffle.api.interop;

/**
 * Extends Exception directly, not InteropException as in Truffle.
 */
public final class UnsupportedMessageException extends Exception {
    private static final long serialVersionUID = 1L;

    private UnsupportedMessageException() {
    }

    public static UnsupportedMessageException create() {
        return new UnsupportedMessageException();
    }
}
