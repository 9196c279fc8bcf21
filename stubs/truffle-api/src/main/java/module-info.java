// Stand-in for the Truffle API: only the types and members that org.graalvm.tools.api.lsp calls.
module org.graalvm.truffle {
    exports com.oracle.truffle.api;
    exports com.oracle.truffle.api.dsl;
    exports com.oracle.truffle.api.interop;
    exports com.oracle.truffle.api.library;
    exports com.oracle.truffle.api.nodes;
    exports com.oracle.truffle.api.utilities;
}
