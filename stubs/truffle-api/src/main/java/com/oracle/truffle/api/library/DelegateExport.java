// Stand-in for the Truffle API: implemented by an export's library that forwards some messages
// to a delegate object, which the lookup then wraps with its factory's createDelegate.
package com.oracle.truffle.api.library;

public interface DelegateExport {
    Message[] getDelegatedMessages();

    Object readDelegate(Object receiver);

    Library getDelegateLibrary(Object delegate);
}
