// A tiny language tells a language server what its functions are: documentation on hover, signature help.
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import org.graalvm.tools.api.lsp.LSPLibrary;

/**
 * Function values are the receivers here. FunctionLibrary is the export that answers the hover and
 * signature messages for them. main registers that export, prints both answers for two functions,
 * and then shows that a plain object gets an exception instead.
 */
public class Hover {
    record Function(String name, String parameters, String doc) {
    }

    /**
     * Serves only Function receivers; the casts in both methods below depend on accepts having
     * matched the receiver first.
     */
    static final class FunctionLibrary extends LSPLibrary {
        public boolean accepts(Object receiver) {
            return receiver instanceof Function;
        }

        public Object getDocumentation(Object receiver) {
            return ((Function) receiver).doc();
        }

        public Object getSignature(Object receiver) {
            // For max the signature is "max(a, b)", so the loop prints "max(a, b): The larger of a
            // and b.".
            return ((Function) receiver).name() + "(" + ((Function) receiver).parameters() + ")";
        }
    }

    public static void main(String[] args) throws Exception {
        // Registering under Function's class before any lookup lets the factory find this export;
        // cached and uncached requests each get a new FunctionLibrary.
        LibraryExport.register(Function.class, new LibraryExport<LSPLibrary>(LSPLibrary.class, Function.class, false, false, 0) {
            protected LSPLibrary createUncached(Object receiver) {
                return new FunctionLibrary();
            }

            protected LSPLibrary createCached(Object receiver) {
                return new FunctionLibrary();
            }
        });
        LibraryFactory<LSPLibrary> lsp = LibraryFactory.resolve(LSPLibrary.class);
        for (Function f : new Function[]{new Function("max", "a, b", "The larger of a and b."), new Function("len", "s", "The length of s.")}) {
            // Looked up uncached for each receiver, so nothing has to be inserted into a node tree
            // first.
            LSPLibrary library = lsp.getUncached(f);
            System.out.println(library.getSignature(f) + ": " + library.getDocumentation(f));
        }
        // Object has no export, so the library found for it keeps LSPLibrary's default
        // getDocumentation, which throws UnsupportedMessageException.
        Object plain = new Object();
        try {
            lsp.getUncached(plain).getDocumentation(plain);
        } catch (UnsupportedMessageException e) {
            System.out.println("A plain object has no documentation.");
        }
    }
}
