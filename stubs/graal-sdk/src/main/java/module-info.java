// Stand-in for the GraalVM SDK: the module that org.graalvm.tools.api.lsp requires; nothing in it is called.
module org.graalvm.sdk {
}
