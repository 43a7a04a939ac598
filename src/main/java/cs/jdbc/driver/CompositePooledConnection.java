/*
 * Wraps one physical CompositeConnection for a connection pool, handing out PooledConnectionHandle
 * objects and reporting close and error events to registered ConnectionEventListeners. The first
 * error recorded through connectionErrorOccurred is kept in poolEx. From then on, getConnection
 * rethrows it, and listener registration and further events do nothing. An expiry time is also
 * stored for the pool to read back.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class CompositePooledConnection implements PooledConnection, JdbcMessageKeys {
    private java.sql.Connection connection;

    private ArrayList listeners;

    private SQLException poolEx;

    private long expireTime;

    private ArrayList statementListeners;
    
    /**
     * The connection must be a CompositeConnection, or the cast throws ClassCastException; the
     * wrapper registers itself on it so events can be reported back here.
     */
    CompositePooledConnection(java.sql.Connection connection) {
        this.connection = connection;
        ((CompositeConnection) connection).setPooledConnection(this);
        this.listeners = new ArrayList();
        this.statementListeners = new ArrayList();
    }

    DriverOptions getOptions() {
        return ((CompositeConnection) connection).getOptions();
    }

    // check for stale connection
    void ping() throws SQLException {
        ((CompositeConnection) connection).ping();
    }

    /**
     * Each call returns a new handle over the same physical connection; after an error has been
     * recorded, the stored exception is thrown instead.
     */
    public java.sql.Connection getConnection() throws SQLException {
        if (poolEx != null)
            throw poolEx;
        return new PooledConnectionHandle(this, (CompositeConnection) connection);
    }

    /**
     * Closes the wrapped physical connection itself, not a handle.
     */
    public void close() throws SQLException {
        connection.close();
    }

    public synchronized void addConnectionEventListener(ConnectionEventListener listener) {
        if (poolEx != null)
            return;
        // Duplicates are ignored, so a listener added twice is notified once per event.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void removeConnectionEventListener(ConnectionEventListener listener) {
        if (poolEx != null)
            return;
        listeners.remove(listener);
    }

    void connectionClosed() {
        if (poolEx != null)
            return;
        ConnectionEvent evt = new ConnectionEvent(this);
        ConnectionEventListener[] arr;
        synchronized (this) {
            // The list is copied under the monitor and the callbacks run outside it, so a listener
            // may add or remove listeners without hitting a concurrent modification.
            arr = (ConnectionEventListener[]) listeners.toArray(new ConnectionEventListener[listeners.size()]);
        }
        for (int i = 0; i < arr.length; ++i)
            arr[i].connectionClosed(evt);
    }

    /**
     * After a first error, a later call returns early because poolEx is set in the same
     * synchronized block as the snapshot. A null argument is replaced by a generic exception whose
     * message comes from key 1900100 and whose vendor code is that key parsed to the int 1900100.
     */
    void connectionErrorOccurred(SQLException ex) {
        if (poolEx != null)
            return;
        if (ex == null)
            ex = new SQLException(msg("1900100"), "", Integer.parseInt("1900100"));
        ConnectionEvent evt = new ConnectionEvent(this, ex);
        ConnectionEventListener[] arr;
        synchronized (this) {
            arr = (ConnectionEventListener[]) listeners.toArray(new ConnectionEventListener[listeners.size()]);
            poolEx = ex;
        }
        for (int i = 0; i < arr.length; ++i)
            arr[i].connectionErrorOccurred(evt);
    }
    
    // the time that the connection should be closed.
    long getExpireTime() {
        return expireTime;
    }
    
    // sets the time that this connection should be closed.
    void setExpireTime(long expireTime) {
        // Plain unsynchronized write; the value is only read back through getExpireTime.
        this.expireTime = expireTime;
    }
    
    /**
     * Loaded when the class initializes; a missing bundle makes that initialization fail.
     */
    private static final ResourceBundle rb = ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");

    private static String msg(String key) {
        return rb.getString(key);
    }

    public void addStatementEventListener(StatementEventListener listener)
    {
        // Note: statement listeners are not informed of statement events in these drivers.
        synchronized (statementListeners)
        {
            // Guarded by the list's own monitor rather than this object's, so it never contends
            // with connection-listener changes.
            statementListeners.add(listener);
        }
    }

    public void removeStatementEventListener(StatementEventListener listener)
    {
        synchronized (statementListeners)
        {
            statementListeners.remove(listener);
        }
    }
}
