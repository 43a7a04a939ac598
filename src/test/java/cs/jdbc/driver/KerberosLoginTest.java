/*
 * Tests the Kerberos login of the driver against a StandIn server that holds a service keytab.
 * Both keytabs come from the KDC directory under target. Any test that calls login is skipped when
 * the KDC's pid file is absent. login connects with the client's own keytab, without a ticket
 * cache or ticket renewal, and stops the server in a finally block.
 */
package cs.jdbc.driver;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.sql.SQLException;

import org.junit.Test;

/** Needs the KDC of scripts/kdc.sh. */
public class KerberosLoginTest {

    static final String KDC = "target/kdc/";

    static void login(String serviceKeytab, String servicePrincipal) throws Exception {
        // assumeTrue marks the test as skipped rather than failed when no KDC is running.
        assumeTrue(new File(KDC + "krb5kdc.pid").exists());
        StandIn standIn = new StandIn("--keytab", KDC + serviceKeytab, "--principal", servicePrincipal);
        try {
            java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:telrator:dbapi@localhost:" + standIn.port
                + "?domain=composite&dataSource=ds&authenticationMethod=kerberos&kerberos.spn=HTTP@localhost"
                + "&kerberos.useKeyTab=true&kerberos.keyTab=" + KDC + "alice.keytab&kerberos.principal=alice"
                + "&kerberos.useTicketCache=false&kerberos.renewTGT=false");
            assertTrue(c.createStatement().executeQuery("SELECT 1").next());
            c.close();
        }
        finally {
            standIn.server.stop();
        }
    }

    @Test
    public void defaultServicePrincipalNamesTheDefaultPort() throws Exception {
        DriverOptions options = new DriverOptions();
        options.setHost("localhost");
        // With only the host set, the derived service principal name ends in :9401.
        assertTrue(options.getKerberosProperties().getProperty("spn").endsWith(":9401"));
    }

    @Test
    public void driverLogsInWithAKerberosTicket() throws Exception {
        login("http.keytab", "HTTP/localhost");
    }

    @Test
    public void tokenTheServiceCannotAcceptIsRefused() throws Exception {
        try {
            // The server is given the client's own key instead of the HTTP service key. It cannot
            // accept a token made for HTTP@localhost, so the login fails.
            login("alice.keytab", "alice");
            fail();
        }
        catch (SQLException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("Login failed"));
        }
    }
}
