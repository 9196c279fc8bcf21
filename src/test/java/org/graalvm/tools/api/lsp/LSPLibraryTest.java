/*
 * Checks, through the factory resolved for LSPLibrary, each route by which a tool gets an answer
 * for a receiver: direct exports, the receiver-less uncached library, a dispatched node with a
 * class limit, reflective sends, a proxy over a ReflectionLibrary export, delegation to a wrapped
 * object, and the assertion wrapper. The static block registers one export per record type before
 * any test method runs, and each record exists to exercise one route. Lib answers from two
 * functions, WrapperLib forwards documentation, and ReflectiveLib answers only the one Message its
 * receiver holds.
 */
package org.graalvm.tools.api.lsp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.DelegateExport;
import com.oracle.truffle.api.library.Library;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.library.Message;
import com.oracle.truffle.api.library.ReflectionLibrary;
import com.oracle.truffle.api.nodes.EncapsulatingNodeReference;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.RootNode;

import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

class LSPLibraryTest {
    static final LibraryFactory<LSPLibrary> LSP = LibraryFactory.resolve(LSPLibrary.class);
    /**
     * Both messages are looked up by method name, so renaming either method in LSPLibrary makes
     * class initialization, and with it every test, fail.
     */
    static final Message DOCUMENTATION = Message.resolve(LSPLibrary.class, "getDocumentation");
    static final Message SIGNATURE = Message.resolve(LSPLibrary.class, "getSignature");

    /**
     * Answers both messages: Fn("inc") documents as "function inc" and signs as "inc(x)".
     */
    record Fn(String name) {
    }

    // Documented by the node that encapsulates the call, and without a signature.
    record Here() {
    }

    /**
     * Its documentation function returns null, a result the assertion wrapper rejects; see
     * assertions().
     */
    record Nil() {
    }

    record Wrapper(Object wrapped) {
    }

    record Reflective(Message known) {
    }

    static {
        export(Fn.class, LSPLibrary.class, () -> new Lib(Fn.class, f -> "function " + ((Fn) f).name(), f -> ((Fn) f).name() + "(x)"));
        // Here's documentation is whatever node is current in EncapsulatingNodeReference during
        // the call, which cachedDispatch compares with the dispatched node.
        export(Here.class, LSPLibrary.class, () -> new Lib(Here.class, h -> EncapsulatingNodeReference.getCurrent().get(), null));
        export(Nil.class, LSPLibrary.class, () -> new Lib(Nil.class, n -> null, null));
        export(Wrapper.class, LSPLibrary.class, WrapperLib::new);
        // Reflective is registered for ReflectionLibrary, not LSPLibrary, so an LSPLibrary lookup
        // finds no export of its own for it.
        export(Reflective.class, ReflectionLibrary.class, ReflectiveLib::new);
    }

    static <L extends Library> void export(Class<?> type, Class<L> library, Supplier<L> lib) {
        LibraryExport.register(type, new LibraryExport<L>(library, type, false, false, 0) {
            @Override
            protected L createUncached(Object receiver) {
                return lib.get();
            }

            @Override
            protected L createCached(Object receiver) {
                return lib.get();
            }
        });
    }

    // A language's export for one type; a null function answers nothing.
    static final class Lib extends LSPLibrary {
        private final Class<?> type;
        private final Function<Object, Object> documentation;
        private final Function<Object, Object> signature;

        Lib(Class<?> type, Function<Object, Object> documentation, Function<Object, Object> signature) {
            this.type = type;
            this.documentation = documentation;
            this.signature = signature;
        }

        @Override
        public boolean accepts(Object receiver) {
            return type.isInstance(receiver);
        }

        @Override
        public Object getDocumentation(Object receiver) throws UnsupportedMessageException {
            // A null function falls back to LSPLibrary's default, which throws
            // UnsupportedMessageException; a function that returns null, as Nil's does, passes
            // that null on.
            return documentation == null ? super.getDocumentation(receiver) : documentation.apply(receiver);
        }

        @Override
        public Object getSignature(Object receiver) throws UnsupportedMessageException {
            return signature == null ? super.getSignature(receiver) : signature.apply(receiver);
        }
    }

    // Forwards the documentation to the wrapped object and answers the signature itself.
    static final class WrapperLib extends LSPLibrary implements DelegateExport {
        @Override
        public boolean accepts(Object receiver) {
            return receiver instanceof Wrapper;
        }

        @Override
        public Message[] getDelegatedMessages() {
            // Only getDocumentation is forwarded; getSignature stays here, so a Wrapper signs as
            // "wrapper" whatever it wraps.
            return new Message[]{DOCUMENTATION};
        }

        @Override
        public Object readDelegate(Object receiver) {
            return ((Wrapper) receiver).wrapped();
        }

        @Override
        public Library getDelegateLibrary(Object delegate) {
            // The wrapped object's own uncached library answers, so Wrapper(Fn("inc")) documents
            // as "function inc".
            return LSP.getUncached(delegate);
        }

        @Override
        public Object getSignature(Object receiver) {
            return "wrapper";
        }
    }

    static final class ReflectiveLib extends ReflectionLibrary {
        @Override
        public boolean accepts(Object receiver) {
            return receiver instanceof Reflective;
        }

        @Override
        public Object send(Object receiver, Message message, Object... arguments) throws Exception {
            // Any message but the one the receiver holds is unsupported; for
            // Reflective(SIGNATURE), getDocumentation throws.
            if (message != ((Reflective) receiver).known()) {
                throw UnsupportedMessageException.create();
            }
            return "reflected " + message;
        }
    }

    /**
     * The same answer is expected from a per-receiver uncached lookup, a cached create and the
     * receiver-less uncached library; a plain Object has no export and gets the throwing default.
     */
    @Test
    void documentation() throws Exception {
        Fn fn = new Fn("inc");
        assertEquals("function inc", LSP.getUncached(fn).getDocumentation(fn));
        assertEquals("function inc", LSP.create(fn).getDocumentation(fn));
        assertEquals("function inc", LSP.getUncached().getDocumentation(fn));
        Object plain = new Object();
        assertThrows(UnsupportedMessageException.class, () -> LSP.getUncached(plain).getDocumentation(plain));
    }

    @Test
    void signature() throws Exception {
        Fn fn = new Fn("inc");
        assertEquals("inc(x)", LSP.getUncached(fn).getSignature(fn));
        assertEquals("inc(x)", LSP.create(fn).getSignature(fn));
        assertEquals("inc(x)", LSP.getUncached().getSignature(fn));
        Here documentedOnly = new Here();
        assertThrows(UnsupportedMessageException.class, () -> LSP.getUncached(documentedOnly).getSignature(documentedOnly));
    }

    @Test
    void cachedDispatch() throws Exception {
        // Limit 2: the trace below expects two receiver classes to get cached entries before the
        // node goes megamorphic.
        LSPLibrary dispatched = LSP.createDispatched(2);
        assertEquals(NodeCost.UNINITIALIZED, dispatched.getCost());
        // Adopted by a throwaway root node; compare orphan below, which is never inserted.
        new RootNode() {
            {
                insert(dispatched);
            }
        };
        Fn fn = new Fn("inc");
        assertEquals("inc(x)", dispatched.getSignature(fn));
        assertEquals(NodeCost.MONOMORPHIC, dispatched.getCost());
        Object plain = new Object();
        assertThrows(UnsupportedMessageException.class, () -> dispatched.getDocumentation(plain));
        // Fn was already cached, so the second entry comes from the failed call with a plain
        // Object above.
        assertEquals("function inc", dispatched.getDocumentation(fn));
        assertEquals(NodeCost.POLYMORPHIC, dispatched.getCost());
        // Here is a third class, over the limit, so the node turns megamorphic; during the call
        // the encapsulating node is expected to be the dispatched node itself, and null again
        // afterwards.
        assertSame(dispatched, dispatched.getDocumentation(new Here()));
        assertNull(EncapsulatingNodeReference.getCurrent().get());
        assertEquals(NodeCost.MEGAMORPHIC, dispatched.getCost());
        assertEquals("function inc", dispatched.getDocumentation(fn));
        LSPLibrary orphan = LSP.createDispatched(1);
        // Limit 1 and never adopted: its first class, Fn, answers, but a second class is expected
        // to fail an assertion instead of going megamorphic.
        assertEquals("function inc", orphan.getDocumentation(fn));
        assertThrows(AssertionError.class, () -> orphan.getDocumentation(plain));
    }

    @Test
    void reflectiveSend() throws Exception {
        Fn fn = new Fn("inc");
        // Fn exports no ReflectionLibrary, so this is the default one, expected to route each
        // message to its own library's export.
        ReflectionLibrary reflection = LibraryFactory.resolve(ReflectionLibrary.class).getUncached(fn);
        assertEquals("function inc", reflection.send(fn, DOCUMENTATION));
        assertEquals("inc(x)", reflection.send(fn, SIGNATURE));
        // getDocumentation takes nothing besides the receiver, so one extra argument is rejected.
        assertThrows(IllegalArgumentException.class, () -> reflection.send(fn, DOCUMENTATION, 1));
    }

    @Test
    void reflectionProxy() throws Exception {
        Reflective reflective = new Reflective(SIGNATURE);
        // With no LSPLibrary export, the lookup is expected to wrap Reflective's ReflectionLibrary
        // export, and the answer comes from its send.
        assertEquals("reflected LSPLibrary.getSignature", LSP.getUncached(reflective).getSignature(reflective));
        assertThrows(UnsupportedMessageException.class, () -> LSP.getUncached(reflective).getDocumentation(reflective));
    }

    @Test
    void delegation() throws Exception {
        Wrapper wrapper = new Wrapper(new Fn("inc"));
        assertEquals("function inc", LSP.getUncached(wrapper).getDocumentation(wrapper));
        assertEquals("wrapper", LSP.getUncached(wrapper).getSignature(wrapper));
        // Repeated with cached libraries, since delegation has to hold for both kinds of lookup.
        assertEquals("function inc", LSP.create(wrapper).getDocumentation(wrapper));
        assertEquals("wrapper", LSP.create(wrapper).getSignature(wrapper));
    }

    @Test
    void assertions() throws Exception {
        Fn fn = new Fn("inc");
        LSPLibrary lib = LSP.create(fn);
        // Expects assertions enabled for LSPLibrary, so the cached library comes wrapped in
        // Asserts.
        assertInstanceOf(LSPLibrary.Asserts.class, lib);
        assertEquals("function inc", lib.getDocumentation(fn));
        Nil nil = new Nil();
        // Nil's export returns null documentation, which Asserts turns into an AssertionError.
        assertThrows(AssertionError.class, () -> LSP.getUncached(nil).getDocumentation(nil));
    }
}
