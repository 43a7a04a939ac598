package cs.jdbc.driver.protocol;

/**
 * An interval value: its type code (101 to 113) and its text.
 */
public class IntervalImpl {

    private final int type;
    private final String value;

    public IntervalImpl(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String toString() {
        return value;
    }
}
