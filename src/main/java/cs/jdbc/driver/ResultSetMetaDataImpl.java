/*
 * Describes the columns of a result set from one flat array in which each column takes seven
 * consecutive slots in a fixed order. Column c, field f sits at index (c-1)*7+f. Every per-column
 * getter goes through a bounds check and that index, and numeric fields read as int with null as
 * 0. The class name, signedness and case sensitivity are derived from the column's SQL type code.
 * Table, schema and catalog names, writability, currency and auto-increment are fixed answers, not
 * server data.
 */
package cs.jdbc.driver;

import java.sql.SQLException;
import java.sql.Types;

// The columns of a result set, as the server describes them: 7 values per column
// (name, label, type, type name, precision, scale, nullable) in the layout of the stand-in's SqlCommands.
public class ResultSetMetaDataImpl implements java.sql.ResultSetMetaData {

    /**
     * Offsets of each field inside a column's group of seven; they must follow the order in which
     * the values are laid out per column.
     */
    private static final int NAME = 0, LABEL = 1, TYPE = 2, TYPE_NAME = 3, PRECISION = 4, SCALE = 5, NULLABLE = 6;
    /**
     * Stride of the flat array; getColumnCount divides by it, so a trailing group with fewer than
     * seven values is not counted: a length of 15 gives 2 columns.
     */
    static final int VALUES_PER_COLUMN = 7;

    private final Object[] meta;

    ResultSetMetaDataImpl(Object[] meta) {
        // A null array becomes empty, giving zero columns, so every per-column getter then raises
        // the out-of-range error instead of a NullPointerException.
        this.meta = meta == null ? new Object[0] : meta;
    }

    private Object get(int column, int what) throws SQLException {
        // Columns are numbered from 1 as in JDBC; 0, negatives or anything above getColumnCount
        // raise the driver error carrying the column number.
        if (column < 1 || column > getColumnCount())
            throw StatementImpl.error("1900134", Integer.toString(column));
        // Example: the type of column 3 is read from index (3-1)*7+2 = 16.
        return meta[(column - 1) * VALUES_PER_COLUMN + what];
    }

    private int getInt(int column, int what) throws SQLException {
        Object v = get(column, what);
        // A missing numeric field reads as 0; otherwise the value must be a Number, and intValue
        // truncates wider types.
        return v == null ? 0 : ((Number) v).intValue();
    }

    // The Java class of a value of an SQL type, as the driver returns it from getObject
    static String className(int type) {
        switch (type) {
            case Types.BIT: case Types.BOOLEAN: return "java.lang.Boolean";
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: return "java.lang.Integer";
            case Types.BIGINT: return "java.lang.Long";
            case Types.REAL: return "java.lang.Float";
            case Types.FLOAT: case Types.DOUBLE: return "java.lang.Double";
            case Types.NUMERIC: case Types.DECIMAL: return "java.math.BigDecimal";
            case Types.DATE: return "java.sql.Date";
            case Types.TIME: return "java.sql.Time";
            case Types.TIMESTAMP: return "java.sql.Timestamp";
            // "[B" is the Class.getName form of byte[], used for all three binary types.
            case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: return "[B";
            case Types.BLOB: return "java.sql.Blob";
            case Types.CLOB: return "java.sql.Clob";
            case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: return "java.lang.String";
            // Any other type code, such as ARRAY or STRUCT, reports plain Object.
            default: return "java.lang.Object";
        }
    }

    /**
     * True only for the numeric codes listed; BIT, BOOLEAN, character, date-time, binary and
     * unknown codes count as unsigned.
     */
    static boolean signed(int type) {
        switch (type) {
            case Types.TINYINT: case Types.SMALLINT: case Types.INTEGER: case Types.BIGINT: case Types.REAL:
            case Types.FLOAT: case Types.DOUBLE: case Types.NUMERIC: case Types.DECIMAL: return true;
            default: return false;
        }
    }

    @Override
    public int getColumnCount() throws SQLException { return meta.length / VALUES_PER_COLUMN; }
    @Override
    public String getColumnName(int column) throws SQLException { return (String) get(column, NAME); }
    @Override
    public String getColumnLabel(int column) throws SQLException { return (String) get(column, LABEL); }
    @Override
    public int getColumnType(int column) throws SQLException { return getInt(column, TYPE); }
    @Override
    public String getColumnTypeName(int column) throws SQLException { return (String) get(column, TYPE_NAME); }
    @Override
    public int getPrecision(int column) throws SQLException { return getInt(column, PRECISION); }
    @Override
    public int getScale(int column) throws SQLException { return getInt(column, SCALE); }
    @Override
    public int isNullable(int column) throws SQLException { return getInt(column, NULLABLE); }
    @Override
    public String getColumnClassName(int column) throws SQLException { return className(getColumnType(column)); }
    @Override
    public boolean isSigned(int column) throws SQLException { return signed(getColumnType(column)); }
    /**
     * True only when the type maps to String, that is CHAR, VARCHAR or LONGVARCHAR.
     */
    @Override
    public boolean isCaseSensitive(int column) throws SQLException { return getColumnClassName(column).equals("java.lang.String"); }
    /**
     * Reuses precision as the display width, so a column whose precision is missing shows 0.
     */
    @Override
    public int getColumnDisplaySize(int column) throws SQLException { return getPrecision(column); }
    @Override
    public boolean isAutoIncrement(int column) throws SQLException { return false; }
    @Override
    public boolean isSearchable(int column) throws SQLException { return true; }
    @Override
    public boolean isCurrency(int column) throws SQLException { return false; }
    @Override
    public String getSchemaName(int column) throws SQLException { return ""; }
    @Override
    public String getTableName(int column) throws SQLException { return ""; }
    @Override
    public String getCatalogName(int column) throws SQLException { return ""; }
    @Override
    public boolean isReadOnly(int column) throws SQLException { return true; }
    @Override
    public boolean isWritable(int column) throws SQLException { return false; }
    @Override
    public boolean isDefinitelyWritable(int column) throws SQLException { return false; }
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            // iface.cast returns this object when it implements iface; otherwise the
            // ClassCastException becomes the driver's SQLException naming the interface.
            return iface.cast(this);
        }
        catch (ClassCastException e) {
            throw StatementImpl.error("1900119", iface.toString());
        }
    }
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
