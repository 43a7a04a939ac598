/*
 * Integer codes handed to the native layer: package selectors, credential kinds, and context
 * attribute flags. The flags occupy distinct bits (1, 2, 4), so they can be combined with bitwise
 * OR.
 */
package com.telrator.common.security.authentication.ntlm;

interface SSPIBase {
    int NEGOTIATE = 0;
    int KERBEROS = 1;
    int NTLM = 2;
    int  CRED_TYPE_CLIENT = 0;
    int CRED_TYPE_SERVER = 1;
    public int	CONTEXT_ATTRIBUTE_NONE = 0x00000000;
    public int CONTEXT_ATTRIBUTE_DELEGATE = 0x00000001;
	public static final int        CONTEXT_ATTRIBUTE_IDENTIFY     	      = 0x00000002;
	public static final int        CONTEXT_ATTRIBUTE_MUTUAL               = 0x00000004;
}
