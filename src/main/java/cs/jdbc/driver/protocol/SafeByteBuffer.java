/*
 * Every method except clearFull goes through of(), which compares the given socket with the owner
 * and throws IllegalStateException on a mismatch before touching the buffer. Code handed the wrong
 * connection therefore fails at once rather than reading or writing another socket's bytes. Past
 * that check, each call acts exactly as the same call on the wrapped ByteBuffer, with its
 * position, limit and mark rules and its underflow and overflow exceptions.
 */
package cs.jdbc.driver.protocol;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A byte buffer that belongs to one socket: every access names that socket, and an access for
 * another socket is refused. The buffer is array-backed, since the encoder and decoder use array().
 */
public class SafeByteBuffer {

    private final SocketChannel owner;
    private final ByteBuffer buf;

    public SafeByteBuffer(SocketChannel owner, ByteBuffer buf) {
        this.owner = owner;
        this.buf = buf;
    }

    /**
     * Compares references, not equals: two distinct channel objects never pass, and a null socket
     * passes only when owner is null.
     */
    private ByteBuffer of(SocketChannel socket) {
        if (socket != owner)
            throw new IllegalStateException("Buffer of " + owner + " used for " + socket);
        return buf;
    }

    public ByteBuffer getInternalBuffer(SocketChannel socket) { return of(socket); }

    /**
     * Returns the whole backing array whatever the position and limit, so callers pair it with
     * position() and limit() to find the live bytes.
     */
    public byte[] array(SocketChannel socket) { return of(socket).array(); }

    /** Empties the buffer for a new message. */
    public void clearFull() { buf.clear(); }

    public void clear(SocketChannel socket) { of(socket).clear(); }

    public void flip(SocketChannel socket) { of(socket).flip(); }

    /**
     * Moves the unread bytes between position and limit to index 0 and leaves position after them,
     * so a partly received message keeps its bytes when more are read in.
     */
    public void compact(SocketChannel socket) { of(socket).compact(); }

    public void mark(SocketChannel socket) { of(socket).mark(); }

    /**
     * Returns to the position saved by mark(); throws InvalidMarkException if clear, flip or
     * compact has since discarded the mark.
     */
    public void reset(SocketChannel socket) { of(socket).reset(); }

    public boolean hasRemaining(SocketChannel socket) { return of(socket).hasRemaining(); }

    public int remaining(SocketChannel socket) { return of(socket).remaining(); }

    public int capacity(SocketChannel socket) { return of(socket).capacity(); }

    public int position(SocketChannel socket) { return of(socket).position(); }

    public void position(SocketChannel socket, int position) { of(socket).position(position); }

    public int limit(SocketChannel socket) { return of(socket).limit(); }

    public void limit(SocketChannel socket, int limit) { of(socket).limit(limit); }

    public byte get(SocketChannel socket) { return of(socket).get(); }

    public void get(SocketChannel socket, byte[] dst) { of(socket).get(dst); }

    public void get(SocketChannel socket, byte[] dst, int offset, int length) { of(socket).get(dst, offset, length); }

    public short getShort(SocketChannel socket) { return of(socket).getShort(); }

    public char getChar(SocketChannel socket) { return of(socket).getChar(); }

    public int getInt(SocketChannel socket) { return of(socket).getInt(); }

    public long getLong(SocketChannel socket) { return of(socket).getLong(); }

    public float getFloat(SocketChannel socket) { return of(socket).getFloat(); }

    public double getDouble(SocketChannel socket) { return of(socket).getDouble(); }

    public void put(SocketChannel socket, byte b) { of(socket).put(b); }

    /**
     * This absolute put, like putInt with an index, leaves the position unchanged, so it can
     * overwrite bytes already written.
     */
    public void put(SocketChannel socket, int index, byte b) { of(socket).put(index, b); }

    public void put(SocketChannel socket, byte[] src, int offset, int length) { of(socket).put(src, offset, length); }

    public void putShort(SocketChannel socket, short v) { of(socket).putShort(v); }

    public void putChar(SocketChannel socket, char v) { of(socket).putChar(v); }

    public void putInt(SocketChannel socket, int v) { of(socket).putInt(v); }

    public void putInt(SocketChannel socket, int index, int v) { of(socket).putInt(index, v); }

    public void putLong(SocketChannel socket, long v) { of(socket).putLong(v); }

    public void putFloat(SocketChannel socket, float v) { of(socket).putFloat(v); }

    public void putDouble(SocketChannel socket, double v) { of(socket).putDouble(v); }
}
