/*
 * Wraps a GSS-API credential and passes every query and add call to it unchanged, so the wrapper
 * can go wherever an org.ietf.jgss.GSSCredential is expected. Disposal is the one behaviour that
 * differs. dispose only sets a flag and does not pass the call on, so the wrapped credential is
 * never released through this wrapper and the forwarding methods keep working afterwards.
 */
package com.telrator.common.security.authentication.kerberos;

public class GSSCredentialWrapper implements org.ietf.jgss.GSSCredential {
    private org.ietf.jgss.GSSCredential gssCredential = null;
    private boolean disposed = false;

    /**
     * The credential is stored as given. If it is null, every forwarding method throws
     * NullPointerException.
     */
    public GSSCredentialWrapper(org.ietf.jgss.GSSCredential credential) {
        this.gssCredential = credential;
    }

    public void dispose() throws org.ietf.jgss.GSSException {
        disposed = true;
    }

    public org.ietf.jgss.GSSName getName() throws org.ietf.jgss.GSSException {
        return gssCredential.getName();
    }

    public org.ietf.jgss.GSSName getName(org.ietf.jgss.Oid mechanism) throws org.ietf.jgss.GSSException {
        return gssCredential.getName(mechanism);
    }

    public int getRemainingLifetime() throws org.ietf.jgss.GSSException {
        return gssCredential.getRemainingLifetime();
    }

    public int getRemainingInitLifetime(org.ietf.jgss.Oid mechanism) throws org.ietf.jgss.GSSException {
        return gssCredential.getRemainingInitLifetime(mechanism);
    }

    public int getRemainingAcceptLifetime(org.ietf.jgss.Oid mechanism) throws org.ietf.jgss.GSSException {
        return gssCredential.getRemainingAcceptLifetime(mechanism);
    }

    public int getUsage() throws org.ietf.jgss.GSSException {
        return gssCredential.getUsage();
    }

    public int getUsage(org.ietf.jgss.Oid mech) throws org.ietf.jgss.GSSException {
        return gssCredential.getUsage(mech);
    }

    public org.ietf.jgss.Oid[] getMechs() throws org.ietf.jgss.GSSException {
        return gssCredential.getMechs();
    }

    public void add(org.ietf.jgss.GSSName name, int initLifetime, int acceptLifetime, org.ietf.jgss.Oid mech,
                    int usage) throws org.ietf.jgss.GSSException {

        gssCredential.add(name, initLifetime, acceptLifetime, mech, usage);
    }

}
