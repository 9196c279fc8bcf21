// Stand-in for the Truffle API.
package com.oracle.truffle.api.nodes;

public @interface ExplodeLoop {
}
