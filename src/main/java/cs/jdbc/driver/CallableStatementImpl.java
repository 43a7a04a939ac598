/*
 * Runs a stored-procedure call and gives its OUT values to the JDBC getters. registerOutParameter
 * records a java.sql.Types code per 1-based index in outTypes. execute pads the IN values and
 * those codes to one length and sends both over the channel. It then spreads the reply's fields
 * into a single row held in outValues, keyed by parameter index. Every index getter reads that
 * row, so an execute must come first, while every method taking a parameter name hands its
 * signature to the connection's unsupported handler.
 */
package cs.jdbc.driver;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

// A procedure call: call sends the SQL, a value per parameter (null for OUT ones) and the
// java.sql.Types of the OUT parameters (null for IN ones). The reply's fields are the OUT values in
// parameter order; the getters read them by index. A result set the procedure returns is read as a
// Statement's. Parameters by name: the server has none.
public class CallableStatementImpl extends PreparedStatementImpl implements java.sql.CallableStatement {

    /**
     * OUT registrations by position: slot i holds the boxed java.sql.Types code of parameter i+1,
     * and null marks an IN parameter. It starts empty and only grows, and nothing in this class
     * clears it, so registrations carry over to later execute calls.
     */
    private Object[] outTypes = new Object[0];
    /**
     * The one-row result set built by the latest execute, column i being parameter i; it stays
     * null until the first execute, which is what out() checks.
     */
    private ResultSetImpl outValues;

    /**
     * Package-private, so only the driver's own code builds it; every argument goes to the parent
     * statement unchanged.
     */
    CallableStatementImpl(CompositeConnection connection, ClientChannelConnection channel, String sql,
            int resultSetType, int concurrency, int holdability) throws SQLException {
        super(connection, channel, sql, resultSetType, concurrency, holdability);
    }

    @Override
    public boolean execute() throws SQLException {
        // The guard keeps the message string from being built when debug logging is off.
        if (logger.isDebugEnabled()) logger.debug("CallableStatementImpl.execute() " + sql);

        // Both arrays are padded to the longer length so that position i means parameter i+1 in
        // each. With two values set and registerOutParameter(3, INTEGER), n is 3, inputs is [v1,
        // v2, null] and outputs is [null, null, INTEGER]. A parameter that is both set and
        // registered is sent in both arrays.
        int n = Math.max(values.length, outTypes.length);
        // Arrays.copyOf copies to length n and fills new slots with null, leaving values and
        // outTypes themselves unchanged, so the call works on a snapshot.
        final Object[] inputs = Arrays.copyOf(values, n);
        final Object[] outputs = Arrays.copyOf(outTypes, n);
        // Read before the call because the lambda may use only effectively final locals; the flag
        // travels with the call.
        final boolean autoCommit = connection.getAutoCommit();
        // The channel call runs through the inherited invoke with the statement's timeout, and its
        // reply feeds both the OUT row and setResult below.
        Result result = invoke(() -> channel.call(timeout(), autoCommit, sql, inputs, outputs));
        // This may be null; the loop below tests for that, and every slot then stays null.
        Object[] fields = result.getFields();
        // Sized n rather than by the field count, so a getter's index lines up with the parameter
        // index.
        Object[] row = new Object[n];
        // Fields come back only for registered slots, in parameter order, so f advances just on
        // those. For example, outputs [null, INT, null, VARCHAR] with fields [7, "x"] gives row
        // [null, 7, null, "x"]. With too few fields the remaining slots stay null, and extra
        // fields are ignored.
        for (int i = 0, f = 0; i < n && fields != null && f < fields.length; i++) {
            if (outputs[i] != null)
                row[i] = fields[f++];
        }
        // Wrapping the row as a ResultSetImpl lets every index getter and wasNull reuse that
        // class's conversions, column i being parameter i.
        outValues = new ResultSetImpl(this, null, null, new Object[][] { row }, true);
        // Moves onto the only row so the getters can read it straight away.
        outValues.next();
        // The boolean that setResult returns becomes execute's answer, as for a plain statement.
        return setResult(result, false);
    }

    /**
     * The gate for every index getter: before the first execute there is no row, so they raise the
     * driver error for this code instead of reading.
     */
    private ResultSetImpl out() throws SQLException {
        if (outValues == null)
            throw error("1900133");
        return outValues;
    }

    @Override
    public void registerOutParameter(int index, int sqlType) throws SQLException {
        // A closed statement fails here before the array is touched.
        checkClosed();
        // Indexes are 1-based; zero or a negative index is rejected, with the index put in the
        // message.
        if (index < 1)
            throw error("1900134", Integer.toString(index));
        // The array grows to the highest index seen and pads with null, meaning IN. Registering 5
        // and then 2 keeps the length at 5, and registering an index again overwrites its type.
        if (index > outTypes.length)
            outTypes = Arrays.copyOf(outTypes, index);
        outTypes[index - 1] = sqlType;
    }
    /**
     * The scale is neither recorded nor sent; only the type code is kept.
     */
    @Override
    public void registerOutParameter(int index, int sqlType, int scale) throws SQLException { registerOutParameter(index, sqlType); }
    /**
     * The type name is neither recorded nor sent; only the type code is kept.
     */
    @Override
    public void registerOutParameter(int index, int sqlType, String typeName) throws SQLException { registerOutParameter(index, sqlType); }
    /**
     * Answers from outValues, so it reflects the last getter read of the OUT row.
     */
    @Override
    public boolean wasNull() throws SQLException { return out().wasNull(); }
    /**
     * Reads slot index-1 of the OUT row, with conversions left to ResultSetImpl. An IN-only
     * parameter's slot is null, and what a null gives for each type is ResultSetImpl's rule.
     */
    @Override
    public String getString(int index) throws SQLException { return out().getString(index); }
    @Override
    public boolean getBoolean(int index) throws SQLException { return out().getBoolean(index); }
    @Override
    public byte getByte(int index) throws SQLException { return out().getByte(index); }
    @Override
    public short getShort(int index) throws SQLException { return out().getShort(index); }
    @Override
    public int getInt(int index) throws SQLException { return out().getInt(index); }
    @Override
    public long getLong(int index) throws SQLException { return out().getLong(index); }
    @Override
    public float getFloat(int index) throws SQLException { return out().getFloat(index); }
    @Override
    public double getDouble(int index) throws SQLException { return out().getDouble(index); }
    @Override
    public BigDecimal getBigDecimal(int index) throws SQLException { return out().getBigDecimal(index); }
    @Override
    public byte[] getBytes(int index) throws SQLException { return out().getBytes(index); }
    @Override
    public Date getDate(int index) throws SQLException { return out().getDate(index); }
    @Override
    public Time getTime(int index) throws SQLException { return out().getTime(index); }
    @Override
    public Timestamp getTimestamp(int index) throws SQLException { return out().getTimestamp(index); }
    /**
     * Gives the slot's value as ResultSetImpl returns it for that column.
     */
    @Override
    public Object getObject(int index) throws SQLException { return out().getObject(index); }
    @Override
    public Blob getBlob(int index) throws SQLException { return out().getBlob(index); }
    @Override
    public Clob getClob(int index) throws SQLException { return out().getClob(index); }
    @Override
    public Ref getRef(int index) throws SQLException { return out().getRef(index); }
    @Override
    public Array getArray(int index) throws SQLException { return out().getArray(index); }
    @Override
    public java.net.URL getURL(int index) throws SQLException { return out().getURL(index); }
    @Override
    public RowId getRowId(int index) throws SQLException { return out().getRowId(index); }
    @Override
    public NClob getNClob(int index) throws SQLException { return out().getNClob(index); }
    @Override
    public SQLXML getSQLXML(int index) throws SQLException { return out().getSQLXML(index); }
    @Override
    public String getNString(int index) throws SQLException { return out().getNString(index); }
    @Override
    public Reader getNCharacterStream(int index) throws SQLException { return out().getNCharacterStream(index); }
    @Override
    public Reader getCharacterStream(int index) throws SQLException { return out().getCharacterStream(index); }
    /**
     * The type map is handed on to ResultSetImpl unchanged.
     */
    @Override
    public Object getObject(int index, Map<String, Class<?>> map) throws SQLException { return out().getObject(index, map); }
    @Override
    public Date getDate(int index, Calendar cal) throws SQLException { return out().getDate(index, cal); }
    @Override
    public Time getTime(int index, Calendar cal) throws SQLException { return out().getTime(index, cal); }
    @Override
    public Timestamp getTimestamp(int index, Calendar cal) throws SQLException { return out().getTimestamp(index, cal); }
    /**
     * The scale is passed on as given, for the deprecated JDBC form.
     */
    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int index, int scale) throws SQLException { return out().getBigDecimal(index, scale); }
    /**
     * Conversion to the requested class is left to ResultSetImpl.
     */
    @Override
    public <T> T getObject(int index, Class<T> type) throws SQLException { return out().getObject(index, type); }

    // By parameter name
    @Override
    public String getString(String name) throws SQLException { connection.unsupported("String getString(String)"); return null; }
    /**
     * Every name-based getter reports its own signature through the connection's unsupported
     * handler. If that call returns, the getter yields the type's default: null, false or 0.
     */
    @Override
    public boolean getBoolean(String name) throws SQLException { connection.unsupported("boolean getBoolean(String)"); return false; }
    @Override
    public byte getByte(String name) throws SQLException { connection.unsupported("byte getByte(String)"); return 0; }
    @Override
    public short getShort(String name) throws SQLException { connection.unsupported("short getShort(String)"); return 0; }
    @Override
    public int getInt(String name) throws SQLException { connection.unsupported("int getInt(String)"); return 0; }
    @Override
    public long getLong(String name) throws SQLException { connection.unsupported("long getLong(String)"); return 0; }
    @Override
    public float getFloat(String name) throws SQLException { connection.unsupported("float getFloat(String)"); return 0; }
    @Override
    public double getDouble(String name) throws SQLException { connection.unsupported("double getDouble(String)"); return 0; }
    @Override
    public byte[] getBytes(String name) throws SQLException { connection.unsupported("byte[] getBytes(String)"); return null; }
    @Override
    public Date getDate(String name) throws SQLException { connection.unsupported("Date getDate(String)"); return null; }
    @Override
    public Time getTime(String name) throws SQLException { connection.unsupported("Time getTime(String)"); return null; }
    @Override
    public Timestamp getTimestamp(String name) throws SQLException { connection.unsupported("Timestamp getTimestamp(String)"); return null; }
    @Override
    public Object getObject(String name) throws SQLException { connection.unsupported("Object getObject(String)"); return null; }
    @Override
    public BigDecimal getBigDecimal(String name) throws SQLException { connection.unsupported("BigDecimal getBigDecimal(String)"); return null; }
    @Override
    public Ref getRef(String name) throws SQLException { connection.unsupported("Ref getRef(String)"); return null; }
    @Override
    public Blob getBlob(String name) throws SQLException { connection.unsupported("Blob getBlob(String)"); return null; }
    @Override
    public Clob getClob(String name) throws SQLException { connection.unsupported("Clob getClob(String)"); return null; }
    @Override
    public Array getArray(String name) throws SQLException { connection.unsupported("Array getArray(String)"); return null; }
    @Override
    public java.net.URL getURL(String name) throws SQLException { connection.unsupported("URL getURL(String)"); return null; }
    @Override
    public RowId getRowId(String name) throws SQLException { connection.unsupported("RowId getRowId(String)"); return null; }
    @Override
    public NClob getNClob(String name) throws SQLException { connection.unsupported("NClob getNClob(String)"); return null; }
    @Override
    public SQLXML getSQLXML(String name) throws SQLException { connection.unsupported("SQLXML getSQLXML(String)"); return null; }
    @Override
    public String getNString(String name) throws SQLException { connection.unsupported("String getNString(String)"); return null; }
    @Override
    public Reader getNCharacterStream(String name) throws SQLException { connection.unsupported("Reader getNCharacterStream(String)"); return null; }
    @Override
    public Reader getCharacterStream(String name) throws SQLException { connection.unsupported("Reader getCharacterStream(String)"); return null; }
    @Override
    public Object getObject(String name, Map<String, Class<?>> map) throws SQLException { connection.unsupported("Object getObject(String, Map)"); return null; }
    @Override
    public Date getDate(String name, Calendar cal) throws SQLException { connection.unsupported("Date getDate(String, Calendar)"); return null; }
    @Override
    public Time getTime(String name, Calendar cal) throws SQLException { connection.unsupported("Time getTime(String, Calendar)"); return null; }
    @Override
    public Timestamp getTimestamp(String name, Calendar cal) throws SQLException { connection.unsupported("Timestamp getTimestamp(String, Calendar)"); return null; }
    /**
     * The last name-based getter; like the others, it returns null once unsupported() comes back.
     */
    @Override
    public <T> T getObject(String name, Class<T> type) throws SQLException { connection.unsupported("T getObject(String, Class)"); return null; }
    /**
     * Registration by name goes the same way, so only registerOutParameter by index ever fills
     * outTypes.
     */
    @Override
    public void registerOutParameter(String name, int sqlType) throws SQLException { connection.unsupported("void registerOutParameter(String, int)"); }
    @Override
    public void registerOutParameter(String name, int sqlType, int scale) throws SQLException { connection.unsupported("void registerOutParameter(String, int, int)"); }
    @Override
    public void registerOutParameter(String name, int sqlType, String typeName) throws SQLException { connection.unsupported("void registerOutParameter(String, int, String)"); }
    /**
     * Named setters go the same way too, so values reach the call only through the values array
     * that the parent statement fills.
     */
    @Override
    public void setURL(String name, java.net.URL x) throws SQLException { connection.unsupported("void setURL(String, URL)"); }
    @Override
    public void setNull(String name, int sqlType) throws SQLException { connection.unsupported("void setNull(String, int)"); }
    @Override
    public void setNull(String name, int sqlType, String typeName) throws SQLException { connection.unsupported("void setNull(String, int, String)"); }
    @Override
    public void setBoolean(String name, boolean x) throws SQLException { connection.unsupported("void setBoolean(String, boolean)"); }
    @Override
    public void setByte(String name, byte x) throws SQLException { connection.unsupported("void setByte(String, byte)"); }
    @Override
    public void setShort(String name, short x) throws SQLException { connection.unsupported("void setShort(String, short)"); }
    @Override
    public void setInt(String name, int x) throws SQLException { connection.unsupported("void setInt(String, int)"); }
    @Override
    public void setLong(String name, long x) throws SQLException { connection.unsupported("void setLong(String, long)"); }
    @Override
    public void setFloat(String name, float x) throws SQLException { connection.unsupported("void setFloat(String, float)"); }
    @Override
    public void setDouble(String name, double x) throws SQLException { connection.unsupported("void setDouble(String, double)"); }
    @Override
    public void setBigDecimal(String name, BigDecimal x) throws SQLException { connection.unsupported("void setBigDecimal(String, BigDecimal)"); }
    @Override
    public void setString(String name, String x) throws SQLException { connection.unsupported("void setString(String, String)"); }
    @Override
    public void setNString(String name, String x) throws SQLException { connection.unsupported("void setNString(String, String)"); }
    @Override
    public void setBytes(String name, byte[] x) throws SQLException { connection.unsupported("void setBytes(String, byte[])"); }
    @Override
    public void setDate(String name, Date x) throws SQLException { connection.unsupported("void setDate(String, Date)"); }
    @Override
    public void setTime(String name, Time x) throws SQLException { connection.unsupported("void setTime(String, Time)"); }
    @Override
    public void setTimestamp(String name, Timestamp x) throws SQLException { connection.unsupported("void setTimestamp(String, Timestamp)"); }
    @Override
    public void setDate(String name, Date x, Calendar cal) throws SQLException { connection.unsupported("void setDate(String, Date, Calendar)"); }
    @Override
    public void setTime(String name, Time x, Calendar cal) throws SQLException { connection.unsupported("void setTime(String, Time, Calendar)"); }
    @Override
    public void setTimestamp(String name, Timestamp x, Calendar cal) throws SQLException { connection.unsupported("void setTimestamp(String, Timestamp, Calendar)"); }
    @Override
    public void setObject(String name, Object x) throws SQLException { connection.unsupported("void setObject(String, Object)"); }
    @Override
    public void setObject(String name, Object x, int targetSqlType) throws SQLException { connection.unsupported("void setObject(String, Object, int)"); }
    @Override
    public void setObject(String name, Object x, int targetSqlType, int scale) throws SQLException { connection.unsupported("void setObject(String, Object, int, int)"); }
    @Override
    public void setRowId(String name, RowId x) throws SQLException { connection.unsupported("void setRowId(String, RowId)"); }
    @Override
    public void setSQLXML(String name, SQLXML x) throws SQLException { connection.unsupported("void setSQLXML(String, SQLXML)"); }
    @Override
    public void setBlob(String name, Blob x) throws SQLException { connection.unsupported("void setBlob(String, Blob)"); }
    @Override
    public void setClob(String name, Clob x) throws SQLException { connection.unsupported("void setClob(String, Clob)"); }
    @Override
    public void setNClob(String name, NClob x) throws SQLException { connection.unsupported("void setNClob(String, NClob)"); }
    @Override
    public void setBlob(String name, InputStream x, long length) throws SQLException { connection.unsupported("void setBlob(String, InputStream, long)"); }
    @Override
    public void setBlob(String name, InputStream x) throws SQLException { connection.unsupported("void setBlob(String, InputStream)"); }
    @Override
    public void setClob(String name, Reader x, long length) throws SQLException { connection.unsupported("void setClob(String, Reader, long)"); }
    @Override
    public void setClob(String name, Reader x) throws SQLException { connection.unsupported("void setClob(String, Reader)"); }
    @Override
    public void setNClob(String name, Reader x, long length) throws SQLException { connection.unsupported("void setNClob(String, Reader, long)"); }
    @Override
    public void setNClob(String name, Reader x) throws SQLException { connection.unsupported("void setNClob(String, Reader)"); }
    @Override
    public void setAsciiStream(String name, InputStream x, int length) throws SQLException { connection.unsupported("void setAsciiStream(String, InputStream, int)"); }
    @Override
    public void setAsciiStream(String name, InputStream x, long length) throws SQLException { connection.unsupported("void setAsciiStream(String, InputStream, long)"); }
    @Override
    public void setAsciiStream(String name, InputStream x) throws SQLException { connection.unsupported("void setAsciiStream(String, InputStream)"); }
    @Override
    public void setBinaryStream(String name, InputStream x, int length) throws SQLException { connection.unsupported("void setBinaryStream(String, InputStream, int)"); }
    @Override
    public void setBinaryStream(String name, InputStream x, long length) throws SQLException { connection.unsupported("void setBinaryStream(String, InputStream, long)"); }
    @Override
    public void setBinaryStream(String name, InputStream x) throws SQLException { connection.unsupported("void setBinaryStream(String, InputStream)"); }
    @Override
    public void setCharacterStream(String name, Reader x, int length) throws SQLException { connection.unsupported("void setCharacterStream(String, Reader, int)"); }
    @Override
    public void setCharacterStream(String name, Reader x, long length) throws SQLException { connection.unsupported("void setCharacterStream(String, Reader, long)"); }
    @Override
    public void setCharacterStream(String name, Reader x) throws SQLException { connection.unsupported("void setCharacterStream(String, Reader)"); }
    @Override
    public void setNCharacterStream(String name, Reader x, long length) throws SQLException { connection.unsupported("void setNCharacterStream(String, Reader, long)"); }
    /**
     * The last named setter; like the others, it stores nothing, so values stays as the index
     * setters left it.
     */
    @Override
    public void setNCharacterStream(String name, Reader x) throws SQLException { connection.unsupported("void setNCharacterStream(String, Reader)"); }
}
