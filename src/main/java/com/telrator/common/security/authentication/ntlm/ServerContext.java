/*
 * Native server context. The constructor sets it up from the credential, and accept() takes each
 * client token. The remaining native calls report the user name, groups and last error, or switch
 * impersonation on and off.
 */
package com.telrator.common.security.authentication.ntlm;

public class ServerContext extends Context implements IServerContext {

    public ServerContext(Credential credential) throws SSPIException {
        super(credential);
        initialize(credential);
    }

    private native void initialize(Credential credential) throws SSPIException;

    /**
     * Does nothing unless dispose() has run, since construction already performed the native
     * setup.
     */
    public void initialize() throws SSPIException {
        if(!initialized) {
            initialize(credential);
            initialized=true;
        }
    }

    protected native void dispose(boolean disposing) throws SSPIException;

    public native void revertImpersonation();

    public native void impersonateClient();

    public native void accept(byte[] token) throws SSPIException;

    public native String getUserName();

    public native String[] getGroups(String user) throws SSPIException;

    /**
     * This returns the last error in a context.
     */
    public native String getLastError();

    long ptr = 0; // private C/C++ resource
}
