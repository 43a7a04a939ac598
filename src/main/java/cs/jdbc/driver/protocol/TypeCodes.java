/*
 * Turns a field type code into a readable name for trace lines; a code with no name still yields a
 * string rather than failing.
 */
package cs.jdbc.driver.protocol;

/**
 * Names of the field type codes of the wire protocol, for trace lines.
 */
public class TypeCodes {

    public static String toString(byte code) {
        switch (code) {
            case 1: return "BYTE";
            case 2: return "SHORT";
            case 3: return "INT";
            case 4: return "LONG";
            case 5: return "FLOAT";
            case 6: return "DOUBLE";
            case 7: return "BOOLEAN";
            case 8: return "CHAR";
            case 9: return "STRING";
            case 10: return "BIG_DECIMAL";
            case 11: return "DECIMAL_LONG";
            case 12: return "ORACLE_NUMBER";
            case 20: return "DATE";
            case 21: return "TIME";
            case 22: return "TIMESTAMP";
            case 23: return "ORACLE_TIMESTAMP";
            case 30: return "NULL";
            case 31: return "INTERVAL";
            case 32: return "BINARY";
            case 33: return "CURSOR_ID";
            case 41: return "BLOB";
            case 42: return "CLOB";
            case 61: return "VARSTRING";
            case 62: case 63: return "VARINT";
            case 64: return "VARLONG";
            // Codes 101 to 113, the interval range also noted for IntervalImpl, print as
            // INTERVAL_105 and the like; any other code prints as, say, TYPE_50. The byte is
            // signed, so an unsigned 200 prints as TYPE_-56.
            default: return (code >= 101 && code <= 113) ? "INTERVAL_" + code : "TYPE_" + code;
        }
    }
}
