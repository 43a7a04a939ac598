/*
 * Gets Kerberos initial tokens by one of two paths chosen by the "native" option. In native mode
 * it uses NTLM's Kerberos client context and does no JAAS login. Otherwise it loads the JDK
 * vendor's Krb5LoginModule, logs into a Subject on demand, and makes a SPNEGO token through JGSS
 * under Subject.doAs. The options map given to the constructor is read again at token time for the
 * native flag and a fallback SPN.
 */
package com.telrator.common.security.authentication.kerberos;

import com.telrator.common.security.authentication.ntlm.IClientContext;
import com.telrator.common.security.authentication.ntlm.NTLM;

import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.Oid;

public class Kerberos {
    /**
     * The class name is picked by isSUNJDK and loaded by reflection in the constructor.
     */
    private static final String sunLoginModule = "com.sun.security.auth.module.Krb5LoginModule";
    private static final String ibmLoginModule = "com.ibm.security.auth.module.Krb5LoginModule";
    private LoginModule krb5Module = null;
    private Subject subject = null;
    /**
     * Kept after construction so getTokenInternal can read "spn" and "native".
     */
    private java.util.Map options = null;

    /**
     * Set only after login and commit succeed and cleared by logout; it gates getSubject and the
     * on-demand login in getTokenInternal.
     */
    private boolean loginSuccessed = false;

    public Kerberos(Subject subject, KerberosOptions kerberosOptions) throws Exception {

        this(subject, kerberosOptions.getSharedState(), kerberosOptions.getOptions());
    }

    public Kerberos(Subject subject, java.util.Map sharedState, Map options) throws Exception {
        this.options = options;

        // In native mode no login module or subject is set up, so only getToken and getJDBCToken
        // go through the native path.
        boolean useSSPI = useSSPI(options);

        if (!useSSPI) {
            // Debug settings are JVM-wide system properties, so they affect all Kerberos use in
            // the process.
            String debug = (String) options.get("debug");
            if ("true".equalsIgnoreCase(debug)) {
                if (isSUNJDK()) {
                    System.setProperty("sun.security.krb5.debug", "true");
                } else {
                    System.setProperty("com.ibm.security.jgss.debug", "all");
                    System.setProperty("com.ibm.security.krb5.Krb5Debug", "all");
                }
            }

            String krb5Conf = (String) options.get("krb5.conf");
            if (krb5Conf != null) {
                // The krb5.conf path is also set process-wide.
                System.setProperty("java.security.krb5.conf", krb5Conf);
            }


            String loginModule = null;
            if (isSUNJDK()) {
                loginModule = sunLoginModule;
            } else {
                loginModule = ibmLoginModule;
            }

            // Reflection lets the same code run on either vendor's JDK; a missing class or
            // instantiation failure propagates from the constructor.
            krb5Module = (LoginModule) Class.forName(loginModule).newInstance();

            // A fresh Subject is created when none is given, so commit has somewhere to place
            // principals and credentials.
            if (subject == null) {
                subject = new Subject();
            }

            this.subject = subject;
            // No callback handler is passed, so the module can only take credentials from
            // sharedState and options.
            krb5Module.initialize(subject, null, sharedState, options);
        }
    }

    /**
     * login() authenticates and commit() places the principal and ticket into the subject; on
     * failure abort() clears the module's state before the exception is rethrown.
     */
    public void login() throws LoginException {
        try {
            krb5Module.login();
            krb5Module.commit();
            loginSuccessed = true;
        } catch (LoginException e) {
            krb5Module.abort();
            throw e;
        }

    }

    public void logout() throws LoginException {
        krb5Module.logout();
        loginSuccessed = false;
    }

    /**
     * Returns null until a login has succeeded.
     */
    public Subject getSubject() {
        if (!loginSuccessed) {
            return null;
        }
        return subject;
    }

    /**
     * True when any principal in the subject is a KerberosPrincipal; a null subject gives false.
     */
    public static boolean containKerberosPrincipal(Subject subject) {

        if (subject == null) {
            return false;
        }
        Set<Principal> principals = subject.getPrincipals();
        for (Iterator iter = principals.iterator(); iter.hasNext(); ) {
            Principal p = (Principal) iter.next();
            if (p instanceof KerberosPrincipal) {
                return true;
            }
        }

        return false;
    }

    public byte[] getToken(String spn) throws Exception {
        return getTokenInternal(spn, false);
    }

    /**
     * Differs from getToken only in calling NTLM.initForJDBC instead of NTLM.init on the native
     * path.
     */
    public byte[] getJDBCToken(String spn) throws Exception {
        return getTokenInternal(spn, true);
    }

    private byte[] getTokenInternal(String spn, boolean isJDBC) throws Exception {
        // A null SPN falls back to the "spn" option; if both are null, an Exception is thrown.
        if (spn == null) {
            spn = (String) options.get("spn");
        }

        if (spn == null) {
            throw new Exception("SPN cannot be null");
        }

        boolean useSSPI = useSSPI(options);

        // Empty input, because this makes the first token of the exchange with no server token
        // yet.
        final byte[] inputToken = new byte[0];

        if (useSSPI) {
            try {
                if (isJDBC) {
                    NTLM.initForJDBC();
                } else {
                    NTLM.init();
                }
                IClientContext clientContext = NTLM.createKerberosClientContext(spn);
                return clientContext.getToken();
            } catch (Exception e) {
                // Any native failure is rewrapped with a hint about the SPN, keeping the original
                // as the cause.
                throw new Exception("Please check your spn to make sure it is correct.", e);
            }

        } else {
            if (!loginSuccessed) {
                login();
            }

            // OID 1.3.6.1.5.5.2 selects the SPNEGO mechanism.
            final GSSContext context = JGSSContextFactory.createClientContext(subject, spn,
                    new org.ietf.jgss.Oid("1.3.6.1.5.5.2"));

            // doAs lets JGSS find the tickets stored in the subject; the context is disposed after
            // one token, so only the first leg is produced.
            return (byte[]) Subject.doAs(subject, new PrivilegedExceptionAction() {

                @Override
                public Object run() throws Exception {
                    try {
                        return context.initSecContext(inputToken, 0, inputToken.length);
                    } finally {
                        context.dispose();
                    }
                }
            });
        }

    }

    private boolean useSSPI(Map options) {
        String sspi = (String) options.get("native");
        if (sspi != null) {
            // Boolean.parseBoolean makes only "true", in any case, enable native mode.
            return Boolean.parseBoolean(sspi);
        } else {
            return false;
        }
    }

    /**
     * Returns null when the SPN matches, else a message. SSPI expects "HTTP/myhost@REALM" and JGSS
     * expects "HTTP@myhost"; each part may be empty, and a null spn throws NullPointerException.
     */
    public static String validateSPNFormat(String spn, boolean sspi) {
        String errorMessage = null;
        if (sspi) {
            Pattern sspiPattern = Pattern.compile("(\\S*)/(\\S*)@(\\S*)");

            if (!sspiPattern.matcher(spn).matches()) {
                errorMessage = "Incorrect spn format for SSPI based kerberos, It should be \"ServiceName/Full_HostName@Realm\".";
            }
        } else {
            Pattern jgssPattern = Pattern.compile("(\\S*)@(\\S*)");

            if (!jgssPattern.matcher(spn).matches()) {
                errorMessage = "Incorrect spn format for JGSS based kerberos, It should be \"ServiceName@Full_HostName\".";
            }
        }

        return errorMessage;
    }

    public static boolean isSUNJDK() {
        String vendor = System.getProperty("java.vendor");
        // Any vendor not starting with "IBM", including a missing property, is treated as a Sun
        // JDK.
        if (vendor != null && vendor.startsWith("IBM")) {
            return false;
        }
        return true;
    }

}
