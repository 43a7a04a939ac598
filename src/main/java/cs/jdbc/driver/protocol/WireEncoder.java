/*
 * Serializes commands and typed values into bytes and sends them over the connection's socket
 * channel, wrapping them through an SSLEngine when one is set. Methods without a ByteBufferHolder
 * write into the encoder's own direct buffer and flush it whenever it fills. Methods taking a
 * holder append to its buffer, growing it, and send nothing until writeResponse. A command is an
 * ASCII header with space-separated args, a 0x00 terminator added lazily before the first value,
 * values each led by a one-byte type code, and a closing byte 50. A plain write that stalls parks
 * its buffer for processOutput to drain.
 */
package cs.jdbc.driver.protocol;

import cs.jdbc.driver.JdbcUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.channels.SocketChannel;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public class WireEncoder {

    /**
     * Set once by the probe below. When false, decimals are sent with BigDecimal.toString, which
     * can use exponent notation such as 1E+3 where toPlainString gives 1000.
     */
    private static boolean bigDecimalPlainString;

    static {
        // Calling toPlainString on a throwaway value makes a missing method fail here as
        // NoSuchMethodError, which the Throwable catch turns into false.
        try {
            BigDecimal bd = new BigDecimal("1");
            // toPlainString may be missing on old JDKs
            bd.toPlainString();
            bigDecimalPlainString = true;
        } catch (Throwable t) {
            bigDecimalPlainString = false;
        }
    }

    /**
     * All three are created together by initDateFormat, and only once string date encoding is
     * turned on. Each is used under its own monitor because SimpleDateFormat keeps mutable state
     * while formatting.
     */
    private SimpleDateFormat dateTimeFormat;
    private SimpleDateFormat dateFormat;
    private SimpleDateFormat timeFormat;


    private final ChannelConnection connection;
    /**
     * In seconds. It bounds both the SSL unwrap waits and the stalled-write waits, and 0 removes
     * the limit in both.
     */
    private int connectTimeout;
    private final SocketChannel socket;
    private Logger logger;
    /**
     * Direct buffer for the holder-less write methods. It is filled in write mode, flipped by
     * flush, and cleared again after sending.
     */
    private final SafeByteBuffer dbuf;
    /**
     * Non-null only while writeEverythingToSocket waits for the channel to accept the rest of a
     * stalled write. It is guarded by pendingMutex and drained by processOutput.
     */
    private SafeByteBuffer pendingBuf;
    /**
     * Receives SSLEngine.wrap output. It is allocated only when the connection has an SSL engine,
     * so it stays null on plain connections.
     */
    private SafeByteBuffer sslbuf;
    /**
     * Lock and condition for the parked write: a stalled writer waits on it, and processOutput and
     * close notify it.
     */
    private final Object pendingMutex;
    /**
     * Records whether the 0x00 header terminator is already in dbuf for the current command, so
     * fieldSetup and sendCommand add it at most once. reset clears it after sending.
     */
    private boolean commandTerminated;
    private boolean stringDateEncoding;
    private String protocolVersion;
    /**
     * Set only when the protocol version is exactly 1.1. It adds a four-byte default-zone offset
     * after each unpacked time value.
     */
    private boolean sendTimezoneOffset;
    /**
     * True from protocol 1.2 up by String.compareTo. Time values are then packed from calendar
     * fields instead of being sent as epoch milliseconds.
     */
    private boolean sendByteEncodedDate;
    /**
     * Shared by the holder-based time writers, which lock on it, clear it and reload it for each
     * value.
     */
    private Calendar calendar = new GregorianCalendar();

    /**
     * When true, time values skip calendar packing and the zone offset and are written as raw
     * epoch milliseconds.
     */
    private boolean sameTimezone = false;
    private final boolean isDebugEnabled;

    /**
     * Selects the timestamp layout that carries Timestamp.getNanos. While it is on, writeTimeVal
     * refuses type 22.
     */
    private boolean enableNanosecond = false;

    private boolean enableBytesDecimal = false;
    private boolean stripTrailingZeros = false;

    /**
     * Scratch output for long varints. Ten bytes hold the longest case, because 64 bits need
     * ceil(64/7) = 10 groups of seven. It is reused by every long encoding on this encoder, so its
     * contents are valid only until the next one.
     */
    private byte[] varint64out = new byte[10];
    /**
     * Scratch output for int varints. Five bytes cover ceil(32/7) = 5 groups of seven bits.
     */
    private byte[] i32buf = new byte[1 + 4];

    /**
     * Index is = Byte.value + 128.
     */
    private static byte[][] zigzagCache = new byte[256][];
    private static byte[][] positiveZigzagCache = new byte[256][];

    static {
        // Fills both caches once at class load, so the common small values need no encoding at
        // write time.
        byte[] i32buf = new byte[1 + 4];
        // Byte values -128 ... 0 ... 127
        for (int i=Byte.MIN_VALUE; i<Byte.MAX_VALUE + 1; i++) {
            // Zigzag maps -1 to 1, 1 to 2 and -64 to 127, so -64..63 take one varint byte and the
            // rest of the byte range takes two. For example, 100 becomes 200, stored as 0xC8 0x01.
            int n = intToZigZag(i);
            int idx = intToArray(n, i32buf);
            // copyOf trims the scratch buffer to the idx bytes actually written, so each entry's
            // length equals its encoded size.
            zigzagCache[i+128] = copyOf(i32buf, idx);
        }

        // Entry i holds the plain varint of i, without zigzag mapping, for 0..255. These serve as
        // string byte lengths, which cannot be negative. The counter is a short so that it can
        // reach 256 and end the loop.
        for (short i=0; i<256; i++) {
            int n = i;
            int idx = intToArray(n, i32buf);
            positiveZigzagCache[i] = copyOf(i32buf, idx);
        }
    }

   /**
    * Copies the first newLength bytes, zero-padding if newLength is larger. Math.min keeps
    * arraycopy within the source array.
    */
   private static byte[] copyOf(byte[] original, int newLength) {
        byte[] copy = new byte[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }

    // The server channel class may not be on the classpath, so its data transfer logging hooks
    // are looked up reflectively.
    private static final boolean dataTransferPerfEnabled;
    /**
     * Both stay false and null when the class is absent or either reflective call fails. Every
     * invocation of the method is wrapped in a catch of Throwable.
     */
    private static final Method dataTransferPerfLoggingMethod;

    static {
        Boolean enabled = false;
        Method loggingMethod = null;
        try {
            Class<?> clz = Class.forName("com.telrator.server.dbchannel.ServerChannelConnection");
            enabled = (Boolean) clz.getMethod("isDataTransferPerfEnabled").invoke(null);
            loggingMethod = (Method) clz.getMethod("getDataTransferPerfLoggingMethod").invoke(null);
        } catch (Throwable t) {
            // server channel class not available
        }
        dataTransferPerfEnabled = enabled;
        dataTransferPerfLoggingMethod = loggingMethod;
    }

    /**
     * Milliseconds spent in processOutput since construction. It is reported only when data
     * transfer logging is on.
     */
    private long sendTime = 0;
    /**
     * When true, decimals whose unscaled value fits in a long are sent as a long, or as a type 11
     * zigzag long plus a scale byte, instead of type 10 bytes.
     */
    private boolean enableDecimalLong = true;
    private boolean passThrough;

    /**
     * Ids of the stalled write, passed to each retry in processOutput. They are set and cleared
     * together with pendingBuf.
     */
    private String pendingSessionId;
    private String pendingRequestId;

    /**
     * Copies socket, timeout and logger from the connection. isDebugEnabled is read once here, so
     * later changes to the logger level are not seen by checks that use it.
     */
    public WireEncoder(ChannelConnection connection) {
        this.connection = connection;
        this.socket = connection.getSocket();
        this.connectTimeout = connection.getConnectTimeout();
        this.logger = connection.getLogger();

        if (logger != null)
            isDebugEnabled = logger.isDebugEnabled();
        else
            isDebugEnabled = false;

        if (connection.getSSLEngine() != null) {
            SSLSession sslSession = connection.getSSLEngine().getSession();
            // Both buffers get the larger of the session's application and packet buffer sizes, so
            // sslbuf can hold what one wrap produces.
            int maxPacketSize = Math.max(sslSession.getApplicationBufferSize(), sslSession.getPacketBufferSize());
            dbuf = ByteBufferHolder.allocateDirect(socket, maxPacketSize, logger);
            sslbuf = ByteBufferHolder.allocateDirect(socket, maxPacketSize, logger);
        } else {
            // Without SSL the buffer is 16000 bytes. Holder-less binary and string bodies larger
            // than that are split across flushes by writeBytes.
            dbuf = ByteBufferHolder.allocateDirect(socket, 16000, logger);
        }
        commandTerminated = false;
        this.stringDateEncoding = false;
        this.pendingMutex = new Object();
    }

    public boolean getStringDateEncoding() {
        return stringDateEncoding;
    }

    /**
     * Turning the flag on also builds the formatters the first time. Turning it off leaves them in
     * place.
     */
    public void setStringDateEncoding(boolean b) {
        this.stringDateEncoding = b;

        if (stringDateEncoding && dateTimeFormat == null)
            initDateFormat();
    }

    private synchronized void initDateFormat() {
        this.dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
    }

    public String getProtocolVersion() {
        return protocolVersion;
    }

    public boolean getEnableBytesDecimal() {
        return enableBytesDecimal;
    }

    public void setBytesDecimalCoding(boolean value) {
       enableBytesDecimal = value;
    }

    /**
     * When writing BigDecimal values, strip the trailing zeroes in the fractional part
     * @param b
     */
    public void stripTrailingZeros(boolean b) {
        this.stripTrailingZeros = b;
    }

    public void setDecimalLongCoding(boolean value) {
        this.enableDecimalLong = value;
    }

    /**
     * Versions are compared with String.compareTo. Exactly 1.1 sends a zone offset, 1.2 and above
     * pack calendar fields, and 2.1 and above switch ints, longs and dbuf strings to zigzag varint
     * forms. Offset and packing are never both on, because only 1.1 sets the offset. A null
     * version throws NullPointerException.
     */
    public void setProtocolVersion(String version) {
        this.protocolVersion = version;

        sendTimezoneOffset = protocolVersion.compareTo("1.1") == 0;
        sendByteEncodedDate = (protocolVersion.compareTo("1.2") >= 0);
        zigZagEncoding = (protocolVersion.compareTo("2.1") >= 0);
    }

    public boolean isPassThrough() {
        return this.passThrough;
    }

    public void setPassThrough(boolean passThrough) {
        this.passThrough = passThrough;
    }

    public void setSameTimezone(boolean same) {
        sameTimezone = same;
    }

    public boolean isSameTimezone() {
        return sameTimezone;
    }

    public boolean isSendTimezoneOffset() {
        return sendTimezoneOffset;
    }

    public boolean getEnableNanosecond() {
        return enableNanosecond;
    }

    public void setEnableNanosecond(boolean request) {
        this.enableNanosecond = request;
    }

    private void reset() {
        this.commandTerminated = false;
    }

    void flush() throws IOException {
        flush(null, null);
    }

    /**
     * Flips dbuf from write to read mode and sends its contents. Both send paths clear it
     * afterwards, leaving it ready for new writes.
     */
    void flush(String sessionId, String requestId) throws IOException {
        dbuf.flip(socket);
        sendEverything(dbuf, sslbuf, sessionId, requestId);
    }

    /**
     * Sends the buffer, wrapping it through the SSL engine when one is present and driving the
     * handshake until nothing is left to send.
     *
     * @throws IOException
     */
    private void sendEverything(SafeByteBuffer flushBuf, SafeByteBuffer sslFlushBuf, String sessionId, String requestId) throws IOException {
        SSLEngine sslEngine = connection.getSSLEngine();
        if (sslEngine != null) {
            // Counts the 500 ms waits for the reader to unwrap. The timeout check below treats two
            // waits as one second of connectTimeout.
            int waitCount = 0;
            try {
                do {
                    // Wraps whenever data remains, and also when the engine asks for handshake
                    // output even if no application data is left. One wrap may consume only part
                    // of flushBuf, so the outer loop repeats.
                    if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP || flushBuf.hasRemaining(socket)) {
                        // NOTE: We need to lock the SSLEngine during the wrap otherwise we can mess up the sequence of messages written to the channel.
                        synchronized(connection.getSSLWrapLock()) {
                            // sslFlushBuf is cleared before each wrap and flipped after it, so
                            // each pass sends only that wrap's output.
                            sslFlushBuf.clear(socket);
                            SSLEngineResult result = sslEngine.wrap(flushBuf.getInternalBuffer(socket), sslFlushBuf.getInternalBuffer(socket));

                            // Any status but OK, such as BUFFER_OVERFLOW or CLOSED, registers the
                            // connection for close and leaves the loop without throwing. flushBuf
                            // is then cleared below.
                            if (result.getStatus() != SSLEngineResult.Status.OK) {
                                connection.registerForClose(new IllegalStateException(connection.msg(1908508, result.getStatus().toString())));
                                break;
                            }

                            // A handshake wrap can produce nothing, so bytes are written only when
                            // some were produced.
                            if (result.bytesProduced() > 0) {
                                sslFlushBuf.flip(socket);
                                connection.writeSSLDataToSocket(sslFlushBuf, sessionId, requestId);
                            }
                        }
                    }

                    // Now we need to check to see if the engine needs to unwrap before wrapping anymore of the output data
                    if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                        // The status is read again under the lock, because the unwrap may have
                        // finished between the first check and taking the lock.
                        synchronized(connection.getSSLUnwrapLock()) {
                            if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                                /*
                                 * The connect timeout is set in seconds and the logic keeps track in "half seconds" so we have to take unit differences into account.
                                 */
                                if (connectTimeout > 0 && (waitCount / 2) >= (connectTimeout)) {
                                    IOException ex = new IOException(connection.msg(1908509, (waitCount * 2) + "", connectTimeout + ""));
                                    logger.error(ex.getMessage());
                                    connection.registerForClose(ex);
                                    throw ex;
                                }

                                // Counted after the timeout check. With connectTimeout 30, the
                                // check lets waits 0..59 through and throws when waitCount reaches
                                // 60, which is about 30 seconds. A timeout of 0 skips the check.
                                waitCount++;

                                // Logs on every 60th wait, which is about every 30 seconds of
                                // waiting.
                                if(waitCount % 60 == 0) {
                                    logger.error("SSL writer waited with data to write for " + (waitCount * 2) + " seconds so far for reader to complete the unwrap.");
                                }
                                try {
                                    // wait releases the unwrap lock so an unwrapping thread can
                                    // take it. A notify, a timeout or an interrupt all send
                                    // control back round the loop, where the status is checked
                                    // again.
                                    connection.getSSLUnwrapLock().wait(500); // waits 500ms before looping again
                                } catch (InterruptedException ex) {
                                    // intentionally ignore this
                                }
                            }
                        }
                    }

                    // Now we need to check to see if the engine needs to do a delegated task
                    if (sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                        // NOTE: The task runs with both the wrap and the unwrap locks held
                        synchronized (connection.getSSLWrapLock()) {
                            synchronized (connection.getSSLUnwrapLock()) {
                                // getDelegatedTask returns null once no task is pending. One task
                                // runs per pass, and the loop repeats while NEED_TASK persists.
                                Runnable task = sslEngine.getDelegatedTask();
                                if (task != null) {
                                    task.run();
                                }
                            }
                        }
                    }

                    // NOTE: We have to check here both if data is left to be wrapped and if the engine tells us it needs a wrap.
                    if (connection.isConnected() &&
                            (flushBuf.hasRemaining(socket) || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP
                                    || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_UNWRAP
                                    || sslEngine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK)) {
                        // The loop continues while connected and either data remains or the
                        // handshake still needs a wrap, an unwrap or a task. Once disconnected it
                        // stops, even with data left.
                        continue;
                    } else {
                        break;
                    }
                } while (true);

                // Clear dbuf because we're done with it for now
                flushBuf.clear(socket);
            } catch (SSLException ex) {
                // Wraps the engine's exception in a host-specific message, keeping it as the
                // cause, and registers the connection for close before rethrowing.
                SSLException iex = new SSLException(connection.msg(1908510, connection.getHost()));
                iex.initCause(ex);
                logger.error(iex);
                connection.registerForClose(iex);
                throw iex;
            }
        } else {
            // Without an SSL engine the bytes go straight to the channel.
            writeEverythingToSocket(flushBuf, sessionId, requestId);
        }
    }

    /**
     * Writes the buffer to the channel without SSL. If a write stalls, waits for the channel to
     * become writable again before giving up.
     * @param flushBuf The buffer to flush
     * @throws IOException
     */
    private void writeEverythingToSocket(SafeByteBuffer flushBuf, String sessionId, String requestId) throws IOException {
        int numbytes = 0;

        // Writes until the buffer drains or a write accepts 0 bytes. Retrying at once after a
        // zero-byte write would only spin, so the loop leaves and the stall handling below takes
        // over.
        while(flushBuf.hasRemaining(socket)) {
            numbytes = connection.write(flushBuf, sessionId, requestId);
            if (dataTransferPerfEnabled)
                try {
                    dataTransferPerfLoggingMethod.invoke(null, "Wrote numbytes in WireEncoder(" + hashCode() + ") = " + numbytes);
                } catch (Throwable t) {
                    // ignore
                }

            if (numbytes == 0) break; // want to break out of this loop if we have to wait
        }

        // Stall handling works in three steps under pendingMutex. The buffer and ids are
        // published, the connection is asked for writability events, and this thread waits up to
        // connectTimeout seconds for processOutput or close to notify it. A timeout of 0 gives
        // wait(0), which waits until notified.
        if (flushBuf.hasRemaining(socket) && numbytes == 0) {
            synchronized(pendingMutex) {
                pendingBuf = flushBuf;

                pendingSessionId = sessionId;
                pendingRequestId = requestId;

                try {
                    connection.registerForWrite();
                } catch (IOException ex) {
                    connection.registerForClose(ex);
                    throw ex;
                }

                try {
                    // wait releases pendingMutex, which processOutput needs in order to reach
                    // pendingBuf. The pending fields are cleared after waking, whatever woke the
                    // thread.
                    pendingMutex.wait(connectTimeout * 1000);
                } catch (InterruptedException ex) {
                    // ignore
                }

                pendingRequestId = null;
                pendingSessionId = null;
                pendingBuf = null;
            }
        }

        // Anything still unsent after the wait means a timeout, a close or an early wakeup. It is
        // reported as an IOException that also closes the connection.
        if (flushBuf.hasRemaining(socket)) {
            IOException ex = new IOException(connection.msg(1908511, connectTimeout + ""));
            logger.error(ex);
            connection.registerForClose(ex);
            throw ex;
        }

        // We can use this buffer for future writes because it is now empty
        flushBuf.clear(socket);
    }

    /**
     * Drains the parked buffer of a stalled write and returns at once when nothing is parked. It
     * writes until a write accepts nothing or the buffer empties. On -1 or an empty buffer it
     * drops write interest and wakes the waiting writer. After a partial drain write interest
     * stays registered, so a later call continues from there.
     */
    public void processOutput() throws IOException {
        long tm = 0;
        long totalBytes = 0;
        if (dataTransferPerfEnabled)
            tm = System.currentTimeMillis();

        synchronized (pendingMutex) {
            if (pendingBuf == null)
                return;

            int numbytes = 0;
            do {
                totalBytes += numbytes = connection.write(pendingBuf, pendingSessionId, pendingRequestId);
            } while (numbytes > 0 && pendingBuf.hasRemaining(socket));

            if (numbytes == -1 || !pendingBuf.hasRemaining(socket)) {
                connection.unregisterForWrite();
                pendingMutex.notifyAll();
            }
        } // end synchronized

        // Timing and byte counts go to the reflectively found logging method. sendTime accumulates
        // across calls.
        if (dataTransferPerfEnabled) {
            sendTime += (System.currentTimeMillis() - tm);
            String message = JdbcUtil.formatCurrentTime("yyyy-MM-dd'T'HH:mm:ss.SSS") + " SEND TIME in WireEncoder(" + hashCode() + ") = " + sendTime
                    + JdbcUtil.LS + JdbcUtil.TABS[1] + "Thread " + Thread.currentThread().getName()
                    + " sent " + totalBytes + " bytes.";
            try {
                dataTransferPerfLoggingMethod.invoke(null, message);
            } catch (Throwable t) {
                // ignore
            }
        }
    }

    /**
     * Wakes any writer waiting on pendingMutex, which then throws if its data is still unsent. It
     * then frees the direct buffers, freeing sslbuf only when SSL allocated it.
     */
    public void close() {
        synchronized(pendingMutex) {
            // Release anyone who happens to be waiting
            pendingMutex.notifyAll();
        }
        ByteBufferHolder.freeDirect(socket, dbuf);
        if (sslbuf != null)
            ByteBufferHolder.freeDirect(socket, sslbuf);
    }

    /**
     * Sends a holder's finished buffer. A disconnected connection or missing buffer is rejected
     * with EOFException, and the 0x00 terminator is added if no value was written. An empty buffer
     * is just cleared. No closing byte 50 is added here, because writeFooter writes that.
     */
    public void writeResponse(ByteBufferHolder bbh, String sessionId, String requestId) throws IOException {
        SafeByteBuffer responseBuf = bbh.dbuf;
        SafeByteBuffer sslResponseBuf = bbh.sslbuf;

        if (!connection.isConnected() || responseBuf == null) {
            throw new EOFException(connection.msg(1908512));
        }

        if (!bbh.isCommandTerminated()) {
            commandEnd(bbh);
            bbh.setCommandTerminated(true);
        }

        responseBuf.flip(socket);
        if (!responseBuf.hasRemaining(socket)) {
            responseBuf.clear(socket);
            return;
        }

        sendEverything(responseBuf, sslResponseBuf, sessionId, requestId);
        reset();
    }

    /**
     * Overwrites one whole space- or NUL-delimited token in the holder's header with a replacement
     * of equal length. It then restores position and limit so writing can continue. The scan runs
     * from the start up to the first 0x00, and only the first match is replaced. Chars are
     * compared and written as single bytes, and no match leaves the buffer unchanged.
     */
    public void replaceArg(ByteBufferHolder bbh, String oldstr, String newstr) throws IOException {
        if (oldstr.length() != newstr.length()) {
            throw new IllegalArgumentException(connection.msg(1908513, oldstr, newstr));
        }
        // An empty token is a no-op, and charAt(0) below needs at least one char.
        if (oldstr.length() == 0)
            return;

        char prev = '\0';
        char c1 = oldstr.charAt(0);
        int position = bbh.dbuf.position(socket);
        int limit = bbh.dbuf.limit(socket);
        int index = 0;
        int length = oldstr.length();

        // flip sets the limit to the end of the written data and the position to 0, so the scan
        // covers exactly the bytes written so far.
        bbh.dbuf.flip(socket);
        while(bbh.dbuf.hasRemaining(socket)) {
            final char c;
            c = (char)bbh.dbuf.get(socket);
            // Token start: at the buffer start or after a separator, a char equal to oldstr's
            // first char begins a candidate match.
            if (prev == '\0' || prev == ' ') {
                if (c == c1)
                    index = 1;
            } else if (c == '\0' || c == ' ') {
                if (index == length) {
                    bbh.dbuf.position(socket, bbh.dbuf.position(socket) - length - 1);
                    for (int i = 0; i < length; i++)
                        bbh.dbuf.put(socket, (byte)newstr.charAt(i));
                    break;
                } else {
                    index = 0;
                }
            } else if (0 < index && index < length) {
                if (c == oldstr.charAt(index))
                    ++index;
                else
                    index = 0;
            }
            // 0x00 ends the header, so value bytes after it are not scanned. This check comes
            // after the token-end test, so a token right before 0x00 can still match.
            if (c == '\0')
                break;
            prev = c;
        }
        // Restoring both values undoes the flip. The replacement wrote only over existing bytes,
        // so the saved position is still the end of the data.
        bbh.dbuf.position(socket, position);
        bbh.dbuf.limit(socket, limit);
    }

    /**
     * Starts a new command in dbuf. After clearFull, it writes the name, session id and request id
     * separated by single spaces, with no terminator yet.
     */
    public void writeHeader(String name, String sessionId, String requestId) throws IOException {

        if (isDebugEnabled)
            logger.debug("> " + name + " " + sessionId + " " + requestId);

        dbuf.clearFull();
        writeAscii(name);
        writeAscii(' ');
        writeAscii(sessionId);
        writeAscii(' ');
        writeAscii(requestId);
    }

    public void writeHeader(ByteBufferHolder bbh, String name, String sessionId, String requestId)
            throws IOException {

        if (bbh.getLogger().isDebugEnabled())
            bbh.getLogger().debug("> " + name + " " + sessionId + " " + requestId);

        bbh.clearFull();
        writeAscii(bbh, name);
        writeAscii(bbh, ' ');
        writeAscii(bbh, sessionId);
        writeAscii(bbh, ' ');
        writeAscii(bbh, requestId);
    }

    /**
     * Writes prebuilt header bytes followed directly by the request id. No space is inserted
     * between them, so array must end with any separator it needs.
     */
    public void writeHeader(ByteBufferHolder bbh, byte[] array, String requestId) throws IOException {
        bbh.clearFull();
        bbh.dbuf.put(socket, array, 0, array.length);
        writeAscii(bbh, requestId);
    }


    /**
     * Each arg is preceded by a space, the same separator replaceArg looks for.
     */
    public void writeArg(String arg) throws IOException {

        if (isDebugEnabled)
            logger.debug(">   " + arg);

        writeAscii(' ');
        writeAscii(arg);
    }

    public void writeArg(ByteBufferHolder bbh, String arg) throws IOException {

        if (bbh.getLogger().isDebugEnabled())
            bbh.getLogger().debug(">   " + arg);

        writeAscii(bbh, ' ');
        writeAscii(bbh, arg);
    }

    /**
     * Appends raw bytes with no leading space and no capacity check.
     */
    public void writeArg(ByteBufferHolder bbh, byte[] array) throws IOException {
        bbh.dbuf.put(socket, array, 0, array.length);
    }

    public void writeArg(int arg) throws IOException {
        writeArg(Integer.toString(arg));
    }

    public void writeArg(ByteBufferHolder bbh, int arg) throws IOException {
        writeArg(bbh, Integer.toString(arg));
    }

    /**
     * Writes one byte per char and keeps only the low 8 bits, so non-ASCII text is altered. It
     * flushes whenever dbuf fills, which can split a header across network writes.
     */
    public void writeAscii(String s) throws IOException {

        if (!connection.isConnected()) {
            throw new EOFException(connection.msg(1908512));
        }

        int len = s.length();

        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            if (!dbuf.hasRemaining(socket))
                flush();
            dbuf.put(socket, (byte) c);
        }
    }

    /**
     * Reserves all len bytes up front, since the holder grows instead of flushing.
     */
    public void writeAscii(ByteBufferHolder bbh, String s) throws IOException {

        int len = s.length();
        bbh.ensureRemaining(len);
        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            bbh.dbuf.put(socket, (byte) c);
        }
    }

    /**
     * Overwrites at an absolute position without moving the buffer position or checking capacity.
     * The target range must already lie inside the buffer.
     */
    public void writeAscii(ByteBufferHolder bbh, int position, String s) throws IOException {

        int len = s.length();
        for (int i = 0; i < len; ++i) {
            char c = s.charAt(i);
            bbh.dbuf.put(socket, position + i, (byte) c);
        }
    }

    public void writeAscii(char c) throws IOException {

        if (!connection.isConnected()) {
            throw new EOFException(connection.msg(1908512));
        }

        if (!dbuf.hasRemaining(socket))
            flush();
        dbuf.put(socket, (byte) c);
    }

    public void writeAscii(ByteBufferHolder bbh, char c) throws IOException {

        bbh.ensureRemaining(1);
        bbh.dbuf.put(socket, (byte) c);
    }

    /**
     * Puts the 0x00 that separates the ASCII header from the typed values. Callers set
     * commandTerminated afterwards so the byte is added once per command.
     */
    private void commandEnd() throws IOException {

        if (!dbuf.hasRemaining(socket))
            flush();

        if (isDebugEnabled) {
            logger.debug("> (end of command)");
        }
        dbuf.put(socket, (byte) 0x00);
    }

    private void commandEnd(ByteBufferHolder bbh) throws IOException {

        bbh.ensureRemaining(1);

        if (bbh.getLogger().isDebugEnabled()) {
            bbh.getLogger().debug("> (end of command)");
        }
        bbh.dbuf.put(socket, (byte) 0x00);
    }

    // NOTE: if the buffer has < size, then it calls flush, but this doesn't guarantee that size bytes have been
    //       made available.
    private void fieldSetup(int size) throws IOException {

        // Every holder-less value writer calls this first. It fails fast when disconnected, adds
        // the pending header terminator, and flushes if fewer than size bytes remain. After a
        // flush the whole buffer is free, so any size up to its capacity fits.
        if (!connection.isConnected()) {
            throw new EOFException(connection.msg(1908512));
        }

        if (!commandTerminated) {
            commandEnd();
            commandTerminated = true;
        }

        if (dbuf.remaining(socket) < size)
            flush();
    }

    // This uses the bbh one because it knows how to extend the buffer, whereas the one above doesn't
    private void bufSetup(ByteBufferHolder bbh, int size) throws IOException {

        // The holder keeps its own terminator flag, separate from this encoder's
        // commandTerminated, so each holder gets exactly one terminator.
        if (!bbh.isCommandTerminated()) {
            commandEnd(bbh);
            bbh.setCommandTerminated(true);
        }
        bbh.ensureRemaining(size);
    }

    /**
     * Dispatches on the runtime type. Time and Timestamp are tested before Date because both
     * extend java.util.Date. A java.sql.Date reaches writeDate(Date), since overloads are chosen
     * by static type. Unknown types throw UnexpectedException.
     */
    public void writeObject(Object obj) throws IOException {
        if (obj == null)
            writeNull();
        else if (obj instanceof Byte)
            writeByte(((Byte) obj).byteValue());
        else if (obj instanceof Short)
            writeShort(((Short) obj).shortValue());
        else if (obj instanceof Integer)
            writeInt(((Integer) obj).intValue());
        else if (obj instanceof Long)
            writeLong(((Long) obj).longValue());
        else if (obj instanceof Float)
            writeFloat(((Float) obj).floatValue());
        else if (obj instanceof Double)
            writeDouble(((Double) obj).doubleValue());
        else if (obj instanceof Boolean)
            writeBoolean(((Boolean) obj).booleanValue());
        else if (obj instanceof String)
            writeString((String) obj);
        else if (obj instanceof CursorId)
            writeCursorId((CursorId) obj);

        else if (obj instanceof BigDecimal) {
            // The flag picks either the binary form (type 10 with length, scale and mantissa
            // bytes) or the decimal text form.
            if (enableBytesDecimal)
                writeBigDecimalByBytes((BigDecimal) obj);
            else
                writeBigDecimal((BigDecimal) obj);
        }
        else if (obj instanceof Time)
            writeTime((Time) obj);
        else if (obj instanceof Timestamp) {
            writeTimestamp((Timestamp) obj);
        } else if (obj instanceof Date) {
            writeDate((Date) obj);
        }
        else if (obj instanceof byte[])
            writeBinary((byte[]) obj);
        else if (obj instanceof Blob)
            writeBlob((Blob) obj);
        else if (obj instanceof Clob)
            writeClob((Clob) obj);
        else
            throw new UnexpectedException();
    }

    /**
     * Encodes obj by the given java.sql.Types code rather than by its class, and writes a null obj
     * as NULL whatever the type. Each case casts to the class it expects, so TINYINT and SMALLINT
     * need an Integer and a mismatch throws ClassCastException.
     */
    public void writeSqlObject(int type, Object obj) throws IOException {
        if (obj == null) {
            writeNull();
            return;
        }

        switch (type) {
            case Types.NULL:
                writeNull();
                break;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
                writeString((String) obj);
                break;
            // NUMERIC and DECIMAL values are sent as a string value, not with the decimal type
            // code.
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (bigDecimalPlainString) {
                    writeString(((BigDecimal) obj).toPlainString());
                } else {
                    writeString(((BigDecimal) obj).toString());
                }
                break;
            case Types.BIT:
            case Types.BOOLEAN:
                writeBoolean(((Boolean) obj).booleanValue());
                break;
            case Types.TINYINT:
                writeByte(((Integer) obj).byteValue());
                break;
            case Types.SMALLINT:
                writeShort(((Integer) obj).shortValue());
                break;
            case Types.INTEGER:
                writeInt(((Integer) obj).intValue());
                break;
            case Types.BIGINT:
                writeLong(((Long) obj).longValue());
                break;
            case Types.REAL:
                writeFloat(((Float) obj).floatValue());
                break;
            case Types.FLOAT:
            case Types.DOUBLE:
                writeDouble(((Double) obj).doubleValue());
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                writeBinary((byte[]) obj);
                break;
            case Types.DATE:
                writeDate((java.sql.Date) obj);
                break;
            case Types.TIME:
                writeTime((Time) obj);
                break;
            case Types.TIMESTAMP:
                writeTimestamp((Timestamp) obj);
                break;
            default:
                throw new UnexpectedException();
        }
    }

    /**
     * A row marker is the single byte '(' with no payload.
     */
    public void writeRow() throws IOException {
        fieldSetup(1);
        writeRow(dbuf);
    }

    /**
     * Returns the byte count written, for callers that track holder sizes.
     */
    public int writeRow(ByteBufferHolder bbh) throws IOException {
        bufSetup(bbh, 1);
        writeRow(bbh.dbuf);
        return 1;
    }

    public void writeRow(SafeByteBuffer dbuf) throws IOException {
        if (isDebugEnabled) {
            logger.debug("> ROW");
        }
        dbuf.put(socket, (byte) '(');
    }

    public void writeNull() throws IOException {
        fieldSetup(1);
        writeNull(dbuf);
    }

    public int writeNull(ByteBufferHolder bbh) throws IOException {
        bufSetup(bbh, 1);
        writeNull(bbh.dbuf);
        return 1;
    }

    /**
     * NULL is the single type byte 30.
     */
    private void writeNull(SafeByteBuffer dbuf) throws IOException {
        if (isDebugEnabled) {
            logger.debug("> NULL");
        }
        dbuf.put(socket, (byte) 30);
    }

    public void writeByte(byte val) throws IOException {
        fieldSetup(2);
        writeByte(dbuf, val);
    }

    public int writeByte(ByteBufferHolder bbh, byte val) throws IOException {
        bufSetup(bbh, 2);
        writeByte(bbh.dbuf, val);
        return 2;
    }

    /**
     * Type 1, then the value byte, for 2 bytes in all.
     */
    public void writeByte(SafeByteBuffer dbuf, byte val) throws IOException {
        if (isDebugEnabled) {
            logger.debug("> BYTE " + val);
        }
        dbuf.put(socket, (byte) 1);
        dbuf.put(socket, val);
    }

    public void writeShort(short val) throws IOException {
        fieldSetup(3);
        writeShort(dbuf, val);
    }

    public int writeShort(ByteBufferHolder bbh, short val) throws IOException {
        bufSetup(bbh, 3);
        writeShort(bbh.dbuf, val);
        return 3;
    }

    /**
     * Type 2, then the 2-byte value through putShort.
     */
    public void writeShort(SafeByteBuffer dbuf, short val) throws IOException {
        if (isDebugEnabled) {
            logger.debug("> SHORT " + val);
        }
        dbuf.put(socket, (byte) 2);
        dbuf.putShort(socket, val);
    }

    /*************************
     * Begin variable length integers
     *************************/
    private boolean zigZagEncoding;

    /**
     * Before protocol 2.1 an int is type 3 plus 4 bytes. From 2.1 it is a zigzag varint taking 2
     * to 6 bytes including the type code.
     */
    public void writeInt(int val) throws IOException {
        if (zigZagEncoding) {
            writeZigZagInt(val);
            return;
        }
        fieldSetup(5);
        dbuf.put(socket, (byte) 3);
        dbuf.putInt(socket, val);
    }

    public int writeInt(ByteBufferHolder bbh, int val) throws IOException {
        if (zigZagEncoding) {
            return writeZigZagInt(bbh, val);
        }
        bufSetup(bbh, 5);
        bbh.dbuf.put(socket, (byte) 3);
        bbh.dbuf.putInt(socket, val);
        return 5;
    }

    /*
     * Write Integer as a zigzag with the default zigzag integer type code
     */
    public int writeZigZagInt(int val) throws IOException {
        return writeZigZagInt(val, (byte) 62);
    }

    /*
     * Write Integer as a zigzag with the default zigzag integer type code
     */
    public int writeZigZagInt(ByteBufferHolder bbh, int val) throws IOException {
        return writeZigZagInt(bbh, (byte) 62, val);
    }

    /**
     * Values in -128..127 use the precomputed entry, and others are zigzag-mapped and encoded into
     * the shared i32buf. Example: 300 zigzags to 600, encoded as 0xD8 0x04, so 3 bytes are written
     * including the type code.
     */
    public int writeZigZagInt(int val, byte typeCode) throws IOException {
        int index = -1;
        byte[] i32buf = this.i32buf;
        if (val >= Byte.MIN_VALUE && val < (Byte.MAX_VALUE+1)) {
            i32buf = zigzagCache[val + -Byte.MIN_VALUE];
            index = i32buf.length;
        } else {
            index = intToArray(intToZigZag(val));
        }

        // The exact size is known before fieldSetup, so the header terminator and any flush happen
        // before the type byte.
        fieldSetup(1 + index);
        dbuf.put(socket, typeCode);
        dbuf.put(socket, i32buf, 0, index);
        return 1 + index;
    }

    public int writeZigZagInt(ByteBufferHolder bbh, byte typeCode, int val) throws IOException {
        int index = -1;
        byte[] i32buf = this.i32buf;
        if (val >= Byte.MIN_VALUE && val < (Byte.MAX_VALUE+1)) {
            i32buf = zigzagCache[val + -Byte.MIN_VALUE];
            index = i32buf.length;
        } else {
            index = intToArray(intToZigZag(val));
        }

        bufSetup(bbh, 1 + index);
        bbh.dbuf.put(socket, typeCode);
        bbh.dbuf.put(socket, i32buf, 0, index);
        return 1 + index;
    }

    private int intToArray(int n) {
        return intToArray(n, i32buf);
    }

    private static int intToArray(int n, byte[] i32buf) {
        /*
         * Encode the integer 7 bits at a time, low bits first, with the high bit set on every
         * byte but the last. Returns the number of bytes written.
         */
        int idx = 0;
        // The unsigned shift makes negative inputs end too. Without zigzag, -1 takes all five
        // bytes, the last being 0x0F.
        while ((n & ~0x7F) != 0) {
            i32buf[idx++] = (byte) ((n & 0x7f) | 0x80);
            n >>>= 7;
        }
        i32buf[idx++] = (byte) n;
        return idx;
    }

    /**
     * Interleaves signs so that 0, -1, 1 and -2 map to 0, 1, 2 and 3, keeping small magnitudes of
     * either sign short. n >> 31 is all ones for negatives and zero otherwise.
     */
    private static int intToZigZag(int n) {
        return (n << 1) ^ (n >> 31);
    }

    public void writeFloat(float val) throws IOException {
        fieldSetup(5);
        writeFloat(dbuf, val);
    }

    public int writeFloat(ByteBufferHolder bbh, float val) throws IOException {
        bufSetup(bbh, 5);
        writeFloat(bbh.dbuf, val);
        return 5;
    }

    public void writeFloat(SafeByteBuffer dbuf, float val) throws IOException {
        if (isDebugEnabled) {
            logger.debug("> FLOAT " + val);
        }
        // Type 5, then the 4-byte float.
        dbuf.put(socket, (byte) 5);
        dbuf.putFloat(socket, val);
    }

    public void writeBoolean(boolean val) throws IOException {
        fieldSetup(2);
        writeBoolean(dbuf, val);
    }

    public int writeBoolean(ByteBufferHolder bbh, boolean val) throws IOException {
        bufSetup(bbh, 2);
        writeBoolean(bbh.dbuf, val);
        return 2;
    }

    public void writeBoolean(SafeByteBuffer dbuf, boolean val) throws IOException {
        if (isDebugEnabled) {
            logger.debug("> BOOLEAN " + val);
        }
        // Type 7, then 1 for true or 0 for false.
        dbuf.put(socket, (byte) 7);
        dbuf.put(socket, val ? (byte) 1 : (byte) 0);
    }

    public void writeChar(char val) throws IOException {
        fieldSetup(3);
        writeChar(dbuf, val);
    }

    public int writeChar(ByteBufferHolder bbh, char val) throws IOException {
        bufSetup(bbh, 3);
        writeChar(bbh.dbuf, val);
        return 3;
    }

    public void writeChar(SafeByteBuffer dbuf, char val) throws IOException {
        if (isDebugEnabled) {
            logger.debug("> CHAR " + val);
        }
        // Type 8, then the 2-byte UTF-16 unit.
        dbuf.put(socket, (byte) 8);
        dbuf.putChar(socket, val);
    }

    /**
     * Before 2.1 a long is type 4 plus 8 bytes. From 2.1 it is type 64 plus a zigzag varint, 2 to
     * 11 bytes in all.
     */
    public void writeLong(long val) throws IOException {
        if (zigZagEncoding) {
            writeZigZagLong(val);
            return;
        }

        fieldSetup(9);
        dbuf.put(socket, (byte) 4);
        dbuf.putLong(socket, val);
    }

    public int writeLong(ByteBufferHolder bbh, long val) throws IOException {
        if (zigZagEncoding) {
            return writeZigZagLong(bbh, val);
        }
        bufSetup(bbh, 9);
        bbh.dbuf.put(socket, (byte) 4);
        bbh.dbuf.putLong(socket, val);
        return 9;
    }

    public void writeZigZagLong(long val) throws IOException {
        writeZigZagLong((byte) 64, val);
    }

    public int writeZigZagLong(ByteBufferHolder bbh, long val) throws IOException {
       return writeZigZagLong(bbh, (byte) 64, val);
    }

    /**
     * For -128..127 the int cache applies, since zigzag of a long in that range equals zigzag of
     * the same int. Otherwise varint64out holds up to 10 bytes. Long.MIN_VALUE zigzags to all ones
     * and takes all 10.
     */
    public int writeZigZagLong(byte typeCode, long val) throws IOException {
        int index = -1;
        byte[] varint64out = this.varint64out;
        if (val >= Byte.MIN_VALUE && val < (Byte.MAX_VALUE+1)) {
            varint64out = zigzagCache[(int)val + 128];
            index = varint64out.length;
        } else {
            index = longToArray(longToZigZag(val));
        }

        fieldSetup(1 + index);
        dbuf.put(socket, typeCode);
        dbuf.put(socket, varint64out, 0, index);
        return 1 + index;
    }

    public int writeZigZagLong(ByteBufferHolder bbh, byte typeCode, long val) throws IOException {
        int index = -1;
        byte[] varint64out = this.varint64out;
        if (val >= Byte.MIN_VALUE && val < (Byte.MAX_VALUE+1)) {
            varint64out = zigzagCache[(int)val + 128];
            index = varint64out.length;
        } else {
            index = longToArray(longToZigZag(val));
        }

        bufSetup(bbh, 1 + index);
        bbh.dbuf.put(socket, typeCode);
        bbh.dbuf.put(socket, varint64out, 0, index);
        return 1 + index;
    }

    private int longToArray(long n) throws IOException {
        /*
         * Encode the long 7 bits at a time, low bits first, with the high bit set on every
         * byte but the last. Returns the number of bytes written.
         */
        int idx = 0;
        // (int) n keeps the low 32 bits, which include the 7 taken in this step. The long shift
        // carries the remaining bits.
        while ((n & ~0x7FL) != 0L) {
            varint64out[idx++] = (byte) (((int) n & 0x7f) | 0x80);
            n >>>= 7;
        }
        varint64out[idx++] = (byte) n;
        return idx;
    }

    private long longToZigZag(long l) {
        // Same interleaving as intToZigZag, over 64 bits. l >> 63 is all ones for negatives.
        return (l << 1) ^ (l >> 63);
    }

    /*************************
     * End variable length integers
     *************************/

    private void writeTimeVal(byte typeCode, long time) throws IOException {
        // Nine bytes is the type plus an 8-byte long. Thirteen adds the 4-byte zone offset sent
        // for protocol 1.1.
        fieldSetup((sendTimezoneOffset) ? 13 : 9);
        writeTimeVal(dbuf, typeCode, time, -1 /* no hour */, false/*no use default calendar*/);
    }

    /**
     * Thirteen bytes is the type, an 8-byte long and 4-byte nanos. Seventeen adds the offset.
     */
    private void writeTimestampVal(byte typeCode, Timestamp ts) throws IOException {
        fieldSetup((sendTimezoneOffset) ? 17 : 13);
        writeTimestampWithNanosecond(dbuf, typeCode, ts, -1 /* no hour */, false/*no use default calendar*/);
    }

    /*
     * Timestamp has special override hour to make it create a synthetic time from incoming date bits, where as a java Date always has the correct time set except for timezone
     */
    private int writeTimeVal(ByteBufferHolder bbh, byte typeCode, long time, int hour) throws IOException {
        // The returned size matches the reservation. The packed form also uses 9 bytes, because
        // the offset flag is off whenever packing is on.
        bufSetup(bbh, (sendTimezoneOffset) ? 13 : 9);
        writeTimeVal(bbh.dbuf, typeCode, time, hour, true/*use default calendar*/);
        return (sendTimezoneOffset) ? 13 : 9;
    }

    private int writeTimestampVal(ByteBufferHolder bbh, byte typeCode, Timestamp ts, int hour) throws IOException {
        bufSetup(bbh, (sendTimezoneOffset) ? 17 : 13);
        writeTimestampWithNanosecond(bbh.dbuf, typeCode, ts, hour, true/*use default calendar*/);
        return (sendTimezoneOffset) ? 17 : 13;
    }

    /**
     * Checks that nanosecond mode is on and the code is 22, then writes the type. It follows with
     * raw millis and nanos in the same zone, packed calendar fields and nanos, or millis, nanos
     * and, for 1.1, the default-zone offset. The nanos from getNanos repeat the millisecond part
     * already in the time value.
     */
    private void writeTimestampWithNanosecond(SafeByteBuffer dbuf, byte typeCode, Timestamp ts, int hour, boolean useDefaultCalendar) throws IOException {
        long time = ts.getTime();
        int nanos = ts.getNanos();

        if (isDebugEnabled) {
            String msg = "> " + TypeCodes.toString(typeCode) + " " + time;
            if (sendTimezoneOffset) {
                msg += " " + TimeZone.getDefault().getOffset(time);
            }
            logger.debug(msg);
        }

        if (!enableNanosecond) {
            throw new ProtocolException("If 'enableNanosecond' is false, it should call 'writeTimeVal'.");
        }

        if (typeCode != 22) {
            throw new ProtocolException("If 'enableNanosecond' is true, 'writeTimestampWithNanosecond' is only used for Timestamp.");
        }

        dbuf.put(socket, typeCode);

        if (sameTimezone) {
            dbuf.putLong(socket, time);
            dbuf.putInt(socket, nanos);
            return;
        }

        if (sendByteEncodedDate) {
            if (useDefaultCalendar) {
                // The shared calendar is locked so concurrent packers cannot interleave field
                // reads. clear drops earlier state before the new time is set.
                synchronized (calendar) {
                    calendar.clear();
                    calendar.setTimeInMillis(time);
                    int hourValue = hour;
                    if (hourValue < 0)
                        hourValue = calendar.get(Calendar.HOUR_OF_DAY);

                    // Fields sit at fixed bit positions in the default zone. Millisecond takes
                    // bits 0-9 (0..999 fits in 1024), second starts at bit 10 and minute at 16.
                    // Hour starts at 22, day of month at 27, zero-based Calendar.MONTH at 32 and
                    // year at 36. Hour 13 and minute 5 contribute 13<<22 plus 5<<16.
                    time = ((long)calendar.get(Calendar.YEAR) << 36) +
                            ((long)calendar.get(Calendar.MONTH) << 32) +
                            ((long)(calendar.get(Calendar.DAY_OF_MONTH)) << 27) +
                            ((long)hourValue << 22) +
                            ((long)calendar.get(Calendar.MINUTE) << 16) +
                            ((long)calendar.get(Calendar.SECOND) << 10) +
                            (calendar.get(Calendar.MILLISECOND));
                }
            } else {
                // create the Calendar object because the caller has not provided one to use
                Calendar cal = new GregorianCalendar();
                // A fresh calendar per call uses the default zone and takes the hour from the time
                // itself, so no hour override applies on this path.
                cal.setTimeInMillis(time);
                time = ((long)cal.get(Calendar.YEAR) << 36)
                        + ((long)cal.get(Calendar.MONTH) << 32)
                        + ((long)(cal.get(Calendar.DAY_OF_MONTH)) << 27)
                        + ((long)cal.get(Calendar.HOUR_OF_DAY) << 22)
                        + ((long)cal.get(Calendar.MINUTE) << 16)
                        + ((long)cal.get(Calendar.SECOND) << 10)
                        + (cal.get(Calendar.MILLISECOND));
            }

            dbuf.putLong(socket, time);
            dbuf.putInt(socket, nanos);
        } else {
            // Unpacked form: epoch millis, nanos, then, when offsets are sent, the default zone's
            // offset at that instant.
            dbuf.putLong(socket, time);
            dbuf.putInt(socket, nanos);
            if (sendTimezoneOffset) {
                // the offset is sent as an int
                dbuf.putInt(socket, TimeZone.getDefault().getOffset(time));
            }
        }
    }

    /**
     * Same layout as the nanosecond variant without the nanos int. A type 22 value is refused
     * while nanosecond mode is on, so timestamps in that mode take the longer layout.
     */
    private void writeTimeVal(SafeByteBuffer dbuf, byte typeCode, long time, int hour, boolean useDefaultCalendar) throws IOException {
        if (isDebugEnabled) {
            String msg = "> " + TypeCodes.toString(typeCode) + " " + time;
            if (sendTimezoneOffset) {
                msg += " " + TimeZone.getDefault().getOffset(time);
            }
            logger.debug(msg);
        }

        if (enableNanosecond && typeCode == 22) {
            throw new ProtocolException("The 'enableNanosecond' is true, it means should call 'writeTimestampWithNanosecond'.");
        }

        dbuf.put(socket, typeCode);

        // Same-zone peers get raw epoch milliseconds with no packing or offset.
        if (sameTimezone) {
            dbuf.putLong(socket, time);
            return;
        }

        if (sendByteEncodedDate) {
            if (useDefaultCalendar) {
                synchronized (calendar) {
                    calendar.clear();
                    calendar.setTimeInMillis(time);
                    int hourValue = hour;
                    if (hourValue < 0)
                        hourValue = calendar.get(Calendar.HOUR_OF_DAY);

                    time = ((long)calendar.get(Calendar.YEAR) << 36) +
                            ((long)calendar.get(Calendar.MONTH) << 32) +
                            ((long)(calendar.get(Calendar.DAY_OF_MONTH)) << 27) +
                            ((long)hourValue << 22) +
                            ((long)calendar.get(Calendar.MINUTE) << 16) +
                            ((long)calendar.get(Calendar.SECOND) << 10) +
                            (calendar.get(Calendar.MILLISECOND));
                }
            } else {
                // create the Calendar object because the caller has not provided one to use
                Calendar cal = new GregorianCalendar();
                cal.setTimeInMillis(time);
                time = ((long)cal.get(Calendar.YEAR) << 36)
                        + ((long)cal.get(Calendar.MONTH) << 32)
                        + ((long)(cal.get(Calendar.DAY_OF_MONTH)) << 27)
                        + ((long)cal.get(Calendar.HOUR_OF_DAY) << 22)
                        + ((long)cal.get(Calendar.MINUTE) << 16)
                        + ((long)cal.get(Calendar.SECOND) << 10)
                        + (cal.get(Calendar.MILLISECOND));
            }

            dbuf.putLong(socket, time);
        } else {
            dbuf.putLong(socket, time);
            if (sendTimezoneOffset) {
                // the offset is sent as an int
                dbuf.putInt(socket, TimeZone.getDefault().getOffset(time));
            }
        }
    }

    /**
     * With string encoding, the date is formatted as yyyy-MM-dd in the default zone and sent as
     * type 20 plus a length-prefixed string. Otherwise it is type 20 with the binary time layout.
     * The string path needs setStringDateEncoding(true) to have built dateFormat first.
     */
    public void writeDate(Date val) throws IOException {
        if (stringDateEncoding) {
            String s;
            // SimpleDateFormat is not thread-safe, so each formatter is shared under its own lock.
            synchronized(dateFormat) {
                s = dateFormat.format(val);
            }
            writeDateString(dbuf, null, (byte) 20, s);
        }
        else
            writeTimeVal((byte) 20, val.getTime());
    }

    public int writeDate(ByteBufferHolder bbh, Date val) throws IOException {
        int size;
        if (stringDateEncoding) {
            String s;
            synchronized(dateFormat) {
                s = dateFormat.format(val);
            }
            size = writeDateString(null, bbh, (byte) 20, s);
        }
        else size = writeTimeVal(bbh, (byte) 20, val.getTime(), -1);
        return size;
    }

    /**
     * Same encoding as the java.util.Date overload, chosen when the static type is java.sql.Date.
     */
    public void writeDate(java.sql.Date val) throws IOException {
        if (stringDateEncoding) {
            String s;
            synchronized(dateFormat) {
                s = dateFormat.format(val);
            }
            writeDateString(dbuf, null, (byte) 20, s);
        }
        else
            writeTimeVal((byte) 20, val.getTime());
    }

    public int writeDate(ByteBufferHolder bbh, java.sql.Date val) throws IOException {
        int size;
        if (stringDateEncoding) {
            String s;
            synchronized(dateFormat) {
                s = dateFormat.format(val);
            }
            size = writeDateString(null, bbh, (byte) 20, s);
        }
        else size = writeTimeVal(bbh, (byte) 20, val.getTime(), -1);
        return size;
    }

    /**
     * String form is HH:mm:ss.SSS under type 21. Binary form is the plain time layout.
     */
    public void writeTime(Time val) throws IOException {
        if (stringDateEncoding) {
            String s;
            synchronized(timeFormat) {
                s = timeFormat.format(val);
            }
            writeDateString(dbuf, null, (byte) 21, s);
        }
        else
            writeTimeVal((byte) 21, val.getTime());
    }

    public int writeTime(ByteBufferHolder bbh, Time val) throws IOException {
        int size;
        if (stringDateEncoding) {
            String s;
            synchronized(timeFormat) {
                s = timeFormat.format(val);
            }
            size = writeDateString(null, bbh, (byte) 21, s);
        }
        else size = writeTimeVal(bbh, (byte) 21, val.getTime(), -1);
        return size;
    }

    /**
     * Picks one of three layouts in priority order: string, nanosecond binary, then plain binary.
     * This string form carries milliseconds only, because nanosecond digits are added only by the
     * holder variant.
     */
    public void writeTimestamp(Timestamp val) throws IOException {
        if (stringDateEncoding) {
            String s;
            synchronized(dateTimeFormat) {
                s = dateTimeFormat.format(val);
            }
            writeDateString(dbuf, null, (byte) 22, s);
        } else if (enableNanosecond) {
            writeTimestampVal((byte) 22, val);
        } else {
            writeTimeVal((byte) 22, val.getTime());
        }
    }

    /**
     * An hour of 0 or more replaces the hour, both in the string and in the packed calendar value.
     * An hour of -1 leaves it as computed.
     */
    public int writeTimestamp(ByteBufferHolder bbh, Timestamp val, int hour) throws IOException {
        int size;
        if (stringDateEncoding) {
            String s;
            synchronized(dateTimeFormat) {
                s = dateTimeFormat.format(val);
            }

            // When nanoseconds are enabled and present, replace the milliseconds with the full nanoseconds.
            int nanos = val.getNanos();
            // subSequence(0, 20) keeps yyyy-MM-dd HH:mm:ss. and drops the three millisecond
            // digits, which nine-digit nanos replace. Nanos 120000000 give .12. Nanos 5000 are
            // padded to 000005000 and trimmed to .000005. The trim loop ends because non-zero
            // nanos contain a non-zero digit.
            if (enableNanosecond && nanos != 0) {
                // Make a new string, and append nanos digits, and remove continued zeros.
                StringBuilder builder = new StringBuilder(32);

                // Copy the first part of parent string: [yyyy-MM-dd HH:mm:ss.]
                builder.append(s.subSequence(0, 20));

                // Append the nanos digits.
                String zeros = "000000000";
                String nanosString = Integer.toString(nanos);
                builder.append(zeros.substring(0, zeros.length() - nanosString.length()));
                builder.append(nanosString);

                // Remove continued zeros.
                while (builder.charAt(builder.length() - 1) == '0') {
                    builder.setLength(builder.length() - 1);
                }

                s = builder.toString();
            }

            // Splices the hour over characters 11-12, so hour 7 becomes 07. The result is kept
            // only when its length is unchanged, so an hour of 100 or more is ignored, and any
            // exception leaves s as formatted.
            if (hour >= 0)
            {
                // Replace the hour digits with the given hour
                try {
                    String s2 = null;
                    String prefix = s.substring(0, 11);
                    String suffix = s.substring(13);
                    StringBuilder builder = new StringBuilder(32);
                    if ( hour < 10 ) {
                        builder.append(prefix).append("0").append(hour).append(suffix);
                        s2 = builder.toString();
                    } else {
                        builder.append(prefix).append(hour).append(suffix);
                        s2 = builder.toString();
                    }
                    if (s2 != null && s2.length() == s.length()) {
                        s = s2;
                    }
                }
                catch (Throwable t) {
                    // just skip
                }
            }

            size = writeDateString(null, bbh, (byte) 22, s);
        } else if (enableNanosecond) {
            size = writeTimestampVal(bbh, (byte) 22, val, hour);
        } else {
            size = writeTimeVal(bbh, (byte) 22, val.getTime(), hour);
        }
        return size;
    }

    /**
     * Exactly one of dbuf and bbh is non-null. The value is the type byte followed by
     * writeUTFString's length, bytes and 0x00. The returned size counts the string part but not
     * the type byte.
     */
    private int writeDateString(SafeByteBuffer dbuf, ByteBufferHolder bbh, byte typeCode, String val) throws IOException {
        ensureRemaining(dbuf, bbh, 5);
        if (isDebugEnabled) {
            logger.debug("> " + TypeCodes.toString(typeCode) + " " + val);
        }

        if (dbuf != null)
            dbuf.put(socket, typeCode);
        else bbh.dbuf.put(socket, typeCode);

        return writeUTFString(dbuf, bbh, val);
    }

    /**
     * Same layout as a date string, but with the interval type code. dbuf or bbh selects the
     * target in the same way.
     */
    public int writeInterval(SafeByteBuffer dbuf, ByteBufferHolder bbh, byte intervalType, String val) throws IOException {
        ensureRemaining(dbuf, bbh, 5);
        if (isDebugEnabled) {
            logger.debug("> " + TypeCodes.toString(intervalType) + " " + val);
        }

        if (dbuf != null)
            dbuf.put(socket, intervalType);
        else bbh.dbuf.put(socket, intervalType);

        return writeUTFString(dbuf, bbh, val);
    }

    public void writeDouble(double val) throws IOException {
        fieldSetup(9);
        writeDouble(dbuf, val);
    }

    public int writeDouble(ByteBufferHolder bbh, double val) throws IOException {
        bufSetup(bbh, 9);
        writeDouble(bbh.dbuf, val);
        return 9;
    }

    public void writeDouble(SafeByteBuffer dbuf, double val) throws IOException {
        if (isDebugEnabled) {
            logger.debug("> DOUBLE " + val);
        }
        // Type 6, then the 8-byte double.
        dbuf.put(socket, (byte) 6);
        dbuf.putDouble(socket, val);
    }

    /**
     * From 2.1, strings use the varint-length form, type 61. Before that they are type 9 with a
     * 4-byte length. A null string is written as NULL on both paths.
     */
    public void writeString(String val) throws IOException {
        if (zigZagEncoding) {
            writeZigZagString(val);
            return;
        }

        if (val == null) {
            writeNull();
            return;
        }

        fieldSetup(5);
        if (isDebugEnabled) {
            logger.debug("> STRING " + val);
        }
        dbuf.put(socket, (byte) 9);
        writeUTFString(dbuf, null, val);
    }

    /**
     * Uses the type 9 form regardless of the zigzag setting. The 1 added to the result is the type
     * byte.
     */
    public int writeString(ByteBufferHolder bbh, String val) throws IOException {
        bufSetup(bbh, 5);
        if (bbh.getLogger().isDebugEnabled()) {
            bbh.getLogger().debug("> STRING " + val);
        }

        bbh.dbuf.put(socket, (byte) 9);
        return 1 + writeUTFString(null, bbh, val);
    }

    public int writeString(ByteBufferHolder bbh, byte[] val) throws IOException {
        if (zigZagEncoding) {
            return writeZigZagString(bbh, val);
        }

        bufSetup(bbh, 5);
        bbh.dbuf.put(socket, (byte) 9);
        return 5 + writeUTFString(null, bbh, val);
    }

    /**
     * Layout is type 61, a varint byte length, the modified UTF-8 bytes, then 0x00. abc becomes
     * 61, 3, a, b, c, 0 and returns 6. Lengths under 256 come from positiveZigzagCache, and longer
     * ones are encoded into i32buf.
     */
    public int writeZigZagString(String val) throws IOException {
        if (val == null) {
            writeNull();
            return 1 + 1; // encoded (type code) + null sep
        }

        byte[] array = getUTFArray(val);
        byte[] i32buf = this.i32buf;
        int index = -1;
        if (array.length < 256) {
            i32buf = positiveZigzagCache[array.length];
            index = i32buf.length;
        } else {
            index = intToArray(array.length);
        }

        fieldSetup(index + 1);
        dbuf.put(socket, (byte) 61);
        dbuf.put(socket, i32buf, 0, index);
        // writeBytes flushes as needed, so the string body can span several network writes.
        writeBytes(dbuf, array, 0, array.length);

        // fieldSetup runs again to make room for the closing 0x00 in case the body filled dbuf.
        fieldSetup(1);
        dbuf.put(socket, (byte) 0);
        return index + array.length + 2;
    }

    public int writeZigZagString(ByteBufferHolder bbh, String val) throws IOException {
        if (val == null) {
            writeNull(bbh);
            return 1 + 1;
        }

        byte[] array = getUTFArray(val);
        return writeZigZagString(bbh, array);
    }

    public int writeZigZagString(ByteBufferHolder bbh, byte[] array) throws IOException {
        if (array == null) {
            writeNull(bbh);
            return 1 + 1;
        }

        byte[] i32buf = this.i32buf;
        int index = -1;
        if (array.length < 256) {
            i32buf = positiveZigzagCache[array.length];
            index = i32buf.length;
        } else {
            index = intToArray(array.length);
        }

        // The holder reserves type, length, body and terminator in one call.
        bufSetup(bbh, 1 + index + array.length + 1);

        bbh.dbuf.put(socket, (byte) 61);
        bbh.dbuf.put(socket, i32buf, 0, index);
        bbh.dbuf.put(socket, array, 0, array.length);

        bbh.dbuf.put(socket, (byte) 0);
        return index + array.length + 2;
    }

    /**
     * Text form: type 10 followed by the decimal as a length-prefixed string.
     */
    public void writeBigDecimal(BigDecimal val) throws IOException {
        fieldSetup(5);
        writeBigDecimal(dbuf, null, val);
    }

    /**
     * Binary form: type 10, then a length byte holding the mantissa length plus 1, then the scale
     * as one byte. The two's-complement unscaled bytes follow, least significant first. 1.50 has
     * unscaled 150, whose bytes are 0x00 0x96, so it is written as 10, 3, 2, 0x96, 0x00.
     */
    public void writeBigDecimalByBytes(BigDecimal value) throws IOException {

        if (isDebugEnabled) {
            logger.debug("> BIG_DECIMAL " + value);
        }

        BigInteger bi = value.unscaledValue();

        byte[] mantisse = bi.toByteArray();

        fieldSetup(mantisse.length + 3);
        dbuf.put(socket, (byte) 10);
        // store mantisse length
        dbuf.put(socket, (byte) (mantisse.length + 1));
        // store scale
        dbuf.put(socket, (byte) value.scale());
        // store the mantisse bytes, least significant first
        for (int i = mantisse.length - 1; i >= 0; i--) {
            dbuf.put(socket, mantisse[i]);
        }
    }

     public int writeBigDecimal(ByteBufferHolder bbh, BigDecimal val) throws IOException {
        bufSetup(bbh, 5);
        return 5 + writeBigDecimal(null, bbh, val);
    }

    /**
     * Picks binary bytes, plain text or toString text. Trailing-zero stripping on the text path
     * works on the string, so 12.3400 is sent as 12.34 and 12.000 as 12.
     */
    public int writeInternalBigDecimal(ByteBufferHolder bbh, BigDecimal val) throws IOException {
        if (enableBytesDecimal) {
            return writeBigDecimalByBytes(bbh, val);
        } else if (bigDecimalPlainString) {
            String str = val.toPlainString();
            if (stripTrailingZeros) {
                str = stripBigDecimalTrailingZeros(str);
            }
            return writeBigDecimal(bbh, str);
        } else {
            return writeBigDecimal(bbh, val.toString());
        }
    }

    public int writeBigDecimal(ByteBufferHolder bbh, String val) throws IOException {
        bufSetup(bbh, 5);
        return 5 + writeBigDecimal(null, bbh, val);
    }

    /**
     * Chooses among four layouts: zero, stripped, long-sized and general mantissa bytes. With
     * decimal longs on and no stripping, 1.50 (unscaled 150, scale 2) takes the long path. That is
     * type 11, zigzag 300 as 0xAC 0x02, then scale byte 2, for 4 bytes in all. A scale of 0 sends
     * a plain long instead.
     */
    public int writeBigDecimalByBytes(ByteBufferHolder bbh, BigDecimal value) throws IOException {
        int output = 0;
        BigInteger bi = value.unscaledValue();
        // Zero with decimal longs on becomes a plain long 0 when the scale is 0 or stripping is
        // on. Otherwise it is a type 11 zero plus the scale byte, so 0.00 keeps its scale 2.
        if (bi.signum() == 0) {
            if (enableDecimalLong) {
                if (stripTrailingZeros || value.scale() == 0) {
                    output = writeLong(bbh, 0);
                } else {
                    output = writeZigZagLong(bbh, (byte) 11, 0);
                    bbh.ensureRemaining(1);
                    bbh.dbuf.put(socket, (byte) value.scale());  // size = 2
                    output++;
                }
            } else {
                // 0 x[0]
                bufSetup(bbh, 4);
                bbh.dbuf.put(socket, (byte) 10);                                           // 1-byte
                bbh.dbuf.put(socket, (byte)0x02);                                          // mantissa length. Always 2. 1-byte length
                bbh.dbuf.put(socket, (byte)value.scale());                                 // 1-byte scale
                bbh.dbuf.put(socket, (byte)0x00);                                          // Empty byte array (x[0])
                output = 4;
            }
        } else if (stripTrailingZeros && value.scale() >0) {
            // Stripping applies only with a positive scale. Values with scale 0 or below go to the
            // general path.
            output = stripTrailingZeros(bi, value.scale(), bbh);
        } else {

            // A bitLength below 64 means the unscaled value fits in a signed long without loss.
            if (enableDecimalLong && bi.bitLength() < 64) {
                long lo = bi.longValue();
                int scale = value.scale();
                if (scale != 0) {
                    output = writeZigZagLong(bbh, (byte) 11, lo);
                    bbh.ensureRemaining(1);
                    bbh.dbuf.put(socket, (byte) scale);
                    output++;
                } else {
                    output = writeLong(bbh, lo);
                }
                return output;
            }

            byte[] mantisse = bi.toByteArray();
            bufSetup(bbh, mantisse.length + 3);
            bbh.dbuf.put(socket, (byte) 10);
            // store mantisse length
            bbh.dbuf.put(socket, (byte) (mantisse.length + 1));
            // store scale
            bbh.dbuf.put(socket, (byte) value.scale());
            // store the mantisse bytes, least significant first
            for (int i = mantisse.length - 1; i >= 0; i--) {
                bbh.dbuf.put(socket, mantisse[i]);
            }

            output = mantisse.length + 3;
        }
        return output;
    }

    private static final BigInteger NEGATIVE_TEN = BigInteger.valueOf(-10);

    /**
     * Removes factors of ten from the unscaled value while lowering the scale, stopping at 0 at
     * most, then writes the shortest form. An odd value cannot end in 0, which testBit(0) checks
     * cheaply. Example: 1.2300 has unscaled 12300 and scale 4. The long loop yields 123 with scale
     * 2, sent as type 11 zigzag 123 plus scale byte 2. Reaching scale 0 sends a plain long.
     */
    public int stripTrailingZeros(BigInteger bi, int scale, ByteBufferHolder bbh) throws IOException {
        BigInteger[] result;
        while (!bi.testBit(0) && checkMoreThanTen(bi) && scale >0) {
            if (bi.bitLength() < 64) {
                long lo = bi.longValue();
                // Math.abs(lo) >= 10 stops a single digit from being divided down to 0. Dividing
                // in the long domain avoids one BigInteger division per digit.
                while ((Math.abs(lo) >= 10) && (scale > 0) && (lo % 10 == 0)) {
                    lo = lo / 10;  // Removing the zeroes in the long domain
                    scale--;
                }
                if (enableDecimalLong) {
                    // If the scale dropped to 0 at this point, then we're already done and can just return the long
                    if (scale == 0) {
                        return writeLong(bbh, lo);
                    }
                    int output = writeZigZagLong(bbh, (byte) 11, lo);
                    bbh.ensureRemaining(1);
                    bbh.dbuf.put(socket, (byte) scale);
                    return output + 1;
                } else {
                    // Without decimal longs, the reduced long goes back into a BigInteger for the
                    // byte form below, and the outer loop ends here.
                    bi = BigInteger.valueOf(lo); // Finally asserting the 'long' result as the new BigInteger for writing below
                    break;
                }
            } else {
                // Above long range, one digit is stripped per pass by BigInteger division. This
                // continues until the value fits in a long, becomes odd, drops below 10 in
                // magnitude, or leaves a non-zero remainder.
                result = bi.divideAndRemainder(BigInteger.TEN);
                if (result[1].compareTo(BigInteger.ZERO) == 0) {
                    bi = result[0];
                    --scale;
                } else {
                    break;
                }
            }
        }

        // General form, as in writeBigDecimalByBytes: type 10, length plus 1, scale, then bytes
        // least significant first. A value that was odd from the start arrives here unchanged,
        // even with decimal longs enabled.
        byte[] byteArray = bi.toByteArray();
        bufSetup(bbh, byteArray.length + 3);
        bbh.dbuf.put(socket, (byte) 10);
        bbh.dbuf.put(socket, (byte)(byteArray.length +1));
        bbh.dbuf.put(socket, (byte) scale);

        for (int i = byteArray.length -1; i >= 0; i--) {
            bbh.dbuf.put(socket, byteArray[i]);
        }

        return byteArray.length + 3;
    }

    /**
     * True when the magnitude is at least 10, the smallest magnitude that can lose a trailing zero
     * and stay non-zero.
     */
    private static boolean checkMoreThanTen(BigInteger bi) {
        if (bi.signum() == 0) {
            return false;
        } else if (bi.signum() > 0) {
            return bi.compareTo(BigInteger.TEN) >= 0;
        } else {
            return bi.compareTo(NEGATIVE_TEN) <= 0;
        }
    }


    /**
     * Writes only the type byte and the text. Callers have reserved the first 5 bytes, and
     * writeUTFString makes room for the rest.
     */
    private int writeBigDecimal(SafeByteBuffer dbuf, ByteBufferHolder bbh, BigDecimal val) throws IOException {

        if (isDebugEnabled) {
            logger.debug("> BIG_DECIMAL " + val);
        }
        if (dbuf != null)
            dbuf.put(socket, (byte) 10);
        else bbh.dbuf.put(socket, (byte) 10);

        if (bigDecimalPlainString) {
            return writeUTFString(dbuf, bbh, val.toPlainString());
        } else {
            return writeUTFString(dbuf, bbh, val.toString());
        }
    }

    private int writeBigDecimal(SafeByteBuffer dbuf, ByteBufferHolder bbh, String val) throws IOException {

        if (isDebugEnabled) {
            logger.debug("> BIG_DECIMAL " + val);
        }
        if (dbuf != null)
            dbuf.put(socket, (byte) 10);
        else bbh.dbuf.put(socket, (byte) 10);

        return writeUTFString(dbuf, bbh, val);
    }

    /**
     * Trims zeros at the end of the fraction, and the dot if nothing remains after it. 12.3400
     * gives 12.34, both 12.000 and 12. give 12, and .000 gives 0. A string without a dot, such as
     * 1200, is returned unchanged.
     */
    private static String stripBigDecimalTrailingZeros(String str) {
        // find last '.'
        int lastIdx, dotIdx = str.lastIndexOf('.');
        if (dotIdx < 0)
            return str; // no '.' present

        /*
         * Check if all trailing chars are zero first;
         * If all are zero then the entire fractional part gets removed
         */

        char ch = 0;
        // Scans back from the end but stops before the dot. It ends on the last non-zero fraction
        // digit, or on dotIdx when the fraction is all zeros.
        for (lastIdx = str.length()-1; lastIdx > dotIdx; --lastIdx) {
            ch = str.charAt(lastIdx);
            if (ch != '0')
                break;
        }

        if (ch == '.') {
            --lastIdx;
            // fall through .. have all 0's and no fraction part
        }

        // lastIdx is 0 or less only when the dot comes first and the fraction is all zeros.
        if (lastIdx <= 0)
            return "0"; // number was only "0000...." --> currently has form ".0000..."

        if (lastIdx == dotIdx) {
            --lastIdx; // no fraction to do but have to dump the '.'
        }

        // We have fraction part so need to copy everything
        // up to char at current lastIdx (inclusive)
        return str.substring(0, lastIdx + 1);
    }

    /**
     * Encodes val as modified UTF-8 with a 4-byte length, the bytes and a 0x00, and returns the
     * byte length plus 5. Holder writes take fast paths that encode straight into the buffer. dbuf
     * writes go through a temporary array.
     */
    private int writeUTFString(SafeByteBuffer dbuf, ByteBufferHolder bbh, String val) throws IOException {

        if (bbh != null) {
            int strlen = val.length();
  			switch (strlen) {
			    // An empty string is length 0 and the terminator, 5 bytes.
			    case 0: {
					ensureRemaining(null, bbh, 5);
					bbh.dbuf.putInt(socket, 0);
					bbh.dbuf.put(socket, (byte) 0);
					return 5;
			     }
			    case 1:
			    case 2:
			    case 3:
			    case 4:
			    // For up to five chars, the length slot is skipped and chars are put one by one,
			    // growing the holder before each multi-byte char; the real byte length is then
			    // back-filled. U+00E9 takes the two-byte branch as 0xC3 0xA9, so 7 bytes are
			    // returned.
			    case 5: {
					ensureRemaining(null, bbh, 5+val.length());
					int index = bbh.dbuf.position(socket);
					bbh.dbuf.position(socket,index + 4);
					for (int i = 0; i < strlen; i++) {
					    final int c;
						c = val.charAt(i);
					    // U+0000 falls outside the one-byte range and becomes 0xC0 0x80, so the
					    // payload holds no zero byte before the terminator.
					    if (c >= 0x01 && c <= 0x7F) {
					        bbh.dbuf.put(socket, (byte) c);
					    } else if (c > 0x07FF) {
							// The reservation covers this char's 3 bytes, at least one byte for
							// each later char, and the closing 0x00.
							bbh.ensureRemaining(strlen - i + 3);
					        bbh.dbuf.put(socket, (byte) (0xE0 | ((c >> 12) & 0x0F)));
					        bbh.dbuf.put(socket,(byte) (0x80 | ((c >> 6) & 0x3F)));
					        bbh.dbuf.put(socket, (byte) (0x80 | ((c >> 0) & 0x3F)));
					    } else {
							bbh.ensureRemaining(strlen - i + 2);
					        bbh.dbuf.put(socket, (byte) (0xC0 | ((c >> 6) & 0x1F)));
					        bbh.dbuf.put(socket, (byte) (0x80 | ((c >> 0) & 0x3F)));
					    }
					}
					final int bytelen = bbh.dbuf.position(socket) - (index + 4);
					bbh.dbuf.putInt(socket,index, bytelen);
					bbh.dbuf.put(socket, (byte) 0);
					return bytelen + 5;
           	      }
  			    default: {
  			    	// Longer strings reserve the worst case of 3 bytes per char plus 5, write into
  			    	// the backing array directly, and fix the position once at the end. A 100-char
  			    	// ASCII string reserves 305 bytes and uses 105.
  			    	ensureRemaining(null, bbh, 5+strlen*3);
			     	final byte[] array = bbh.dbuf.array(socket);
			  	 	final char[] chararray = val.toCharArray();
			  	 	final int originalPosition = bbh.dbuf.position(socket);
			  	 	int j = originalPosition + 4;
			  	    for (final char c: chararray) {
			  	 		if (0x01 <= c && c <= 0x7F) {
  					        array[j++] = (byte) c;
  						} else if (c > 0x7FF) {
  					        array[j++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
  					        array[j++] = (byte) (0x80 | ((c >> 6) & 0x3F));
  					        array[j++] = (byte) (0x80 | ((c >> 0) & 0x3F));
  						} else {
  					        array[j++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
  					        array[j++] = (byte) (0x80 | ((c >> 0) & 0x3F));
  						}
             		}
			  	    final int length = j - 4 - originalPosition;
			  	 	// The length is stored big-endian in the 4 skipped bytes.
			  	 	array[originalPosition + 0] = (byte) (length >> 24);
			  	 	array[originalPosition + 1] = (byte) (length >> 16);
			  	 	array[originalPosition + 2] = (byte) (length >> 8);
			  	 	array[originalPosition + 3] = (byte) (length >> 0);
  					array[j] = 0;
  					bbh.dbuf.position(socket, originalPosition + length + 5);
  					return length + 5;
  			 	}
  			}
         }

        // On the holder-less path the string is encoded to an array first, because dbuf may flush
        // partway through the string.
        byte[] array = getUTFArray(val);
        return writeUTFString(dbuf, bbh, array);
    }

    private int writeUTFString(SafeByteBuffer dbuf, ByteBufferHolder bbh, byte[] array) throws IOException {
        int strlen = array.length;
        // With dbuf, ensureRemaining flushes when fewer than 5 + strlen bytes are free, but it
        // cannot make more room than the buffer holds. writeBytes then splits the body across
        // flushes.
        ensureRemaining(dbuf, bbh, 5 + strlen);

        // Write in the string length.
        if (dbuf != null)
            dbuf.putInt(socket, array.length);
        else bbh.dbuf.putInt(socket, array.length);

        SafeByteBuffer buff = dbuf != null ? dbuf : bbh.dbuf;
        // Write in the string.
        writeBytes(buff, array, 0, strlen);
        buff.put(socket, (byte)0);

        return strlen + 5;
    }

    private static byte[] getUTFArray(String val) throws IOException {
        /*
         * Encode the string as modified UTF-8, without a length prefix.
         */

        int strlen = val.length();
        ByteArrayOutputStream os = new ByteArrayOutputStream(val.length());

        for (int i = 0; i < strlen; i++) {
            // Chars are encoded one UTF-16 unit at a time. Each half of a surrogate pair becomes
            // its own 3-byte sequence, so a supplementary character takes 6 bytes.
            int c = val.charAt(i);
            if (c >= 0x01 && c <= 0x7F) {
                os.write((byte) c);
            } else if (c > 0x07FF) {
                os.write((byte) (0xE0 | ((c >> 12) & 0x0F)));
                os.write((byte) (0x80 | ((c >> 6) & 0x3F)));
                os.write((byte) (0x80 | ((c >> 0) & 0x3F)));
            } else {
                os.write((byte) (0xC0 | ((c >> 6) & 0x1F)));
                os.write((byte) (0x80 | ((c >> 0) & 0x3F)));
            }
        }
        return os.toByteArray();
    }

    /**
     * Makes room for minRemaining bytes: flushes when writing to dbuf, otherwise asks the holder.
     * @param dbuf
     * @param bbh
     * @param minRemaining
     * @throws IOException
     */
    private void ensureRemaining(SafeByteBuffer dbuf, ByteBufferHolder bbh, int minRemaining) throws IOException {

        // With dbuf, the only way to gain room is to send what is buffered. A holder instead grows
        // its own buffer.
        if (dbuf != null) {
            if (dbuf.remaining(socket) < minRemaining)
            flush();
        }
        else bbh.ensureRemaining(minRemaining);
    }


    /**
     * Type 32, a 4-byte length, then the raw bytes, split across flushes as needed.
     */
    public void writeBinary(byte[] arr) throws IOException {
        fieldSetup(5);
        if (isDebugEnabled) {
            logger.debug("> BYTE[" + arr.length + "] " + arr);
        }

        dbuf.put(socket, (byte) 32);
        dbuf.putInt(socket, arr.length);
        writeBytes(arr, 0, arr.length);
    }

    /*
     * Writes arr from offset up to arrlen, flushing whenever the buffer fills.
     */
    private void writeBytes(byte[] arr, int offset, int arrlen) throws IOException {
        writeBytes(dbuf, arr, offset, arrlen);
    }

    private void writeBytes(SafeByteBuffer dbuf, byte[] arr, int offset, int arrlen) throws IOException {
        int length;
        while (offset < arrlen) {
            if (!dbuf.hasRemaining(socket))
                flush();
            // Each pass copies the smaller of the free space and the bytes left. From an empty
            // 16000-byte buffer, a 40000-byte array goes out in chunks of 16000, 16000 and 8000.
            length = Math.min(dbuf.remaining(socket), arrlen - offset);
            dbuf.put(socket, arr, offset, length);
            offset += length;
        }
    }

    /**
     * Writes raw bytes to the buffer. The caller is responsible for writing the appropriate headers.
     *
     * @param bbh     The buffer holder
     * @param arr     The array of bytes to write
     * @param offset  The offset in the array to start writing from
     * @param arrlen  The number of bytes to write
     *
     * @return The length of arr
     */
    public int writeRawBytes(ByteBufferHolder bbh, byte[] arr, int offset, int arrlen) throws IOException {
        // bufSetup also adds the holder's header terminator if it is still missing.
        bufSetup(bbh, arrlen);
        bbh.dbuf.put(socket, arr, offset, arrlen);
        return arr.length;
    }


    /**
     * Reserves the 5-byte header, then the body separately, so the holder grows at most once per
     * part.
     */
    public int writeBinary(ByteBufferHolder bbh, byte[] arr) throws IOException {
        bufSetup(bbh, 5);
        if (bbh.getLogger().isDebugEnabled()) {
            bbh.getLogger().debug("> BYTE[" + arr.length + "] " + arr);
        }
        bbh.dbuf.put(socket, (byte) 32);
        bbh.dbuf.putInt(socket, arr.length);

        bbh.ensureRemaining(arr.length);
        bbh.dbuf.put(socket, arr, 0, arr.length);

        return arr.length + 5;
    }

    /**
     * Reads the whole blob into memory with 1-based getBytes. A SQLException becomes an
     * IOException carrying only its message. The blob is sent as type 41, a 4-byte length, then
     * the bytes.
     */
    public void writeBlob(Blob blob) throws IOException {
        if (blob == null) {
            writeNull();
            return;
        }

        byte[] arr;
        try {
            arr = blob.getBytes(1L, (int) blob.length());
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage());
        }

        fieldSetup(5);
        if (isDebugEnabled) {
            logger.debug("> BLOB " + blob);
        }
        dbuf.put(socket, (byte) 41);
        dbuf.putInt(socket, arr.length);
        writeBytes(arr, 0, arr.length);
    }

    public int writeBlob(ByteBufferHolder bbh, Blob blob) throws IOException {
        byte[] arr;
        try {
            arr = blob.getBytes(1L, (int) blob.length());
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage());
        }
        return writeBlob(bbh, arr);
    }

    public int writeBlob(ByteBufferHolder bbh, byte[] arr) throws IOException {
        bufSetup(bbh, 5);
        if (bbh.getLogger().isDebugEnabled()) {
            bbh.getLogger().debug("> BLOB " + arr);
        }
        bbh.dbuf.put(socket, (byte) 41);
        bbh.dbuf.putInt(socket, arr.length);

        bbh.ensureRemaining(arr.length);
        bbh.dbuf.put(socket, arr, 0, arr.length);

        return arr.length + 5;
    }

    /**
     * Reads the whole clob as one string and sends it as type 42 plus a length-prefixed modified
     * UTF-8 string.
     */
    public void writeClob(Clob clob) throws IOException {
        if (clob == null) {
            writeNull();
            return;
        }

        String val;
        try {
            val = clob.getSubString(1L, (int) clob.length());
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage());
        }

        fieldSetup(5);
        if (isDebugEnabled) {
            logger.debug("> CLOB " + clob);
        }
        dbuf.put(socket, (byte) 42);
        writeUTFString(dbuf, null, val);
    }

    public int writeClob(ByteBufferHolder bbh, Clob clob) throws IOException {
        String val;
        try {
            val = clob.getSubString(1L, (int) clob.length());
        } catch (SQLException ex) {
            throw new IOException(ex.getMessage());
        }
        return writeClob(bbh, val);
    }

    public int writeClob(ByteBufferHolder bbh, String val) throws IOException {
        bufSetup(bbh, 5);
        if (bbh.getLogger().isDebugEnabled()) {
            bbh.getLogger().debug("> CLOB " + val);
        }

        bbh.dbuf.put(socket, (byte) 42);
        return 5 + writeUTFString(null, bbh, val);
    }

    public void writeCursorId(CursorId cursorId) throws IOException {
        writeCursorId(cursorId.getId());
    }

    /**
     * Type 33, then the id as a length-prefixed string.
     */
    public void writeCursorId(String cursorId) throws IOException {
        fieldSetup(5);
        if (isDebugEnabled) {
            logger.debug("> CURSOR_ID " + cursorId);
        }
        dbuf.put(socket, (byte) 33);
        writeUTFString(dbuf, null, cursorId);
    }

    public void sendCommand() throws IOException {
        sendCommand(null, null);
    }

    /**
     * Completes the dbuf command. It adds the terminator if no value was written, then the closing
     * byte 50, flushes with the ids, and calls reset so the next command gets its own terminator.
     * logger must be non-null here.
     */
    public void sendCommand(String sessionId, String requestId) throws IOException {

        if (!commandTerminated) {
            commandEnd();
            commandTerminated = true;
        }
        // The room check is for the single byte 50, since put itself does not flush.
        if (!dbuf.hasRemaining(socket))
            flush(); // flush can throw an IOException
        dbuf.put(socket, (byte) 50);
        logger.debug("> END");
        logger.debug("====");

        flush(sessionId, requestId); // flush can throw an IOException
        reset();
    }

    /*
     * Writes the command terminator on a bbh buffer.
     */
    public void writeFooter(ByteBufferHolder bbh) throws IOException {
        // Holder counterpart of sendCommand's ending, without sending. writeResponse sends the
        // buffer later.
        if (!bbh.isCommandTerminated()) {
            commandEnd(bbh);
            bbh.setCommandTerminated(true);
        }
        bbh.ensureRemaining(2);
        bbh.dbuf.put(socket, (byte) 50);
        bbh.getLogger().debug("> END");
        bbh.getLogger().debug("====");
    }
}
