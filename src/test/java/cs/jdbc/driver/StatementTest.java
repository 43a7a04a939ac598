/*
 * Tests plain statements against one shared server. start fills table T with rows 1 to 25 holding
 * a value of every column type, plus a row 0 whose other columns are all null. The tests cover
 * reading in pages with metadata, update counts, the row limit, fast exec, null handling and
 * server errors. The tests only read T, apart from updateCountAndExecute, which works on its own
 * table U.
 */
package cs.jdbc.driver;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class StatementTest {

    static StandIn standIn;

    @BeforeClass
    public static void start() throws Exception {
        standIn = new StandIn();
        Connection c = standIn.connect("");
        c.createStatement().executeUpdate("CREATE TABLE T(I INT PRIMARY KEY, S VARCHAR(20), D DECIMAL(10,2), F DOUBLE,"
            + " B BOOLEAN, DT DATE, TM TIME, TS TIMESTAMP, BIN VARBINARY(4), BL BLOB, CL CLOB)");
        // SYSTEM_RANGE(1, 25) gives X from 1 to 25, so the insert must report 25 rows. X % 2 = 0
        // makes B true only for even X.
        assertEquals(25, c.createStatement().executeUpdate("INSERT INTO T SELECT X, 'row' || X, X / 4.0, X * 1.5, X % 2 = 0,"
            + " DATE '2024-02-29', TIME '12:34:56', TIMESTAMP '2024-02-29 12:34:56.5', X'0102', X'0a0b', 'text' || X"
            + " FROM SYSTEM_RANGE(1, 25)"));
        c.createStatement().execute("INSERT INTO T(I) VALUES (0)");
        c.close();
    }

    @AfterClass
    public static void stop() throws Exception {
        standIn.server.stop();
    }

    @Test
    public void queryReadsPagesOfEveryTypeWithMetadata() throws Exception {
        // fetchRows=10 makes the 25 rows arrive in pages of 10, 10 and 5, so the loop crosses two
        // page boundaries.
        Connection c = standIn.connect("&fetchRows=10");
        ResultSet rs = c.createStatement().executeQuery("SELECT * FROM T WHERE I > 0 ORDER BY I");
        ResultSetMetaData md = rs.getMetaData();
        assertEquals(11, md.getColumnCount());
        assertEquals("S", md.getColumnLabel(2));
        assertEquals(Types.DECIMAL, md.getColumnType(3));
        assertEquals("DECIMAL", md.getColumnTypeName(3));
        assertEquals(10, md.getPrecision(3));
        assertEquals(2, md.getScale(3));
        assertEquals(ResultSetMetaData.columnNoNulls, md.isNullable(1));
        int n = 0;
        while (rs.next()) {
            n++;
            assertEquals(n, rs.getInt("I"));
            assertEquals("row" + n, rs.getString(2));
            // n / 4 has at most two decimals, so setScale(2) only pads: 1 gives 0.25 and 4 gives
            // 1.00.
            assertEquals(new BigDecimal(n).divide(new BigDecimal(4)).setScale(2, BigDecimal.ROUND_DOWN), rs.getBigDecimal(3));
            assertEquals(n * 1.5, rs.getDouble(4), 0);
            assertEquals(n % 2 == 0, rs.getBoolean(5));
            assertEquals("2024-02-29", rs.getDate(6).toString());
            assertEquals("12:34:56", rs.getTime(7).toString());
            assertEquals("2024-02-29 12:34:56.5", rs.getTimestamp(8).toString());
            // X'0102' reads back as {1, 2}, and the BLOB X'0a0b' as {10, 11}.
            assertArrayEquals(new byte[] { 1, 2 }, rs.getBytes(9));
            assertArrayEquals(new byte[] { 10, 11 }, rs.getBlob(10).getBytes(1, 2));
            // position gives -1 when the pattern does not occur in the value.
            assertEquals(-1, rs.getBlob(10).position(new byte[] { 12 }, 1));
            // This asks for 10 characters, though the longest value, text25, has 6; the test
            // expects the whole text back.
            assertEquals("text" + n, rs.getClob(11).getSubString(1, 10));
            assertEquals(-1, rs.getClob(11).position("none", 1));
        }
        assertEquals(25, n);
        rs.close();
        c.close();
    }

    @Test
    public void updateCountAndExecute() throws Exception {
        Connection c = standIn.connect("");
        Statement s = c.createStatement();
        // DDL reports an update count of 0.
        assertEquals(0, s.executeUpdate("CREATE TABLE U(A INT)"));
        assertFalse(s.execute("INSERT INTO U VALUES (1), (2)"));
        assertEquals(2, s.getUpdateCount());
        assertEquals(2, s.executeUpdate("UPDATE U SET A = A + 1"));
        assertTrue(s.execute("SELECT A FROM U"));
        // After a statement that returned a result set, the update count is -1.
        assertEquals(-1, s.getUpdateCount());
        try {
            s.executeQuery("DELETE FROM U");
            fail();
        }
        catch (SQLException ex) {
            // executeQuery on a statement that produces no result set fails with this driver error
            // code.
            assertEquals(1900131, ex.getErrorCode());
        }
        c.close();
    }

    @Test
    public void maxRowsIsSentToTheServer() throws Exception {
        // T holds 26 rows. With a page size of 2 and a limit of 3, the loop must stop after 3
        // rows.
        Connection c = standIn.connect("&fetchRows=2");
        Statement s = c.createStatement();
        s.setMaxRows(3);
        ResultSet rs = s.executeQuery("SELECT I FROM T");
        int n = 0;
        while (rs.next()) n++;
        assertEquals(3, n);
        c.close();
    }

    @Test
    public void fastExecBringsMetadataAndFirstPage() throws Exception {
        // The first option set reads the 10 rows in pages of 4, 4 and 2. The second turns off
        // metadata, yet column names must still be available below.
        for (String options : new String[] { "&enableFastExec=true&fetchRows=4", "&enableFastExec=true&nometadata=true" }) {
            Connection c = standIn.connect(options);
            ResultSet rs = c.createStatement().executeQuery("SELECT I, S FROM T WHERE I BETWEEN 1 AND 10 ORDER BY I");
            int n = 0;
            while (rs.next())
                assertEquals("row" + ++n, rs.getString("S"));
            assertEquals(10, n);
            // Metadata is asked for only after all rows have been read, so it must still be held
            // by the result set.
            assertEquals("I", rs.getMetaData().getColumnName(1));
            c.close();
        }
    }

    @Test
    public void nullValues() throws Exception {
        Connection c = standIn.connect("");
        ResultSet rs = c.createStatement().executeQuery("SELECT S, D, F, B, DT, BIN, CL FROM T WHERE I = 0");
        assertTrue(rs.next());
        assertNull(rs.getString(1));
        assertTrue(rs.wasNull());
        assertNull(rs.getBigDecimal(2));
        // A null DOUBLE reads as 0, a null BOOLEAN as false, and wasNull tells a null from a real
        // 0.
        assertEquals(0, rs.getDouble(3), 0);
        assertTrue(rs.wasNull());
        assertFalse(rs.getBoolean(4));
        assertNull(rs.getDate(5));
        assertNull(rs.getBytes(6));
        assertNull(rs.getClob(7));
        assertFalse(rs.next());
        c.close();
    }

    @Test
    public void sqlErrorCarriesTheServersText() throws Exception {
        Connection c = standIn.connect("");
        try {
            c.createStatement().executeQuery("SELECT * FROM NO_SUCH_TABLE");
            fail();
        }
        catch (SQLException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains("NO_SUCH_TABLE"));
        }
        // A failed statement leaves the connection usable.
        assertTrue(c.createStatement().executeQuery("SELECT 1").next());
        c.close();
    }
}
