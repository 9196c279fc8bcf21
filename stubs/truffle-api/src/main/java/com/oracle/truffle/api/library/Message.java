// Stand-in for the Truffle API: a message of a library; its parameters count the receiver.
package com.oracle.truffle.api.library;

public abstract class Message {
    final Class<? extends Library> library;
    private final String name;
    private final int id;
    private final int parameterCount;

    protected Message(Class<? extends Library> library, String name, int id, Class<?> returnType, Class<?>... parameterTypes) {
        this.library = library;
        this.name = name;
        this.id = id;
        // Drops the return type, which Truffle's Message reports through getReturnType.
        this.parameterCount = parameterTypes.length;
    }

    public final int getId() {
        return id;
    }

    public final int getParameterCount() {
        return parameterCount;
    }

    @Override
    public String toString() {
        return library.getSimpleName() + "." + name;
    }

    public static Message resolve(Class<? extends Library> library, String name) {
        for (Message message : LibraryFactory.resolve(library).messages) {
            if (message.name.equals(name)) {
                return message;
            }
        }
        throw new IllegalArgumentException("Unknown message " + name + " of " + library.getName() + ".");
    }
}
