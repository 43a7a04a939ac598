/*
 * Marker type for server-side credentials, native or winbind, with no members of its own.
 */
package com.telrator.common.security.authentication.ntlm;

public interface IServerCredential extends ICredential{

}
