/*
 * Sets up one StandIn object for the class and stops its server after all tests. The tests connect
 * through DriverManager to localhost on standIn.port, with user and password in the URL and domain
 * and dataSource as query parameters. They also check which URLs the driver takes, how it parses
 * and percent-decodes them, and the property info it reports.
 */
package cs.jdbc.driver;

import static org.junit.Assert.*;

import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConnectTest {

    static StandIn standIn;

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn();
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.server.stop();
    }

    @Test
    public void connectPingClose() throws Exception {
        String url = "jdbc:telrator:dbapi/alice/secret@localhost:" + standIn.port + "?domain=composite&dataSource=ds";
        // DriverManager picks CompositeDriver for this URL, and the connection it returns is cast
        // to CompositeConnection.
        assertTrue(DriverManager.getDriver(url) instanceof CompositeDriver);
        CompositeConnection c = (CompositeConnection) DriverManager.getConnection(url);
        c.ping();
        // The 5 is a timeout in seconds. The same check must return false once the connection is
        // closed.
        assertTrue(c.isValid(5));
        assertEquals("8.0.0 stand-in", c.getChannel().getServerProductVersion());
        c.close();
        assertTrue(c.isClosed());
        assertFalse(c.isValid(5));
    }

    @Test
    public void wrongPasswordCarriesTheServersText() {
        try {
            DriverManager.getConnection("jdbc:telrator:dbapi/alice/wrong@localhost:" + standIn.port + "?domain=composite&dataSource=ds");
            fail();
        }
        catch (SQLException ex) {
            // The SQLException message must carry the server's login-failure text for the user.
            assertTrue(ex.getMessage(), ex.getMessage().contains("Login failed for user alice"));
        }
    }

    @Test
    public void urlRules() throws Exception {
        CompositeDriver driver = new CompositeDriver();
        // A URL with another prefix is refused. connect returns null for a URL it does not take,
        // so DriverManager can try other drivers.
        assertFalse(driver.acceptsURL("jdbc:compositesw:dbapi@localhost:9401?domain=d&dataSource=s"));
        assertNull(driver.connect("jdbc:other:dbapi@localhost:9401?domain=d&dataSource=s", new Properties()));
        try {
            // A URL without dataSource fails with error code 1902001, the same code
            // CompositeConnectionPoolDataSource uses when connect returns null.
            driver.connect("jdbc:telrator:dbapi/alice/secret@localhost:" + standIn.port + "?domain=composite", new Properties());
            fail();
        }
        catch (SQLException ex) {
            assertEquals(1902001, ex.getErrorCode());
        }
        DriverOptions options = new DriverOptions();
        // parseURL fills the DriverOptions. Here it gives user u, password p, host h, port 1234,
        // domain d, data source s and fetchRows 7.
        assertTrue(CompositeDriver.parseURL("jdbc:telrator:dbapi/u/p@h:1234?domain=d&dataSource=s&fetchRows=7", options));
        assertEquals("u/p/h/1234/d/s/7", options.getUser() + "/" + options.getPassword() + "/" + options.getHost() + "/"
            + options.getPort() + "/" + options.getDomain() + "/" + options.getDataSource() + "/" + options.getFetchRows());
        options = new DriverOptions();
        // Values are percent-decoded after the URL is split, so %40 in the password gives @
        // without moving the host part, %26 gives &, and %25 gives %.
        assertTrue(CompositeDriver.parseURL("jdbc:telrator:dbapi/u/p%40ss@h?domain=d%26x&dataSource=100%25", options));
        assertEquals("p@ss d&x 100%", options.getPassword() + " " + options.getDomain() + " " + options.getDataSource());
        DriverPropertyInfo[] info = driver.getPropertyInfo("jdbc:telrator:dbapi/u/p@h:1234?domain=d&dataSource=s", new Properties());
        // Six properties are reported, and the data source comes last.
        assertEquals(6, info.length);
        assertEquals("The data source", info[5].description);
    }
}
