package cs.jdbc.driver.protocol;

/**
 * A condition the code does not expect to happen, such as a missing standard encoding.
 */
public class UnexpectedException extends RuntimeException {

    public UnexpectedException() {
        super();
    }

    public UnexpectedException(Throwable cause) {
        super(cause);
    }
}
