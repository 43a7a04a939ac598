/*
 * Checks what DatabaseMetaData reports from the server's init reply and from the driver itself,
 * and that tracing writes to a file and then stops. One StandIn server is shared by the whole
 * class; start creates it and stop stops it.
 */
package cs.jdbc.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MetaDataTraceTest {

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
    public void metaDataTellsTheServerAndTheDriver() throws Exception {
        java.sql.Connection conn = standIn.connect("");
        DatabaseMetaData md = conn.getMetaData();
        // The product version comes from the server's init reply.
        assertEquals("8.0.0 stand-in", md.getDatabaseProductVersion());
        assertEquals(8, md.getDatabaseMajorVersion());
        // The server sends the keyword list of its own H2 database at init, so the driver must
        // pass on the same list that a fresh in-memory H2 reports.
        assertEquals(DriverManager.getConnection("jdbc:h2:mem:").getMetaData().getSQLKeywords(), md.getSQLKeywords());
        assertEquals("6.0", md.getDriverVersion());
        assertEquals(conn, md.getConnection());
        try {
            md.getTables(null, null, "%", null);
            fail();
        } catch (SQLException e) {
            // Table metadata is not available through this driver; getTables must fail with this
            // error code.
            assertEquals(1947005, e.getErrorCode());
        }
        conn.close();
    }

    @Test
    public void traceToAFileThenOff() throws Exception {
        File file = File.createTempFile("trace", ".txt");
        file.deleteOnExit();
        standIn.connect("&traceLevel=debug&traceFile=" + file).close();
        String trace = "";
        // The loop rereads the whole file every 20 ms until the CLOSE line appears or 5 s have
        // passed.
        for (long end = System.currentTimeMillis() + 5000; !trace.contains(" CLOSE to=") && System.currentTimeMillis() < end; Thread.sleep(20))
            trace = new String(Files.readAllBytes(file.toPath()), "UTF-8"); // the reader thread may log the close last
        assertTrue(trace, trace.contains(" OPEN to=localhost:" + standIn.port));
        assertTrue(trace, trace.contains("> init"));
        assertTrue(trace, trace.contains("< result"));
        assertTrue(trace, trace.contains(" CLOSE to=localhost:" + standIn.port));
        // The password must not appear in the trace, either as a field of its own or inside the
        // logged URL.
        assertFalse(trace, trace.contains("password secret") || trace.contains("url jdbc:telrator:dbapi/alice/secret"));

        File quiet = File.createTempFile("trace", ".txt");
        quiet.deleteOnExit();
        // The cast to the driver's own Connection class gives access to setTraceLevel and
        // getTraceLevel.
        Connection conn = (Connection) standIn.connect("&traceLevel=debug&traceFile=" + quiet);
        conn.setTraceLevel("off");
        assertEquals("off", conn.getTraceLevel());
        // The size is taken after tracing has been turned off, so isValid and close must add
        // nothing to the file.
        long size = quiet.length();
        assertTrue(conn.isValid(5));
        conn.close();
        assertEquals(size, quiet.length());
    }
}
