// Stand-in for the Truffle API: a node that answers a library's messages for the receivers it accepts.
package com.oracle.truffle.api.library;

import com.oracle.truffle.api.nodes.Node;

public abstract class Library extends Node {
    public abstract boolean accepts(Object receiver);
}
