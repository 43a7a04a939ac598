/*
 * Holds the flat array that getparametermetadata returns and answers JDBC parameter questions from
 * it. Each accessor turns a 1-based parameter number into an offset in the array, after a range
 * check against the parameter count. Integer fields read null as 0. Signedness and Java class name
 * are not stored in the array; they are derived from the stored SQL type through
 * ResultSetMetaDataImpl.
 */
package cs.jdbc.driver;

import java.sql.SQLException;

// The parameters of a prepared statement, as getparametermetadata describes them: 6 values per
// parameter (type, type name, precision, scale, nullable, mode) in the layout of the stand-in's SqlCommands.
public class ParameterMetaDataImpl implements java.sql.ParameterMetaData {

    private static final int TYPE = 0, TYPE_NAME = 1, PRECISION = 2, SCALE = 3, NULLABLE = 4, MODE = 5;
    private static final int VALUES_PER_PARAMETER = 6;

    private final Object[] meta;

    ParameterMetaDataImpl(Object[] meta) {
        // A null array becomes an empty one, so the count is 0 and every lookup fails the range
        // check instead of dereferencing null.
        this.meta = meta == null ? new Object[0] : meta;
    }

    private Object get(int param, int what) throws SQLException {
        // The count uses integer division, so a trailing group of fewer than six values is never
        // reachable.
        if (param < 1 || param > getParameterCount())
            throw StatementImpl.error("1900134", Integer.toString(param));
        // Example: parameter 2, SCALE (3) reads index (2 - 1) * 6 + 3 = 9.
        return meta[(param - 1) * VALUES_PER_PARAMETER + what];
    }

    private int getInt(int param, int what) throws SQLException {
        Object v = get(param, what);
        // A missing value reads as 0, and a non-Number value fails here with ClassCastException.
        return v == null ? 0 : ((Number) v).intValue();
    }

    @Override
    public int getParameterCount() throws SQLException { return meta.length / VALUES_PER_PARAMETER; }
    @Override
    public int isNullable(int param) throws SQLException { return getInt(param, NULLABLE); }
    @Override
    public boolean isSigned(int param) throws SQLException { return ResultSetMetaDataImpl.signed(getParameterType(param)); }
    @Override
    public int getPrecision(int param) throws SQLException { return getInt(param, PRECISION); }
    @Override
    public int getScale(int param) throws SQLException { return getInt(param, SCALE); }
    @Override
    public int getParameterType(int param) throws SQLException { return getInt(param, TYPE); }
    @Override
    public String getParameterTypeName(int param) throws SQLException { return (String) get(param, TYPE_NAME); }
    @Override
    public String getParameterClassName(int param) throws SQLException { return ResultSetMetaDataImpl.className(getParameterType(param)); }
    @Override
    public int getParameterMode(int param) throws SQLException { return getInt(param, MODE); }
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            // Asking for an interface this class does not implement makes the cast throw, and that
            // becomes driver error 1900119.
            return iface.cast(this);
        }
        catch (ClassCastException e) {
            throw StatementImpl.error("1900119", iface.toString());
        }
    }
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
