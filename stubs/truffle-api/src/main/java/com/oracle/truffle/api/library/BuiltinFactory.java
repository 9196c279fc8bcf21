// Stand-in for the Truffle API: the factory of a library that the stand-in serves itself,
// through one default export and none of the generated hooks.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.utilities.FinalBitSet;

import java.util.List;
import java.util.function.BiFunction;

final class BuiltinFactory<T extends Library> extends LibraryFactory<T> {
    BuiltinFactory(Class<T> library, BiFunction<Object, Boolean, T> create) {
        super(library, List.of());
        LibraryExport.register(library, new LibraryExport<T>(library, Object.class, false, false, 0) {
            @Override
            protected T createUncached(Object receiver) {
                return create.apply(receiver, false);
            }

            @Override
            protected T createCached(Object receiver) {
                return create.apply(receiver, true);
            }
        });
    }

    @Override
    protected Class<?> getDefaultClass(Object receiver) {
        return library;
    }

    @Override
    protected T createAssertions(T delegate) {
        return delegate;
    }

    @Override
    protected T createProxy(ReflectionLibrary reflection) {
        return null;
    }

    @Override
    protected FinalBitSet createMessageBitSet(Message... messages) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected T createDelegate(T delegateLibrary) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected Object genericDispatch(Library lib, Object receiver, Message message, Object[] args, int offset) {
        throw new UnsupportedOperationException();
    }

    /**
     * This and the next method throw, so createDispatched and getUncached() fail for these
     * libraries; Truffle's factories serve both.
     */
    @Override
    protected T createDispatchImpl(int limit) {
        throw new UnsupportedOperationException();
    }

    @Override
    protected T createUncachedDispatch() {
        throw new UnsupportedOperationException();
    }
}
