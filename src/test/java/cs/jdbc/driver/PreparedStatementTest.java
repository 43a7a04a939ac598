/*
 * Tests prepared and callable statements against two servers: one offers prepare optimization and
 * one is started with --no-prepare-optimization. In each server's database, start creates table P
 * and two H2 aliases bound to the static methods twice and squares. Every test that writes to P
 * deletes its rows before closing, so the next test or option set starts from an empty table.
 */
package cs.jdbc.driver;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PreparedStatementTest {

    static StandIn optimized, plain;

    /** procedures of the stand-in's H2 database: an IN and an OUT parameter; a result set */
    public static int twice(int x, Integer out) { return 2 * x; }

    /**
     * Returns n rows (i, i*i) for i from 1 to n; an n of 0 or less gives an empty result set.
     */
    public static ResultSet squares(int n) {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("N", Types.INTEGER, 10, 0);
        rs.addColumn("SQUARE", Types.INTEGER, 10, 0);
        for (int i = 1; i <= n; i++) rs.addRow(i, i * i);
        return rs;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Each server listens on its own port, and its in-memory H2 database is named after that
        // port and kept open. The tables created here therefore survive the connection closing and
        // are not shared between the two servers.
        optimized = new StandIn();
        plain = new StandIn("--no-prepare-optimization");
        for (StandIn s : new StandIn[] { optimized, plain }) {
            Connection c = s.connect("");
            c.createStatement().execute("CREATE TABLE P(ID BIGINT, D DATE, N DECIMAL(10,2), F DOUBLE, B BOOLEAN,"
                + " TS TIMESTAMP, BIN VARBINARY(4), S VARCHAR(20))");
            c.createStatement().execute("CREATE ALIAS TWICE FOR 'cs.jdbc.driver.PreparedStatementTest.twice'");
            c.createStatement().execute("CREATE ALIAS SQUARES FOR 'cs.jdbc.driver.PreparedStatementTest.squares'");
            c.close();
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        optimized.server.stop();
        plain.server.stop();
    }

    @Test
    public void parametersRunAgainWithNewValuesWithAndWithoutPrepareOptimization() throws Exception {
        for (StandIn s : new StandIn[] { optimized, plain }) {
            // Each server is run once without fast exec and once with it, which makes four
            // combinations.
            for (String options : new String[] { "", "&enableFastExec=true" }) {
                Connection c = s.connect(options);
                PreparedStatement insert = c.prepareStatement("INSERT INTO P(ID, S) VALUES (?, ?)");
                for (int i = 1; i <= 3; i++) {
                    insert.setLong(1, i);
                    insert.setString(2, "s" + i);
                    assertEquals(1, insert.executeUpdate());
                }
                PreparedStatement select = c.prepareStatement("SELECT ID, S FROM P WHERE ID >= ? AND S LIKE ? ORDER BY ID");
                // Of the inserted IDs 1 to 3, ID >= 2 keeps rows 2 and 3, so exactly two rows come
                // back.
                select.setInt(1, 2);
                select.setString(2, "s%");
                ResultSet rs = select.executeQuery();
                assertTrue(rs.next());
                assertEquals("s2", rs.getString(2));
                assertTrue(rs.next());
                assertFalse(rs.next());
                // Only parameter 1 is rebound; parameter 2 keeps "s%", so the rerun returns only
                // row 3.
                select.setInt(1, 3);
                assertTrue(select.execute());
                rs = select.getResultSet();
                assertTrue(rs.next());
                assertEquals(3, rs.getLong(1));
                assertFalse(rs.next());
                ParameterMetaData pm = select.getParameterMetaData();
                assertEquals(2, pm.getParameterCount());
                assertEquals(Types.VARCHAR, pm.getParameterType(2));
                // P has no key, so without this delete the next combination would find its three
                // rows twice and the row counts above would change.
                c.createStatement().execute("DELETE FROM P");
                c.close();
            }
        }
    }

    @Test
    public void typedParameters() throws Exception {
        Connection c = optimized.connect("");
        PreparedStatement insert = c.prepareStatement("INSERT INTO P VALUES (?, ?, ?, ?, ?, ?, ?, ?)");
        insert.setLong(1, 10);
        // A leap day checks that the date survives the round trip unchanged.
        insert.setDate(2, Date.valueOf("2024-02-29"));
        insert.setBigDecimal(3, new BigDecimal("12.34"));
        insert.setDouble(4, 0.5);
        insert.setBoolean(5, true);
        insert.setTimestamp(6, Timestamp.valueOf("2024-02-29 23:59:58.25"));
        insert.setBytes(7, new byte[] { 7 });
        insert.setNull(8, Types.VARCHAR);
        insert.executeUpdate();
        PreparedStatement select = c.prepareStatement("SELECT * FROM P WHERE D = ? AND N = ?");
        select.setObject(1, java.time.LocalDate.of(2024, 2, 29));
        // 12.340 matches the stored 12.34 because SQL compares the values numerically, not by
        // scale.
        select.setBigDecimal(2, new BigDecimal("12.340"));
        ResultSet rs = select.executeQuery();
        assertTrue(rs.next());
        assertEquals(new BigDecimal("12.34"), rs.getBigDecimal("N"));
        assertEquals(0.5, rs.getDouble("F"), 0);
        assertTrue(rs.getBoolean("B"));
        assertEquals(Timestamp.valueOf("2024-02-29 23:59:58.25"), rs.getTimestamp("TS"));
        assertArrayEquals(new byte[] { 7 }, rs.getBytes("BIN"));
        assertNull(rs.getString("S"));
        // The inner query yields the 500 values 1.00 to 500.00, and each is selected into eight
        // columns.
        StringBuilder in = new StringBuilder("SELECT D, D, D, D, D, D, D, D FROM (SELECT CAST(X AS DECIMAL(10,2)) D"
            + " FROM SYSTEM_RANGE(1, 500)) WHERE D NOT IN (?");
        // One placeholder is already in the text, so 3999 more make 4000 parameters.
        for (int i = 1; i < 4000; i++) in.append(", ?");
        PreparedStatement many = c.prepareStatement(in + ")"); // decimals past one buffer, both ways
        // i goes from 1 to 4000 and is divided by 100, giving 0.01 to 40.00. Among these, exactly
        // the whole numbers 1.00 to 40.00 match rows of the inner query, so those 40 rows are
        // dropped.
        for (int i = 1; i <= 4000; i++) many.setBigDecimal(i, new BigDecimal(i).movePointLeft(2));
        rs = many.executeQuery();
        int n = 0;
        while (rs.next()) assertEquals(new BigDecimal(41 + n++).setScale(2), rs.getBigDecimal(8));
        // 500 rows minus the 40 excluded ones leaves 460.
        assertEquals(460, n);
        c.createStatement().execute("DELETE FROM P");
        c.close();
    }

    @Test
    public void callWithOutParameterAndWithResultSet() throws Exception {
        Connection c = optimized.connect("");
        // Parameter 2 is registered as OUT, but twice ignores it and returns 2 * x. The OUT value
        // read back is that return value: 21 gives 42.
        CallableStatement call = c.prepareCall("{call TWICE(?, ?)}");
        call.setInt(1, 21);
        call.registerOutParameter(2, Types.INTEGER);
        // execute gives false because the call produces no result set.
        assertFalse(call.execute());
        assertEquals(42, call.getInt(2));
        assertFalse(call.wasNull());
        CallableStatement squares = c.prepareCall("{call SQUARES(?)}");
        squares.setInt(1, 3);
        // SQUARES(3) yields the rows (1,1), (2,4) and (3,9), so SQUARE equals n * n on each row.
        ResultSet rs = squares.executeQuery();
        int n = 0;
        while (rs.next()) {
            n++;
            assertEquals(n * n, rs.getInt("SQUARE"));
        }
        assertEquals(3, n);
        c.close();
    }
}
