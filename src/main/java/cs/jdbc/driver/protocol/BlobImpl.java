/*
 * Holds a BLOB's bytes in memory and answers reads using JDBC's 1-based positions, turning each
 * into a 0-based array index. Every write method throws SQLFeatureNotSupportedException.
 */
package cs.jdbc.driver.protocol;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A BLOB value received from the server, held in memory; read-only.
 */
public class BlobImpl implements Blob {

    private final byte[] data;

    public BlobImpl(byte[] data) {
        this.data = data;
    }

    public long length() {
        return data.length;
    }

    public byte[] getBytes(long pos, int length) {
        // The length is cut to what is left after from, and never below 0. With 10 bytes,
        // getBytes(8, 5) gives from 7 and copies min(5, 3) = 3 bytes, indexes 7 to 9, and
        // getBytes(11, 5) gives an empty array.
        int from = (int) pos - 1;
        byte[] b = new byte[Math.max(0, Math.min(length, data.length - from))];
        System.arraycopy(data, from, b, 0, b.length);
        return b;
    }

    public InputStream getBinaryStream() {
        return new ByteArrayInputStream(data);
    }

    public InputStream getBinaryStream(long pos, long length) {
        // ByteArrayInputStream itself limits the length to what remains after the offset.
        return new ByteArrayInputStream(data, (int) pos - 1, (int) length);
    }

    public long position(byte[] pattern, long start) {
        // ISO-8859-1 maps each byte to one char and back, so String.indexOf works as a byte
        // search. For data "abcab", pattern "ab" and start 2, the search begins at index 1, finds
        // 3, and 4 is returned.
        int found = new String(data, java.nio.charset.StandardCharsets.ISO_8859_1).indexOf(
                new String(pattern, java.nio.charset.StandardCharsets.ISO_8859_1), (int) start - 1);
        return found < 0 ? -1 : found + 1;
    }

    public long position(Blob pattern, long start) throws SQLException {
        // Reads the whole pattern Blob into an array first, then searches as above.
        return position(pattern.getBytes(1, (int) pattern.length()), start);
    }

    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob.setBytes");
    }

    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob.setBytes");
    }

    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob.setBinaryStream");
    }

    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException("Blob.truncate");
    }

    public void free() {
    }
}
