package cs.jdbc.driver;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers of the driver: error codes of messages, dates, Oracle numbers.
 */
public class JdbcUtil {

    public static final String LS = System.getProperty("line.separator");

    public static final String[] TABS = { "", "\t", "\t\t", "\t\t\t", "\t\t\t\t" };

    /** the driver's and the server's message codes: seven digits */
    private static final Pattern ERROR_CODE = Pattern.compile("\\b(\\d{7})\\b");

    /** The message code a message carries, 0 when it has none. */
    public static int getErrorCode(String message) {
        if (message == null) return 0;
        Matcher m = ERROR_CODE.matcher(message);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    public static int getErrorCode(Throwable t) {
        if (t instanceof SQLException) return ((SQLException) t).getErrorCode();
        return getErrorCode(t.getMessage());
    }

    /** The message of an IOException, or of its cause when it has none of its own. */
    public static String getIOExceptionMessage(IOException ex) {
        if (ex.getMessage() != null) return ex.getMessage();
        if (ex.getCause() != null && ex.getCause().getMessage() != null) return ex.getCause().getMessage();
        return ex.toString();
    }

    public static String formatCurrentTime(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * An Oracle NUMBER: an exponent byte (base 100, sign in its high bit), then base-100 digits
     * stored plus one (negative numbers: 101 minus the digit, ended by 102).
     */
    public static BigDecimal decodeOracleBigDecimal(byte[] bytes) {
        int first = bytes[0] & 0xff;
        if (first == 0x80) return BigDecimal.ZERO;
        boolean positive = (first & 0x80) != 0;
        int exponent = (positive ? first & 0x7f : ~first & 0x7f) - 65;
        int end = bytes.length;
        if (!positive && (bytes[end - 1] & 0xff) == 102) end--;
        BigInteger digits = BigInteger.ZERO;
        for (int i = 1; i < end; i++) {
            int d = positive ? (bytes[i] & 0xff) - 1 : 101 - (bytes[i] & 0xff);
            digits = digits.multiply(BigInteger.valueOf(100)).add(BigInteger.valueOf(d));
        }
        BigDecimal value = new BigDecimal(digits).scaleByPowerOfTen(2 * (exponent - (end - 2)));
        return positive ? value : value.negate();
    }
}
