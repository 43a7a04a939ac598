/*
 * Runs one SQL string at a time through the channel and keeps only the latest outcome: either an
 * update count or a single open ResultSetImpl, never both. execute sends through invoke, which
 * records the calling thread so cancel can find the request in flight. setResult then turns the
 * reply into that outcome after closing the previous one. executeQuery and executeUpdate are
 * execute followed by a check that the outcome has the expected kind. Closing is idempotent and
 * also closes the current result set. A result set that closes reports back through
 * resultSetClosed, which closes the statement when closeOnCompletion was requested.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.util.ResourceBundle;

// A statement runs its SQL with the channel's exec (exec2 with enableFastExec); the reply layouts are
// written in the stand-in's SqlCommands. The result set of a query stays in the server under the
// request id of the exec until its rows are read.
public class StatementImpl implements java.sql.Statement {

    private static final ResourceBundle rb =
        ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");

    /**
     * Message templates come from the JdbcMessages bundle and are filled in with MessageFormat;
     * the key doubles as the vendor error code, so it must be a numeric string, and the SQLState
     * is left empty.
     */
    static SQLException error(String key, String... args) {
        return new SQLException(java.text.MessageFormat.format(rb.getString(key), (Object[]) args),
            "", Integer.parseInt(key));
    }

    static SQLException sqlException(IOException ex) {
        // Message and error code are taken from the IOException by JdbcUtil, and the original is
        // kept as the cause so its stack trace stays available.
        SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex), "",
                JdbcUtil.getErrorCode(ex));
        sqlEx.initCause(ex);
        return sqlEx;
    }

    // The value of the reply argument "key=value", or null
    static String arg(Result result, String key) {
        if (result.hasArgs()) {
            for (String arg : result.getArgs()) {
                // Matching on the key plus '=' keeps a key from matching a longer one that merely
                // starts with it; the first match wins, so "updatecount=12" with key "updatecount"
                // yields "12".
                if (arg.startsWith(key + "="))
                    return arg.substring(key.length() + 1);
            }
        }
        return null;
    }

    /**
     * Lets invoke run a channel call that may throw IOException as a lambda.
     */
    interface Request {
        Result run() throws IOException, SQLException;
    }

    final CompositeConnection connection;
    final ClientChannelConnection channel;
    final Logger logger;
    private final int resultSetType;
    private final int concurrency;
    private final int holdability;
    /**
     * Passed to the channel as it stands on each execute; for queryTimeout and fetchSize below,
     * zero means the channel's own default is used.
     */
    private int maxRows;
    private int maxFieldSize;
    private int fetchSize;
    private int queryTimeout;
    private boolean closed;
    private boolean closeOnCompletion;
    private boolean poolable;
    private ResultSetImpl resultSet;
    /**
     * -1 when the last execute produced a result set, when nothing has run yet, or after
     * getMoreResults.
     */
    private int updateCount = -1;
    // the thread waiting for a reply to this statement, for cancel()
    private volatile Thread waitingThread;

    StatementImpl(CompositeConnection connection, ClientChannelConnection channel, int resultSetType,
            int concurrency, int holdability) throws SQLException {
        this.connection = connection;
        this.channel = channel;
        this.logger = channel.getLogger();
        this.resultSetType = resultSetType;
        this.concurrency = concurrency;
        this.holdability = holdability;
        // The type, concurrency and holdability are kept as given for the getters; only
        // forward-only, read-only statements avoid a call to connection.unsupported.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY)
            connection.unsupported("result set type " + resultSetType);
        if (concurrency != ResultSet.CONCUR_READ_ONLY)
            connection.unsupported("result set concurrency " + concurrency);
    }

    // Sends a request of this statement and waits for its reply.
    Result invoke(Request request) throws SQLException {
        // Fails before anything is sent if the statement is closed.
        checkClosed();
        // Set before the request starts so a cancel from another thread can look up the request
        // this thread waits on; the finally block clears it, so a cancel after the reply does
        // nothing.
        waitingThread = Thread.currentThread();
        try {
            return request.run();
        }
        catch (IOException ex) {
            // I/O failures from the channel reach callers only as SQLException.
            throw sqlException(ex);
        }
        finally {
            waitingThread = null;
        }
    }

    int timeout() {
        // Example: a timeout of 0 or a negative value falls back to channel.getRequestTimeout(),
        // while 30 is used as it stands; fetchRows works the same way.
        return queryTimeout > 0 ? queryTimeout : channel.getRequestTimeout();
    }

    int fetchRows() {
        return fetchSize > 0 ? fetchSize : channel.getFetchRows();
    }

    void checkClosed() throws SQLException {
        if (closed)
            throw error("1900130", "statement");
    }

    // Takes the reply of exec, exec2, execplan, execplan2 or call: an update count, or a result set,
    // whose metadata is the first row of the reply of exec2 and execplan2 (fast) unless nometadata.
    boolean setResult(Result result, boolean fast) throws SQLException {
        // Runs first so the previous result set is closed and the update count reset to -1 even
        // when this reply is an update count.
        closeResultSet();
        String count = arg(result, "updatecount");
        // An updatecount argument marks a reply without rows; a value that is not an integer makes
        // parseInt throw NumberFormatException.
        if (count != null) {
            updateCount = Integer.parseInt(count);
            return false;
        }
        Object[][] rows = result.getRows();
        Object[] meta = null;
        // Example: a fast reply with 4 rows gives rows[0] as column metadata and the other 3 rows
        // as data; with nometadata set, outside fast mode, or with no rows, meta stays null and
        // every row is data.
        if (fast && !connection.getOptions().isNoMetadata() && rows != null && rows.length > 0) {
            meta = rows[0];
            rows = java.util.Arrays.copyOfRange(rows, 1, rows.length);
        }
        // eof counts as true only when the reply carries eof=true; a missing argument is false.
        resultSet = new ResultSetImpl(this, result.getRequestId(), meta, rows, "true".equals(arg(result, "eof")));
        return true;
    }

    void resultSetClosed(ResultSetImpl rs) throws SQLException {
        // Only the current result set matters: one that the statement already replaced or closed
        // is ignored here.
        if (rs == resultSet) {
            resultSet = null;
            if (closeOnCompletion)
                close();
        }
    }

    private void closeResultSet() throws SQLException {
        updateCount = -1;
        if (resultSet != null) {
            ResultSetImpl rs = resultSet;
            // Cleared before rs.close() so that if that close reports back through
            // resultSetClosed, the identity test there fails and closeOnCompletion does not close
            // the statement while it is only moving to a new result.
            resultSet = null;
            rs.close();
        }
    }

    // executeQuery and executeUpdate answer from what execute left
    ResultSet queryResult() throws SQLException {
        // The SQL has already run on the server at this point; the error only tells the caller the
        // result had the other kind.
        if (resultSet == null)
            throw error("1900131");
        return resultSet;
    }

    int updateResult() throws SQLException {
        if (resultSet != null)
            throw error("1900132");
        return updateCount;
    }

    @Override
    public boolean execute(final String sql) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("StatementImpl.execute(" + sql + ")");

        // Read on the caller's thread before the request is built and passed to exec with the
        // call.
        final boolean autoCommit = connection.getAutoCommit();
        // timeout() and fetchRows() are evaluated inside the lambda when invoke runs it; the
        // fast-exec option decides whether setResult treats the first row as metadata.
        return setResult(invoke(() -> channel.exec(timeout(), autoCommit, sql, fetchRows(), maxRows)),
            connection.getOptions().isFastExec());
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("StatementImpl.executeQuery(" + sql + ")");

        execute(sql);
        return queryResult();
    }

    @Override
    public int executeUpdate(String sql) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("StatementImpl.executeUpdate(" + sql + ")");

        execute(sql);
        return updateResult();
    }

    @Override
    public void cancel() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("StatementImpl.cancel()");

        // Read once into a local because the executing thread may clear the field at any moment.
        Thread thread = waitingThread;
        String requestId = thread == null ? null : channel.getWaitingRequestId(thread);
        // No thread is waiting or the channel knows no request for it: cancel returns quietly.
        if (requestId == null)
            return;
        try {
            // The cancel request itself uses the channel's request timeout, not this statement's
            // query timeout.
            channel.cancelNoClose(channel.getRequestTimeout(), requestId);
        }
        catch (IOException ex) {
            throw sqlException(ex);
        }
    }

    @Override
    public void close() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("StatementImpl.close()");

        // Closing twice is allowed; the second call does nothing.
        if (closed)
            return;
        closeResultSet();
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException { return closed; }
    @Override
    public ResultSet getResultSet() throws SQLException { checkClosed(); return resultSet; }
    @Override
    public int getUpdateCount() throws SQLException { checkClosed(); return updateCount; }
    /**
     * One result per execute: the current result set is closed, the update count becomes -1 and
     * false is returned.
     */
    @Override
    public boolean getMoreResults() throws SQLException { closeResultSet(); return false; }
    /**
     * The current flag is ignored; the result set is always closed.
     */
    @Override
    public boolean getMoreResults(int current) throws SQLException { return getMoreResults(); }
    @Override
    public java.sql.Connection getConnection() throws SQLException { return connection; }
    @Override
    public int getMaxRows() throws SQLException { return maxRows; }
    @Override
    public void setMaxRows(int max) throws SQLException { maxRows = max; }
    @Override
    public int getMaxFieldSize() throws SQLException { return maxFieldSize; }
    @Override
    public void setMaxFieldSize(int max) throws SQLException { maxFieldSize = max; }
    @Override
    public int getQueryTimeout() throws SQLException { return queryTimeout; }
    @Override
    public void setQueryTimeout(int seconds) throws SQLException { queryTimeout = seconds; }
    @Override
    public int getFetchSize() throws SQLException { return fetchSize; }
    @Override
    public void setFetchSize(int rows) throws SQLException { fetchSize = rows; }
    @Override
    public int getFetchDirection() throws SQLException { return ResultSet.FETCH_FORWARD; }
    @Override
    public void setFetchDirection(int direction) throws SQLException {
        // Only forward fetching is accepted; any other direction goes to connection.unsupported.
        if (direction != ResultSet.FETCH_FORWARD)
            connection.unsupported("void setFetchDirection(int direction)");
    }
    @Override
    public int getResultSetType() throws SQLException { return resultSetType; }
    @Override
    public int getResultSetConcurrency() throws SQLException { return concurrency; }
    @Override
    public int getResultSetHoldability() throws SQLException { return holdability; }
    @Override
    public void setEscapeProcessing(boolean enable) throws SQLException { }
    @Override
    public SQLWarning getWarnings() throws SQLException { return null; }
    @Override
    public void clearWarnings() throws SQLException { }
    @Override
    public void setPoolable(boolean poolable) throws SQLException { this.poolable = poolable; }
    @Override
    public boolean isPoolable() throws SQLException { return poolable; }
    @Override
    public void closeOnCompletion() throws SQLException { closeOnCompletion = true; }
    @Override
    public boolean isCloseOnCompletion() throws SQLException { return closeOnCompletion; }

    @Override
    public void setCursorName(String name) throws SQLException { connection.unsupported("void setCursorName(String name)"); }
    @Override
    public void addBatch(String sql) throws SQLException { connection.unsupported("void addBatch(String sql)"); }
    @Override
    public void clearBatch() throws SQLException { connection.unsupported("void clearBatch()"); }
    @Override
    public int[] executeBatch() throws SQLException { connection.unsupported("int[] executeBatch()"); return new int[0]; }
    @Override
    public ResultSet getGeneratedKeys() throws SQLException { connection.unsupported("ResultSet getGeneratedKeys()"); return null; }
    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException {
        // If unsupported returns, the key argument is dropped and the SQL runs as a plain
        // executeUpdate; the other overloads below do the same with execute or executeUpdate.
        connection.unsupported("int executeUpdate(String sql, int autoGeneratedKeys)");
        return executeUpdate(sql);
    }
    @Override
    public int executeUpdate(String sql, int[] columnIndexes) throws SQLException {
        connection.unsupported("int executeUpdate(String sql, int[] columnIndexes)");
        return executeUpdate(sql);
    }
    @Override
    public int executeUpdate(String sql, String[] columnNames) throws SQLException {
        connection.unsupported("int executeUpdate(String sql, String[] columnNames)");
        return executeUpdate(sql);
    }
    @Override
    public boolean execute(String sql, int autoGeneratedKeys) throws SQLException {
        connection.unsupported("boolean execute(String sql, int autoGeneratedKeys)");
        return execute(sql);
    }
    @Override
    public boolean execute(String sql, int[] columnIndexes) throws SQLException {
        connection.unsupported("boolean execute(String sql, int[] columnIndexes)");
        return execute(sql);
    }
    @Override
    public boolean execute(String sql, String[] columnNames) throws SQLException {
        connection.unsupported("boolean execute(String sql, String[] columnNames)");
        return execute(sql);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        try {
            // Returns this statement when it implements iface; a failed cast becomes the driver's
            // SQLException naming the interface.
            return iface.cast(this);
        }
        catch (ClassCastException e) {
            throw error("1900119", iface.toString());
        }
    }
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return iface.isInstance(this); }
}
