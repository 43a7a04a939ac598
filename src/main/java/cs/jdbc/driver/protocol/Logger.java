package cs.jdbc.driver.protocol;

/**
 * The trace logger of a connection (ClientLogger in the driver).
 */
public interface Logger {

    /**
     * Each level has its own check. debug and clientError also have a form that takes a Throwable.
     */
    boolean isConnEnabled();

    boolean isInfoEnabled();

    boolean isDebugEnabled();

    void debug(Object message);

    void debug(Object message, Throwable t);

    void info(Object message);

    void warn(Object message);

    void error(Object message);

    void clientError(Object message);

    void clientError(Object message, Throwable t);
}
