/*
 * Credential exposing user, domain and password; the shown implementations leave them null when
 * built without a user.
 */
package com.telrator.common.security.authentication.ntlm;

public interface IClientCredential extends ICredential {
    String getUser();

    String getDomain();

    String getPassword();
}
