/*
 * Runs only if the local KDC has left its pid file under target/kdc, and points the JDK's Kerberos
 * at that KDC's krb5.conf. Each test gets a Kerberos token, from a keytab login or from a user
 * name and password through NegotiateScheme. It then logs the service in from its own keytab and
 * accepts the token to learn which user it names.
 */
package com.telrator.common.security.authentication.kerberos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import base64.org.apache.commons.codec.binary.Base64;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;

import org.apache.commons.httpclient.methods.GetMethod;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.Oid;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** Needs the local KDC of scripts/kdc.sh (target/kdc): realm TELRATOR.TEST, alice/secret, HTTP/localhost. */
public class KerberosTest {
    private static final String KDC = "target/kdc/";
    private static final String SPN = "HTTP@localhost";

    @BeforeClass
    public static void setUp() {
        // If Assume fails in @BeforeClass, every test is reported as skipped instead of failed.
        Assume.assumeTrue("scripts/kdc.sh start has not run", new File(KDC + "krb5kdc.pid").exists());
        // This is set before any login below, so every login uses this KDC's realm settings.
        System.setProperty("java.security.krb5.conf", KDC + "krb5.conf");
    }

    /**
     * These are Krb5LoginModule options for a login from a keytab that never prompts. storeKey
     * keeps the key in the Subject, which the accepting service needs. isInitiator is false only
     * for the service side.
     */
    private static Map keyTabLogin(String principal, String keyTab, boolean initiator) {
        Map options = new HashMap();
        options.put("useKeyTab", "true");
        options.put("keyTab", KDC + keyTab);
        options.put("principal", principal);
        options.put("storeKey", "true");
        options.put("doNotPrompt", "true");
        options.put("isInitiator", String.valueOf(initiator));
        return options;
    }

    /** The user that the service HTTP/localhost accepts the token of. */
    private static String accept(byte[] token) throws Exception {
        Subject service = new Subject();
        // The service logs in as HTTP/localhost from http.keytab, with a fresh Subject and empty
        // shared state.
        new Kerberos(service, new HashMap(), keyTabLogin("HTTP/localhost", "http.keytab", false)).login();
        GSSContext context = JGSSContextFactory.createServerContext(service, new Oid("1.3.6.1.5.5.2"));
        // The context must be established after this one call, so the token has to be complete in
        // a single round.
        context.acceptSecContext(token, 0, token.length);
        assertTrue(context.isEstablished());
        return context.getSrcName().toString();
    }

    private static String acceptHeader(String header) throws Exception {
        assertTrue(header, header.startsWith("Negotiate "));
        // Drops the 10 characters of "Negotiate " and decodes the rest with the MIME decoder,
        // which also accepts line breaks.
        return accept(Base64.decodeBase64(header.substring(10)));
    }

    @Test
    public void keyTabLoginTokenIsAccepted() throws Exception {
        Kerberos kerberos = new Kerberos(new Subject(), new HashMap(), keyTabLogin("alice", "alice.keytab", true));
        kerberos.login();
        // The service name form HTTP@localhost is the one the service's keytab principal
        // HTTP/localhost accepts.
        assertEquals("alice@TELRATOR.TEST", accept(kerberos.getJDBCToken(SPN)));
        kerberos.logout();
    }

    @Test
    public void negotiateHeaderForUserAndPassword() throws Exception {
        NegotiateScheme scheme = new NegotiateScheme();
        // A bare challenge with no token comes before authenticate, as in the first round of HTTP
        // Negotiate.
        scheme.processChallenge("Negotiate");
        // These credentials hold only a user name and password, so the login happens inside
        // authenticate.
        String header = scheme.authenticate(new NegotiateCredentials("alice", "secret", SPN), new GetMethod("http://localhost/"));
        assertEquals("alice@TELRATOR.TEST", acceptHeader(header));
        assertTrue(scheme.isComplete());
    }

    @Test
    public void negotiateHeaderPassesTheSubjectThrough() throws Exception {
        Kerberos kerberos = new Kerberos(new Subject(), new HashMap(), keyTabLogin("alice", "alice.keytab", true));
        kerberos.login();
        NegotiateScheme scheme = new NegotiateScheme();
        scheme.processChallenge("Negotiate");
        // These credentials pass in an already logged-in Subject, so no password is used.
        String header = scheme.authenticate(new NegotiateCredentials(kerberos.getSubject(), SPN), new GetMethod("http://localhost/"));
        assertEquals("alice@TELRATOR.TEST", acceptHeader(header));
    }
}
