/*
 * STAND-IN: the telrator back-end server (com.telrator.server.*) is not part of this repository.
 * This small server stands in for it so that the driver can be used and tested: it speaks the wire
 * protocol through the project's own WireDecoder/WireEncoder (ServerSession), logs users in as the
 * driver's handshake/init expect, and runs the SQL on an in-memory H2 database (SqlCommands).
 *
 *   java standin.StandInServer [PORT] [--cluster host:port,...] [--no-prepare-optimization]
 *        [--no-can-cancel] [--truststore FILE] [--keytab FILE --principal NAME] USER:PASSWORD ...
 *
 * PORT (default 9401) takes plain connections, PORT+2 TLS ones. The RSA key and self-signed
 * certificate (CN=localhost) are made at start with the JDK's keytool; --truststore writes the
 * certificate to a PKCS12 trust store (password changeit) for the driver's validateRemoteCert.
 * --keytab/--principal accept Kerberos logins (sso=Kerberos) with that service key.
 */
package standin;

import cs.jdbc.driver.protocol.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class StandInServer {

    private static final char[] STORE_PASSWORD = "changeit".toCharArray();
    private static KeyStore keyStore;

    final int port;
    final Map<String, String> users = new HashMap<String, String>();
    final List<String> cluster = new ArrayList<String>();
    boolean prepareOptimization = true;
    boolean canCancel = true;
    String keytab;
    String principal;
    final PrivateKey privateKey;
    final X509Certificate certificate;
    final List<ServerSession> sessions = new CopyOnWriteArrayList<ServerSession>();
    private final List<ServerSocketChannel> listeners = new ArrayList<ServerSocketChannel>();
    private final SSLContext sslContext;
    private volatile boolean stopped;

    public static void main(String[] args) throws Exception {
        int port = 9401;
        if (args.length > 0 && args[0].matches("\\d+")) {
            port = Integer.parseInt(args[0]);
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        start(port, args);
        System.out.println("stand-in server listening on localhost:" + port + " (TLS on " + (port + 2) + ")");
        Thread.currentThread().join(); // serves until killed
    }

    /** Starts a server on port (plain) and port + 2 (TLS); args: options and USER:PASSWORD pairs. */
    public static StandInServer start(int port, String... args) throws Exception {
        return new StandInServer(port, args);
    }

    private StandInServer(int port, String[] args) throws Exception {
        this.port = port;
        String trustStore = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--cluster")) cluster.addAll(Arrays.asList(args[++i].split(",")));
            else if (args[i].equals("--no-prepare-optimization")) prepareOptimization = false;
            else if (args[i].equals("--no-can-cancel")) canCancel = false;
            else if (args[i].equals("--truststore")) trustStore = args[++i];
            else if (args[i].equals("--keytab")) keytab = args[++i];
            else if (args[i].equals("--principal")) principal = args[++i];
            else users.put(args[i].substring(0, args[i].indexOf(':')), args[i].substring(args[i].indexOf(':') + 1));
        }
        KeyStore ks = keyStore();
        privateKey = (PrivateKey) ks.getKey("standin", STORE_PASSWORD);
        certificate = (X509Certificate) ks.getCertificate("standin");
        if (trustStore != null) writeTrustStore(new File(trustStore));
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(kmf.getKeyManagers(), new TrustManager[] { new AnyClient() }, null);
        listen(port, false);
        listen(port + 2, true);
    }

    /** The key and certificate, made once per JVM by keytool. */
    private static synchronized KeyStore keyStore() throws Exception {
        if (keyStore == null) {
            File file = File.createTempFile("standin", ".p12");
            file.delete();
            file.deleteOnExit();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore ks = KeyStore.getInstance("PKCS12");
            FileInputStream in = new FileInputStream(file);
            try { ks.load(in, STORE_PASSWORD); }
            finally { in.close(); }
            keyStore = ks;
        }
        return keyStore;
    }

    public void writeTrustStore(File file) throws Exception {
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("standin", certificate);
        FileOutputStream out = new FileOutputStream(file);
        try { ts.store(out, STORE_PASSWORD); }
        finally { out.close(); }
    }

    private void listen(int listenPort, final boolean tls) throws IOException {
        final ServerSocketChannel listener = ServerSocketChannel.open();
        listener.bind(new InetSocketAddress("localhost", listenPort));
        listeners.add(listener);
        Thread t = new Thread("standin-accept-" + listenPort) {
            public void run() {
                try {
                    while (true) {
                        SocketChannel socket = listener.accept();
                        if (stopped) {
                            socket.close();
                            return;
                        }
                        SSLEngine engine = null;
                        if (tls) {
                            engine = sslContext.createSSLEngine();
                            engine.setUseClientMode(false);
                            engine.setWantClientAuth(true);
                        }
                        ServerSession session = new ServerSession(StandInServer.this, socket, engine);
                        sessions.add(session);
                        session.start();
                    }
                }
                catch (IOException ex) {
                    // the listener was closed
                }
            }
        };
        t.setDaemon(true);
        t.start();
    }

    /** Sends the unsolicited cluster refresh (result -2 -2) to every open session. */
    public void sendClusterRefresh(String... hostPorts) throws IOException {
        for (ServerSession session : sessions)
            session.sendCluster(Arrays.asList(hostPorts));
    }

    /** Stops listening and drops every session, as a server that goes down. */
    public void stop() throws IOException {
        stopped = true;
        for (ServerSocketChannel listener : listeners) listener.close();
        for (ServerSession session : sessions) session.registerForClose(null);
    }

    /** The client certificate, if the driver offers one, is logged and not checked. */
    private static class AnyClient implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
            System.out.println("stand-in: client certificate " + chain[0].getSubjectX500Principal());
        }
        public void checkServerTrusted(X509Certificate[] chain, String authType) { }
        public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
    }

    /** The sessions' protocol trace: debug lines only with -Dstandin.debug=true. */
    static class Log implements Logger {
        private final boolean debug = Boolean.getBoolean("standin.debug");
        public boolean isConnEnabled() { return true; }
        public boolean isInfoEnabled() { return debug; }
        public boolean isDebugEnabled() { return debug; }
        public void log(String message) { System.out.println("stand-in: " + message); }
        public void debug(Object message) { if (debug) log(String.valueOf(message)); }
        public void debug(Object message, Throwable t) { debug(message + " " + t); }
        public void info(Object message) { if (debug) log(String.valueOf(message)); }
        public void warn(Object message) { log(String.valueOf(message)); }
        public void error(Object message) { log(String.valueOf(message)); }
        public void clientError(Object message) { log(String.valueOf(message)); }
        public void clientError(Object message, Throwable t) { log(message + " " + t); }
    }
}
