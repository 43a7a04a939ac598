/*
 * Builds GSS-API security contexts for both ends of an exchange, for the mechanism named by oid.
 * Creation runs inside Subject.doAs, so the credentials held by the given JAAS Subject are the
 * ones used. Any exception thrown inside the action reaches the caller wrapped in
 * PrivilegedActionException.
 */
package com.telrator.common.security.authentication.kerberos;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class JGSSContextFactory {

    /**
     * Static method for creating GSSContext for client
     */
    public static GSSContext createClientContext(Subject subject, final String spn, final Oid oid) throws Exception {

        return (GSSContext) Subject.doAs(subject, new PrivilegedExceptionAction() {

            public Object run() throws Exception {
                GSSManager manager = GSSManager.getInstance();
                // The spn string is read as a host-based service name, in the standard
                // service@host form.
                GSSName serverName = manager.createName(spn,
                        GSSName.NT_HOSTBASED_SERVICE, oid);
                GSSContext context = manager.createContext(serverName, oid,
                        null, GSSContext.DEFAULT_LIFETIME);
                // Asks for the client credentials to be delegated to the server. This must be set
                // before the first initSecContext call to take effect.
                context.requestCredDeleg(true);
                return context;
            }
        });

    }

    /**
     * Static Method for creating GSSContext for server
     */
    public static GSSContext createServerContext(Subject subject, final Oid oid) throws Exception {
        return (GSSContext) Subject.doAs(subject, new PrivilegedExceptionAction() {

            public Object run() throws Exception {
                GSSManager manager = GSSManager.getInstance();
                // A null name selects the default acceptor identity, and ACCEPT_ONLY limits this
                // credential to accepting contexts.
                GSSCredential serverCreds = manager.createCredential((GSSName) null,
                        GSSCredential.DEFAULT_LIFETIME, oid, GSSCredential.ACCEPT_ONLY);

                return manager.createContext(serverCreds);
            }
        });
    }

}
