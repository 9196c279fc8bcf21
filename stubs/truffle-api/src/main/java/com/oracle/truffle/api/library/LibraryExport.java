// Stand-in for the Truffle API: a language's implementation of a library for a receiver type.
package com.oracle.truffle.api.library;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class LibraryExport<T extends Library> {
    static final Map<Class<?>, List<LibraryExport<?>>> EXPORTS = new ConcurrentHashMap<>();

    final Class<? extends T> library;

    // The stand-in keeps only the library; the receiver type, the flags and the priority are not used.
    protected LibraryExport(Class<? extends T> library, Class<?> receiverType, boolean flag1, boolean flag2, int priority) {
        this.library = library;
    }

    protected abstract T createUncached(Object receiver);

    protected abstract T createCached(Object receiver);

    public static void register(Class<?> namespace, LibraryExport<?>... exports) {
        EXPORTS.computeIfAbsent(namespace, k -> new CopyOnWriteArrayList<>()).addAll(Arrays.asList(exports));
    }
}
