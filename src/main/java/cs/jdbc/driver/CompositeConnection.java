package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.PerfTrace;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.IOException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

public class CompositeConnection implements Connection, JdbcMessageKeys {
    
    private static final ResourceBundle rb =
        ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");
    
    private static final String FAILOVER_NODE = "/com/telrator/jdbcfailover";
    private static final String SERVER_LIST = "serverlist";
    
    private static String msg(String key) {
        return rb.getString(key);
    }
    
    private static String msg(String key, String p1) {
        return java.text.MessageFormat.format(rb.getString(key),
            new Object[] { p1 });
    }
    
    private static String msg(String key, String p1, String p2) {
        return java.text.MessageFormat.format(rb.getString(key),
            new Object[] { p1, p2 });
    }
    
    // Command Options
    private DriverOptions options;
    
    // Host and port originally requested
    private String origHost;
    private int origPort;

    // Connection
    private ClientChannelConnection channel;
    private Logger             logger;
    private java.sql.DatabaseMetaData databaseMetaData;
    private boolean            autoCommit = true;
    private boolean            isClosed;
    private boolean            isExternalClose;     // was the close called on the API?

    // The pooled connection wrapping this connection, if any.
    private CompositePooledConnection pooledConnection;

    // Type map
    private Map typeMap;

    //By default dont convert the timezone
    private boolean convertToLocalTimezone = false;

    //Enable CIS timestamp
    private boolean enableCISTimestamp = false;

    DriverOptions getOptions() {
        return options;
    }

    // Used when a connection error occurs and it is wrapped by a PooledConnection, such that the
    // PooledConnection can notify the connection pool.
    void setPooledConnection(CompositePooledConnection pooledConnection) {
        this.pooledConnection = pooledConnection;
    }
    /**
     * The pool is told only while this connection is not yet closed, so errors after close() are
     * not reported as pool errors.
     */
    void connectionClosed(java.sql.SQLException ex) {
        if (pooledConnection != null && !isClosed)
            pooledConnection.connectionErrorOccurred(ex);
    }
    
    // Determine what action to take if a particular method is not supported.
    void unsupported(String methodSig) throws java.sql.SQLException {
        unsupported(methodSig, options.getUnsupportedMode(), getChannel().getLogger());
    }

    /**
     * Static so code without a connection can apply the same policy. A null or unrecognized mode
     * is treated as "fail".
     */
    static void unsupported(String methodSig, String mode, Logger logger)
            throws java.sql.SQLException {
        if (mode == null) {
            mode = "fail";
        }
        if (mode.equalsIgnoreCase("silent"))
            return;
        String s = msg("1947005", methodSig);
        if (mode.equalsIgnoreCase("warn")) {
            logger.warn("Warning: " + s);
            return;
        }
        throw new java.sql.SQLException(s, "", Integer.parseInt("1947005"));
    }
    
    CompositeConnection(DriverOptions options) throws java.sql.SQLException {
        this.options = options;

        // Any value other than "false" (case-insensitive) turns these on, e.g. "no" enables
        // conversion. The options must not return null here.
        convertToLocalTimezone = !options.getConvertToLocalTimezone().equalsIgnoreCase("false");
        enableCISTimestamp = !options.getEnableCISTimestamp().equalsIgnoreCase("false");

        if (options.isInfoEnabled()) {
            options.info(options.toString());
        }

        String tracePerf = options.getTracePerf();
        // Any value except null, "" or exactly "off" enables tracing, so "OFF" turns it on.
        // Nothing in this class turns it off again.
        if (tracePerf != null && !tracePerf.equals("") && !tracePerf.equals("off"))
            PerfTrace.setEnabled(true);

        // Captured before the first connect because failover overwrites host and port in options.
        // These fields are the only record of the requested server.
        this.origHost = options.getHost();
        this.origPort = options.getPort();
        
        // Construct the DatabaseMetaData instance for future use
        this.databaseMetaData = new DatabaseMetaDataImpl(this);
        
        PerfTrace.start("open channel");
        // Opens the channel eagerly, so a connection failure surfaces from the constructor.
        getChannel();
        PerfTrace.end("open channel");
    }
    
    /**
     * Every statement factory goes through here, so a dropped channel is noticed at the next
     * statement. Synchronized so concurrent callers cannot open two channels.
     */
    synchronized ClientChannelConnection getChannel() throws java.sql.SQLException {
        if (channel != null) {
            if (channel.isConnected())
                return channel;
            
            // Detach from the dead channel before it is dropped or replaced, so its later close
            // events no longer reach this connection.
            channel.registerForClose(null);
            
            // If reconnect-on-error is enabled, then we reestablish the connection.
            // Otherwise, we fail on close.
            if (!"true".equalsIgnoreCase(options.getEnableReconnectOnError())) {
                isClosed = true;
                StringBuilder err = new StringBuilder();
                err.append("An operation is being attempted on a closed connection.");
                if (channel.getInternalCloseCause() != null) {
                    err.append("\n------------------------ Cause of Close ---------------------------------\n");
                    channel.printStackTrace(channel.getInternalCloseCause(), err);
                    err.append("-------------------------------------------------------------------------");
                } else if (channel.getCloseStackTrace() != null) {
                    err.append("\n------------------------ Stack Trace of Closer --------------------------\n");
                    channel.printStackTrace(channel.getCloseStackTrace(), err);
                    err.append("-------------------------------------------------------------------------");
                } else if (isExternalClose) {
                    err.append(" The connection was closed via Connection.close()");
                }
                throw new java.sql.SQLException(err.toString(), "", JdbcUtil.getErrorCode(err.toString()));
            }
            // Reconnect path: drop the dead channel so a new one is opened below with the original
            // host and port.
            channel = null;
        }
        
        // Host/port may change if a cluster of servers is involved
        options.setHost(origHost);
        options.setPort(origPort);
        SQLException origEx = null;
        
        try {
            try {
                channel = new ClientChannelConnection(options);
            }
            catch (IOException e) {
                // With server protocol version 1.3 the connection is attempted a second time.
                if ("1.3".equals(options.getServerProtocolVersion())) {
                    channel = new ClientChannelConnection(options);
                }
                else {
                    throw e;
                }
            }
            logger = channel.getLogger();
            // Remember the original connection on the channel.
            channel.setConnectionImpl(this);
            
            // Debug connection info with SSL
            if (logger.isDebugEnabled() && "true".equalsIgnoreCase(options.getEncrypt())) {
                logger.debug("");
                logger.debug("getChannel() SSL info");
                logger.debug("session cipher suite \"" +
                    channel.getSSLEngine().getSession().getCipherSuite() + "\"");
                logger.debug("session protocol \"" +
                        channel.getSSLEngine().getSession().getProtocol() + "\"");
            }
        }
        catch (java.sql.SQLException e) {
            // Each failure is kept as origEx rather than thrown. If failover is enabled, cluster
            // servers are tried first, and origEx is thrown only if none of them connects.
            origEx = e;
        }
        catch (java.net.UnknownHostException e) {
            origEx = new java.sql.SQLException(msg("1900113", origHost), "", Integer.parseInt
                ("1900113"));
            origEx.initCause(e);
        }
        catch (java.io.IOException e) {
            origEx = new java.sql.SQLException(JdbcUtil.getIOExceptionMessage(e), "",
                    JdbcUtil.getErrorCode(e));
            origEx.initCause(e);
        }
        catch (java.security.GeneralSecurityException e) {
            origEx = new java.sql.SQLException(e.getMessage(), "", JdbcUtil.getErrorCode(e));
            origEx.initCause(e);
        }
        
        // Only a direct connection refreshes the cluster cache. A connection reached through
        // failover leaves the cached list unchanged.
        if (channel != null) {
            // Cache cluster server list, if any
            putClusterServers(options, channel);
        }
        else {
            // Original connection attempt failed.  Maybe the original server's
            // down and we're set up to use a cluster of servers.
            
            if (!"true".equalsIgnoreCase(
                options.getEnableFailover())) {
                throw origEx;
            }
            
            String[] clusterServers = getClusterServers(options);
            if (clusterServers == null)
                throw origEx;
            
            // Entries are tried in cached order, and the first success wins. An entry without
            // exactly one ':' is skipped, and so is the original host:port, which has just failed.
            for (int i = 0; i < clusterServers.length; ++i) {
                String[] server = clusterServers[i].split(":");
                if (server.length != 2)
                    continue;
                String clusterHost = server[0];
                int clusterPort = Integer.parseInt(server[1]);
                
                if (origHost.equals(clusterHost) && origPort == clusterPort)
                    continue;
                
                options.setHost(clusterHost);
                options.setPort(clusterPort);
                
                if (options.isDebugEnabled())
                    options.debug("Attempt connection to cluster server " +
                        clusterHost + ":" + clusterPort);

                // A cluster failure is only logged and the loop moves on. If every entry fails,
                // the error thrown is origEx from the original server, not the last cluster error.
                String err = null;
                try {
                    channel = new ClientChannelConnection(options);
                    logger = channel.getLogger();
                    // Remember the original connection on the channel.
                    channel.setConnectionImpl(this);
                    if (options.isDebugEnabled())
                        options.debug("Successful connection to cluster server " +
                            clusterHost + ":" + clusterPort);
                    break;
                }
                catch (java.sql.SQLException ex) {
                    err = ex.getMessage();
                }
                catch (java.net.UnknownHostException ex) {
                    err = msg("1900113", ex.getMessage());
                }
                catch (java.io.IOException ex) {
                    err = ex.getMessage();
                }
                catch (java.security.GeneralSecurityException ex) {
                    err = ex.getMessage();
                }
                if (options.isDebugEnabled())
                    options.debug("Failed to make connection to cluster server " + clusterHost + ":" + clusterPort + " -- " + err);
            }
        }
            
        // Reached with channel still null only after failover gave up or found no usable entry.
        if (channel == null)
            throw origEx;

        return channel;
    }
    
    /**
     * The cache key is "host:port", e.g. "db1:4000", so lists are shared by every connection to
     * the same server. Both cache methods are static synchronized, so all cache access goes
     * through the class lock.
     */
    private static synchronized String[] getClusterServers(DriverOptions options) {
        // host:port acts as the key to the cache
        String key = options.getHost() + ":" + options.getPort();
        
        return ClusterCache.getInstance().get(key);
    }
    
    /**
     * Stores whatever list the channel reports under the current options host and port, replacing
     * any earlier entry for that key.
     */
    static synchronized void putClusterServers(DriverOptions options, ClientChannelConnection channel) {
        String key = options.getHost() + ":" + options.getPort();
        String[] clusterServers = channel.getClusterServers();
        ClusterCache.getInstance().put(key, clusterServers);            
    }
    
    /**
     * Null-safe comparison: two null arrays are equal, and a null array never equals a non-null
     * one. Elements are compared the same way.
     */
    private static boolean equals(String[] array1, String[] array2) {
        if (array1 == null && array2 == null)
            return true;
        
        if (array1 == null || array2 == null)
            return false;
        
        if (array1.length != array2.length)
            return false;
        
        for (int i = 0; i < array1.length; ++i) {
            if (!equals(array1[i], array2[i]))
                return false;
        }
        return true;
    }
    
    private static boolean equals(String s1, String s2) {
        if (s1 == null && s2 == null)
            return true;
        
        if (s1 == null || s2 == null)
            return false;
        
        return s1.equals(s2);
    }
    
    /**
     * Example: {"a:1", "b:2"} joined with "," gives "a:1,b:2". An empty array gives "".
     */
    private static String join(String[] arr, String sep) {
        if (arr.length == 0)
            return "";
        
        StringBuilder buf = new StringBuilder(arr[0]);
        for (int i = 1; i < arr.length; ++i) {
            buf.append(sep);
            buf.append(arr[i]);
        }
        return buf.toString();
    }

    /**
     * Returns whether values are converted to the local timezone.
     */
    public boolean isConvertToLocalTimezone() {
        return convertToLocalTimezone;
    }

    public boolean isEnableCISTimestamp() {
        return enableCISTimestamp;
    }

    /**
     * @ndoc:description <p>Adds a global credential to the data source</p>
     */
    public void setDataSourceCredentials(String dataSource, String user,
            String password) throws java.sql.SQLException {
        // Uses the current channel directly, without the reconnect check in getChannel().
        try {
            channel.setcred(channel.getRequestTimeout(), dataSource, user, password);
        }
        catch (IOException ex) {
            SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex), "",
                    JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }
    
    /**
     * @ndoc:description <p>Clears all the global credentials</p>
     */
    public void clearAllDataSourceCredentials() throws java.sql.SQLException {
        try {
            channel.clrcreds(channel.getRequestTimeout());            
        }
        catch (IOException ex) {
            SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex), "",
                    JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }        
    }
    
    public void ping() throws java.sql.SQLException {
        try {
            channel.ping(channel.getRequestTimeout());
        }
        catch (IOException e) {
            SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(e));
            sqlEx.initCause(e);
            throw sqlEx;
        }
    }
    
    @Override
    public java.sql.Statement createStatement() throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.createStatement()");
        
        return new StatementImpl(this, getChannel(), java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }
    
    @Override
    public java.sql.PreparedStatement prepareStatement(String sql)
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.prepareStatement(" + sql + ")");

        return new PreparedStatementImpl(this, getChannel(), sql, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }
    
    @Override
    public java.sql.CallableStatement prepareCall(String sql)
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.prepareCall(" + sql + ")");

        return new CallableStatementImpl(this, getChannel(), sql, java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY, java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }
    
    @Override
    public java.sql.Statement createStatement(int resultSetType, int resultSetConcurrency)
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.createStatement(" + resultSetType + ", " + resultSetConcurrency + ")");

        return new StatementImpl(this, getChannel(), resultSetType, resultSetConcurrency, java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }
    
    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType,
        int resultSetConcurrency) throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.prepareStatement(" + sql + ", " + resultSetType + ", " + resultSetConcurrency + ")");

        return new PreparedStatementImpl(this, getChannel(), sql, resultSetType,
            resultSetConcurrency, java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }
    
    @Override
    public java.sql.CallableStatement prepareCall(String sql, int resultSetType,
        int resultSetConcurrency) throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.prepareCall(" + sql + ", " + resultSetType + ", " + resultSetConcurrency + ")");

        return new CallableStatementImpl(this, getChannel(), sql, resultSetType,
            resultSetConcurrency, java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT);
    }

    @Override
    public void setAutoCommit(boolean autoCommit)
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.setAutoCommit(" + autoCommit + ")");

        // TODO send command to driver
        this.autoCommit = autoCommit;
    }
    
    @Override
    public boolean getAutoCommit()
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.getAutoCommit()");

        return autoCommit;
    }
    
    @Override
    public void commit()
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.commit()");
        
        // With no channel there is nothing to commit, so this returns without contacting the
        // server.
        try { if (channel != null) channel.commit(channel.getRequestTimeout()); }
        catch (IOException ex) {
            SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex), "",
                    JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }
    
    @Override
    public void rollback()
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.rollback()");
        
        // With no channel there is nothing to roll back, so this returns without contacting the
        // server.
        try { if (channel != null) channel.rollback(channel.getRequestTimeout()); }
        catch (IOException ex) {
            SQLException sqlEx = new SQLException(JdbcUtil.getIOExceptionMessage(ex), "",
                    JdbcUtil.getErrorCode(ex));
            sqlEx.initCause(ex);
            throw sqlEx;
        }
    }
    
    @Override
    public void close()
        throws java.sql.SQLException {
        isExternalClose = true;

        if (logger.isConnEnabled() && channel != null) channel.captureCloseStackTrace();

        if (isClosed)
          return;
        isClosed = true;
        if (channel != null) {
           try { channel.close(); }
           catch (Exception ignore) {}
        }
        else {
            connectionClosed(null);
        }          
      }
    
    @Override
    public boolean isClosed()
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.isClosed()");

        return isClosed;
    }
    
    @Override
    public java.sql.DatabaseMetaData getMetaData()
        throws java.sql.SQLException {
            if (logger.isDebugEnabled()) logger.debug("CompositeConnection.getMetaData()");
        
        return databaseMetaData;
    }
    
    @Override
    public void setReadOnly(boolean readOnly)
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.setReadOnly(" + readOnly + ")");

        // Only read-only mode goes through the unsupported policy. Setting false is always
        // accepted.
        if (readOnly)
            unsupported("void setReadOnly(boolean readOnly)");
    }
    
    @Override
    public boolean isReadOnly()
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.isReadOnly()");
        
        return false;
    }
    
    @Override
    public void setCatalog(String catalog)
        throws java.sql.SQLException {
        // Stored in the options that getChannel() passes to every new channel, so the catalog
        // carries over to reconnects.
        options.setCatalog(catalog);
    }
    
    @Override
    public String getCatalog()
        throws java.sql.SQLException {
        return options.getCatalog();
    }
    
    @Override
    public java.sql.SQLWarning getWarnings()
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.getWarnings()");

        return null;
    }
    
    @Override
    public void clearWarnings()
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.clearWarnings()");
    }
    
    @Override
    public void setTypeMap(Map map)
        throws java.sql.SQLException
    {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.setTypeMap(" + map + ")");

        unsupported("void setTypeMap(Map map)");
    }
    
    @Override
    public synchronized java.util.Map getTypeMap()
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.Map getTypeMap()");

        // Created lazily and kept, so callers share and can change the same empty map.
        if (typeMap == null) {
            typeMap = new HashMap();
        }
        return typeMap;
    }
    
    @Override
    public void setTransactionIsolation(int level)
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.setTransactionIsolation(" + level + ")");

        // Other levels are not rejected. A warning goes to standard error, and
        // getTransactionIsolation() still reports READ_UNCOMMITTED.
        if (level != java.sql.Connection.TRANSACTION_READ_UNCOMMITTED &&
                level != java.sql.Connection.TRANSACTION_NONE) {
            System.err.println("Warning: setting the transaction isolation level to '" + level +
                    "' is not supported");
        }
    }
    
    @Override
    public int getTransactionIsolation()
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.getTransactionIsolation()");

        return java.sql.Connection.TRANSACTION_READ_UNCOMMITTED;
    }
    
    @Override
    public String nativeSQL(String sql)
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.nativeSQL(" + sql + ")");

        // In silent or warn mode the SQL is returned unchanged.
        unsupported("String nativeSQL(String sql)");
        return sql;
    }
    
    @Override
    public void setHoldability(int holdability)
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.setHoldability(" + holdability + ")");

        // Only CLOSE_CURSORS_AT_COMMIT is accepted without going through the unsupported policy.
        if (holdability != java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT)
            unsupported("void setHoldability(int holdability)");
    }
        
    @Override
    public int getHoldability()
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.getHoldability()");

        return java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }
    
    @Override
    public java.sql.Savepoint setSavepoint()
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.setSavepoint()");

        // In silent or warn mode the caller receives a null savepoint.
        unsupported("Savepoint setSavepoint()");
        return null;
    }
    
    @Override
    public java.sql.Savepoint setSavepoint(String name)
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.setSavepoint(" + name + ")");

        unsupported("setSavepoint(String name)");
        return null;
    }

    @Override
    public void rollback(java.sql.Savepoint savepoint)
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.rollback(" + savepoint + ")");
    }

    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.releaseSavepoint(" + savepoint + ")");

        unsupported("void releaseSavepoint(Savepoint savepoint)");
    }

    @Override
    public java.sql.Statement createStatement(int resultSetType,
        int resultSetConcurrency, int resultSetHoldability)
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.createStatement(" + resultSetType + ", " + resultSetConcurrency + ", " + resultSetHoldability + ")");

        return new StatementImpl(this, getChannel(), resultSetType, resultSetConcurrency,
            resultSetHoldability);
    }
    
    @Override
    public java.sql.PreparedStatement prepareStatement(String sql, int resultSetType,
        int resultSetConcurrency, int resultSetHoldability) 
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.prepareStatement(" + sql + ", " + resultSetType + ", " + resultSetConcurrency + ", " + resultSetHoldability + ")");

        return new PreparedStatementImpl(this, getChannel(), sql, resultSetType,
            resultSetConcurrency, resultSetHoldability);
    }
    
    @Override
    public java.sql.CallableStatement prepareCall(String sql, int resultSetType,
        int resultSetConcurrency, int resultSetHoldability)
        throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.prepareCall(" + sql + ", " + resultSetType + ", " + resultSetConcurrency + ", " + resultSetHoldability + ")");

        return new CallableStatementImpl(this, getChannel(), sql, resultSetType,
            resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public java.sql.PreparedStatement prepareStatement(String sql,
        int autoGeneratedKeys) throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.prepareStatement(" + sql + ", " + autoGeneratedKeys + ")");

        // In silent or warn mode the key-generation argument is dropped, and a plain prepared
        // statement is returned.
        unsupported("PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)");
        return prepareStatement(sql);
    }
    
    @Override
    public java.sql.PreparedStatement prepareStatement(String sql,
        int[] columnIndexes) throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.prepareStatement(" + sql + ", " + columnIndexes + ")");

        // In silent or warn mode the column indexes are dropped, and a plain prepared statement is
        // returned.
        unsupported("PreparedStatement prepareStatement(String sql, int[] columnIndexes)");
        return prepareStatement(sql);
    }
    
    @Override
    public java.sql.PreparedStatement prepareStatement(String sql,
        String[] columnNames) throws java.sql.SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.prepareStatement(" + sql + ", " + columnNames + ")");

        // In silent or warn mode the column names are dropped, and a plain prepared statement is
        // returned.
        unsupported("PreparedStatement prepareStatement(String sql, String[] columnNames)");
        return prepareStatement(sql);
    }

    /** Do not document in javadoc.
      * Set the trace level for this connection.
      */
    @Override
    public void setTraceLevel(String level) throws SQLException {
        // The logger is set only once a channel has opened. Before that the call is ignored, and
        // it requires a ClientLogger.
        if (logger == null) {
            return;
        }
        ((ClientLogger) logger).setTraceLevel(level);
    }

    @Override
    public String getTraceLevel() throws SQLException {
        if (logger == null) {
            return "off";
        }
        return ((ClientLogger) logger).getTraceLevel();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException{
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.unwrap("
                    + iface.getCanonicalName() + ")");
        }

        try {
            // Unwraps only to types this class itself implements. Nothing is delegated.
            return iface.cast(this);
        }
        catch (ClassCastException cce) {
            throw new SQLException(msg(
                    "1900119", iface.toString()), "",
                    JdbcUtil.getErrorCode(cce));
        }
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.isWrapperFor("
                    + iface.getCanonicalName() + ")");
        }

        return iface.isInstance(this);
    }

    @Override
    public Clob createClob() throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.createClob()");
        }
        
        // These creators always throw, whatever the unsupported mode.
        throw new SQLException(msg("1900120", 
                "Clob"), "", Integer.parseInt("1900120"));
    }

    @Override
    public Blob createBlob() throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.createBlob()");
        }
        
        throw new SQLException(msg("1900120", 
                "Blob"), "", Integer.parseInt("1900120"));
    }

    @Override
    public NClob createNClob() throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.createNClob()");
        }
        
        throw new SQLException(msg("1947005", 
                "NClob createNClob()"), "", Integer.parseInt("1947005"));
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.createSQLXML()");
        }
        
        throw new SQLException(msg("1947005", 
                "SQLXML createSQLXML()"), "", Integer.parseInt("1947005"));
    }

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // A closed connection reports false without pinging. Any ping or reconnect failure closes
        // this connection and returns false, so later calls see it as closed.
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.isValid(" + timeout + ")");
        }

        if (isClosed())
            return false;

        try {
            getChannel().ping(timeout);
            return true;
        }
        catch (IOException e1) {
            try { close(); } catch (Exception e2) {}
            return false;
        }
        catch (SQLException e1) {
            try { close(); } catch (Exception e2) {}
            return false;
        }
    }

    @Override
    public void setClientInfo(String name, String value)
            throws SQLClientInfoException {
        // Do nothing, not supported
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.setClientInfo(" + name + ", " + value + ")");
        }
    }

    @Override
    public void setClientInfo(Properties properties)
            throws SQLClientInfoException {
        // Do nothing, not supported
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.setClientInfo(" + properties.toString() + ")");
        }
    }

    @Override
    public String getClientInfo(String name)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.getClientInfo(" + name + ")");
        }
        
        // The closed check comes first, so a closed connection gets this error even in silent
        // mode.
        if (isClosed()) {
            throw new java.sql.SQLException(msg("1900100"), "", 
                    Integer.parseInt("1900100"));
        }

        unsupported("String getClientInfo(String)");
        return null;
    }

    @Override
    public Properties getClientInfo()
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.getClientInfo()");
        }
        
        if (isClosed()) {
            throw new java.sql.SQLException(msg("1900100"), "", 
                    Integer.parseInt("1900100"));
        }

        unsupported("Properties getClientInfo()");
        return null;
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.createArrayOf(" + typeName
                    + ", " + elements.toString() + ")");
        }
        
        throw new SQLException(msg("1947005", 
                "Array createArrayOf(String, Object[])"), "", Integer.parseInt("1947005"));
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes)
            throws SQLException {
        if (logger.isDebugEnabled()) {
            logger.debug("CompositeConnection.createStruct(" + typeName
                    + ", " + attributes.toString() + ")");
        }
        
        throw new SQLException(msg("1947005", 
                "Struct createStruct(String, Object[])"), "", Integer.parseInt("1947005"));
    }

    @Override
    public void setSchema(String schema) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.setSchema(" + schema + ")");

        unsupported("void setSchema(String schema)");
    }

    @Override
    public String getSchema() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.getSchema()");

        return null;
    }

    @Override
    public void abort(java.util.concurrent.Executor executor) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.abort(" + executor + ")");

        // Abort just closes synchronously. The executor is not used.
        close();
    }

    @Override
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.setNetworkTimeout(" + executor + ", " + milliseconds + ")");

        unsupported("void setNetworkTimeout(Executor executor, int milliseconds)");
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        if (logger.isDebugEnabled()) logger.debug("CompositeConnection.getNetworkTimeout()");

        // The request timeout is treated as seconds and converted to milliseconds, e.g. 30 becomes
        // 30000.
        return getChannel().getRequestTimeout() * 1000;
    }
}
