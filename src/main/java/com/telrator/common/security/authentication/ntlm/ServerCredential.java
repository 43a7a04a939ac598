/*
 * Server credential whose native setup runs in the constructor for the given package code; a
 * failure there surfaces as SSPIException.
 */
package com.telrator.common.security.authentication.ntlm;

public class ServerCredential extends Credential implements IServerCredential {

    public ServerCredential(int packageName) throws SSPIException {
        initialize(packageName);
    }

    public native void initialize(int packageName) throws SSPIException;

    public native void dispose(boolean disposing) throws SSPIException;

    long ptr = 0; // private C/C++ resource
}
