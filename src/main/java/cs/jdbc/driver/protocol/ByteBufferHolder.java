package cs.jdbc.driver.protocol;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLEngine;

/**
 * The buffers of a socket. Its static methods hand out the encoder's and decoder's buffers; an
 * instance holds one reply of the server side (dbuf, growing as the reply is written, and
 * sslbuf for its TLS records), written through WireEncoder's ByteBufferHolder methods.
 */
public class ByteBufferHolder {

    SafeByteBuffer dbuf;
    SafeByteBuffer sslbuf;
    private final SocketChannel socket;
    private final Logger logger;
    private boolean commandTerminated;

    public ByteBufferHolder(SocketChannel socket, SSLEngine sslEngine, Logger logger) {
        this.socket = socket;
        this.logger = logger;
        if (sslEngine != null) {
            int size = Math.max(sslEngine.getSession().getApplicationBufferSize(), sslEngine.getSession().getPacketBufferSize());
            dbuf = allocateDirect(socket, size, logger);
            sslbuf = allocateDirect(socket, size, logger);
        }
        else
            dbuf = allocateDirect(socket, 16000, logger);
    }

    /** A buffer for the socket; heap-backed, since the encoder and decoder read its array. */
    public static SafeByteBuffer allocateDirect(SocketChannel socket, int size, Logger logger) {
        return new SafeByteBuffer(socket, ByteBuffer.allocate(size));
    }

    /**
     * Gives the buffer back. A heap buffer is left to the garbage collector: it is not cleared, since
     * a reader may still be decoding what it holds while the socket closes.
     */
    public static void freeDirect(SocketChannel socket, SafeByteBuffer buf) {
    }

    public Logger getLogger() {
        return logger;
    }

    /** Starts a new reply. */
    public void clearFull() {
        dbuf.clearFull();
        commandTerminated = false;
    }

    /** Grows the reply buffer so that n more bytes fit. */
    public void ensureRemaining(int n) {
        if (dbuf.remaining(socket) >= n)
            return;
        ByteBuffer old = dbuf.getInternalBuffer(socket);
        ByteBuffer grown = ByteBuffer.allocate(Math.max(old.capacity() * 2, old.position() + n));
        old.flip();
        grown.put(old);
        dbuf = new SafeByteBuffer(socket, grown);
    }

    public boolean isCommandTerminated() {
        return commandTerminated;
    }

    public void setCommandTerminated(boolean commandTerminated) {
        this.commandTerminated = commandTerminated;
    }
}
