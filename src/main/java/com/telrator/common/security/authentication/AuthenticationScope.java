/*
 * Lists authentication scopes, and MONITOR is the only value declared.
 */
package com.telrator.common.security.authentication;

public enum AuthenticationScope {
    MONITOR,
}
