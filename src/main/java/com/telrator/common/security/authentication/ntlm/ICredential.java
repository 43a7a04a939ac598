/*
 * Base type of every credential; each one is released through dispose(boolean), which may throw
 * SSPIException.
 */
package com.telrator.common.security.authentication.ntlm;

public interface ICredential extends SSPIBase{
    void dispose(boolean disposing) throws SSPIException;

}
