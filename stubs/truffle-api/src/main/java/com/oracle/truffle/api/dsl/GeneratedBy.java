// Stand-in for the Truffle API.
package com.oracle.truffle.api.dsl;

public @interface GeneratedBy {
    Class<?> value();
}
