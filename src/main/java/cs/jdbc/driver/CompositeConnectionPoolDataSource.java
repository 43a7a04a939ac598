package cs.jdbc.driver;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

// The driver's ConnectionPoolDataSource: opens a CompositeConnection from the URL (the driver's URL
// form) and the user and password, and wraps it in a CompositePooledConnection for a pool.
public class CompositeConnectionPoolDataSource implements ConnectionPoolDataSource {

    private String url;
    private String user;
    private String password;
    private int loginTimeout;
    private PrintWriter logWriter;

    public String getURL() { return url; }
    public void setURL(String url) { this.url = url; }
    public String getUser() { return user; }
    public void setUser(String user) { this.user = user; }
    public void setPassword(String password) { this.password = password; }

    public PooledConnection getPooledConnection() throws SQLException {
        return getPooledConnection(user, password);
    }

    // User and password written in the URL take precedence, as with the driver.
    public PooledConnection getPooledConnection(String user, String password) throws SQLException {
        Properties info = new Properties();
        if (user != null) info.setProperty("user", user);
        if (password != null) info.setProperty("password", password);
        if (loginTimeout > 0) info.setProperty("connectTimeout", Integer.toString(loginTimeout));
        java.sql.Connection connection = new CompositeDriver().connect(url, info);
        if (connection == null)
            throw StatementImpl.error("1902001", url);
        return new CompositePooledConnection(connection);
    }

    public PrintWriter getLogWriter() { return logWriter; }
    public void setLogWriter(PrintWriter out) { this.logWriter = out; }
    public int getLoginTimeout() { return loginTimeout; }
    public void setLoginTimeout(int seconds) { this.loginTimeout = seconds; }
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
