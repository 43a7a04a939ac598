package cs.jdbc.driver.resources;

/**
 * Marks the driver classes that format messages of the JdbcMessages bundle
 * (cs/jdbc/driver/resources/JdbcMessages.properties).
 */
public interface JdbcMessageKeys {
}
