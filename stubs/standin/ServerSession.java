/*
 * STAND-IN (see StandInServer): one client connection of the stand-in server. It reads requests
 * through the project's WireDecoder on its own thread (blocking socket), answers handshake, init,
 * ping and close itself, hands the other requests to SqlCommands on worker threads (so that a
 * ping or a cancel is answered while a query runs), and writes every reply through WireEncoder's
 * ByteBufferHolder methods, the server side of the protocol.
 *
 * Replies (the layouts of the SQL commands are in SqlCommands' header):
 *   handshake -> row [server_certificate, base64 DER certificate]
 *   init      -> rows [key, value]: serverProtocolVersion, serverProductVersion, keyword, sameTimezone,
 *                enableNanosecond, supportPrepareOptimization, enableDecimal, enableDecimalLong,
 *                canCancel, and a [cluster, host:port] row per cluster server;
 *                or error "Login failed ..." for an unknown user or a wrong password
 *   ping      -> nothing; with requestIdOfExec=ID a row of alternating keys and values: requestId,
 *                requestExists, requestStatus (2 running, 4 completed), curTime, endTime
 *   unknown   -> error "Unknown command: NAME"
 */
package standin;

import base64.org.apache.commons.codec.binary.Base64;

import com.telrator.common.security.authentication.kerberos.JGSSContextFactory;
import com.telrator.common.security.authentication.kerberos.Kerberos;

import cs.jdbc.driver.protocol.ByteBufferHolder;
import cs.jdbc.driver.protocol.ChannelConnection;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.channels.SocketChannel;
import java.security.PrivilegedExceptionAction;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLEngine;
import javax.security.auth.Subject;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.Oid;

public class ServerSession extends ChannelConnection {

    private static final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-worker");
        t.setDaemon(true);
        return t;
    });

    private final StandInServer server;
    private final ByteBufferHolder bbh;
    private final WireEncoder encoder;
    private final SqlCommands sql;
    private Connection database;
    private String user;
    private String sessionId = "0";
    /** requests being run, and open cursors (SqlCommands adds and removes these), by request id */
    final Set<String> openRequests = ConcurrentHashMap.newKeySet();
    private final Map<String, Long> endTimes = new ConcurrentHashMap<String, Long>();

    ServerSession(StandInServer server, SocketChannel socket, SSLEngine engine) throws IOException {
        super(socket, engine, new StandInServer.Log(), 30);
        this.server = server;
        this.bbh = new ByteBufferHolder(socket, engine, getLogger());
        this.encoder = getEncoder();
        this.sql = new SqlCommands(this);
    }

    void start() {
        Thread reader = new Thread("standin-session") {
            public void run() {
                try {
                    decoder.processInput(); // reads until the client goes
                }
                catch (IOException ex) {
                    registerForClose(ex);
                }
                registerForClose(null);
            }
        };
        reader.setDaemon(true);
        reader.start();
    }

    Connection getDatabase() { return database; }

    String getUser() { return user; }

    void log(String message) { System.out.println("stand-in [" + user + "]: " + message); }

    public void commandParsed(final String command, String sessionId, final String requestId, final String[] args,
        final Object[] fields, final Object[][] rows, long bytesRead)
    {
        this.sessionId = sessionId;
        if (command.equals("handshake") || command.equals("init") || command.equals("close") || command.equals("ping")) {
            run(command, requestId, args, fields, rows); // in order, before the next request is read
            return;
        }
        openRequests.add(requestId);
        workers.execute(() -> {
            run(command, requestId, args, fields, rows);
            openRequests.remove(requestId);
            endTimes.put(requestId, System.currentTimeMillis());
        });
    }

    private void run(String command, String requestId, String[] args, Object[] fields, Object[][] rows) {
        try {
            if (user == null && !command.equals("handshake") && !command.equals("init"))
                replyError(requestId, "Not logged in.");
            else if (command.equals("handshake"))
                reply(requestId, null, null, rows(new Object[] { "server_certificate",
                    Base64.encodeBase64String(server.certificate.getEncoded()) }));
            else if (command.equals("init"))
                init(requestId, rows);
            else if (command.equals("ping"))
                ping(requestId, args);
            else if (command.equals("close")) {
                reply(requestId, null, null, null);
                registerForClose(null);
            }
            else if (!sql.handle(command, requestId, args, fields, rows))
                replyError(requestId, "Unknown command: " + command);
        }
        catch (Exception ex) {
            try { replyError(requestId, ex.getMessage() != null ? ex.getMessage() : ex.toString()); }
            catch (IOException e) { registerForClose(e); }
        }
    }

    private void init(String requestId, Object[][] rows) throws Exception {
        Map<String, String> props = new HashMap<String, String>();
        for (Object[] row : rows) props.put((String) row[0], (String) row[1]);
        String login = "Kerberos".equals(props.get("sso")) ? kerberosUser(props.get("ssoToken")) : passwordUser(props);
        if (login == null) {
            replyError(requestId, "Login failed for user " + props.get("user") + ": wrong user name or password.");
            return;
        }
        user = login;
        database = DriverManager.getConnection("jdbc:h2:mem:standin" + server.port + ";DB_CLOSE_DELAY=-1", "sa", "");
        log("logged in to domain " + props.get("domain") + ", data source " + props.get("dataSource"));
        boolean nanos = "true".equals(props.get("requestNanosecond"));
        boolean decimal = "true".equals(props.get("enableDecimal"));
        decoder.setProtocolVersion("2.2");
        decoder.setEnableNanosecond(nanos);
        List<Object[]> reply = rows(
            new Object[] { "serverProtocolVersion", "2.2" },
            new Object[] { "serverProductVersion", "8.0.0 stand-in" },
            new Object[] { "keyword", database.getMetaData().getSQLKeywords() },
            new Object[] { "sameTimezone", "false" },
            new Object[] { "enableNanosecond", Boolean.toString(nanos) },
            new Object[] { "supportPrepareOptimization", Boolean.toString(server.prepareOptimization) },
            new Object[] { "enableDecimal", Boolean.toString(decimal) },
            new Object[] { "enableDecimalLong", "false" },
            new Object[] { "canCancel", Boolean.toString(server.canCancel) });
        for (String hostPort : server.cluster) reply.add(new Object[] { "cluster", hostPort });
        reply(requestId, null, null, reply);
        setProtocolVersion("2.2");
        setEnableNanosecond(nanos);
        setUseBytesDecimal(decimal);
    }

    /** The user when the password unwrapped with the server's key is the user's, else null. */
    private String passwordUser(Map<String, String> props) throws Exception {
        String name = props.get("user");
        if (props.get("sessionKey") == null || name == null || !server.users.containsKey(name))
            return null;
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, server.privateKey);
        byte[] key = rsa.doFinal(Base64.decodeBase64(props.get("sessionKey")));
        byte[] sealed = Base64.decodeBase64(props.get("password"));
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, sealed, 0, 12));
        String password = new String(aes.doFinal(sealed, 12, sealed.length - 12), "UTF-8");
        return password.equals(server.users.get(name)) ? name : null;
    }

    /** The client's principal when the service key accepts the token, else null. */
    private String kerberosUser(String token) throws Exception {
        if (server.keytab == null || token == null) return null;
        Properties options = new Properties();
        options.setProperty("useKeyTab", "true");
        options.setProperty("keyTab", server.keytab);
        options.setProperty("principal", server.principal);
        options.setProperty("storeKey", "true");
        options.setProperty("isInitiator", "false");
        options.setProperty("doNotPrompt", "true");
        Kerberos service = new Kerberos(new Subject(), null, options);
        service.login();
        final GSSContext context = JGSSContextFactory.createServerContext(service.getSubject(), new Oid("1.2.840.113554.1.2.2"));
        final byte[] in = Base64.decodeBase64(token);
        try {
            Subject.doAs(service.getSubject(), (PrivilegedExceptionAction<Object>) () -> context.acceptSecContext(in, 0, in.length));
        }
        catch (Exception ex) {
            log("Kerberos token refused: " + ex.getMessage());
            return null;
        }
        return context.getSrcName().toString();
    }

    private void ping(String requestId, String[] args) throws IOException {
        String of = null;
        for (String arg : args)
            if (arg.startsWith("requestIdOfExec=")) of = arg.substring("requestIdOfExec=".length());
        if (of == null) {
            reply(requestId, null, null, null);
            return;
        }
        boolean exists = openRequests.contains(of);
        Long end = endTimes.get(of);
        reply(requestId, null, null, rows(new Object[] { "requestId", of, "requestExists", Boolean.toString(exists),
            "requestStatus", Integer.valueOf(exists ? 2 : 4), "curTime", Long.valueOf(System.currentTimeMillis()),
            "endTime", end != null ? end : Long.valueOf(0L) }));
    }

    static List<Object[]> rows(Object[]... rows) {
        return new ArrayList<Object[]>(Arrays.asList(rows));
    }

    /** Sends result sid rid [args], the top-level fields, then each row. */
    void reply(String requestId, String[] args, Object[] fields, List<Object[]> rows) throws IOException {
        synchronized (getWriteLock()) {
            encoder.writeHeader(bbh, "result", sessionId, requestId);
            if (args != null)
                for (String arg : args) encoder.writeArg(bbh, arg);
            if (fields != null)
                for (Object field : fields) writeValue(field);
            if (rows != null) {
                for (Object[] row : rows) {
                    encoder.writeRow(bbh);
                    for (Object value : row) writeValue(value);
                }
            }
            encoder.writeFooter(bbh);
            encoder.writeResponse(bbh, sessionId, requestId);
        }
    }

    /** Sends error sid rid with a field per line of the message. */
    void replyError(String requestId, String message) throws IOException {
        log("error: " + message);
        synchronized (getWriteLock()) {
            encoder.writeHeader(bbh, "error", sessionId, requestId);
            for (String line : message.split("\n")) encoder.writeString(bbh, line);
            encoder.writeFooter(bbh);
            encoder.writeResponse(bbh, sessionId, requestId);
        }
    }

    /** The unsolicited refresh of the cluster list. */
    void sendCluster(List<String> hostPorts) throws IOException {
        List<Object[]> rows = new ArrayList<Object[]>();
        for (String hostPort : hostPorts) rows.add(new Object[] { "cluster", hostPort });
        String keep = sessionId;
        synchronized (getWriteLock()) {
            sessionId = "-2";
            reply("-2", null, null, rows);
            sessionId = keep;
        }
    }

    private void writeValue(Object v) throws IOException {
        if (v == null) encoder.writeNull(bbh);
        else if (v instanceof String) encoder.writeString(bbh, (String) v);
        else if (v instanceof Integer) encoder.writeInt(bbh, ((Integer) v).intValue());
        else if (v instanceof Long) encoder.writeLong(bbh, ((Long) v).longValue());
        else if (v instanceof Short) encoder.writeShort(bbh, ((Short) v).shortValue());
        else if (v instanceof Byte) encoder.writeByte(bbh, ((Byte) v).byteValue());
        else if (v instanceof Double) encoder.writeDouble(bbh, ((Double) v).doubleValue());
        else if (v instanceof Float) encoder.writeFloat(bbh, ((Float) v).floatValue());
        else if (v instanceof Boolean) encoder.writeBoolean(bbh, ((Boolean) v).booleanValue());
        else if (v instanceof BigDecimal) encoder.writeInternalBigDecimal(bbh, (BigDecimal) v);
        else if (v instanceof Timestamp) encoder.writeTimestamp(bbh, (Timestamp) v, -1);
        else if (v instanceof Time) encoder.writeTime(bbh, (Time) v);
        else if (v instanceof java.sql.Date) encoder.writeDate(bbh, (java.sql.Date) v);
        else if (v instanceof byte[]) encoder.writeBinary(bbh, (byte[]) v);
        else if (v instanceof Blob) encoder.writeBlob(bbh, (Blob) v);
        else if (v instanceof Clob) encoder.writeClob(bbh, (Clob) v);
        else encoder.writeString(bbh, v.toString());
    }

    public void commandError(String msg) {
        getLogger().error(msg);
    }

    public void channelConnect() {
    }

    public void channelClosePending(Throwable cause) {
        finishClose();
    }

    public void channelCloseFinish() {
        server.sessions.remove(this);
        sql.close();
        try { if (database != null) database.close(); }
        catch (SQLException ex) { }
        closeSocket();
    }

    public void registerForWrite() throws IOException {
        throw new IOException("The stand-in writes on blocking sockets.");
    }

    public void unregisterForWrite() {
    }

    protected ResourceBundle getResourceBundle() {
        return ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");
    }
}
