/*
 * Java-only client credential for the ntlm_auth path. It stores only user, domain and password;
 * the package code and principal arguments are accepted but not kept.
 */
package com.telrator.common.security.authentication.ntlm;

public class WinbindClientCredential
    extends Credential
    implements IClientCredential {
  private String user; // client credential user = username
  private String domain; // client credential domain
  private String password; // client credential = password

  WinbindClientCredential(int packageName) {
    user = null;
    domain = null;
    password = null;
  }

  WinbindClientCredential(int packageName, String principal, String user, String domain,
      String password) {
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

  /**
   * Releasing only drops the references; the disposing argument is not consulted.
   */
  public void dispose(boolean disposing) {
    user = null;
    domain = null;
    password = null;
  }
}
