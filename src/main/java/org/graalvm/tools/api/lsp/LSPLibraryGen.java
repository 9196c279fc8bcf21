/*
 * Supplies the runtime side of LSPLibrary, whose two messages, getDocumentation and getSignature,
 * each take only a receiver. The static initializer registers a default export for Object
 * receivers and then registers this factory. The factory hands out the dispatch nodes. Cached
 * dispatch is a linked chain of per-receiver libraries that grows under the node lock until a
 * limit is hit. At that point the chain is replaced by a node that looks up the uncached library
 * on every call. Proxy routes both messages through ReflectionLibrary, Delegate forwards to a
 * wrapped library or its delegate, and genericDispatch maps message ids 0 and 1 back onto the two
 * methods.
 */
package org.graalvm.tools.api.lsp;

import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.library.Message;
import com.oracle.truffle.api.library.ReflectionLibrary;
import com.oracle.truffle.api.nodes.DenyReplace;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.utilities.FinalBitSet;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.concurrent.locks.Lock;

@GeneratedBy(LSPLibrary.class)
final class LSPLibraryGen extends LibraryFactory<LSPLibrary> {
    /**
     * Loaded with initialize set to false, so getting the class object does not run LSPLibrary's
     * static initializer. This field must be assigned before the messages below, which hand it to
     * Message in their constructor.
     */
    private static final Class<LSPLibrary> LIBRARY_CLASS = lazyLibraryClass();

    /**
     * The index given here is the message id, and the same ids are used by the genericDispatch
     * switch, the isDelegated calls in Delegate and createMessageBitSet. The single Object
     * parameter is the receiver.
     */
    private static final Message GET_DOCUMENTATION = new MessageImpl("getDocumentation", 0, Object.class, Object.class);

    private static final Message GET_SIGNATURE = new MessageImpl("getSignature", 1, Object.class, Object.class);

    /**
     * Declared after both messages because the constructor lists them, and static fields are
     * initialized in textual order.
     */
    private static final LSPLibraryGen INSTANCE = new LSPLibraryGen();

    /**
     * Used by the Default export's Cached and Uncached libraries to find the class a receiver
     * dispatches to.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY_ = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // The export is registered before the factory itself, and both calls rely on LIBRARY_CLASS
        // and INSTANCE already being set by the field initializers above.
        LibraryExport.register(LIBRARY_CLASS, new Default());
        LibraryFactory.register(LIBRARY_CLASS, INSTANCE);
    }

    private LSPLibraryGen() {
        super(LIBRARY_CLASS, Collections.unmodifiableList(Arrays.asList(GET_DOCUMENTATION, GET_SIGNATURE)));
    }

    protected Class<?> getDefaultClass(Object receiver) {
        return LSPLibrary.class;
    }

    protected LSPLibrary createAssertions(LSPLibrary delegate) {
        return new LSPLibrary.Asserts(delegate);
    }

    protected LSPLibrary createProxy(ReflectionLibrary library) {
        return new Proxy(library);
    }

    protected FinalBitSet createMessageBitSet(Message... messages) {
        // Sized for the two message ids. For example, passing only GET_SIGNATURE sets bit 1 and
        // leaves bit 0 clear.
        BitSet bitSet = new BitSet(2);
        for (Message message : messages) {
            bitSet.set(message.getId());
        }
        return FinalBitSet.valueOf(bitSet);
    }

    protected LSPLibrary createDelegate(LSPLibrary delegateLibrary) {
        return new Delegate(delegateLibrary);
    }

    /**
     * The parameter count includes the receiver, so the arguments after offset must number one
     * less. Both messages have a count of 1, so args.length must equal offset: for example, a
     * length of 2 with an offset of 2 passes, while a length of 3 with an offset of 2 throws.
     */
    protected Object genericDispatch(Library originalLib, Object receiver, Message message, Object[] args, int offset) throws Exception {
        LSPLibrary lib = (LSPLibrary) originalLib;
        if (message.getParameterCount() - 1 != args.length - offset) {
            CompilerDirectives.transferToInterpreterAndInvalidate();
            throw new IllegalArgumentException("Invalid number of arguments.");
        }
        // Ids 0 and 1 are the indices given to GET_DOCUMENTATION and GET_SIGNATURE. Any other id
        // falls through to AbstractMethodError.
        switch (message.getId()) {
            case 0:
            return lib.getDocumentation(receiver);
            case 1:
            return lib.getSignature(receiver);
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        throw new AbstractMethodError(message.toString());
    }

    protected LSPLibrary createDispatchImpl(int limit) {
        // The chain starts as a single link with no library and no successor. The first call finds
        // nothing that accepts the receiver, so it specializes and fills this link.
        return new CachedDispatchFirst(null, null, limit);
    }

    protected LSPLibrary createUncachedDispatch() {
        return new UncachedDispatch();
    }

    @SuppressWarnings("unchecked")
    private static Class<LSPLibrary> lazyLibraryClass() {
        try {
            return (Class<LSPLibrary>) Class.forName("org.graalvm.tools.api.lsp.LSPLibrary", false, LSPLibraryGen.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            // A missing LSPLibrary class is treated as an impossible state rather than a
            // recoverable error.
            throw CompilerDirectives.shouldNotReachHere(e);
        }
    }

    /**
     * Export registered in the static block for receiver type Object.class. Both its cached and
     * uncached forms end in LSPLibrary's own method bodies through super.
     */
    @GeneratedBy(LSPLibrary.class)
    private static final class Default extends LibraryExport<LSPLibrary> {
        private Default() {
            super(LSPLibrary.class, Object.class, false, false, 0);
        }

        @Override
        protected LSPLibrary createUncached(Object receiver) {
            return new Uncached(receiver);
        }

        @Override
        protected LSPLibrary createCached(Object receiver) {
            return new Cached(receiver);
        }

        @GeneratedBy(LSPLibrary.class)
        private static final class Cached extends LSPLibrary {
            @Child private DynamicDispatchLibrary dynamicDispatch;

            private final Class<?> dynamicDispatchTarget;

            protected Cached(Object receiver) {
                // insert adopts the cached dispatch node as a child of this library, while the
                // target class is computed once through the uncached variant.
                this.dynamicDispatch = insert(DYNAMIC_DISPATCH_LIBRARY_.create(receiver));
                this.dynamicDispatchTarget = DYNAMIC_DISPATCH_LIBRARY_.getUncached(receiver).dispatch(receiver);
            }

            public boolean accepts(Object receiver) {
                return this.dynamicDispatch.accepts(receiver) && this.dynamicDispatch.dispatch(receiver) == this.dynamicDispatchTarget;
            }

            public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The receiver is cast through the dynamic dispatch node before the superclass
                // body runs.
                return super.getDocumentation(this.dynamicDispatch.cast(receiver));
            }

            public Object getSignature(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return super.getSignature(this.dynamicDispatch.cast(receiver));
            }
        }

        @GeneratedBy(LSPLibrary.class)
        @DenyReplace
        private static final class Uncached extends LSPLibrary {
            @Child private DynamicDispatchLibrary dynamicDispatch;

            private final Class<?> dynamicDispatchTarget;

            protected Uncached(Object receiver) {
                this.dynamicDispatch = DYNAMIC_DISPATCH_LIBRARY_.getUncached(receiver);
                this.dynamicDispatchTarget = this.dynamicDispatch.dispatch(receiver);
            }

            @TruffleBoundary
            public boolean accepts(Object receiver) {
                return this.dynamicDispatch.accepts(receiver) && this.dynamicDispatch.dispatch(receiver) == this.dynamicDispatchTarget;
            }

            public boolean isAdoptable() {
                return false;
            }

            public NodeCost getCost() {
                return NodeCost.MEGAMORPHIC;
            }

            @TruffleBoundary
            public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // Unlike Cached, this passes the receiver to the superclass body without casting
                // it.
                return super.getDocumentation(receiver);
            }

            @TruffleBoundary
            public Object getSignature(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return super.getSignature(receiver);
            }
        }
    }

    @GeneratedBy(LSPLibrary.class)
    private static class MessageImpl extends Message {
        MessageImpl(String name, int index, Class<?> returnType, Class<?>... parameters) {
            super(LIBRARY_CLASS, name, index, returnType, parameters);
        }
    }

    @GeneratedBy(LSPLibrary.class)
    private static final class Proxy extends LSPLibrary {
        @Child private ReflectionLibrary lib;

        Proxy(ReflectionLibrary lib) {
            this.lib = lib;
        }

        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            try {
                return this.lib.send(receiver, LSPLibraryGen.GET_DOCUMENTATION);
            } catch (UnsupportedMessageException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            try {
                return this.lib.send(receiver, LSPLibraryGen.GET_SIGNATURE);
            } catch (UnsupportedMessageException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw CompilerDirectives.shouldNotReachHere(e);
            }
        }

        public boolean accepts(Object receiver) {
            return this.lib.accepts(receiver);
        }
    }

    @GeneratedBy(LSPLibrary.class)
    private static final class Delegate extends LSPLibrary {
        @Child private LSPLibrary delegateLibrary;

        Delegate(LSPLibrary delegate) {
            this.delegateLibrary = delegate;
        }

        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            // When message 0 is delegated, the delegate object is read from the receiver and the
            // message is sent to a library for that delegate instead. Otherwise the wrapped
            // library gets the original receiver.
            if (isDelegated(this.delegateLibrary, 0)) {
                Object delegate = readDelegate(this.delegateLibrary, receiver);
                return ((LSPLibrary) getDelegateLibrary(this.delegateLibrary, delegate)).getDocumentation(delegate);
            } else {
                return this.delegateLibrary.getDocumentation(receiver);
            }
        }

        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            if (isDelegated(this.delegateLibrary, 1)) {
                Object delegate = readDelegate(this.delegateLibrary, receiver);
                return ((LSPLibrary) getDelegateLibrary(this.delegateLibrary, delegate)).getSignature(delegate);
            } else {
                return this.delegateLibrary.getSignature(receiver);
            }
        }

        public boolean accepts(Object receiver) {
            return this.delegateLibrary.accepts(receiver);
        }

        /**
         * Reports no cost of its own because it only forwards calls.
         */
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        public boolean isAdoptable() {
            return this.delegateLibrary.isAdoptable();
        }
    }

    @GeneratedBy(LSPLibrary.class)
    private static final class CachedToUncachedDispatch extends LSPLibrary {
        public NodeCost getCost() {
            return NodeCost.MEGAMORPHIC;
        }

        @TruffleBoundary
        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            assert getRootNode() != null : "Invalid library usage. Cached library must be adopted by a RootNode before it is executed.";
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            // The parent is made the encapsulating node for the length of the uncached call. The
            // finally block restores the previous node even when the message throws, so outer
            // calls never see a stale node.
            Node prev = encapsulating.set(getParent());
            try {
                return INSTANCE.getUncached(receiver).getDocumentation(receiver);
            } finally {
                encapsulating.set(prev);
            }
        }

        @TruffleBoundary
        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            assert getRootNode() != null : "Invalid library usage. Cached library must be adopted by a RootNode before it is executed.";
            EncapsulatingNodeReference encapsulating = EncapsulatingNodeReference.getCurrent();
            Node prev = encapsulating.set(getParent());
            try {
                return INSTANCE.getUncached(receiver).getSignature(receiver);
            } finally {
                encapsulating.set(prev);
            }
        }

        public boolean accepts(Object receiver) {
            return true;
        }
    }

    @GeneratedBy(LSPLibrary.class)
    @DenyReplace
    private static final class UncachedDispatch extends LSPLibrary {
        public NodeCost getCost() {
            return NodeCost.MEGAMORPHIC;
        }

        @TruffleBoundary
        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            return INSTANCE.getUncached(receiver).getDocumentation(receiver);
        }

        @TruffleBoundary
        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            return INSTANCE.getUncached(receiver).getSignature(receiver);
        }

        @TruffleBoundary
        public boolean accepts(Object receiver) {
            return true;
        }

        public boolean isAdoptable() {
            return false;
        }
    }

    @GeneratedBy(LSPLibrary.class)
    private static final class CachedDispatchNext extends CachedDispatch {
        CachedDispatchNext(LSPLibrary library, CachedDispatch next) {
            super(library, next);
        }

        /**
         * Only the head of the chain is asked for the limit. specialize runs on the node that was
         * called, and the loops call into link libraries, never into later links themselves.
         */
        int getLimit() {
            throw CompilerDirectives.shouldNotReachHere();
        }

        public NodeCost getCost() {
            return NodeCost.NONE;
        }
    }

    @GeneratedBy(LSPLibrary.class)
    private static final class CachedDispatchFirst extends CachedDispatch {
        /**
         * Maximum number of links, counted as in specialize, before the chain falls back to
         * uncached dispatch.
         */
        private final int limit;

        CachedDispatchFirst(LSPLibrary library, CachedDispatch next, int limit) {
            super(library, next);
            this.limit = limit;
        }

        int getLimit() {
            return this.limit;
        }

        /**
         * Counts the links whose library is set. For example, a head with a library plus two
         * CachedDispatchNext links gives fromCount(3).
         */
        public NodeCost getCost() {
            if (this.library instanceof CachedToUncachedDispatch) {
                return NodeCost.MEGAMORPHIC;
            }
            CachedDispatch current = this;
            int count = 0;
            do {
                if (current.library != null) {
                    count++;
                }
                current = current.next;
            } while (current != null);
            return NodeCost.fromCount(count);
        }
    }

    @GeneratedBy(LSPLibrary.class)
    private abstract static class CachedDispatch extends LSPLibrary {
        @Child LSPLibrary library;
        @Child CachedDispatch next;

        CachedDispatch(LSPLibrary library, CachedDispatch next) {
            this.library = library;
            this.next = next;
        }

        abstract int getLimit();

        @ExplodeLoop
        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            // Links are tried in order, and the first whose library accepts the receiver handles
            // it. If none match, the chain is specialized and the whole scan runs again. The retry
            // succeeds because specialize adds an accepting library, or installs one that accepts
            // everything.
            while (true) {
                CachedDispatch current = this;
                do {
                    LSPLibrary thisLibrary = current.library;
                    if (thisLibrary != null && thisLibrary.accepts(receiver)) {
                        return thisLibrary.getDocumentation(receiver);
                    }
                    current = current.next;
                } while (current != null);
                // Compiled code is invalidated before the node tree is changed, so it never keeps
                // running against the old chain.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        @ExplodeLoop
        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            while (true) {
                CachedDispatch current = this;
                do {
                    LSPLibrary thisLibrary = current.library;
                    if (thisLibrary != null && thisLibrary.accepts(receiver)) {
                        return thisLibrary.getSignature(receiver);
                    }
                    current = current.next;
                } while (current != null);
                CompilerDirectives.transferToInterpreterAndInvalidate();
                specialize(receiver);
            }
        }

        public boolean accepts(Object receiver) {
            return true;
        }

        // Adds a cached library for the receiver to the chain, or falls back to
        // uncached dispatch once the limit is reached.
        private void specialize(Object receiver) {
            // The node lock serializes growth. Two threads can both miss in the loop above, and
            // the scan below lets the second one return once the first has added an accepting
            // library.
            Lock lock = getLock();
            lock.lock();
            try {
                CachedDispatch current = this;
                // The first receiver fills the empty head in place instead of adding a link.
                if (current.library == null) {
                    this.library = insert(INSTANCE.create(receiver));
                    return;
                }
                int count = 0;
                do {
                    LSPLibrary currentLibrary = current.library;
                    if (currentLibrary != null && currentLibrary.accepts(receiver)) {
                        return;
                    }
                    count++;
                    current = current.next;
                } while (current != null);
                // With a limit of 3, a head and two next links that all reject the receiver give
                // count 3, which reaches the limit. The head library is then replaced by
                // CachedToUncachedDispatch and the other links are dropped. With a limit of 0, the
                // second distinct receiver already triggers this.
                if (count >= getLimit()) {
                    this.library = insert(new CachedToUncachedDispatch());
                    this.next = null;
                } else {
                    // The new link is placed right after the head. The newest receiver is
                    // therefore tried second, ahead of older links.
                    this.next = insert(new CachedDispatchNext(INSTANCE.create(receiver), this.next));
                }
            } finally {
                lock.unlock();
            }
        }
    }
}
