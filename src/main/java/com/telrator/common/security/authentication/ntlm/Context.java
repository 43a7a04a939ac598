/*
 * Shared base for native client and server contexts. It keeps the credential and a flag that lets
 * dispose() call the subclass's dispose(true) only once, until initialize() sets the flag again.
 */
package com.telrator.common.security.authentication.ntlm;

abstract class Context implements SSPIBase, IContext {
    protected Credential credential;

    /**
     * Starts true because subclass constructors perform the native setup right away.
     */
    protected boolean initialized=true;

    Context(Credential credential) {
        this.credential = credential;
    }

    protected abstract void dispose(boolean disposing) throws SSPIException;

    public void dispose() throws SSPIException {
        if(initialized) {
            dispose(true);
            initialized=false;
        }
    }
    public native byte[] getToken();

    public native boolean done();

    public native void hexDump(String label);
}
