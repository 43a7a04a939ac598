/*
 * Server credential for the ntlm_auth path; both construction and dispose do nothing.
 */
package com.telrator.common.security.authentication.ntlm;

public class WinbindServerCredential extends Credential implements IServerCredential {

    WinbindServerCredential(int packageName) {
    }

    public void dispose(boolean disposing) {
    }
}
