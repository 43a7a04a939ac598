/*
 * Tests transactions, data source credentials, cancelling, query timeouts and pings against a
 * shared server. start adds a SLEEP alias and a one-row table A with V = 10 to the server's
 * database. The only test that changes A restores the committed value to 20 before it finishes.
 * SLOW gives cancels and timeouts a long-running query to cut short.
 */
package cs.jdbc.driver;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TransactionCancelTest {

    static StandIn standIn;
    // about 100 s of work on the stand-in's H2, which checks for a cancel every 128 rows
    static final String SLOW = "SELECT SLEEP(1) FROM SYSTEM_RANGE(1, 100000)";

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn();
        Connection c = standIn.connect("");
        // SLEEP calls Thread.sleep with a number of milliseconds, so SLOW waits 1 ms per row.
        c.createStatement().execute("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep(long)'");
        c.createStatement().execute("CREATE TABLE A(ID INT PRIMARY KEY, V INT)");
        c.createStatement().execute("INSERT INTO A VALUES (1, 10)");
        c.close();
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.server.stop();
    }

    static int value(Connection c) throws SQLException {
        ResultSet rs = c.createStatement().executeQuery("SELECT V FROM A WHERE ID = 1");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void commitMakesTheWorkVisibleToAnotherSession() throws Exception {
        Connection c1 = standIn.connect(""), c2 = standIn.connect("");
        // Turning off auto-commit on c1 keeps its update uncommitted until commit, so c2 still
        // reads 10.
        c1.setAutoCommit(false);
        c1.createStatement().executeUpdate("UPDATE A SET V = 20 WHERE ID = 1");
        assertEquals(10, value(c2));
        c1.commit();
        assertEquals(20, value(c2));
        c1.createStatement().executeUpdate("UPDATE A SET V = 30 WHERE ID = 1");
        // The rollback discards the 30, so both sessions read the committed 20.
        c1.rollback();
        assertEquals(20, value(c1));
        assertEquals(20, value(c2));
        c1.close();
        c2.close();
    }

    @Test
    public void dataSourceCredentialsAreStoredAndCleared() throws Exception {
        // The cast gives access to the driver's own data source credential methods.
        CompositeConnection c = (CompositeConnection) standIn.connect("");
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The server runs in this JVM and logs to System.out, so its log lines are captured here.
        // The finally block restores the old stream even if a call throws.
        System.setOut(new PrintStream(log, true));
        try {
            c.setDataSourceCredentials("/shared/oracle", "scott", "tiger");
            c.clearAllDataSourceCredentials();
        }
        finally {
            System.setOut(out);
        }
        assertTrue(log.toString(), log.toString().contains("stored the credentials of scott for data source /shared/oracle"));
        assertTrue(log.toString(), log.toString().contains("cleared the credentials for data sources [/shared/oracle]"));
        c.close();
    }

    /**
     * A background thread cancels the statement after 500 ms. The query must then fail well within
     * 10 s instead of running for about 100 s. fail() throws an AssertionError, which the
     * SQLException catch does not catch, so the final return null is never reached.
     */
    static SQLException cancelled(Connection c, final Statement s, String sql) throws Exception {
        new Thread() {
            public void run() {
                try { Thread.sleep(500); s.cancel(); } catch (Exception ex) { } // without canCancel the channel closes
            }
        }.start();
        long start = System.currentTimeMillis();
        try {
            s.executeQuery(sql);
            fail();
        }
        catch (SQLException ex) {
            assertTrue(System.currentTimeMillis() - start < 10000);
            return ex;
        }
        return null;
    }

    @Test
    public void cancelStopsARunningQuery() throws Exception {
        Connection c = standIn.connect("");
        SQLException ex = cancelled(c, c.createStatement(), SLOW);
        assertTrue(ex.getMessage(), ex.getMessage().contains("canceled"));
        assertTrue(c.createStatement().executeQuery("SELECT 1").next()); // cancelnoclose keeps the connection
        c.close();
    }

    @Test
    public void cancelWithoutCanCancelEndsTheWaitingRequest() throws Exception {
        // This server runs on another port and therefore has its own database, which is why the
        // SLEEP alias is created again below.
        StandIn noCancel = new StandIn("--no-can-cancel");
        Connection c = noCancel.connect("");
        c.createStatement().execute("CREATE ALIAS SLEEP FOR 'java.lang.Thread.sleep(long)'");
        SQLException ex = cancelled(c, c.createStatement(), SLOW);
        // Without server-side cancel, the waiting request ends with this exact message.
        assertEquals("The request was cancelled.", ex.getMessage());
        c.close();
        noCancel.server.stop();
    }

    @Test
    public void queryTimeoutEndsARequestThatTakesTooLong() throws Exception {
        Connection c = standIn.connect("");
        Statement s = c.createStatement();
        // One second ends SLOW long before its roughly 100 s of work.
        s.setQueryTimeout(1);
        try {
            s.executeQuery(SLOW);
            fail();
        }
        catch (SQLException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("timed out after 1 seconds"));
        }
        c.close();
    }

    @Test
    public void pingsKeepAWaitingRequestAlive() throws Exception {
        // The query sleeps 1 ms on each of 3000 rows, about 3 s, which is longer than the 2 s
        // window. Pings sent every second must keep the request alive until all 3000 rows are
        // read.
        Connection c = standIn.connect("&pingInterval=1&pingTimeoutWindow=2");
        ResultSet rs = c.createStatement().executeQuery("SELECT SLEEP(1) FROM SYSTEM_RANGE(1, 3000)");
        int n = 0;
        while (rs.next()) n++;
        assertEquals(3000, n);
        c.close();
    }
}
