package cs.jdbc.driver;

import cs.jdbc.driver.protocol.BlobImpl;
import cs.jdbc.driver.protocol.ClobImpl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

// A forward-only, read-only result set. Its rows are kept in the server under the request id of the
// statement that made it (the cursor) and come in pages through getrows; the metadata comes with the
// exec2 reply or through getmetadata (layouts: the stand-in's SqlCommands). Without a request id it
// holds the rows it is given: the OUT values of a CallableStatement.
public class ResultSetImpl implements java.sql.ResultSet {

    private final StatementImpl stmt;
    private final String requestId;
    private ResultSetMetaDataImpl metaData;
    private Object[][] rows;
    private Object[] row;
    private int index = -1;
    private int rowNum;
    private boolean eof;
    private boolean afterLast;
    private boolean wasNull;
    private boolean closed;
    private int fetchSize;

    ResultSetImpl(StatementImpl stmt, String requestId, Object[] meta, Object[][] rows, boolean eof) {
        this.stmt = stmt;
        this.requestId = requestId;
        this.metaData = meta == null || meta.length == 0 ? null : new ResultSetMetaDataImpl(meta);
        this.rows = rows == null ? new Object[0][] : rows;
        this.eof = eof;
    }

    private void unsupported(String methodSig) throws SQLException {
        stmt.connection.unsupported(methodSig);
    }

    private void checkClosed() throws SQLException {
        if (closed)
            throw StatementImpl.error("1900130", "result set");
    }

    // The value of a column of the current row; wasNull() tells of it.
    private Object value(int column) throws SQLException {
        checkClosed();
        if (row == null)
            throw StatementImpl.error("1900133");
        if (column < 1 || column > row.length)
            throw StatementImpl.error("1900134", Integer.toString(column));
        Object v = row[column - 1];
        wasNull = v == null;
        return v;
    }

    private static SQLException cannotConvert(Object v, String to) {
        return StatementImpl.error("1900136", v.getClass().getSimpleName() + " " + v, to);
    }

    // The usual JDBC conversions of the values the decoder makes
    private Number number(int column, String to) throws SQLException {
        Object v = value(column);
        if (v == null || v instanceof Number)
            return (Number) v;
        if (v instanceof Boolean)
            return ((Boolean) v).booleanValue() ? 1 : 0;
        try {
            return new BigDecimal(v.toString().trim());
        }
        catch (NumberFormatException e) {
            throw cannotConvert(v, to);
        }
    }

    @Override
    public String getString(int column) throws SQLException {
        Object v = value(column);
        if (v instanceof byte[])
            return java.util.HexFormat.of().formatHex((byte[]) v);
        return v == null ? null : v.toString();
    }
    @Override
    public boolean getBoolean(int column) throws SQLException {
        Object v = value(column);
        if (v == null || v instanceof Boolean)
            return v != null && (Boolean) v;
        if (v instanceof Number)
            return ((Number) v).doubleValue() != 0;
        String s = v.toString().trim();
        if (s.equalsIgnoreCase("true") || s.equals("1"))
            return true;
        if (s.equalsIgnoreCase("false") || s.equals("0"))
            return false;
        throw cannotConvert(v, "boolean");
    }
    @Override
    public byte getByte(int column) throws SQLException { Number n = number(column, "byte"); return n == null ? 0 : n.byteValue(); }
    @Override
    public short getShort(int column) throws SQLException { Number n = number(column, "short"); return n == null ? 0 : n.shortValue(); }
    @Override
    public int getInt(int column) throws SQLException { Number n = number(column, "int"); return n == null ? 0 : n.intValue(); }
    @Override
    public long getLong(int column) throws SQLException { Number n = number(column, "long"); return n == null ? 0 : n.longValue(); }
    @Override
    public float getFloat(int column) throws SQLException { Number n = number(column, "float"); return n == null ? 0 : n.floatValue(); }
    @Override
    public double getDouble(int column) throws SQLException { Number n = number(column, "double"); return n == null ? 0 : n.doubleValue(); }
    @Override
    public BigDecimal getBigDecimal(int column) throws SQLException {
        Number n = number(column, "BigDecimal");
        if (n == null || n instanceof BigDecimal)
            return (BigDecimal) n;
        if (n instanceof Double || n instanceof Float)
            return BigDecimal.valueOf(n.doubleValue());
        return BigDecimal.valueOf(n.longValue());
    }
    @Override
    @Deprecated
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
        BigDecimal d = getBigDecimal(column);
        return d == null ? null : d.setScale(scale, BigDecimal.ROUND_HALF_UP);
    }
    @Override
    public byte[] getBytes(int column) throws SQLException {
        Object v = value(column);
        if (v == null || v instanceof byte[])
            return (byte[]) v;
        if (v instanceof Blob)
            return ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        throw cannotConvert(v, "byte[]");
    }
    @Override
    public Date getDate(int column) throws SQLException {
        Object v = value(column);
        if (v == null || v instanceof Date)
            return (Date) v;
        if (v instanceof java.util.Date)
            return new Date(((java.util.Date) v).getTime());
        try {
            return Date.valueOf(v.toString().trim());
        }
        catch (IllegalArgumentException e) {
            throw cannotConvert(v, "Date");
        }
    }
    @Override
    public Time getTime(int column) throws SQLException {
        Object v = value(column);
        if (v == null || v instanceof Time)
            return (Time) v;
        if (v instanceof java.util.Date)
            return new Time(((java.util.Date) v).getTime());
        try {
            return Time.valueOf(v.toString().trim());
        }
        catch (IllegalArgumentException e) {
            throw cannotConvert(v, "Time");
        }
    }
    @Override
    public Timestamp getTimestamp(int column) throws SQLException {
        Object v = value(column);
        if (v == null || v instanceof Timestamp)
            return (Timestamp) v;
        if (v instanceof java.util.Date)
            return new Timestamp(((java.util.Date) v).getTime());
        try {
            return Timestamp.valueOf(v.toString().trim());
        }
        catch (IllegalArgumentException e) {
            throw cannotConvert(v, "Timestamp");
        }
    }
    @Override
    public Date getDate(int column, Calendar cal) throws SQLException { return getDate(column); }
    @Override
    public Time getTime(int column, Calendar cal) throws SQLException { return getTime(column); }
    @Override
    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException { return getTimestamp(column); }
    @Override
    public Object getObject(int column) throws SQLException { return value(column); }
    @Override
    public Object getObject(int column, Map<String, Class<?>> map) throws SQLException { return getObject(column); }
    @Override
    public <T> T getObject(int column, Class<T> type) throws SQLException {
        Object v = type == String.class ? getString(column) : type == Integer.class ? getInt(column)
            : type == Long.class ? getLong(column) : type == Double.class ? getDouble(column)
            : type == Boolean.class ? getBoolean(column) : type == BigDecimal.class ? getBigDecimal(column)
            : type == Date.class ? getDate(column) : type == Time.class ? getTime(column)
            : type == Timestamp.class ? getTimestamp(column) : type == byte[].class ? getBytes(column)
            : getObject(column);
        try {
            return wasNull ? null : type.cast(v);
        }
        catch (ClassCastException e) {
            throw cannotConvert(v, type.getSimpleName());
        }
    }
    @Override
    public Blob getBlob(int column) throws SQLException {
        Object v = value(column);
        return v == null || v instanceof Blob ? (Blob) v : new BlobImpl(getBytes(column));
    }
    @Override
    public Clob getClob(int column) throws SQLException {
        Object v = value(column);
        return v == null || v instanceof Clob ? (Clob) v : new ClobImpl(v.toString());
    }
    @Override
    public InputStream getBinaryStream(int column) throws SQLException {
        byte[] b = getBytes(column);
        return b == null ? null : new ByteArrayInputStream(b);
    }
    @Override
    public InputStream getAsciiStream(int column) throws SQLException {
        String s = getString(column);
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.US_ASCII));
    }
    @Override
    @Deprecated
    public InputStream getUnicodeStream(int column) throws SQLException {
        String s = getString(column);
        return s == null ? null : new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_16BE));
    }
    @Override
    public Reader getCharacterStream(int column) throws SQLException {
        String s = getString(column);
        return s == null ? null : new StringReader(s);
    }
    @Override
    public String getNString(int column) throws SQLException { return getString(column); }
    @Override
    public Reader getNCharacterStream(int column) throws SQLException { return getCharacterStream(column); }
    @Override
    public Ref getRef(int column) throws SQLException { unsupported("Ref getRef(int)"); return null; }
    @Override
    public Array getArray(int column) throws SQLException { unsupported("Array getArray(int)"); return null; }
    @Override
    public java.net.URL getURL(int column) throws SQLException { unsupported("URL getURL(int)"); return null; }
    @Override
    public RowId getRowId(int column) throws SQLException { unsupported("RowId getRowId(int)"); return null; }
    @Override
    public NClob getNClob(int column) throws SQLException { unsupported("NClob getNClob(int)"); return null; }
    @Override
    public SQLXML getSQLXML(int column) throws SQLException { unsupported("SQLXML getSQLXML(int)"); return null; }

    // By column label
    @Override
    public int findColumn(String label) throws SQLException {
        ResultSetMetaData md = getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (md.getColumnLabel(i).equalsIgnoreCase(label))
                return i;
        }
        throw StatementImpl.error("1900135", label);
    }
    @Override
    public String getString(String label) throws SQLException { return getString(findColumn(label)); }
    @Override
    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
    @Override
    public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
    @Override
    public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
    @Override
    public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
    @Override
    public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
    @Override
    public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
    @Override
    public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
    @Override
    public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
    @Override
    @Deprecated
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
    @Override
    public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
    @Override
    public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
    @Override
    public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
    @Override
    public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
    @Override
    public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label)); }
    @Override
    public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label)); }
    @Override
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label)); }
    @Override
    public Object getObject(String label) throws SQLException { return getObject(findColumn(label)); }
    @Override
    public Object getObject(String label, Map<String, Class<?>> map) throws SQLException { return getObject(findColumn(label)); }
    @Override
    public <T> T getObject(String label, Class<T> type) throws SQLException { return getObject(findColumn(label), type); }
    @Override
    public Blob getBlob(String label) throws SQLException { return getBlob(findColumn(label)); }
    @Override
    public Clob getClob(String label) throws SQLException { return getClob(findColumn(label)); }
    @Override
    public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
    @Override
    public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
    @Override
    @Deprecated
    public InputStream getUnicodeStream(String label) throws SQLException { return getUnicodeStream(findColumn(label)); }
    @Override
    public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
    @Override
    public String getNString(String label) throws SQLException { return getString(findColumn(label)); }
    @Override
    public Reader getNCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
    @Override
    public Ref getRef(String label) throws SQLException { return getRef(findColumn(label)); }
    @Override
    public Array getArray(String label) throws SQLException { return getArray(findColumn(label)); }
    @Override
    public java.net.URL getURL(String label) throws SQLException { return getURL(findColumn(label)); }
    @Override
    public RowId getRowId(String label) throws SQLException { return getRowId(findColumn(label)); }
    @Override
    public NClob getNClob(String label) throws SQLException { return getNClob(findColumn(label)); }
    @Override
    public SQLXML getSQLXML(String label) throws SQLException { return getSQLXML(findColumn(label)); }

    // The cursor
    @Override
    public boolean next() throws SQLException {
        checkClosed();
        while (index + 1 >= rows.length && !eof) {
            final int maxRows = fetchSize > 0 ? fetchSize : stmt.fetchRows();
            Result result = stmt.invoke(() -> stmt.channel.getrows(stmt.timeout(), requestId,
                maxRows, stmt.channel.getFetchBytes()));
            rows = result.getRows() == null ? new Object[0][] : result.getRows();
            index = -1;
            eof = "true".equals(StatementImpl.arg(result, "eof"));
        }
        if (index + 1 < rows.length) {
            row = rows[++index];
            rowNum++;
            return true;
        }
        row = null;
        afterLast = rowNum > 0;
        return false;
    }
    @Override
    public boolean wasNull() throws SQLException { return wasNull; }
    @Override
    public void close() throws SQLException {
        if (closed)
            return;
        closed = true;
        row = null;
        // a cursor not read to its end is closed in the server
        if (!eof && requestId != null && stmt.channel.isConnected()) {
            stmt.invoke(() -> { stmt.channel.cancel(stmt.timeout(), requestId, null); return null; });
        }
        stmt.resultSetClosed(this);
    }
    @Override
    public boolean isClosed() throws SQLException { return closed; }
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        checkClosed();
        if (metaData == null) {
            metaData = new ResultSetMetaDataImpl(stmt.invoke(() ->
                stmt.channel.getmetadata(stmt.timeout(), requestId)).getFields());
        }
        return metaData;
    }
    @Override
    public Statement getStatement() throws SQLException { return stmt; }
    @Override
    public int getRow() throws SQLException { return row == null ? 0 : rowNum; }
    @Override
    public boolean isBeforeFirst() throws SQLException { return rowNum == 0 && (index + 1 < rows.length || !eof); }
    @Override
    public boolean isAfterLast() throws SQLException { return afterLast; }
    @Override
    public boolean isFirst() throws SQLException { return row != null && rowNum == 1; }
    @Override
    public boolean isLast() throws SQLException { unsupported("boolean isLast()"); return false; }
    @Override
    public void beforeFirst() throws SQLException { unsupported("void beforeFirst()"); }
    @Override
    public void afterLast() throws SQLException { unsupported("void afterLast()"); }
    @Override
    public boolean first() throws SQLException { unsupported("boolean first()"); return false; }
    @Override
    public boolean last() throws SQLException { unsupported("boolean last()"); return false; }
    @Override
    public boolean absolute(int row) throws SQLException { unsupported("boolean absolute(int)"); return false; }
    @Override
    public boolean relative(int rows) throws SQLException { unsupported("boolean relative(int)"); return false; }
    @Override
    public boolean previous() throws SQLException { unsupported("boolean previous()"); return false; }
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        if (direction != FETCH_FORWARD)
            unsupported("void setFetchDirection(int)");
    }
    @Override
    public int getFetchDirection() throws SQLException { return FETCH_FORWARD; }
    @Override
    public void setFetchSize(int rows) throws SQLException { fetchSize = rows; }
    @Override
    public int getFetchSize() throws SQLException { return fetchSize; }
    @Override
    public int getType() throws SQLException { return TYPE_FORWARD_ONLY; }
    @Override
    public int getConcurrency() throws SQLException { return CONCUR_READ_ONLY; }
    @Override
    public int getHoldability() throws SQLException { return CLOSE_CURSORS_AT_COMMIT; }
    @Override
    public SQLWarning getWarnings() throws SQLException { return null; }
    @Override
    public void clearWarnings() throws SQLException { }
    @Override
    public String getCursorName() throws SQLException { unsupported("String getCursorName()"); return null; }
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            return iface.cast(this);
        }
        catch (ClassCastException e) {
            throw StatementImpl.error("1900119", iface.toString());
        }
    }
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }

    // Read only: no updates
    @Override
    public boolean rowUpdated() throws SQLException { return false; }
    @Override
    public boolean rowInserted() throws SQLException { return false; }
    @Override
    public boolean rowDeleted() throws SQLException { return false; }
    @Override
    public void insertRow() throws SQLException { unsupported("void insertRow()"); }
    @Override
    public void updateRow() throws SQLException { unsupported("void updateRow()"); }
    @Override
    public void deleteRow() throws SQLException { unsupported("void deleteRow()"); }
    @Override
    public void refreshRow() throws SQLException { unsupported("void refreshRow()"); }
    @Override
    public void cancelRowUpdates() throws SQLException { unsupported("void cancelRowUpdates()"); }
    @Override
    public void moveToInsertRow() throws SQLException { unsupported("void moveToInsertRow()"); }
    @Override
    public void moveToCurrentRow() throws SQLException { unsupported("void moveToCurrentRow()"); }
    @Override
    public void updateNull(int column) throws SQLException { unsupported("void updateNull(int)"); }
    @Override
    public void updateBoolean(int column, boolean x) throws SQLException { unsupported("void updateBoolean(int, boolean)"); }
    @Override
    public void updateByte(int column, byte x) throws SQLException { unsupported("void updateByte(int, byte)"); }
    @Override
    public void updateShort(int column, short x) throws SQLException { unsupported("void updateShort(int, short)"); }
    @Override
    public void updateInt(int column, int x) throws SQLException { unsupported("void updateInt(int, int)"); }
    @Override
    public void updateLong(int column, long x) throws SQLException { unsupported("void updateLong(int, long)"); }
    @Override
    public void updateFloat(int column, float x) throws SQLException { unsupported("void updateFloat(int, float)"); }
    @Override
    public void updateDouble(int column, double x) throws SQLException { unsupported("void updateDouble(int, double)"); }
    @Override
    public void updateBigDecimal(int column, BigDecimal x) throws SQLException { unsupported("void updateBigDecimal(int, BigDecimal)"); }
    @Override
    public void updateString(int column, String x) throws SQLException { unsupported("void updateString(int, String)"); }
    @Override
    public void updateNString(int column, String x) throws SQLException { unsupported("void updateNString(int, String)"); }
    @Override
    public void updateBytes(int column, byte[] x) throws SQLException { unsupported("void updateBytes(int, byte[])"); }
    @Override
    public void updateDate(int column, Date x) throws SQLException { unsupported("void updateDate(int, Date)"); }
    @Override
    public void updateTime(int column, Time x) throws SQLException { unsupported("void updateTime(int, Time)"); }
    @Override
    public void updateTimestamp(int column, Timestamp x) throws SQLException { unsupported("void updateTimestamp(int, Timestamp)"); }
    @Override
    public void updateObject(int column, Object x) throws SQLException { unsupported("void updateObject(int, Object)"); }
    @Override
    public void updateObject(int column, Object x, int scale) throws SQLException { unsupported("void updateObject(int, Object, int)"); }
    @Override
    public void updateRef(int column, Ref x) throws SQLException { unsupported("void updateRef(int, Ref)"); }
    @Override
    public void updateBlob(int column, Blob x) throws SQLException { unsupported("void updateBlob(int, Blob)"); }
    @Override
    public void updateClob(int column, Clob x) throws SQLException { unsupported("void updateClob(int, Clob)"); }
    @Override
    public void updateNClob(int column, NClob x) throws SQLException { unsupported("void updateNClob(int, NClob)"); }
    @Override
    public void updateArray(int column, Array x) throws SQLException { unsupported("void updateArray(int, Array)"); }
    @Override
    public void updateRowId(int column, RowId x) throws SQLException { unsupported("void updateRowId(int, RowId)"); }
    @Override
    public void updateSQLXML(int column, SQLXML x) throws SQLException { unsupported("void updateSQLXML(int, SQLXML)"); }
    @Override
    public void updateAsciiStream(int column, InputStream x, int length) throws SQLException { unsupported("void updateAsciiStream(int, InputStream, int)"); }
    @Override
    public void updateAsciiStream(int column, InputStream x, long length) throws SQLException { unsupported("void updateAsciiStream(int, InputStream, long)"); }
    @Override
    public void updateAsciiStream(int column, InputStream x) throws SQLException { unsupported("void updateAsciiStream(int, InputStream)"); }
    @Override
    public void updateBinaryStream(int column, InputStream x, int length) throws SQLException { unsupported("void updateBinaryStream(int, InputStream, int)"); }
    @Override
    public void updateBinaryStream(int column, InputStream x, long length) throws SQLException { unsupported("void updateBinaryStream(int, InputStream, long)"); }
    @Override
    public void updateBinaryStream(int column, InputStream x) throws SQLException { unsupported("void updateBinaryStream(int, InputStream)"); }
    @Override
    public void updateCharacterStream(int column, Reader x, int length) throws SQLException { unsupported("void updateCharacterStream(int, Reader, int)"); }
    @Override
    public void updateCharacterStream(int column, Reader x, long length) throws SQLException { unsupported("void updateCharacterStream(int, Reader, long)"); }
    @Override
    public void updateCharacterStream(int column, Reader x) throws SQLException { unsupported("void updateCharacterStream(int, Reader)"); }
    @Override
    public void updateNCharacterStream(int column, Reader x, long length) throws SQLException { unsupported("void updateNCharacterStream(int, Reader, long)"); }
    @Override
    public void updateNCharacterStream(int column, Reader x) throws SQLException { unsupported("void updateNCharacterStream(int, Reader)"); }
    @Override
    public void updateBlob(int column, InputStream x, long length) throws SQLException { unsupported("void updateBlob(int, InputStream, long)"); }
    @Override
    public void updateBlob(int column, InputStream x) throws SQLException { unsupported("void updateBlob(int, InputStream)"); }
    @Override
    public void updateClob(int column, Reader x, long length) throws SQLException { unsupported("void updateClob(int, Reader, long)"); }
    @Override
    public void updateClob(int column, Reader x) throws SQLException { unsupported("void updateClob(int, Reader)"); }
    @Override
    public void updateNClob(int column, Reader x, long length) throws SQLException { unsupported("void updateNClob(int, Reader, long)"); }
    @Override
    public void updateNClob(int column, Reader x) throws SQLException { unsupported("void updateNClob(int, Reader)"); }
    @Override
    public void updateNull(String label) throws SQLException { updateNull(findColumn(label)); }
    @Override
    public void updateBoolean(String label, boolean x) throws SQLException { updateBoolean(findColumn(label), x); }
    @Override
    public void updateByte(String label, byte x) throws SQLException { updateByte(findColumn(label), x); }
    @Override
    public void updateShort(String label, short x) throws SQLException { updateShort(findColumn(label), x); }
    @Override
    public void updateInt(String label, int x) throws SQLException { updateInt(findColumn(label), x); }
    @Override
    public void updateLong(String label, long x) throws SQLException { updateLong(findColumn(label), x); }
    @Override
    public void updateFloat(String label, float x) throws SQLException { updateFloat(findColumn(label), x); }
    @Override
    public void updateDouble(String label, double x) throws SQLException { updateDouble(findColumn(label), x); }
    @Override
    public void updateBigDecimal(String label, BigDecimal x) throws SQLException { updateBigDecimal(findColumn(label), x); }
    @Override
    public void updateString(String label, String x) throws SQLException { updateString(findColumn(label), x); }
    @Override
    public void updateNString(String label, String x) throws SQLException { updateNString(findColumn(label), x); }
    @Override
    public void updateBytes(String label, byte[] x) throws SQLException { updateBytes(findColumn(label), x); }
    @Override
    public void updateDate(String label, Date x) throws SQLException { updateDate(findColumn(label), x); }
    @Override
    public void updateTime(String label, Time x) throws SQLException { updateTime(findColumn(label), x); }
    @Override
    public void updateTimestamp(String label, Timestamp x) throws SQLException { updateTimestamp(findColumn(label), x); }
    @Override
    public void updateObject(String label, Object x) throws SQLException { updateObject(findColumn(label), x); }
    @Override
    public void updateObject(String label, Object x, int scale) throws SQLException { updateObject(findColumn(label), x, scale); }
    @Override
    public void updateRef(String label, Ref x) throws SQLException { updateRef(findColumn(label), x); }
    @Override
    public void updateBlob(String label, Blob x) throws SQLException { updateBlob(findColumn(label), x); }
    @Override
    public void updateClob(String label, Clob x) throws SQLException { updateClob(findColumn(label), x); }
    @Override
    public void updateNClob(String label, NClob x) throws SQLException { updateNClob(findColumn(label), x); }
    @Override
    public void updateArray(String label, Array x) throws SQLException { updateArray(findColumn(label), x); }
    @Override
    public void updateRowId(String label, RowId x) throws SQLException { updateRowId(findColumn(label), x); }
    @Override
    public void updateSQLXML(String label, SQLXML x) throws SQLException { updateSQLXML(findColumn(label), x); }
    @Override
    public void updateAsciiStream(String label, InputStream x, int length) throws SQLException { updateAsciiStream(findColumn(label), x, length); }
    @Override
    public void updateAsciiStream(String label, InputStream x, long length) throws SQLException { updateAsciiStream(findColumn(label), x, length); }
    @Override
    public void updateAsciiStream(String label, InputStream x) throws SQLException { updateAsciiStream(findColumn(label), x); }
    @Override
    public void updateBinaryStream(String label, InputStream x, int length) throws SQLException { updateBinaryStream(findColumn(label), x, length); }
    @Override
    public void updateBinaryStream(String label, InputStream x, long length) throws SQLException { updateBinaryStream(findColumn(label), x, length); }
    @Override
    public void updateBinaryStream(String label, InputStream x) throws SQLException { updateBinaryStream(findColumn(label), x); }
    @Override
    public void updateCharacterStream(String label, Reader x, int length) throws SQLException { updateCharacterStream(findColumn(label), x, length); }
    @Override
    public void updateCharacterStream(String label, Reader x, long length) throws SQLException { updateCharacterStream(findColumn(label), x, length); }
    @Override
    public void updateCharacterStream(String label, Reader x) throws SQLException { updateCharacterStream(findColumn(label), x); }
    @Override
    public void updateNCharacterStream(String label, Reader x, long length) throws SQLException { updateNCharacterStream(findColumn(label), x, length); }
    @Override
    public void updateNCharacterStream(String label, Reader x) throws SQLException { updateNCharacterStream(findColumn(label), x); }
    @Override
    public void updateBlob(String label, InputStream x, long length) throws SQLException { updateBlob(findColumn(label), x, length); }
    @Override
    public void updateBlob(String label, InputStream x) throws SQLException { updateBlob(findColumn(label), x); }
    @Override
    public void updateClob(String label, Reader x, long length) throws SQLException { updateClob(findColumn(label), x, length); }
    @Override
    public void updateClob(String label, Reader x) throws SQLException { updateClob(findColumn(label), x); }
    @Override
    public void updateNClob(String label, Reader x, long length) throws SQLException { updateNClob(findColumn(label), x, length); }
    @Override
    public void updateNClob(String label, Reader x) throws SQLException { updateNClob(findColumn(label), x); }
}
