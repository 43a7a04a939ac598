/*
 * Client side of a handshake backed by native code. The constructor sets up the native context at
 * once. initialize() repeats that setup, with the stored credential, principal and flags, only
 * after dispose() has cleared the inherited initialized flag.
 */
package com.telrator.common.security.authentication.ntlm;

class ClientContext extends Context implements IClientContext {
    private String servicePrincipal;
    private int contextAttributeFlags;

    ClientContext(Credential credential, String servicePrincipal, int contextAttributeFlags) throws SSPIException {
        super(credential);
        // Runs before the fields below are assigned, so the native call gets its inputs only
        // through these arguments.
        initialize(credential, servicePrincipal, contextAttributeFlags);
        this.credential = credential;
        this.servicePrincipal = servicePrincipal;
        this.contextAttributeFlags = contextAttributeFlags;
    }

    public void initialize() throws SSPIException {
        if (!initialized) {
            initialize(credential, servicePrincipal, contextAttributeFlags);
            initialized = true;
        }
    }


    private native void initialize(Credential credential, String servicePrincipal, int contextAttributeFlags)
			throws SSPIException;

	protected native void dispose(boolean disposing) throws SSPIException;

	public native void handshake(byte[] token) throws SSPIException;

	long ptr = 0;
}
