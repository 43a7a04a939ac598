package com.telrator.common.security.authentication.ntlm;

public interface IServerContext extends IContext {
    public void revertImpersonation();

    public void impersonateClient();

    public void accept(byte[] token) throws SSPIException;

    public String getUserName();

    /**
     * This returns the last error in a context.
     */
    public String getLastError();
}
