// Stand-in for the Truffle API.
package com.oracle.truffle.api.library;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

// Marks a library whose factory is generated beside it, as <library>Gen.
@Retention(RetentionPolicy.RUNTIME)
public @interface GenerateLibrary {
}
