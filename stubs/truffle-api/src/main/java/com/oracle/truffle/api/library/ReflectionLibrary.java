// Stand-in for the Truffle API: sends any library's message by its Message object.
package com.oracle.truffle.api.library;

public abstract class ReflectionLibrary extends Library {
    public abstract Object send(Object receiver, Message message, Object... arguments) throws Exception;

    // Serves a receiver that does not export ReflectionLibrary: the message's own library answers.
    static final class Generic extends ReflectionLibrary {
        @Override
        public boolean accepts(Object receiver) {
            return true;
        }

        @Override
        public Object send(Object receiver, Message message, Object... arguments) throws Exception {
            LibraryFactory<?> factory = LibraryFactory.resolve(message.library);
            return factory.genericDispatch(factory.getUncached(receiver), receiver, message, arguments, 0);
        }
    }
}
