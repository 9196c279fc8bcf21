// Stand-in for the Truffle API: hands out the libraries that answer a library's messages for a receiver.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.utilities.FinalBitSet;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class LibraryFactory<T extends Library> {
    private static final Map<Class<?>, LibraryFactory<?>> FACTORIES = new ConcurrentHashMap<>();
    private static final Map<Class<?>, FinalBitSet> DELEGATED = new ConcurrentHashMap<>();

    static {
        register(DynamicDispatchLibrary.class, new BuiltinFactory<>(DynamicDispatchLibrary.class,
                        (receiver, cached) -> new DynamicDispatchLibrary(cached ? receiver.getClass() : null)));
        register(ReflectionLibrary.class, new BuiltinFactory<>(ReflectionLibrary.class, (receiver, cached) -> new ReflectionLibrary.Generic()));
    }

    final Class<T> library;
    final List<Message> messages;
    private T uncachedDispatch;

    protected LibraryFactory(Class<T> library, List<Message> messages) {
        this.library = library;
        this.messages = messages;
    }

    protected abstract Class<?> getDefaultClass(Object receiver);

    protected abstract T createAssertions(T delegate);

    protected abstract T createProxy(ReflectionLibrary library);

    protected abstract FinalBitSet createMessageBitSet(Message... messages);

    protected abstract T createDelegate(T delegateLibrary);

    protected abstract Object genericDispatch(Library originalLib, Object receiver, Message message, Object[] args, int offset) throws Exception;

    protected abstract T createDispatchImpl(int limit);

    protected abstract T createUncachedDispatch();

    public final T create(Object receiver) {
        return lookup(receiver, true);
    }

    /**
     * This stub builds a new library on every call, while Truffle keeps one uncached library per
     * receiver class.
     */
    public final T getUncached(Object receiver) {
        return lookup(receiver, false);
    }

    public final T getUncached() {
        if (uncachedDispatch == null) {
            uncachedDispatch = createUncachedDispatch();
        }
        return uncachedDispatch;
    }

    public final T createDispatched(int limit) {
        return createDispatchImpl(limit);
    }

    // The receiver's own export, else a proxy of its ReflectionLibrary export, else the default export.
    private T lookup(Object receiver, boolean cached) {
        // The stub searches only the receiver's class and its superclasses and never asks
        // DynamicDispatchLibrary, which Truffle consults first so a receiver can use another
        // class's export.
        T lib = export(library, receiver.getClass(), receiver, cached);
        if (lib == null) {
            ReflectionLibrary reflection = export(ReflectionLibrary.class, receiver.getClass(), receiver, cached);
            lib = reflection == null ? null : createProxy(reflection);
        }
        if (lib == null) {
            lib = export(library, getDefaultClass(receiver), receiver, cached);
        }
        if (lib instanceof DelegateExport delegating) {
            DELEGATED.computeIfAbsent(lib.getClass(), c -> createMessageBitSet(delegating.getDelegatedMessages()));
            lib = createDelegate(lib);
        }
        if (library.desiredAssertionStatus()) {
            lib = createAssertions(lib);
        }
        return lib;
    }

    private static <L extends Library> L export(Class<L> library, Class<?> type, Object receiver, boolean cached) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (LibraryExport<?> export : LibraryExport.EXPORTS.getOrDefault(c, List.of())) {
                if (export.library == library) {
                    return library.cast(cached ? export.createCached(receiver) : export.createUncached(receiver));
                }
            }
        }
        return null;
    }

    protected static boolean isDelegated(Library lib, int index) {
        return DELEGATED.get(lib.getClass()).get(index);
    }

    protected static Object readDelegate(Library lib, Object receiver) {
        return ((DelegateExport) lib).readDelegate(receiver);
    }

    protected static Library getDelegateLibrary(Library lib, Object delegate) {
        return ((DelegateExport) lib).getDelegateLibrary(delegate);
    }

    // Returns the factory registered for the library, loading the factory generated for a
    // @GenerateLibrary library on first use.
    @SuppressWarnings("unchecked")
    public static <T extends Library> LibraryFactory<T> resolve(Class<T> library) {
        LibraryFactory<?> factory = FACTORIES.get(library);
        if (factory == null) {
            if (!library.isAnnotationPresent(GenerateLibrary.class)) {
                throw new IllegalArgumentException(library.getName() + " is not annotated with @GenerateLibrary.");
            }
            try {
                Class.forName(library.getName() + "Gen", true, library.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalArgumentException("No generated factory for " + library.getName() + ".", e);
            }
            factory = FACTORIES.get(library);
        }
        return (LibraryFactory<T>) factory;
    }

    protected static <T extends Library> void register(Class<T> library, LibraryFactory<T> factory) {
        FACTORIES.put(library, factory);
    }
}
