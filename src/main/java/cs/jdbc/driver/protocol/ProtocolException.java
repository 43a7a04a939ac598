package cs.jdbc.driver.protocol;

import java.io.IOException;

/**
 * A message that breaks the rules of the wire protocol.
 */
public class ProtocolException extends IOException {

    public ProtocolException(String message) {
        super(message);
    }
}
