/*
 * Lifecycle and token access common to native and winbind contexts, so callers of the NTLM factory
 * can drive either without knowing which.
 */
package com.telrator.common.security.authentication.ntlm;

public interface IContext {
    public void initialize() throws SSPIException;

    public void dispose() throws SSPIException;

    public boolean done();

    public byte[] getToken();

    public void hexDump(String label);
}
