/*
 * Tests a driver connection's lifetime against StandIn servers that each test starts: a closed
 * connection, a server that stops, reconnecting, failover to a cluster member, a pushed cluster
 * list, and a pooled handle. Each test puts the servers it starts into first and second, and
 * stopServers stops them after the test even when an assertion fails. The driver learns of a
 * dropped server or a new cluster list asynchronously, so several checks poll with short sleeps
 * instead of asserting at once.
 */
package cs.jdbc.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

import org.junit.After;
import org.junit.Test;

import standin.StandInServer;

public class ConnectionLifeTest {

    /**
     * JUnit makes a new instance for each test, so both fields start null in every test, and
     * stopServers skips a null field.
     */
    private StandIn first, second;

    @After
    public void stopServers() throws Exception {
        if (first != null) first.server.stop();
        if (second != null) second.server.stop();
    }

    /**
     * Used only to prove that a connection still carries queries; it gives 1 whenever the round
     * trip succeeds.
     */
    private static int selectOne(java.sql.Connection conn) throws SQLException {
        ResultSet rs = conn.createStatement().executeQuery("SELECT 1");
        rs.next();
        return rs.getInt(1);
    }

    // Waits until the connection has seen its server go: its next call that needs the channel fails.
    private static SQLException failure(java.sql.Connection conn) throws Exception {
        // The sleep is in the update clause, so the first probe runs at once. The loop gives up
        // after 100 probes, about 5 s.
        for (int i = 0; i < 100; i++, Thread.sleep(50)) {
            try { conn.getMetaData().getDatabaseProductVersion(); }
            catch (SQLException e) { return e; }
        }
        throw new AssertionError("the connection did not notice its server stop");
    }

    @Test
    public void closedConnectionFailsAndReconnectsOnError() throws Exception {
        first = new StandIn();
        // Passing an empty option string connects with only the base URL that StandIn builds.
        java.sql.Connection closed = first.connect("");
        closed.close();
        try {
            closed.createStatement();
            fail();
        } catch (SQLException e) {
            // Any call on a connection closed by the application must fail, and its message must
            // say how it was closed.
            assertTrue(e.getMessage(), e.getMessage().contains("closed via Connection.close()"));
        }

        java.sql.Connection dropped = first.connect("");
        // Only this connection has enableReconnectOnError; dropped has no such option and must
        // stay dead.
        java.sql.Connection reconnecting = first.connect("&enableReconnectOnError=true");
        first.server.stop();
        // A connection without reconnect reports the cause of the close once it notices that the
        // server is gone.
        assertTrue(failure(dropped).getMessage().contains("Cause of Close"));
        // The new server uses the same port and the same user entry, so the reconnecting
        // connection finds it at the old address.
        StandInServer again = StandInServer.start(first.port, "alice:secret");
        try { selectOne(reconnecting); } // may fail if it has not seen the drop yet
        catch (SQLException e) { }
        // The second query must succeed, whether or not the first one did.
        assertEquals(1, selectOne(reconnecting));
        reconnecting.close();
        // again is a local variable and not one of the fields, so stopServers would miss it; it is
        // stopped here.
        again.stop();
    }

    @Test
    public void failoverToTheNextClusterServer() throws Exception {
        second = new StandIn();
        // first advertises second's port as its cluster member in its init reply.
        first = new StandIn("--cluster", "localhost:" + second.port);
        first.connect("").close(); // init lists the cluster, kept under the first's host:port
        // With first stopped, the next connect to first's port can only succeed through the
        // cluster list cached at the step above.
        first.server.stop();
        // enableFailover lets the driver try the cached cluster servers when the address in the
        // URL refuses the connection.
        java.sql.Connection conn = first.connect("&enableFailover=true");
        assertEquals(1, selectOne(conn));
        conn.close();
    }

    @Test
    public void refreshReplacesTheClusterList() throws Exception {
        // The initial list has one entry, which is why the wait loop below tests for a length of
        // 1.
        first = new StandIn("--cluster", "localhost:1");
        java.sql.Connection conn = first.connect("");
        // The server pushes the new list unasked while the connection is idle.
        first.server.sendClusterRefresh("localhost:2", "localhost:3");
        String key = "localhost:" + first.port;
        // The cache is keyed by the host:port in the URL. The loop polls up to 100 times, 50 ms
        // apart, until the single-entry list has been replaced.
        for (int i = 0; i < 100 && ClusterCache.getInstance().get(key).length == 1; i++)
            Thread.sleep(50);
        // The pushed list replaces the old entry and is not merged with it: localhost:1 is gone.
        assertArrayEquals(new String[] { "localhost:2", "localhost:3" }, ClusterCache.getInstance().get(key));
        conn.close();
    }

    @Test
    public void pooledHandleGoesBackToThePool() throws Exception {
        first = new StandIn();
        CompositeConnectionPoolDataSource ds = new CompositeConnectionPoolDataSource();
        // The URL carries no credentials; the pool data source supplies the user and password that
        // are set next.
        ds.setURL("jdbc:telrator:dbapi@localhost:" + first.port + "?domain=composite&dataSource=ds");
        ds.setUser("alice");
        ds.setPassword("secret");
        PooledConnection pooled = ds.getPooledConnection();
        // With a capacity of 10 the queue holds far more than the two events this test expects.
        // The listener fills it in the order the events arrive.
        final BlockingQueue<String> events = new ArrayBlockingQueue<String>(10);
        pooled.addConnectionEventListener(new ConnectionEventListener() {
            public void connectionClosed(ConnectionEvent e) { events.add("closed"); }
            public void connectionErrorOccurred(ConnectionEvent e) { events.add("error"); }
        });

        java.sql.Connection handle = pooled.getConnection();
        assertEquals(1, selectOne(handle));
        handle.close();
        // poll() without a timeout returns null at once, so the closed event must already be
        // queued when handle.close() returns.
        assertEquals("closed", events.poll());
        try {
            handle.createStatement();
            fail();
        } catch (SQLException e) {
            // A closed logical handle fails with this driver error code, while the physical
            // connection underneath stays usable.
            assertEquals(1900100, e.getErrorCode());
        }
        assertEquals(1, selectOne(pooled.getConnection())); // the physical connection stayed open

        first.server.stop();
        // Losing the server must reach the listeners as an error event within 5 s.
        assertEquals("error", events.poll(5, TimeUnit.SECONDS));
        pooled.close();
    }
}
