/*
 * Wraps one nonblocking socket, an optional TLS engine, and the WireDecoder and WireEncoder built
 * on it, leaving reactions to events to a subclass through abstract callbacks. The select thread
 * drives the life cycle with registerForConnect, then finishConnect for a pending connect. Once a
 * selection key exists, setInterest turns read and write interest on and off from any thread.
 * Closing has two steps: registerForClose marks the connection as closing exactly once and calls
 * channelClosePending, and finishClose later cancels the key and calls channelCloseFinish.
 * closeSocket releases the socket, encoder and decoder, and protocol settings are pushed to the
 * encoder and, for most of them, the decoder.
 */
package cs.jdbc.driver.protocol;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.net.ssl.SSLEngine;

/**
 * One socket connection that speaks the wire protocol: it reads through its WireDecoder and writes
 * through its WireEncoder. The driver's ClientChannelConnection extends it; the decoder and encoder
 * call back the abstract methods.
 */
public abstract class ChannelConnection {

    /**
     * Shared by all connections and only changed under the class lock, so ids run [1], [2], ... in
     * creation order.
     */
    private static int connectionCounter = 0;

    private final SocketChannel socket;
    private final SSLEngine sslEngine;
    private final Logger logger;
    private final int connectTimeout;
    private final InetSocketAddress remote;
    private final String connectionId;

    protected final WireDecoder decoder;
    private final WireEncoder encoder;
    protected int fetchRows;
    protected int fetchBytes;

    /**
     * Lock objects handed out to callers; because they are separate, a thread holding the write
     * lock does not block one doing a TLS wrap or unwrap.
     */
    private final Object connectLock = new Object();
    private final Object writeLock = new Object();
    private final Object sslWrapLock = new Object();
    private final Object sslUnwrapLock = new Object();

    private SelectionKey selectionKey;
    /**
     * volatile since isConnected reads it without a lock; it is only set inside registerForClose's
     * synchronized block.
     */
    private volatile boolean closing;
    private volatile String lastReceivedMessage;
    private String connectErrorMessage;
    private Throwable internalCloseCause;
    private Throwable closeStackTrace;

    public ChannelConnection(SocketChannel socket, SSLEngine sslEngine, Logger logger, int connectTimeout)
        throws IOException
    {
        this.socket = socket;
        this.sslEngine = sslEngine;
        this.logger = logger;
        this.connectTimeout = connectTimeout;
        // The remote address is fixed at construction; the host and port getters all read this
        // value.
        this.remote = (InetSocketAddress) socket.getRemoteAddress();
        synchronized (ChannelConnection.class) {
            this.connectionId = "[" + (++connectionCounter) + "]";
        }
        this.decoder = new WireDecoder(this);
        this.encoder = new WireEncoder(this);
    }

    public abstract void commandParsed(String responseName, String sessionId, String requestId, String[] args,
        Object[] fields, Object[][] rows, long bytesRead);

    public abstract void commandError(String msg);

    public abstract void channelConnect();

    public abstract void channelClosePending(Throwable cause);

    public abstract void channelCloseFinish();

    public abstract void registerForWrite() throws IOException;

    public abstract void unregisterForWrite();

    protected abstract ResourceBundle getResourceBundle();

    public SocketChannel getSocket() { return socket; }

    public SSLEngine getSSLEngine() { return sslEngine; }

    public Logger getLogger() { return logger; }

    public int getConnectTimeout() { return connectTimeout; }

    public WireEncoder getEncoder() { return encoder; }

    public boolean isConnected() {
        // False as soon as closing starts, even while the socket is still open.
        return !closing && socket.isConnected();
    }

    public String getHost() { return remote.getHostString(); }

    public int getPort() { return remote.getPort(); }

    public String getHostAddr() {
        // The numeric address when the name was resolved, otherwise the host string as given.
        return remote.getAddress() != null ? remote.getAddress().getHostAddress() : remote.getHostString();
    }

    public String getRemoteHostPort() { return getHostAddr() + ":" + getPort(); }

    public String getLocalHostPort() {
        // "closed" when the socket can no longer report its address; an unbound socket gives
        // "null".
        try { return String.valueOf(socket.getLocalAddress()); }
        catch (IOException ex) { return "closed"; }
    }

    public String getConnectionId() { return connectionId; }

    public String getLastReceivedMessage() { return lastReceivedMessage; }

    public void setLastReceivedMessage(String message) { lastReceivedMessage = message; }

    public String getConnectErrorMessage() { return connectErrorMessage; }

    public Object getConnectLock() { return connectLock; }

    public Object getWriteLock() { return writeLock; }

    public Object getSSLWrapLock() { return sslWrapLock; }

    public Object getSSLUnwrapLock() { return sslUnwrapLock; }

    /** Reads what the socket has; -1 at its end. */
    public int read(SafeByteBuffer buf) throws IOException {
        return socket.read(buf.getInternalBuffer(socket));
    }

    /** Writes what the socket takes now: 0 when it would block. */
    public int write(SafeByteBuffer buf, String sessionId, String requestId) throws IOException {
        return socket.write(buf.getInternalBuffer(socket));
    }

    public void writeSSLDataToSocket(SafeByteBuffer buf) throws IOException {
        writeSSLDataToSocket(buf, null, null);
    }

    /** Writes all of a TLS record, waiting while the socket would block. */
    public void writeSSLDataToSocket(SafeByteBuffer buf, String sessionId, String requestId) throws IOException {
        // Loops until the buffer is drained, sleeping 1 ms whenever the socket takes nothing; an
        // interrupt during the sleep ends the write with an IOException wrapping it.
        while (buf.hasRemaining(socket)) {
            if (write(buf, sessionId, requestId) == 0) {
                try { Thread.sleep(1); }
                catch (InterruptedException ex) { throw new IOException(ex); }
            }
        }
    }

    /** On the select thread: waits for the connect to finish, or reads at once when it has. */
    public void registerForConnect(Selector selector) throws IOException {
        if (socket.isConnectionPending()) {
            // The connection is the key's attachment, so the selector loop can reach it from the
            // key.
            selectionKey = socket.register(selector, SelectionKey.OP_CONNECT, this);
        }
        else {
            // Already connected: read interest is set at once and channelConnect runs without
            // waiting for a connect event.
            selectionKey = socket.register(selector, SelectionKey.OP_READ, this);
            channelConnect();
        }
    }

    /** On the select thread, when the socket is connectable. */
    public void finishConnect() {
        try {
            socket.finishConnect();
            setInterest(SelectionKey.OP_CONNECT, false);
            setInterest(SelectionKey.OP_READ, true);
        }
        catch (IOException ex) {
            // Keeps the failure text with host and port appended for later reporting, then starts
            // the close with the exception as cause.
            connectErrorMessage = ex.getMessage() + ": " + getHost() + ":" + getPort();
            registerForClose(ex);
        }
        // Runs whether or not the connect succeeded; after a failure the subclass sees closing
        // already set and connectErrorMessage filled.
        channelConnect();
    }

    public void finishRegisterForWrite(Selector selector) {
        setInterest(SelectionKey.OP_WRITE, true);
    }

    public void finishUnregisterForWrite(Selector selector) {
        setInterest(SelectionKey.OP_WRITE, false);
    }

    /** Turns interest in an operation on or off; from any thread. */
    public void setInterest(int op, boolean on) {
        SelectionKey key = selectionKey;
        // Does nothing until registerForConnect has created the key.
        if (key == null) return;
        try {
            // Interest changes are read-modify-write, so they are serialized on the key to keep
            // two threads from losing each other's bits.
            synchronized (key) {
                key.interestOps(on ? key.interestOps() | op : key.interestOps() & ~op);
            }
            // Only adding interest needs the wakeup, so a selector blocked in select notices the
            // new operation; removing it can wait for the next select.
            if (on) key.selector().wakeup();
        }
        catch (CancelledKeyException ex) {
            // closed meanwhile
        }
    }

    /**
     * Starts closing: false when the connection is already closing. The cause, if any, is kept
     * for the closed-connection errors.
     */
    public boolean registerForClose(Throwable cause) {
        synchronized (this) {
            // The check and set share one lock, so only the first caller records its cause and
            // reaches channelClosePending; later callers get false.
            if (closing) return false;
            closing = true;
            internalCloseCause = cause;
        }
        // Called outside the lock, so the subclass callback does not run while holding this
        // connection's monitor.
        channelClosePending(cause);
        return true;
    }

    /** On the select thread: ends a close that registerForClose started. */
    public void finishClose() {
        // Cancelling the key removes the socket from the selector but does not close it;
        // closeSocket does that.
        if (selectionKey != null) selectionKey.cancel();
        channelCloseFinish();
    }

    public void closeSocket() {
        // A failing socket close is only logged, and the encoder and decoder are closed
        // regardless.
        try { socket.close(); }
        catch (IOException ex) { logger.debug(ex); }
        encoder.close();
        decoder.close();
    }

    public void captureCloseStackTrace() {
        // The Throwable records the caller's stack at this moment, so a later error can show where
        // the close came from.
        closeStackTrace = new Throwable("Stack trace of the closer");
    }

    public Throwable getCloseStackTrace() { return closeStackTrace; }

    public Throwable getInternalCloseCause() { return internalCloseCause; }

    public void printStackTrace(Throwable t, StringBuilder buf) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        buf.append(w);
    }

    public void setProtocolVersion(String version) {
        encoder.setProtocolVersion(version);
        decoder.setProtocolVersion(version);
    }

    public void setSameTimezone(boolean same) {
        encoder.setSameTimezone(same);
        decoder.setSameTimezone(same);
    }

    public void setEnableNanosecond(boolean enable) {
        encoder.setEnableNanosecond(enable);
        decoder.setEnableNanosecond(enable);
    }

    public void setUseBytesDecimal(boolean use) {
        encoder.setBytesDecimalCoding(use);
        decoder.setBytesDecimalCoding(use);
    }

    public void setUseDecimalLong(boolean use) {
        // Only the encoder takes the decimal-long and trailing-zero settings; the decoder is not
        // told.
        encoder.setDecimalLongCoding(use);
    }

    public void stripTrailingZeros(boolean strip) {
        encoder.stripTrailingZeros(strip);
    }

    public String msg(String key, String... args) {
        // Keys are looked up in the subclass's bundle and filled in with MessageFormat; the int
        // form turns the number into its decimal string key.
        return MessageFormat.format(getResourceBundle().getString(key), (Object[]) args);
    }

    public String msg(int key, String... args) {
        return msg(Integer.toString(key), args);
    }
}
