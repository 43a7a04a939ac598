/*
 * Client credential set up by native code for a package code from SSPIBase. The five-argument form
 * also keeps user, domain and password for the getters. The one-argument form leaves them null.
 */
package com.telrator.common.security.authentication.ntlm;

class ClientCredential extends Credential implements IClientCredential {
    private String user; // client credential user = username
    private String domain; // client credential domain
    private String password; // client credential = password

    /**
     * Only the package code is passed, so getUser, getDomain and getPassword return null
     * afterwards.
     */
    ClientCredential(int packageName) throws SSPIException {
        initialize(packageName);
    }

    ClientCredential(int packageName, String principal, String user,
            String domain, String password) throws SSPIException {
        // Native setup runs first; if it throws, the constructor never completes and the fields
        // below are not assigned.
        initialize(packageName, principal, user, domain, password);
        this.user = user;
        this.domain = domain;
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    public String getDomain() {
        return domain;
    }

    public String getPassword() {
        return password;
    }

    public native void initialize(int packageName) throws SSPIException;

    public native void initialize(int packageName, String principal,
            String user, String domain, String password) throws SSPIException;

    public native void dispose(boolean disposing);

    long ptr = 0; // private C/C++ resource
}
