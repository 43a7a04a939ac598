/*
 * Checked exception raised by native setup, handshake and disposal calls; the two-argument form
 * keeps the underlying cause.
 */
package com.telrator.common.security.authentication.ntlm;

public class SSPIException extends Exception {
    public SSPIException(String s) {
        super(s);
    }

    public SSPIException() {
        super();
    }

    public SSPIException(String s, Throwable ex) {
        super(s, ex);
    }
}
