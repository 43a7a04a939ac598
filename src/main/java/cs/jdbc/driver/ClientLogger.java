/*
 * Writes driver trace messages, gated by a level taken from a comma-separated trace string. The
 * constructor keeps the raw string for the line prefix and the stdout check, picks the level as
 * the first recognized level token, and stores every token for isEnabled lookups. Each level
 * method tests its gate and then calls print. print stamps the message with the upper-cased trace
 * string and the current time, always echoes it to standard output and, unless a stdout token is
 * present, also appends it to a trace file.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.StringTokenizer;

class ClientLogger implements Logger {

    /**
     * Kept unchanged for the object's lifetime; print uses it both as the line prefix and to
     * decide whether the file copy is skipped.
     */
    private String traceString;

    /**
     * Holds one of off, fatal, error, warn, conn, info, debug, all or stdout; the gates below
     * treat them as rising in verbosity, with all and stdout enabling everything.
     */
    private String traceLevel;

    /**
     * Every token of the trace string, the level token included, so isEnabled("stdout") is true
     * when stdout was listed.
     */
    private HashSet traceSettings;

    /**
     * In print a non-null trace file takes priority over the trace folder.
     */
    private String traceFile;

    private String traceFolder;

    ClientLogger(String traceString, String traceFile, String traceFolder) {
        this.traceString = traceString;
        this.traceFile = traceFile;
        this.traceFolder = traceFolder;
        traceLevel = getTraceLevel(traceString);
        traceSettings = new HashSet();

        StringTokenizer st = new StringTokenizer(traceString, ",");
        while (st.hasMoreTokens())
            traceSettings.add(st.nextToken());
    }

    /**
     * Changes only the gate; the prefix, the token set and the stdout routing still follow the
     * string given to the constructor.
     */
    public void setTraceLevel(String traceString) {
        this.traceLevel = getTraceLevel(traceString);
    }

    public String getTraceLevel() {
        return traceLevel;
    }

    public boolean isEnabled(String setting) {
        return traceSettings.contains(setting);
    }

    /**
     * The first token naming a level wins, so "debug,stdout" yields debug and "stdout,debug"
     * yields stdout; a string with no such token yields off.
     */
    private static String getTraceLevel(String traceString) {
        StringTokenizer st = new StringTokenizer(traceString, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if (token.equals("off") || token.equals("fatal") || token.equals("error") || token.equals("warn")
                    || token.equals("conn") || token.equals("info") || token.equals("debug") || token.equals("all")
                    || token.equals("stdout"))
                return token;
        }
        return "off";
    }

    /**
     * True for every level except off, conn and stdout included.
     */
    private boolean isFatalEnabled() {
        return !traceLevel.equals("off");
    }

    private boolean isErrorEnabled() {
        return !traceLevel.equals("off") && !traceLevel.equals("fatal");
    }

    private boolean isWarnEnabled() {
        return !traceLevel.equals("off") && !traceLevel.equals("fatal") && !traceLevel.equals("error");
    }

    /**
     * Enabled from conn upward, whereas isInfoEnabled leaves conn out.
     */
    public boolean isConnEnabled() {
        return traceLevel.equals("conn") || traceLevel.equals("info") || traceLevel.equals("debug")
                || traceLevel.equals("all") || traceLevel.equals("stdout");
    }

    public boolean isInfoEnabled() {
        return traceLevel.equals("info") || traceLevel.equals("debug") || traceLevel.equals("all")
                || traceLevel.equals("stdout");
    }

    public boolean isDebugEnabled() {
        return traceLevel.equals("debug") || traceLevel.equals("all") || traceLevel.equals("stdout");
    }

    private void print(Object message) {
        print(message, traceString, traceFile, traceFolder);
    }

    /**
     * Driven only by its arguments, so it needs no logger instance; a null message writes nothing.
     */
    static void print(Object message, String traceString, String traceFile, String traceFolder) {
        if (message == null)
            return;

        // A fresh formatter per call, since SimpleDateFormat instances are not thread-safe and
        // callers may log concurrently.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");

        StringBuffer buf = new StringBuffer();
        // With trace string "debug,stdout" a line starts with "DEBUG,STDOUT ", then the timestamp,
        // a space and the message.
        buf.append(traceString.toUpperCase());
        buf.append(" ");
        sdf.format(new Date(), buf, new FieldPosition(0));
        buf.append(" ");

        // A Throwable is written as its full stack trace rather than its toString.
        if (message instanceof Throwable) {
            StringWriter w = new StringWriter();
            ((Throwable) message).printStackTrace(new PrintWriter(w));
            buf.append(w.toString());
        } else
            buf.append(message.toString());

        // Guarantees exactly one line ending, because stack traces already end with a newline.
        if (!buf.toString().endsWith("\n"))
            buf.append("\n");

        // The console copy is written for every message, whether or not stdout was requested.
        System.out.print(buf.toString());

        // Wrapping in commas matches stdout only as a whole token, in any case: "info,STDOUT"
        // skips the file, "info,stdout2" does not.
        if (!("," + traceString + ",").toLowerCase().contains(",stdout,")) {
            // Write to a file.
            try {
                // Files are opened in append mode and closed after each message; an IOException
                // while opening or writing drops only the file copy, the console copy is already
                // out.
                FileWriter w;
                if (traceFile != null)
                    w = new FileWriter(traceFile, true);
                else if (traceFolder != null)
                    w = new FileWriter(traceFolder + "/CsJdbcDebug.txt", true);
                // Windows: root of the current drive; otherwise the folder in the
                // COMPOSITE_HOME system property.
                else if (File.separatorChar == '\\')
                    w = new FileWriter("/CsJdbcDebug.txt", true);
                else
                    w = new FileWriter(System.getProperty("COMPOSITE_HOME") + "/CsJdbcDebug.txt", true);

                w.write(buf.toString(), 0, buf.length());
                w.close();
            } catch (IOException ex) {
            }
        }

    }

    /**
     * Prints regardless of the level, even when it is off.
     */
    public void log(String message) {
        print(message);
    }

    public void debug(Object message) {
        if (isDebugEnabled())
            print(message);
    }

    /**
     * The message and the throwable become two separate entries, each with its own prefix and
     * timestamp.
     */
    public void debug(Object message, Throwable t) {
        if (isDebugEnabled()) {
            print(message);
            print(t);
        }
    }

    /**
     * The extra conn check is needed because isInfoEnabled excludes conn, so info messages also
     * appear at conn level.
     */
    public void info(Object message) {
        if (isInfoEnabled() || "conn".equals(traceLevel))
            print(message);
    }

    public void info(Object message, Throwable t) {
        if (isInfoEnabled() || "conn".equals(traceLevel)) {
            print(message);
            print(t);
        }
    }

    public void warn(Object message) {
        if (isWarnEnabled())
            print(message);
    }

    public void warn(Object message, Throwable t) {
        if (isWarnEnabled()) {
            print(message);
            print(t);
        }
    }

    public void error(Object message) {
        if (isErrorEnabled())
            print(message);
    }

    public void error(Object message, Throwable t) {
        if (isErrorEnabled()) {
            print(message);
            print(t);
        }
    }

    public void fatal(Object message) {
        if (isFatalEnabled())
            print(message);
    }

    public void fatal(Object message, Throwable t) {
        if (isFatalEnabled()) {
            print(message);
            print(t);
        }
    }

    /**
     * Uses the same gate as error.
     */
    @Override
    public void clientError(Object message) {
        if (isErrorEnabled())
            print(message);
    }

    @Override
    public void clientError(Object message, Throwable t) {
        if (isErrorEnabled()) {
            print(message);
            print(t);
        }
    }

}
