package cs.jdbc.driver.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Timings of the driver's requests, printed to standard output when tracePerf is on.
 */
public class PerfTrace {

    private static volatile boolean enabled;

    private static final Map<String, Long> starts = new HashMap<String, Long>();

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void start(String label) {
        if (!enabled) return;
        synchronized (starts) {
            starts.put(label, Long.valueOf(System.currentTimeMillis()));
        }
    }

    public static void end(String label) {
        end(label, -1L);
    }

    /** overhead: the server's own part of the time, -1 when unknown */
    public static void end(String label, long overhead) {
        if (!enabled) return;
        Long start;
        synchronized (starts) {
            start = starts.remove(label);
        }
        if (start == null) return;
        System.out.println("PERF " + label + " " + (System.currentTimeMillis() - start.longValue()) + " ms"
                + (overhead >= 0 ? " overhead=" + overhead + " ms" : ""));
    }
}
