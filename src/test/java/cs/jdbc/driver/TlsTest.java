/*
 * Tests encrypted connections to a server started with a truststore option. The client's trust
 * source is the JVM-wide javax.net.ssl.trustStore property, which connect sets before each
 * connection, and stop clears. Each test picks either the store that trusts the server or the
 * JDK's default CA store, and some tests turn on certificate or host-name checks.
 */
package cs.jdbc.driver;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TlsTest {

    static StandIn standIn;
    static final String TRUST = "target/standin-trust.p12";
    static final String OTHER = System.getProperty("java.home") + "/lib/security/cacerts"; // the JDK's own CAs

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn("--truststore", TRUST);
        // This password is set once for the whole class and applies to whichever store connect
        // selects.
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.server.stop();
        System.clearProperty("javax.net.ssl.trustStore");
    }

    static java.sql.Connection connect(String host, String trustStore, String options) throws SQLException {
        // The property is set just before the connection opens, because the driver reads the trust
        // store from the JVM settings.
        System.setProperty("javax.net.ssl.trustStore", trustStore);
        return java.sql.DriverManager.getConnection("jdbc:telrator:dbapi/alice/secret@" + host + ":" + standIn.port
            + "?domain=composite&dataSource=ds&encrypt=true&" + options);
    }

    @Test
    public void queryOverTlsWithTheServersCertificateTrusted() throws Exception {
        java.sql.Connection c = connect("localhost", TRUST, "validateRemoteCert=true&validateRemoteHostname=true");
        ResultSet rs = c.createStatement().executeQuery("SELECT 41 + 1");
        assertTrue(rs.next());
        assertEquals(42, rs.getInt(1));
        c.close();
    }

    @Test(expected = SQLException.class)
    public void trustStoreWithoutTheCertificateIsRefused() throws Exception {
        // OTHER does not hold the server's certificate, so certificate validation must refuse the
        // connection.
        connect("localhost", OTHER, "validateRemoteCert=true").close();
    }

    @Test
    public void hostNameThatTheCertificateDoesNotNameIsRefused() throws Exception {
        try {
            // The machine's own host name is used here, which the certificate does not name. The
            // failure arrives as a RuntimeException whose cause holds the message.
            connect(InetAddress.getLocalHost().getHostName(), TRUST, "validateRemoteHostname=true").close();
            fail();
        }
        catch (RuntimeException ex) {
            assertTrue(ex.getCause().getMessage(), ex.getCause().getMessage().contains("does not name the host"));
        }
    }
}
