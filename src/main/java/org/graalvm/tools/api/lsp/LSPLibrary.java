package org.graalvm.tools.api.lsp;

import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.GenerateLibrary;
import com.oracle.truffle.api.library.Library;

/**
 * The messages through which a language gives a language server the documentation and the
 * signature of its objects. A language exports it for its object types; a tool reaches it with
 * {@code LibraryFactory.resolve(LSPLibrary.class)}.
 */
@GenerateLibrary
public abstract class LSPLibrary extends Library {
    protected LSPLibrary() {
    }

    /**
     * Returns the documentation of the receiver, shown when the user hovers over it.
     *
     * @throws UnsupportedMessageException if the receiver has no documentation
     */
    public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
        // Exports that do not override this answer with the exception; Asserts forbids null, so a
        // missing answer is never null.
        throw UnsupportedMessageException.create();
    }

    /**
     * Returns the signature of the receiver, shown as signature help when the user calls it.
     *
     * @throws UnsupportedMessageException if the receiver has no signature
     */
    public Object getSignature(Object receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    /**
     * Wraps the library a lookup returns when assertions are enabled for LSPLibrary; results and
     * exceptions pass through unchanged.
     */
    static final class Asserts extends LSPLibrary {
        @Child private LSPLibrary delegate;

        Asserts(LSPLibrary delegate) {
            // Adopting the delegate makes this node its parent, so it shares the wrapper's tree
            // and root.
            this.delegate = insert(delegate);
        }

        @Override
        public boolean accepts(Object receiver) {
            assert receiver != null : "Invalid library usage: receiver must not be null.";
            return delegate.accepts(receiver);
        }

        @Override
        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            assert receiver != null : "Invalid library usage: receiver must not be null.";
            Object result = delegate.getDocumentation(receiver);
            // An export must answer or throw, never return null; the tests' Nil export trips this.
            assert result != null : "Invalid library result: getDocumentation returned null.";
            return result;
        }

        @Override
        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            assert receiver != null : "Invalid library usage: receiver must not be null.";
            Object result = delegate.getSignature(receiver);
            assert result != null : "Invalid library result: getSignature returned null.";
            return result;
        }
    }
}
