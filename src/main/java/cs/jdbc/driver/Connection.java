package cs.jdbc.driver;

import java.sql.SQLException;

/**
 * The connection the driver hands out: a java.sql.Connection whose trace level can be changed.
 */
public interface Connection extends java.sql.Connection {

    void setTraceLevel(String level) throws SQLException;

    String getTraceLevel() throws SQLException;
}
