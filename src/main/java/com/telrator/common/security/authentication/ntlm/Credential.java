/*
 * Empty base for native and winbind credentials, typed through SSPIBase and ICredential.
 */
package com.telrator.common.security.authentication.ntlm;

abstract class Credential implements SSPIBase, ICredential {

}
