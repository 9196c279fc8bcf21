// Stand-in for the Truffle API: the top of a node tree.
package com.oracle.truffle.api.nodes;

/**
 * No abstract execute, unlike Truffle's RootNode, so an empty subclass compiles.
 */
public abstract class RootNode extends Node {
}
