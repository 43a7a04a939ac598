/*
 * Setters record each parameter's value and SQL type in two parallel arrays through set().
 * Execution first asks plan() for the plan, which sends the prepare on first use and keeps its
 * request id. It then sends copies of the values with execplan or execplan2, and setResult takes
 * the reply. executeQuery and executeUpdate run execute and then read the result it stored.
 * Parameter metadata also goes through plan(), so it can trigger the prepare itself.
 */
package cs.jdbc.driver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Calendar;

// A prepared statement is sent with prepare once, at its first use; then each execution sends execplan
// (execplan2 with enableFastExec) with the parameter values, naming the plan by the request id of the
// prepare when the server said supportPrepareOptimization=true, else by the SQL text.
public class PreparedStatementImpl extends StatementImpl implements java.sql.PreparedStatement {

    final String sql;
    /**
     * Parallel with types: slot i holds parameter i + 1, both arrays grow to the highest index
     * set, and any slot that was skipped stays null.
     */
    Object[] values = new Object[0];
    private Object[] types = new Object[0];
    /**
     * Set once by the first prepare; later calls reuse it, even if the parameter types have
     * changed since.
     */
    private String prepareId;

    PreparedStatementImpl(CompositeConnection connection, ClientChannelConnection channel, String sql,
            int resultSetType, int concurrency, int holdability) throws SQLException {
        super(connection, channel, resultSetType, concurrency, holdability);
        this.sql = sql;
    }

    // The plan the server runs: the prepared request id, or the SQL text.
    String plan() throws SQLException {
        // The lambda can only capture effectively final locals, so the settings are read into
        // locals first. The types array is cloned so the prepare gets a copy separate from the
        // array that set() keeps writing to.
        final boolean autoCommit = connection.getAutoCommit();
        final Object[] inputTypes = types.clone();
        if (prepareId == null)
            prepareId = invoke(() -> channel.prepare(timeout(), autoCommit, sql, inputTypes)).getRequestId();
        // The prepare is sent either way, but its id is used only when the server reported the
        // optimization. A null setting fails the equals test, so the SQL text is sent.
        return "true".equals(channel.getSupportPrepareOptimization()) ? prepareId : sql;
    }

    void set(int index, Object value, int type) throws SQLException {
        checkClosed();
        if (index < 1)
            throw error("1900134", Integer.toString(index));
        // Example: setting index 3 on empty arrays grows both to length 3, leaving parameters 1
        // and 2 null. Setting a lower index never shrinks the arrays.
        if (index > values.length) {
            values = Arrays.copyOf(values, index);
            types = Arrays.copyOf(types, index);
        }
        values[index - 1] = value;
        // The int is boxed to an Integer, which is what the prepare receives among its input
        // types.
        types[index - 1] = type;
    }

    @Override
    public boolean execute() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("PreparedStatementImpl.execute() " + sql);

        // plan() runs before the values are copied, so the first execution sends the prepare and
        // then the execplan call.
        final String plan = plan();
        final Object[] inputs = values.clone();
        final boolean autoCommit = connection.getAutoCommit();
        final int maxRows = getMaxRows();
        // Only the fast path passes fetchRows(), and setResult is told which path produced the
        // reply.
        final boolean fast = connection.getOptions().isFastExec();
        return setResult(invoke(() -> fast
            ? channel.execplan2(timeout(), autoCommit, plan, inputs, fetchRows(), maxRows)
            : channel.execplan(timeout(), autoCommit, plan, inputs, maxRows)), fast);
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        execute();
        return queryResult();
    }

    @Override
    public int executeUpdate() throws SQLException {
        execute();
        return updateResult();
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        // Describes the result set the statement currently holds, not the SQL, and gives null when
        // getResultSet returns none.
        ResultSet rs = getResultSet();
        return rs == null ? null : rs.getMetaData();
    }

    @Override
    public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("PreparedStatementImpl.getParameterMetaData()");

        // Uses the same plan as execute, so calling this first prepares the statement with
        // whatever types are set at that moment.
        final String plan = plan();
        final boolean autoCommit = connection.getAutoCommit();
        return new ParameterMetaDataImpl(invoke(() ->
            channel.getparametermetadata(timeout(), autoCommit, plan)).getFields());
    }

    @Override
    public void clearParameters() throws SQLException {
        // Only the values and types are dropped; prepareId stays, so later executions reuse the
        // existing plan.
        values = new Object[0];
        types = new Object[0];
    }

    @Override
    public void setNull(int index, int sqlType) throws SQLException { set(index, null, sqlType); }
    /**
     * The type name is ignored, and only the numeric SQL type is recorded.
     */
    @Override
    public void setNull(int index, int sqlType, String typeName) throws SQLException { set(index, null, sqlType); }
    @Override
    public void setBoolean(int index, boolean x) throws SQLException { set(index, x, Types.BOOLEAN); }
    @Override
    public void setByte(int index, byte x) throws SQLException { set(index, x, Types.TINYINT); }
    @Override
    public void setShort(int index, short x) throws SQLException { set(index, x, Types.SMALLINT); }
    @Override
    public void setInt(int index, int x) throws SQLException { set(index, x, Types.INTEGER); }
    @Override
    public void setLong(int index, long x) throws SQLException { set(index, x, Types.BIGINT); }
    @Override
    public void setFloat(int index, float x) throws SQLException { set(index, x, Types.REAL); }
    @Override
    public void setDouble(int index, double x) throws SQLException { set(index, x, Types.DOUBLE); }
    @Override
    public void setBigDecimal(int index, BigDecimal x) throws SQLException { set(index, x, Types.DECIMAL); }
    @Override
    public void setString(int index, String x) throws SQLException { set(index, x, Types.VARCHAR); }
    @Override
    public void setNString(int index, String x) throws SQLException { set(index, x, Types.VARCHAR); }
    @Override
    public void setBytes(int index, byte[] x) throws SQLException { set(index, x, Types.VARBINARY); }
    @Override
    public void setDate(int index, Date x) throws SQLException { set(index, x, Types.DATE); }
    @Override
    public void setTime(int index, Time x) throws SQLException { set(index, x, Types.TIME); }
    @Override
    public void setTimestamp(int index, Timestamp x) throws SQLException { set(index, x, Types.TIMESTAMP); }
    /**
     * The Calendar is ignored, and the value is stored as given. The same holds for the time and
     * timestamp overloads below.
     */
    @Override
    public void setDate(int index, Date x, Calendar cal) throws SQLException { setDate(index, x); }
    @Override
    public void setTime(int index, Time x, Calendar cal) throws SQLException { setTime(index, x); }
    @Override
    public void setTimestamp(int index, Timestamp x, Calendar cal) throws SQLException { setTimestamp(index, x); }
    @Override
    public void setBlob(int index, Blob x) throws SQLException { set(index, x, Types.BLOB); }
    @Override
    public void setClob(int index, Clob x) throws SQLException { set(index, x, Types.CLOB); }
    /**
     * The value is normalised by value(), but the recorded type is always the caller's, even when
     * the value was turned into text.
     */
    @Override
    public void setObject(int index, Object x, int targetSqlType) throws SQLException { set(index, value(x), targetSqlType); }
    /**
     * scaleOrLength is dropped, and only the target type is kept.
     */
    @Override
    public void setObject(int index, Object x, int targetSqlType, int scaleOrLength) throws SQLException { setObject(index, x, targetSqlType); }
    /**
     * Without a target type, the parameter is recorded as JAVA_OBJECT.
     */
    @Override
    public void setObject(int index, Object x) throws SQLException { setObject(index, x, Types.JAVA_OBJECT); }

    // A value of a type the encoder writes: java.time values become java.sql ones, others their text.
    private static Object value(Object x) {
        // java.util.Date also covers java.sql Date, Time and Timestamp, so these pass through
        // unchanged. BigInteger is excluded here even though it is a Number, so that the next
        // branch turns it into a BigDecimal (12 becomes 12 with scale 0).
        if (x == null || x instanceof Number && !(x instanceof BigInteger) || x instanceof Boolean || x instanceof String
                || x instanceof java.util.Date || x instanceof byte[] || x instanceof Blob || x instanceof Clob)
            return x;
        if (x instanceof BigInteger)
            return new BigDecimal((BigInteger) x);
        if (x instanceof java.time.LocalDate)
            return Date.valueOf((java.time.LocalDate) x);
        if (x instanceof java.time.LocalTime)
            return Time.valueOf((java.time.LocalTime) x);
        if (x instanceof java.time.LocalDateTime)
            return Timestamp.valueOf((java.time.LocalDateTime) x);
        // Any other object is sent as its toString text; for example, the Character 'x' becomes
        // "x".
        return x.toString();
    }

    /**
     * Batching and the setters for streams, readers, refs, arrays, URLs, row ids, XML and NClobs
     * record nothing. Each one only passes its Java signature as text to connection.unsupported.
     */
    @Override
    public void addBatch() throws SQLException { connection.unsupported("void addBatch()"); }
    @Override
    public void setRef(int index, Ref x) throws SQLException { connection.unsupported("void setRef(int, Ref)"); }
    @Override
    public void setArray(int index, Array x) throws SQLException { connection.unsupported("void setArray(int, Array)"); }
    @Override
    public void setURL(int index, java.net.URL x) throws SQLException { connection.unsupported("void setURL(int, URL)"); }
    @Override
    public void setRowId(int index, RowId x) throws SQLException { connection.unsupported("void setRowId(int, RowId)"); }
    @Override
    public void setSQLXML(int index, SQLXML x) throws SQLException { connection.unsupported("void setSQLXML(int, SQLXML)"); }
    @Override
    public void setNClob(int index, NClob x) throws SQLException { connection.unsupported("void setNClob(int, NClob)"); }
    @Override
    public void setNClob(int index, Reader x, long length) throws SQLException { connection.unsupported("void setNClob(int, Reader, long)"); }
    @Override
    public void setNClob(int index, Reader x) throws SQLException { connection.unsupported("void setNClob(int, Reader)"); }
    @Override
    public void setClob(int index, Reader x, long length) throws SQLException { connection.unsupported("void setClob(int, Reader, long)"); }
    @Override
    public void setClob(int index, Reader x) throws SQLException { connection.unsupported("void setClob(int, Reader)"); }
    @Override
    public void setBlob(int index, InputStream x, long length) throws SQLException { connection.unsupported("void setBlob(int, InputStream, long)"); }
    @Override
    public void setBlob(int index, InputStream x) throws SQLException { connection.unsupported("void setBlob(int, InputStream)"); }
    @Override
    public void setAsciiStream(int index, InputStream x, int length) throws SQLException { connection.unsupported("void setAsciiStream(int, InputStream, int)"); }
    @Override
    public void setAsciiStream(int index, InputStream x, long length) throws SQLException { connection.unsupported("void setAsciiStream(int, InputStream, long)"); }
    @Override
    public void setAsciiStream(int index, InputStream x) throws SQLException { connection.unsupported("void setAsciiStream(int, InputStream)"); }
    @Override
    @Deprecated
    public void setUnicodeStream(int index, InputStream x, int length) throws SQLException { connection.unsupported("void setUnicodeStream(int, InputStream, int)"); }
    @Override
    public void setBinaryStream(int index, InputStream x, int length) throws SQLException { connection.unsupported("void setBinaryStream(int, InputStream, int)"); }
    @Override
    public void setBinaryStream(int index, InputStream x, long length) throws SQLException { connection.unsupported("void setBinaryStream(int, InputStream, long)"); }
    @Override
    public void setBinaryStream(int index, InputStream x) throws SQLException { connection.unsupported("void setBinaryStream(int, InputStream)"); }
    @Override
    public void setCharacterStream(int index, Reader x, int length) throws SQLException { connection.unsupported("void setCharacterStream(int, Reader, int)"); }
    @Override
    public void setCharacterStream(int index, Reader x, long length) throws SQLException { connection.unsupported("void setCharacterStream(int, Reader, long)"); }
    @Override
    public void setCharacterStream(int index, Reader x) throws SQLException { connection.unsupported("void setCharacterStream(int, Reader)"); }
    @Override
    public void setNCharacterStream(int index, Reader x, long length) throws SQLException { connection.unsupported("void setNCharacterStream(int, Reader, long)"); }
    @Override
    public void setNCharacterStream(int index, Reader x) throws SQLException { connection.unsupported("void setNCharacterStream(int, Reader)"); }
}
