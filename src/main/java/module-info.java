/**
 * Exports the LSP API package; modules reading it also read Truffle and the SDK.
 */
module org.graalvm.tools.api.lsp {
    requires jdk.unsupported;
    requires transitive org.graalvm.sdk;
    requires transitive org.graalvm.truffle;
    exports org.graalvm.tools.api.lsp;
}
