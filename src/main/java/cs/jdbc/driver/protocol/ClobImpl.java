/*
 * Holds a CLOB's text as a String and answers reads using JDBC's 1-based positions, turning each
 * into a 0-based string index. Every write method throws SQLFeatureNotSupportedException, and
 * toString gives the whole text.
 */
package cs.jdbc.driver.protocol;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * A CLOB value received from the server, held in memory; read-only.
 */
public class ClobImpl implements Clob {

    private final String data;

    public ClobImpl(String data) {
        this.data = data;
    }

    public long length() {
        // This counts UTF-16 chars, so a character outside the Basic Multilingual Plane counts as
        // two, and positions count the same way.
        return data.length();
    }

    public String getSubString(long pos, int length) {
        int from = (int) pos - 1;
        // Only the end is cut to the text's length. With "hello", getSubString(4, 10) gives from 3
        // and end min(5, 13) = 5, so the result is "lo".
        return data.substring(from, Math.min(data.length(), from + length));
    }

    public Reader getCharacterStream() {
        return new StringReader(data);
    }

    public Reader getCharacterStream(long pos, long length) {
        // The long length is cast to int before it goes to getSubString.
        return new StringReader(getSubString(pos, (int) length));
    }

    public InputStream getAsciiStream() {
        // String.getBytes with US-ASCII puts '?' in place of each character that has no ASCII
        // code.
        return new ByteArrayInputStream(data.getBytes(StandardCharsets.US_ASCII));
    }

    public long position(String searchstr, long start) {
        // For "banana", "an" and start 3, the search begins at index 2, finds 3, and 4 is
        // returned.
        int found = data.indexOf(searchstr, (int) start - 1);
        return found < 0 ? -1 : found + 1;
    }

    public long position(Clob searchstr, long start) throws SQLException {
        // The whole search Clob is read as a String and then searched as above.
        return position(searchstr.getSubString(1, (int) searchstr.length()), start);
    }

    public int setString(long pos, String str) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob.setString");
    }

    public int setString(long pos, String str, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob.setString");
    }

    public OutputStream setAsciiStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob.setAsciiStream");
    }

    public Writer setCharacterStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob.setCharacterStream");
    }

    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException("Clob.truncate");
    }

    public void free() {
    }

    public String toString() {
        return data;
    }
}
