/*
 * Lets Commons HttpClient answer a Negotiate challenge with one SPNEGO token. processChallenge
 * records the token text after the scheme name and moves a small state machine. authenticate then
 * builds a token according to the credential type: a passed-through Subject used directly with
 * JGSS, a single sign-on login from the credentials' options, or a username and password login
 * configured from NewConfig. The token is Base64-encoded and returned as "Negotiate <token>". Once
 * the state is COMPLETED, later authenticate calls skip token creation, and any failure moves the
 * state to FAILED.
 */
package com.telrator.common.security.authentication.kerberos;

import base64.org.apache.commons.codec.binary.Base64;
import com.telrator.common.config.NewConfig;
import com.telrator.common.logging.Logger;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.auth.AuthChallengeParser;
import org.apache.commons.httpclient.auth.AuthScheme;
import org.apache.commons.httpclient.auth.AuthenticationException;
import org.apache.commons.httpclient.auth.InvalidCredentialsException;
import org.apache.commons.httpclient.auth.MalformedChallengeException;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.Oid;

import sun.security.util.HexDumpEncoder;

public class NegotiateScheme
        implements AuthScheme {
    private static final Logger logger = Logger.getLogger(NegotiateScheme.class);

    /**
     * Held in a field so the anonymous action in authenticate can reach it.
     */
    private GSSContext context = null;
    /**
     * Starts empty; the passthrough branch replaces it with the credentials' subject when one is
     * given, and the replacement persists for later calls.
     */
    private Subject subject = new Subject();

    /**
     * Token text after the scheme name, or "" when the challenge has none; exposed through getID.
     */
    private String challenge = null;

    private static final int UNINITIATED = 0;
    private static final int INITIATED = 1;
    private static final int PROCESSING = 2;
    private static final int COMPLETED = 3;
    /**
     * FAILED is the largest int so it cannot clash with the ordered states above.
     */
    private static final int FAILED = Integer.MAX_VALUE;

    /**
     * Authentication process state
     */
    private int state = UNINITIATED;

    public NegotiateScheme() {
    }

    public void processChallenge(final String challenge) throws MalformedChallengeException {
        String s = AuthChallengeParser.extractScheme(challenge);
        if (!s.equalsIgnoreCase(getSchemeName())) {
            throw new MalformedChallengeException("Invalid Negotiate challenge: " + challenge);
        }
        // "Negotiate abc==" stores "abc==" and sets PROCESSING; a bare "Negotiate" sets INITIATED
        // the first time and FAILED on any later bare challenge.
        int i = challenge.indexOf(' ');
        if (i != -1) {
            s = challenge.substring(i, challenge.length());
            this.challenge = s.trim();
            state = PROCESSING;
        } else {
            this.challenge = "";
            if (state == UNINITIATED) {
                state = INITIATED;
            } else {
                state = FAILED;
            }
        }
    }

    public boolean isComplete() {
        // FAILED also counts as complete, so HttpClient stops retrying this scheme.
        return state == COMPLETED || state == FAILED;
    }


    public String getSchemeName() {
        return "Negotiate";
    }

    public String getRealm() {
        return null;
    }

    public String getID() {
        return challenge;
    }

    public String getParameter(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Parameter name may not be null");
        }
        return null;
    }

    public boolean isConnectionBased() {
        return false;
    }

    public String authenticate(
            Credentials credentials, String method, String uri)
            throws AuthenticationException {
        // Only the HttpMethod overload builds a token.
        throw new AuthenticationException("Not implemented");
    }

    public String authenticate(Credentials credentials, HttpMethod method) throws AuthenticationException {
        // A challenge must have been processed before a token is built.
        if (state == UNINITIATED) {
            throw new IllegalStateException(
                    "Negotiate authentication process has not been initiated");
        }

        NegotiateCredentials ncredentials = null;
        String response;

        try {
            ncredentials = (NegotiateCredentials) credentials;
            response = null;
        } catch (ClassCastException e) {
            // Credentials of any other type are rejected with their class name.
            throw new InvalidCredentialsException(
                    "Credentials cannot be used for Negotiate authentication: "
                            + credentials.getClass().getName());
        }
        try {
            // A scheme already COMPLETED makes no new token and leaves response null.
            if (state != COMPLETED) {
                Kerberos kerberos = null;
                byte[] outputToken = null;

                if (ncredentials.getType() == NegotiateCredentials.TYPE_PASSTHROUGH) {
                    //use the subject carried by the credentials
                    if (ncredentials.getSubject() != null) {
                        subject = ncredentials.getSubject();
                    }
                    // SPNEGO context for the SPN; the first token is made from empty input inside
                    // doAs so JGSS uses the subject's tickets.
                    context = JGSSContextFactory.createClientContext(subject, ncredentials.getSpn(), new Oid("1.3.6.1.5.5.2"));
                    outputToken = (byte[]) Subject.doAs(subject, new PrivilegedExceptionAction() {
                        public Object run() throws Exception {
                            return context.initSecContext(new byte[0], 0, 0);
                        }
                    });
                } else if (ncredentials.getType() == NegotiateCredentials.TYPE_SSO) {
                    //try single signon
                    kerberos = new Kerberos(subject, ncredentials.getSharedStat(), ncredentials.getOptions());

                } else {
                    //user name and password passed
                    KerberosOptions options = new KerberosOptions();
                    // Debug and krb5.conf come from server configuration and are set as JVM-wide
                    // system properties before the login module is built.
                    options.setDebug((Boolean) NewConfig.getValue("/server/config/security/authentication/kerberos/Debug"));

                    System.setProperty("sun.security.krb5.debug", String.valueOf(options
                            .isDebug()));
                    String krb5Conf = (String) NewConfig.getValue("/server/config/security/authentication/kerberos/Krb5Conf");
                    if (krb5Conf != null && krb5Conf.length() > 0) {
                        System.setProperty("java.security.krb5.conf", krb5Conf);
                    }

                    options.setUseFirstPass(true);
                    options.setUserName(ncredentials.getUserName());
                    // Username and password go into KerberosOptions, whose shared state and
                    // options feed the login module set up by Kerberos.
                    options.setPassword(ncredentials.getPassword());

                    kerberos = new Kerberos(subject, options.getSharedState(), options
                            .getOptions());
                }

                if (kerberos != null) {
                    // getToken picks the native or JGSS path from the options and logs in if
                    // needed.
                    outputToken = kerberos.getToken(ncredentials.getSpn());
                }


                if (logger.isDebug()) {

                    // Dumps the token in hex at info level, only when debug logging is on.
                    HexDumpEncoder encoder = new HexDumpEncoder();
                    String encodedOutputToken = encoder.encodeBuffer(outputToken);
                    logger.info("Created InitSecContextToken1:" + encodedOutputToken);
                }


                // One token finishes the exchange, so isComplete reports true from here on.
                state = COMPLETED;

                response = Base64.encodeBase64String(outputToken);
            }
        } catch (Exception e) {
            // Any failure marks the scheme FAILED and reports the exception's message, or its
            // cause's when the top message is null.
            state = FAILED;

            String message = e.getMessage();
            if (message == null && e.getCause() != null) {
                message = e.getCause().getMessage();
            }
            throw new AuthenticationException(message);
        }
        return "Negotiate" + " " + response;
    }
}
