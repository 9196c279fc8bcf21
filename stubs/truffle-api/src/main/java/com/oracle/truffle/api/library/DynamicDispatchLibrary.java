// Stand-in for the Truffle API: no receiver dispatches dynamically. A cached library accepts
// only the receiver class it was made for, an uncached one accepts all.
package com.oracle.truffle.api.library;

public final class DynamicDispatchLibrary extends Library {
    private final Class<?> receiverClass;

    DynamicDispatchLibrary(Class<?> receiverClass) {
        this.receiverClass = receiverClass;
    }

    @Override
    public boolean accepts(Object receiver) {
        return receiverClass == null || receiverClass == receiver.getClass();
    }

    public Class<?> dispatch(Object receiver) {
        return null;
    }

    public Object cast(Object receiver) {
        return receiver;
    }
}
