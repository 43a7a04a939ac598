package cs.jdbc.driver.protocol;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The timestamp the decoder makes when enableCISTimestamp is set.
 */
public class TimestampImpl extends Timestamp {

    public TimestampImpl(long time) {
        super(time);
    }

    /** month from 0, as in Calendar */
    public static TimestampImpl valueOf(int year, int month, int day, int hour, int minute, int second, int millisecond) {
        Calendar cal = new GregorianCalendar(year, month, day, hour, minute, second);
        cal.set(Calendar.MILLISECOND, millisecond);
        return new TimestampImpl(cal.getTimeInMillis());
    }
}
