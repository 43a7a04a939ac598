/*
 * Client context that also consumes the server's token through handshake().
 */
package com.telrator.common.security.authentication.ntlm;

public interface IClientContext extends IContext {
    public void handshake(byte[] token) throws SSPIException;
}
