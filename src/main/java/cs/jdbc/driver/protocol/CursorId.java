package cs.jdbc.driver.protocol;

/**
 * The id of a cursor open in the server.
 */
public class CursorId {

    private final String id;

    public CursorId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String toString() {
        return id;
    }
}
