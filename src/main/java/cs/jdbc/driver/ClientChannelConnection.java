/*
 * Client side of a single JDBC session over a non-blocking socket channel, optionally wrapped in
 * an SSL engine. The constructor opens the channel and waits until the shared select thread
 * reports the connect. It then runs the optional handshake and the init exchange, which together
 * set the session's limits, cluster list and protocol flags. Each statement call builds a Result,
 * stores it in requestMap under a fresh request id, writes the command under the write lock, and
 * blocks on that Result. The reader thread hands each parsed reply to commandParsed, which matches
 * it to its Result by request id and wakes the waiting caller. While a caller waits, periodic ping
 * requests check that the request is still alive on the server. Selector changes such as connect,
 * write interest and close are passed to the select thread through pendingState.
 */
package cs.jdbc.driver;

import base64.org.apache.commons.codec.binary.Base64;

import com.telrator.common.security.authentication.kerberos.JGSSContextFactory;
import com.telrator.common.security.authentication.kerberos.Kerberos;

import cs.jdbc.driver.protocol.ChannelConnection;
import cs.jdbc.driver.protocol.DataReader;
import cs.jdbc.driver.protocol.Logger;
import cs.jdbc.driver.protocol.PerfTrace;
import cs.jdbc.driver.protocol.WireEncoder;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.Oid;

class ClientChannelConnection extends ChannelConnection implements JdbcMessageKeys
{
  /**
   * Shared by every connection in the JVM and advanced under the class lock in the constructor, so
   * the first connection gets session id "1".
   */
  private static long sessionCounter = 1;
  private static final String KEYSTORE_DEFTYPE = "JKS";
  private static final String KEYSTORE_FILE = "javax.net.ssl.keyStore";
  private static final String KEYSTORE_TYPE = "javax.net.ssl.keyStoreType";
  private static final String KEYSTORE_PASS = "javax.net.ssl.keyStorePassword";
  private static final String TRUSTSTORE_FILE = "javax.net.ssl.trustStore";
  private static final String TRUSTSTORE_TYPE = "javax.net.ssl.trustStoreType";
  private static final String TRUSTSTORE_PASS = "javax.net.ssl.trustStorePassword";
  
  /**
   * Values for pendingState, which the select thread reads in handlePendingRequest to decide which
   * selector action to run for this connection.
   */
  private static final int PENDING_CONNECT = 1;
  private static final int PENDING_CLOSE = 2;
  private static final int PENDING_WRITE_REGISTER = 3;
  private static final int PENDING_WRITE_UNREGISTER = 4;
  
  /**
   * Status codes that the server reports in ping replies. isExpiredRequest counts 1 to 5 as active
   * and every other value as finished.
   */
  private static final int REQUEST_STATUS_STARTED = 1;
  private static final int REQUEST_STATUS_RUNNING = 2;
  private static final int REQUEST_STATUS_WAITING = 3;
  private static final int REQUEST_STATUS_COMPLETED = 4;
  private static final int REQUEST_STATUS_CLOSING = 5;
  private static final int REQUEST_STATUS_SUCCESS = 6;
  private static final int REQUEST_STATUS_FAILED = 7;
  private static final int REQUEST_STATUS_TERMINATED = 8;
  private static final int REQUEST_STATUS_COMMITTED = 9;
  private static final int REQUEST_STATUS_ROLLED_BACK = 10;	
  
  /**
   * Grace period in seconds after a request's reported end time. Within it, a finished status in a
   * ping reply is still treated as active.
   */
  private static final int DEFAULT_STATUS_DELAY_SECONDS = 10;

  private static final String CLIENT_PROTOCOL_VERSION = "2.2";
  
  private static final String PROPERTY_SSO = "sso";
  private static final String PROPERTY_SSOTOKEN = "ssoToken";

  private static ResourceBundle rb =
    ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");
  
  private static int numOpenConnections = 0;
  
  private ReplySelectThread  selectThread;
  private CompositeConnection connectionImpl;
  private Logger logger;
  private Throwable asyncFatalError;
  private String            sessionId;
  /**
   * Maps each outstanding request id to the Result that its caller waits on. All access is
   * synchronized on the map itself, because the reader thread removes entries while caller threads
   * add them.
   */
  private final HashMap     requestMap;
  private boolean           connectComplete;
  private final Object      closeCompleteLock;
  private boolean           closeComplete;
  private WireEncoder       encoder;
  private int               requestTimeout;
  private int               dataSourceId;
  private String            dataSourceName;
  /**
   * A single slot, not a queue: each register call overwrites it before waking the select thread,
   * which acts on the value it finds.
   */
  private int               pendingState;
  private String[]          clusterServers;
  private String            serverProductVersion;
  private String            unsupportedMode;
  private boolean           isClosing; 
  private int               execCount;
  private boolean           canCancel;
  private int               pingInterval;
  private int               pingTimeoutWindow;
  /**
   * Set by the reader thread when a ping reply or an unsolicited message arrives. waitForResult
   * uses it to push the ping timeout window forward.
   */
  private long              lastPingTimeMillis;
  /**
   * Maps a ping's own request id to the id of the request that was waiting when the ping was sent,
   * so that the ping reply can be applied to that Result.
   */
  private final ConcurrentHashMap<String, String> pingMap = new ConcurrentHashMap<String, String>();
  /**
   * Records which request each blocked thread waits on, so that another thread can look the id up
   * and cancel it.
   */
  private final ConcurrentHashMap<Thread, String> waitingRequestIds = new ConcurrentHashMap<Thread, String>();
  private String            reservedSQLKeywords;
  private String            supportPrepareOptimization;
  private DriverOptions     options;

  private DataReader reader = new DataReader(this);

  /**
   * The channel, SSL engine and logger are built by static helpers because they must exist before
   * the superclass constructor runs. The channel's connect is only started there;
   * registerConnection waits for it to finish. If handshake or init fails, the connection is
   * registered for close before the exception is rethrown.
   */
  ClientChannelConnection(DriverOptions options) throws IOException, java.sql.SQLException, GeneralSecurityException
  {
    super(openChannel(options), createSSLEngine(options), createLogger(options), 
        options.getConnectTimeout());

    // handle socket read in a thread from the thread pool
    ThreadPool.runHighPriorityJob(reader);

    int workThreadIdleTimeout = options.getWorkThreadIdleTimeout();
    if (workThreadIdleTimeout > 0)
      ThreadPool.setWorkThreadIdleTimeout(workThreadIdleTimeout);

    logger = getLogger();   
    if (logger.isDebugEnabled())
    {
      logger.debug("connect "+options.getHost()+" "+options.getPort());
      if ("true".equalsIgnoreCase(options.getEncrypt())) {
	      logger.debug("\n");
	      logger.debug("ClientChannelConnection() SSL info");
	      logger.debug("want client auth \"" + getSSLEngine().getWantClientAuth() + "\"");
	      logger.debug("need client auth \"" + getSSLEngine().getNeedClientAuth() + "\"");
	      logger.debug("use client mode \"" + getSSLEngine().getUseClientMode() + "\"");
	
	      if (getSSLEngine().getSupportedCipherSuites() != null) {
	        logger.debug("cipher suites (supported) " + Arrays.asList(getSSLEngine().getSupportedCipherSuites()));
	      }
	      else {
	        logger.debug("cipher suites (supported) " + "\"N/A\"");
	      }
	
	      if (getSSLEngine().getEnabledCipherSuites() != null) {
	        logger.debug("cipher suites (enabled) " + Arrays.asList(getSSLEngine().getEnabledCipherSuites()));
	      }
	      else {
	        logger.debug("cipher suites (enabled) " + "\"N/A\"");
	      }
      }
    }

    // The class lock keeps the session counter and the open-connection count consistent across
    // threads that connect at the same time.
    synchronized(ClientChannelConnection.class)
    {
       sessionId = Long.toString(sessionCounter++);
       numOpenConnections++;
    }
    if (logger.isConnEnabled()) logger.info(getConnectionId()+" OPEN to="+
       options.getHost()+":"+options.getPort() +
       " count="+numOpenConnections);
    requestMap = new HashMap();
    connectComplete = false;
    closeCompleteLock = new Object();
    closeComplete = false;
    encoder = getEncoder();
    setDriverOptions(options);
    
    // The idle timeout is given in seconds and the select thread takes milliseconds. A negative
    // value becomes 0; for example, 30 becomes 30000.
    int selectTimeout = workThreadIdleTimeout;
    if (selectTimeout < 0)
      selectTimeout = 0;
    else
      selectTimeout = selectTimeout*1000;
    selectThread = ReplySelectThread.getInstance(selectTimeout);
    int connectTimeout = options.getConnectTimeout();
    try 
    {
        registerConnection(connectTimeout);
        
        // This is a string comparison, so "2.0" and "2.2" qualify, while "1.3" does not: '2' is
        // greater than '1', so compareTo returns a positive value. Kerberos sessions skip the
        // handshake.
        if ("2.0".compareTo(options.getServerProtocolVersion()) <= 0
        		&& !"kerberos".equalsIgnoreCase(options.getAuthenticationMethod())) {
        	handshake(connectTimeout, options);
        }
        init(connectTimeout, options);
    } 
    catch (java.sql.SQLException ex) {
      // registerForClose sees a handshake failure here and lowers the stored protocol version to
      // "1.3", so a later connection built from the same options skips the handshake.
      registerForClose(ex);
      throw ex;
    } 
    catch (IOException ex) {
      registerForClose(ex);
      throw ex;
    }
  }
  
  /**
   * Copies the per-connection settings from the options. requestTimeout, fetchRows, fetchBytes,
   * dataSourceId and pingInterval may be replaced later by the values the server returns from
   * init.
   */
  protected void setDriverOptions(DriverOptions options)
  {
    requestTimeout = options.getRequestTimeout();
    fetchRows = options.getFetchRows();
	fetchBytes = options.getFetchBytes();
    dataSourceId = 0;
    unsupportedMode = options.getUnsupportedMode();
    pendingState = 0;
	pingInterval = options.getPingInterval();
	pingTimeoutWindow = options.getPingTimeoutWindow();
	this.options = options;
    dataSourceName = options.getDataSource();
    if ("true".equalsIgnoreCase(options.getEnableCISTimestamp())) {
    	decoder.setEnableCISTimestamp(true);
    }
  }
  
  public DriverOptions getDriverOptions()
  {
    return options;
  }
  
  void readReady()
  {
    reader.readReady();
  }

  void unsupported(String methodSig) throws java.sql.SQLException
  {
    CompositeConnection.unsupported(methodSig, unsupportedMode, logger);
  }
  
  /**
   * Runs on the select thread, which owns the selector. It performs whatever action pendingState
   * names at the moment it is read; 0 or any other value does nothing.
   */
  void handlePendingRequest(Selector selector) throws IOException
  {
    switch(pendingState)
    {
      case PENDING_CONNECT:
        registerForConnect(selector);
        break;
      case PENDING_CLOSE:
        finishClose();
        break;
      case PENDING_WRITE_REGISTER:
    	finishRegisterForWrite(selector);
        break;
      case PENDING_WRITE_UNREGISTER:
    	finishUnregisterForWrite(selector);
        break;
    }
  }
  
  /**
   * Asks the select thread to register the channel for its connect event, then waits on the
   * connect lock until channelConnect sets connectComplete or the timeout ends. A timeout of 0
   * waits with no limit.
   */
  private void registerConnection(int connectTimeout) throws IOException
  {
    synchronized(getConnectLock())
    {
      pendingState = PENDING_CONNECT;
      selectThread.registerPendingRequest(this);

      long start = System.currentTimeMillis();
      long cur = start;
      // Each pass waits only for the time still left. For example, with a 10 s timeout and 4000 ms
      // already gone, the wait is 6000 ms. An interrupt just restarts the loop.
      while(!connectComplete && 
            (connectTimeout == 0 || (cur - start) < (connectTimeout*1000)))
      {
        try { getConnectLock().wait(
                  connectTimeout == 0 ? 0 : connectTimeout*1000 - (cur - start)); }
        catch(InterruptedException ex) {}
        cur = System.currentTimeMillis();
      }
      // The flag is reset so that it can be reused. Success is decided by isConnected, not by the
      // flag, because a timeout also leaves the loop.
      connectComplete = false;
      if (!isConnected())
      {
        IOException ex;
        // The error is chosen in this order: the connect error message, then a timeout message
        // with the elapsed seconds, then any fatal error recorded by channelClosePending. An
        // IOException is rethrown as it is; any other error is wrapped and kept as the cause.
        if (asyncFatalError == null)
        {
          String exMsg = getConnectErrorMessage();
          if (exMsg == null)
          {
        	long end = System.currentTimeMillis();
            exMsg = msg("1900103", getHost()+":"+getPort(), Long.toString((end - start)/1000L));
          }
          ex = new IOException(exMsg);
        }
        else if (asyncFatalError instanceof IOException)
        {
          ex = (IOException) asyncFatalError;
        }
        else
        {
          ex = new IOException(asyncFatalError.getMessage());
          ex.initCause(asyncFatalError);
        }
        throw ex;
      }
    }
  }
  
  /**
   * Refuses when called on the select thread itself; otherwise the request is handed to that
   * thread through pendingState.
   */
  public void registerForWrite() throws IOException
  {
    if (Thread.currentThread() == selectThread)
    {
      throw new IOException(msg("1906508"));
    }
    pendingState = PENDING_WRITE_REGISTER;
    selectThread.registerPendingRequest(this);
  }
  
  public void unregisterForWrite()
  {
    pendingState = PENDING_WRITE_UNREGISTER;
    selectThread.registerPendingRequest(this);
  }

  /**
   * Called from many paths: reply errors, timeouts, close and send failures. The count and the log
   * line change only when the superclass accepts the close, which makes repeated calls harmless.
   */
  public boolean registerForClose(Throwable cause)
  {
  	// A SQLException whose message contains "handshake" lowers the stored server protocol version
  	// to "1.3". Because the constructor's handshake check uses that value, later connections stop
  	// attempting the handshake.
  	if( cause!=null && cause instanceof java.sql.SQLException )
  	{
  		java.sql.SQLException se = (java.sql.SQLException)cause;
  		String message = se.getMessage();
  		if( message!=null && message.indexOf("handshake")>=0 )
  		  options.setServerProtocolVersion("1.3");
  	}
    if (!super.registerForClose(cause)) return false;

    synchronized(ClientChannelConnection.class)
    {
       numOpenConnections--;
    }

    if (logger.isConnEnabled())
    {
      logger.info(getConnectionId()+" CLOSE to="+
          getHost()+":"+getPort() + " execs="+execCount
          +" count="+numOpenConnections);
      captureCloseStackTrace();
    }

    return true;
  }
  
  /**
   * Sends a close request without waiting for its reply, stops the reader, and registers for
   * close. It then waits up to requestTimeout seconds for channelCloseFinish; a value of 0 waits
   * with no limit.
   */
  void close()
  {
	// isClosing is set by channelCloseFinish, so a connection that has already closed returns here
	// without sending anything.
	if( isClosing ) return;
	  
    try
    {      
      sendClose(requestTimeout);
    }
    catch (IOException ex)
    {
      logger.debug(ex);
    }
    catch (java.sql.SQLException ex)
    {
      logger.debug(ex);
    }
    finally
    {
      // This runs even when sending the close fails, so the reader is always stopped and the
      // channel is always queued for closing.
      reader.shutdown();
      registerForClose(null);
    }     
    /* Wait a limited time for the close to finish. */
    waitForClose(requestTimeout);
  }
  
  int getRequestTimeout() 
  {
    return requestTimeout;
  }

  int getDataSourceId()
  {
    return dataSourceId;
  }

  String getDataSourceName()
  {
    return dataSourceName;
  }

  String[] getClusterServers()
  {
    return clusterServers;
  }

  String getServerProductVersion()
  {
    return serverProductVersion;
  }
  
  String getSupportPrepareOptimization() {
	  return supportPrepareOptimization;
  }

  // The statement classes read these: the page size of getrows, and the request a thread waits for
  // (Statement.cancel() from another thread).
  int getFetchRows() { return fetchRows; }

  int getFetchBytes() { return fetchBytes; }

  String getWaitingRequestId(Thread thread) { return waitingRequestIds.get(thread); }
  
  void setConnectionImpl(CompositeConnection connectionImpl) {
	  this.connectionImpl = connectionImpl;
  }

  String getSQLKeywords()
  {
    return reservedSQLKeywords;
  }

  private static Logger createLogger(DriverOptions options)
  {
    return new ClientLogger(options.getTraceLevel(), options.getTraceFile(),
        options.getTraceFolder());
  }
  
  /**
   * Starts a non-blocking connect and returns at once. The select thread completes the connect
   * later, once registerConnection has queued it.
   */
  private static SocketChannel openChannel(DriverOptions options)  throws IOException
  {
    String host = options.getHost();
    int port = options.getPort();
    
    // If SSL encryption is specified, use the port plus 2.
    if( "true".equalsIgnoreCase(options.getEncrypt()) )
      port += 2;

    // Clear the interrupted flag before the host lookup and connect.
    Thread.interrupted();

    // Before this line, an encrypted session targets the configured port plus 2, for example 5000
    // becomes 5002. The interrupt flag is cleared because an interrupted thread would cause the
    // channel operations to close the channel.
    InetAddress hostAddr = InetAddress.getByName(host);

    // If the target is the local host, connect to "localhost" instead.
    if (hostAddr.equals(InetAddress.getLocalHost()))
    	hostAddr = InetAddress.getByName("localhost");
    
    // A host that resolves to this machine's own address is replaced by the name "localhost"
    // before the socket address is built.
    InetSocketAddress channelAddr = new InetSocketAddress(hostAddr, port);
    SocketChannel channel = SocketChannel.open();
    // Non-blocking mode is needed to register the channel with the shared selector. TCP_NODELAY
    // sends small protocol commands without waiting to batch them.
    channel.configureBlocking(false);
    channel.socket().setTcpNoDelay(true);
    channel.connect(channelAddr);
    return channel;
  }

  /**
   * Returns null when encryption is off, and the superclass then uses the plain channel. Otherwise
   * it builds a TLS client engine from the standard javax.net.ssl key store and trust store system
   * properties. Any failure is wrapped in a GeneralSecurityException.
   */
  private static SSLEngine createSSLEngine(DriverOptions options) throws SSLException, GeneralSecurityException {
    SSLEngine sslEngine = null;
    try {
      if( "true".equalsIgnoreCase(options.getEncrypt()) ){
	    //get system properties
	      String keystoreFile = System.getProperty(KEYSTORE_FILE);
	      String keystorePass = System.getProperty(KEYSTORE_PASS);
	      String truststoreFile = System.getProperty(TRUSTSTORE_FILE);
	      String truststorePass = System.getProperty(TRUSTSTORE_PASS);
	
	      SSLContext sslContext = SSLContext.getInstance("TLS");
	
	      // The key managers stay null, which lets the SSL context use its default, unless a key
	      // store file is named.
	      KeyManager[] keyManagers = null;
	      if (keystoreFile != null && keystoreFile.length() > 0) {
	        // Create/initialize the SSLContext with key material
	        KeyManagerFactory kmFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
	        KeyStore keyStore = loadKeyStore(new File(keystoreFile), System.getProperty(KEYSTORE_TYPE, KEYSTORE_DEFTYPE), keystorePass);
	
	        kmFactory.init(keyStore, keystorePass.toCharArray());
	        keyManagers = kmFactory.getKeyManagers(); 
	      }
	
	      TrustManager[] trustManagers = null;
	      // The given trust store is used only when validateRemoteCert is "true". If validation is
	      // on but no trust store is named, the null trust managers make the SSL context use its
	      // default ones.
	      if( truststoreFile != null && truststoreFile.length() > 0 && "true".equalsIgnoreCase(options.getValidateRemoteCert()) ) 
	      {
	        // Create/initialize the SSLContext with server certificate validation
	    	TrustManagerFactory tmFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());        	
	    	KeyStore trustStore = loadKeyStore(new File(truststoreFile), System.getProperty(TRUSTSTORE_TYPE, KEYSTORE_DEFTYPE), truststorePass);
	
	    	tmFactory.init(trustStore);    
	    	trustManagers = tmFactory.getTrustManagers();
	      }
	      else if( "true".equalsIgnoreCase(options.getValidateRemoteCert()) )
	      {
	        // No trust store given, validate against the default trust managers
	        trustManagers = null;
	      }
	      else
	      {
	        // Trust all certificates
	        trustManagers = TRUST_ALL_CERTS;
	      }
	
	      sslContext.init(keyManagers, trustManagers, null);
	    
	      sslEngine = sslContext.createSSLEngine();       
	      
	      // Set the mode to client
	      sslEngine.setUseClientMode(true);
	  }
      return sslEngine;
    }
    catch (Exception cse)
    {
      throw new GeneralSecurityException(cse);
    }
  }
  
  /**
   * Reads the whole file into memory in 2048-byte chunks and closes the stream. Only then does it
   * create a KeyStore of the given type, such as "JKS", and load it from the bytes.
   */
  private static KeyStore loadKeyStore(File ksFile, String ksType, String ksPassword) throws Exception
  {
    // first read the keystore file into memory before attempting to resolve the keystore type and load it.
    InputStream is = new FileInputStream(ksFile);
    byte[] ksBytes = null;
    try {
      ByteArrayOutputStream os = new ByteArrayOutputStream(2048);
      byte[] buf = new byte[2048];
      int len = 0;
      while( (len=is.read(buf))>0 ) {
        os.write(buf, 0, len);
      }
      ksBytes = os.toByteArray();      
    }
    finally {
    	if (is != null) {
    		is.close();
    	}
    }
    
    KeyStore ks = KeyStore.getInstance(ksType);
    // A null password is passed to KeyStore.load as null instead of an empty array.
    char[] chars = ksPassword != null ? ksPassword.toCharArray() : null;
    ks.load(new ByteArrayInputStream(ksBytes), chars);
    return ks;
  }

  /**
   * Called by the reader for each parsed message. Exactly one branch handles the message: a reply
   * to a pending request, a ping reply, an error for an unknown request, or an unsolicited
   * message.
   */
  public void commandParsed(
    String responseName, String sessionId, String requestId, String[] args, 
    Object[] fields, Object[][] rows, long bytesRead)
  {

    // Any response name other than result, error or noop is logged and dropped without touching
    // requestMap.
    if (!responseName.equals("result") 
        && !responseName.equals("error")
        && !responseName.equals("noop"))
    {
      logger.error(msg("1906509", responseName));
      return;
    }
    setLastReceivedMessage(responseName+" "+sessionId+" "+requestId);
    Result result;
    // Removing the entry, instead of just reading it, guarantees that only one reply completes a
    // given Result.
    synchronized(requestMap)
    {
      result = (Result) requestMap.remove(requestId);
    }

	String pingSourceRequestId = null;
	if( pingMap!=null )
	{
	  pingSourceRequestId = pingMap.remove(requestId);
	}

	// The caller in invokeCommand holds the Result's monitor until it waits on it. Taking the
	// monitor here means the notify cannot arrive before that wait starts.
	if( result!=null )
	{
	  // A reply to a close request also starts the local close of the channel.
	  if (result.getRequestName().equals("close"))
	  {
	    registerForClose(null);
	  }
	  synchronized(result)
	  {
	    result.setResponse(responseName, args, fields, rows);
	    result.notify();
	  }
	}
	else if( pingSourceRequestId!=null )
	{
	  // A ping reply proves the server is alive. Whether the original request is cancelled depends
	  // on isExpiredRequest finding it finished on the server.
	  lastPingTimeMillis = System.currentTimeMillis();
	  synchronized(requestMap)
	  {
	  	result = (Result)requestMap.get(pingSourceRequestId);
	  }
	  // The waiting Result is read with get, not remove, so the request stays pending if the
	  // server still reports it active.
	  StringBuilder exMsg = new StringBuilder();
	  if( result!=null && result.getRequestIdOfExec()!=null 
		  && isExpiredRequest(rows, result.getRequestIdOfExec(), exMsg) )
	  {
		synchronized(result)
		{
		  result.setCancelled(true, exMsg.toString());
		  result.notify();
		}
	  }
	}
	else if ("error".equals(responseName))
	{
	  // An error that matches no pending request is wrapped in a placeholder Result.
	  // checkErrorResponse throws for any error response, so the catch below registers the
	  // connection for close with that message.
	  result = new Result("unknown", null); 
	  result.setResponse(responseName, args, fields, rows);
	  try
	  {
	    checkErrorResponse(result);
	    asyncCancel(requestId);
	  }
	  catch(java.sql.SQLException ex)
	  {
	    registerForClose(ex);
	  }
	}
	else
	{ // unsolicited message from the server
	  // Any other message also counts as a sign that the server is alive. Session id -2 with
	  // request id -2 carries the server's current cluster list.
	  lastPingTimeMillis = System.currentTimeMillis();
	  if( "result -2 -2".equals(responseName+" "+sessionId+" "+requestId) )
	  {
		refresh(rows);
	  }
	}
	
  }

  /**
   * Returns true when a ping reply shows that the request with the given exec id is no longer
   * active on the server. In that case it appends a cancel message built from the server's
   * exception fields to exMsg.
   */
  private boolean isExpiredRequest(Object[][] rows, 
		  String requestIdOfExec, StringBuilder exMsg)
  {
    boolean isActive;
  	if( rows==null ) 
  		return false;
	
  	// Each row is a flat list of key/value pairs: ["requestId","r7","requestStatus",2,...]. An odd
  	// trailing element is ignored, and a non-string key is skipped.
  	HashMap map = new HashMap();
	for (int r = 0; r < rows.length; r++) {
	    Object[] row = rows[r];
	    map.clear();
	    for( int c=0; c< row.length-1; c+=2 ) {
	    	if( row[c] instanceof String ) {
	    		map.put((String)row[c], row[c+1]);
	    	}
	    }

	    String requestId = (String)map.get("requestId");
	    if( requestId!=null && requestId.equals(requestIdOfExec) ) 
	    {		
	    	String requestExists = (String)map.get("requestExists");
    		Integer requestStatus = (Integer)map.get("requestStatus");
	    	// A missing field, or a requestExists value other than "true", marks the request
	    	// inactive without checking its status.
	    	if( requestExists==null || requestStatus==null 
	    			|| !requestExists.equals("true")) 
	    	{
	    		isActive = false;
	    	}
    		else
    		{
		    	switch(requestStatus)
		    	{
		    	  case REQUEST_STATUS_STARTED:
		    	  case REQUEST_STATUS_RUNNING:
		    	  case REQUEST_STATUS_WAITING:
		    	  case REQUEST_STATUS_COMPLETED:
		    	  case REQUEST_STATUS_CLOSING:
		    		isActive = true;
		    		break;
		    	  default:
		    	  	isActive = false;
		    	  break;
		    	}
		    	// A finished status can still count as active shortly after the request ended. For
		    	// example, endTime 1000 and curTime 5000 differ by 4000 ms, under the 10000 ms
		    	// delay, so the request is active; with curTime 20000 it is not. A missing or zero
		    	// endTime is also treated as active.
		    	if (!isActive) {
			    	// If status is invalid, check the last valid status and curTime, 
			    	// 		if curTime - last valid status < delay time, then ignore the ping (treat as active) 
	    			Long curTime = (Long)map.get("curTime");
	    			Long endTime = (Long)map.get("endTime");
	    			if (endTime == null || endTime == 0) {
	    				// Just started, consider it to be active
	    				isActive = true;
	    			}
			    	else if (curTime != null && curTime > 0
			    			&& endTime != null && endTime > 0
			    			&& curTime - endTime < DEFAULT_STATUS_DELAY_SECONDS*1000)  
			    	{
			    		isActive = true;
			    	}
		    	}
    		}
	    	if(logger.isInfoEnabled()) {
	    		StringBuilder msg = new StringBuilder();
	    		msg.append("PingRequest  ");
	    		if (isActive) msg.append("ACTIVE  ");
	    		else msg.append("INACTIVE  ");
	    		for( int c=0; c< row.length-1; c+=2 ) {
	    	  		msg.append(row[c]);
	    	  		msg.append("=");
	    	  		msg.append(row[c+1]);
	    	  		if( c<row.length-2 ) {
	    	  			msg.append(", ");
	    	  		}
	    		}
	    		logger.info(msg.toString());
	    	}
	    	if (!isActive)
	    	{
	    		String exceptionMessage = (String)map.get("exceptionMessage");
	    		String exceptionStackTrace = (String)map.get("exceptionStackTrace");
	    		exMsg.append("Cancelled because the request is closed in the server.");
	    		if (exceptionMessage != null || exceptionStackTrace != null) {
	    			exMsg.append("  Cause: ");
	    		}
	    		if (exceptionMessage != null) {
	    			exMsg.append(exceptionMessage);
	    		}
	    		if (exceptionStackTrace != null) {
	    			exMsg.append("\n");
	    			exMsg.append(exceptionStackTrace);
	    		}
	    	}
	    	// Only the first row whose requestId matches decides the outcome. If no row matches,
	    	// the method returns false at the end.
	    	return !isActive;
	    }
	}
	return false;
  }

  /**
   * Rebuilds the cluster server list from key/value rows, skipping "cluster" entries with the
   * value "Null". An empty result sets the list to null, and either way the list is published to
   * the shared cluster store.
   */
  private void refresh(Object[][] rows)
  {
    ArrayList clusterList = new ArrayList();
    if (rows != null)
    {
      for (int r = 0; r < rows.length; r++) 
      {
      	String key = (String)rows[r][0];
      	String value = (String)rows[r][1];          
      	if("cluster".equals(key) && !"Null".equals(value)) 
      	{
      		clusterList.add(value);
      	}
      }
    }
    if (clusterList.size() > 0)
    {
      clusterServers = (String[])clusterList.toArray(new String[clusterList.size()]);
    }
    else
    {
      clusterServers = null;
    }
    
    CompositeConnection.putClusterServers(options, this);
 
  }

  /**
   * A protocol-level read failure cancels every pending request, using the reader's message as the
   * cancel message.
   */
  public void commandError(String msg)
  {
    logger.error(msg);
    releaseAllRequests(msg);
  }

  /**
   * Called when the socket connect completes. It wakes the thread blocked in registerConnection.
   */
  public void channelConnect()
  {
    synchronized(getConnectLock())
    {
      connectComplete = true;
      getConnectLock().notify();
    }
  }

  /**
   * Only the first cause is kept, so the error reported to waiting callers is the one that started
   * the close.
   */
  public void channelClosePending(Throwable cause)
  {
    if (asyncFatalError == null) asyncFatalError = cause;
    pendingState = PENDING_CLOSE;
    selectThread.registerPendingRequest(this);
  }
  
  /**
   * Runs on the select thread to finish a close. Pending requests are cancelled first so their
   * callers wake up, and then the composite connection is told about the failure. closeComplete is
   * signalled before the socket is actually closed.
   */
  public void channelCloseFinish()
  {
	isClosing = true;
    releaseAllRequests(null);

    // A fatal error that is not a SQLException is wrapped, with its message, an error code from
    // JdbcUtil, and the original as the cause. With no error, null is passed.
    if (connectionImpl != null)
    {
      java.sql.SQLException ex = null;
      if (asyncFatalError instanceof java.sql.SQLException) 
      {
        ex = (java.sql.SQLException) asyncFatalError;
      }
      else if (asyncFatalError != null)
      {
        ex = new java.sql.SQLException(asyncFatalError.getMessage(), "", JdbcUtil.getErrorCode(asyncFatalError));
        ex.initCause(asyncFatalError);
      }
      connectionImpl.connectionClosed(ex);
    }

    reader.shutdown();
    
    synchronized(closeCompleteLock)
    {
      closeComplete = true;
      closeCompleteLock.notifyAll();
    }
    
    closeSocket();
  }
  
  /**
   * Empties requestMap and marks every removed Result cancelled with the given message, which may
   * be null.
   */
  private void releaseAllRequests(String cancelMessage)
  {
    ArrayList requestList = new ArrayList();
    synchronized(requestMap)
    {
      for (Iterator iter = requestMap.values().iterator(); iter.hasNext(); )
      {
        requestList.add(iter.next());
      }
      requestMap.clear();
    }
    // The Results are notified after the requestMap lock is released. invokeCommand takes a
    // Result's monitor before requestMap, so holding both here in the opposite order could
    // deadlock.
    for (Iterator iter = requestList.iterator(); iter.hasNext(); )
    {
      Result result = (Result) iter.next();
      synchronized(result)
      {
        result.setCancelled(true, cancelMessage);
        result.notify();
      }
    }
  }

  /**
   * Treats 0 as "no limit": the other value wins, and two real values give the smaller one.
   */
  private long minTime(long t1, long t2)
  {
    if (t1 == 0) return t2;
    if (t2 == 0) return t1;
    return Math.min(t1, t2);
  }

  /**
   * Turns up to three absolute deadlines, where 0 means unset, into a wait in milliseconds. For
   * example, with deadlines now+30000, now+10000 and 0, the result is 10000. A deadline already
   * past gives 1 rather than 0 or a negative value. 0 is returned only when all three are unset,
   * and wait(0) then waits until notified.
   */
  private long calcWaitTime(long t1, long t2, long t3)
  {
    long t = 0L;
    t = minTime(t, t1);
    t = minTime(t, t2);
    t = minTime(t, t3);
    if (t != 0L)
    {
      t = t - System.currentTimeMillis();
      if (t <= 0) t = 1;
    }
    return t;
  }
  
  /**
   * Must be called while holding the Result's monitor, which result.wait needs. The loop ends on
   * completion or cancellation, or when the request timeout passes. When the ping interval passes,
   * a ping is sent. The connection is closed if the ping window passes without any reply from the
   * server.
   */
  private void waitForResult(int timeout, Result result, String requestIdOfExec) throws IOException 
  {
    if (!isConnected())
    {
      throw new IOException(msg("1900100"));
    }

    long start = System.currentTimeMillis();
    // All three limits are converted from seconds to absolute times. A setting of 0 leaves its
    // deadline at 0, which calcWaitTime ignores.
    long requestTimeoutMillis = (timeout != 0 ? start + timeout*1000 : 0L);
    long pingIntervalMillis = (pingInterval != 0 ? start + pingInterval*1000 : 0L);
    long pingTimeoutWindowMillis = (pingTimeoutWindow != 0 ? start + pingTimeoutWindow*1000 : 0L);

    while (true)
    {
      try { result.wait(calcWaitTime(requestTimeoutMillis, pingIntervalMillis, pingTimeoutWindowMillis)); }
      catch(InterruptedException ex) {}
      
      long cur = System.currentTimeMillis();
      
      // Wake-ups that change nothing, and interrupts, fall through to the checks below and then
      // wait again.
      if (result.isComplete() || result.isCancelled()) break;
      if (requestTimeoutMillis != 0L && cur >= requestTimeoutMillis) break;
      if (pingIntervalMillis != 0L && cur >= pingIntervalMillis)  
      {
    	synchronized(getWriteLock())
        {
          // The ping gets its own request id and is not put in requestMap. commandParsed finds it
          // through pingMap and applies the server's status to this Result. It is written under
          // the write lock so it does not mix with other commands on the wire.
          String pingRequestId = Result.nextRequestId();
          // associate the pingrequestId with the request to ping //
          pingMap.put(pingRequestId, result.getRequestId());
          encoder.writeHeader("ping", sessionId, pingRequestId);
          if( requestIdOfExec!=null ) encoder.writeArg("requestIdOfExec="+requestIdOfExec);
          encoder.sendCommand();
        }
        pingIntervalMillis = (pingInterval!=0 ? cur+pingInterval*1000 : 0L);
      }
      // Any ping reply or unsolicited message since this wait began restarts the window from that
      // moment. For example, with a 60 s window and a reply at start+50 s, the deadline becomes
      // start+110 s.
      if( lastPingTimeMillis>start )
      {
        pingTimeoutWindowMillis = (pingTimeoutWindow!=0 ? lastPingTimeMillis+pingTimeoutWindow*1000 : 0L);
      }
      if( pingTimeoutWindowMillis!=0 && cur>=pingTimeoutWindowMillis )
      {
      	long end = System.currentTimeMillis();
      	IOException ex = new IOException(msg("1900118", Long.toString((end-start)/1000L)));
      	registerForClose(ex);
    	throw ex;
      }
    }

    // The entry is removed again here because a timeout exits the loop without commandParsed
    // having removed it.
    synchronized(requestMap)
    {
      requestMap.remove(result.getRequestId());
    }

    // A lost connection takes priority over the other outcomes, except for a close request, whose
    // reply is expected to end the connection.
    if (!isConnected() && !result.getRequestName().equals("close"))
    {
      IOException ex;
      if (asyncFatalError == null) 
      {
        ex = new IOException(msg("1900100"));
      }
      else if (asyncFatalError instanceof IOException) 
      {
        ex = new IOException(msg("1906507", result.getRequestName()+" "+sessionId+" "+result.getRequestId(),
                                       asyncFatalError.getMessage()));
        ex.initCause((IOException) asyncFatalError);
      }
      else
      {
        ex = new IOException(msg("1906507", result.getRequestName()+" "+sessionId+" "+result.getRequestId(),
                                       asyncFatalError.getMessage()));
        ex.initCause(asyncFatalError);
      }
      throw ex;
    }

    if (result.isCancelled()) 
    {
      String msg = result.getCancelMessage();
      if (msg == null)
      {
        msg = msg("1906506");
      }
      
      throw new IOException(msg);
    }

    // On a request timeout, the server is pinged once to check the connection, unless the
    // timed-out request is itself a ping. A failed ping closes the connection, and the caller
    // still gets a timeout error.
    if (!result.isComplete())
    {
      long end = System.currentTimeMillis();
      if( !result.getRequestName().equals("ping"))
      {
      	try
        {
          ping(timeout);
        }
        catch (IOException ex)
        {
          registerForClose(ex);
        }
        catch (java.sql.SQLException ex)
        {
          registerForClose(ex);
        }
      }

	  
	  // An init timeout reports the same message as a connect timeout, while other requests get
	  // the request-timeout message. Both include the elapsed seconds.
	  if( "init".equalsIgnoreCase(result.getRequestName()) )
	  {
	  	throw new IOException(msg("1900103", getHost()+":"+getPort(), Long.toString((end-start)/1000L)));
	  }
	  else
	  {
		throw new IOException(msg("1900107", getHost()+":"+getPort(), Long.toString((end-start)/1000L)));
	  }
    }
  }

  /**
   * Blocks until channelCloseFinish sets closeComplete, or for about timeout seconds. A timeout of
   * 0 waits with no limit, and a negative value throws IllegalArgumentException.
   */
  public void waitForClose(int timeout)
  {
    if (timeout < 0) throw new IllegalArgumentException();
    
    synchronized(closeCompleteLock)
    {
      long curTime = System.currentTimeMillis();
      long endTime = curTime + timeout*1000;
      while (!closeComplete && (timeout == 0 || curTime < endTime))
      {
        try { closeCompleteLock.wait(timeout*1000); }
        catch(InterruptedException ex) {}
        curTime = System.currentTimeMillis();
      }
    }
  }
  
  /**
   * Sends one request and returns its completed Result, or throws. The Result is placed in
   * requestMap before anything is written, so a fast reply can find it. It is held locked from the
   * send until the wait, so the reader's notify cannot be lost.
   */
  private Result invokeCommand(String command, int timeout, Object perfTraceArg,
      DataEncoder dataEncoder) throws IOException, java.sql.SQLException 
  {
    Result result = new Result(command, 
        dataEncoder != null ? dataEncoder.getRequestIdOfExec() : null);

    synchronized(requestMap)
    {
      // put returns the entry it replaced. Any earlier entry under the same id makes the loop draw
      // a new id and try again.
      while (requestMap.put(result.getRequestId(), result) != null)
      {
        result.setRequestId();
      }
    }
    
    if (PerfTrace.isEnabled())
    {
      StringBuilder buf = new StringBuilder();
      buf.append(command).append(" [").append(result.getRequestId()).append("]");
      if (perfTraceArg != null)
      {
        buf.append(" ");
        buf.append(perfTraceArg.toString());
      }
      PerfTrace.start(buf.toString());    
    }
    
    // The lock order is the Result, then the write lock, then requestMap. Other paths must not
    // take these locks in the reverse order.
    synchronized(result)
    {      
      synchronized(getWriteLock())
      {
        boolean sendComplete = false;
        try
        {
          encoder.writeHeader(result.getRequestName(), sessionId,
              result.getRequestId());
          if (dataEncoder != null) dataEncoder.encode(encoder);
          encoder.sendCommand();
          sendComplete = true;
        }
        finally
        {
          // If encoding or sending throws, the entry is removed so no Result is left in the map.
          // The exception then leaves the method.
          if (!sendComplete)
          {
            synchronized(requestMap)
            {
              result = (Result) requestMap.remove(result.getRequestId());
            }
          }
        }
      }
      
      try
      {
        // A close request is not waited on here. Its reply, if one comes, triggers the close from
        // commandParsed.
        if ("close".equals(command))
          return result;
        // Records the request this thread waits on for the duration of the wait. The finally block
        // removes the entry on every exit.
        waitingRequestIds.put(Thread.currentThread(), result.getRequestId());
        waitForResult(timeout, result,
            dataEncoder != null ? dataEncoder.getRequestIdOfExec() : null);
      }
      catch(IOException ex)
      {
        registerForClose(ex);
        throw ex;
      }
      finally
      {
        waitingRequestIds.remove(Thread.currentThread());
      }
    } // end synchronized(result)

    // An error reply completes the wait normally and is turned into a SQLException here, after the
    // Result's monitor is released.
    checkErrorResponse(result);
    
    if (PerfTrace.isEnabled())
    {
      StringBuilder buf = new StringBuilder();
      buf.append(command).append(" [").append(result.getRequestId()).append("]");
      if (perfTraceArg != null)
      {
        buf.append(" ");
        buf.append(perfTraceArg.toString());
      }
      PerfTrace.end(buf.toString(), getOverhead(result));
    }
    
    return result;
  }

  /**
   * Reads the server-reported "overhead=N" argument for the trace. It returns -1 when tracing is
   * off, when there are no args, or when no such argument exists.
   */
  private static long getOverhead(Result result)
  {
    if (!PerfTrace.isEnabled()) return -1L;
    if (!result.hasArgs()) return -1L;
    String[] args = result.getArgs();
    for (int i = 0; i < args.length; i++)
    {
      if (args[i].startsWith("overhead="))
      {
        return Long.parseLong(args[i].substring("overhead=".length()));
      }
    }
    return -1L;
  }
  
  /**
   * For an error response, joins the string fields with newlines into the exception message,
   * logging each field. If there are no fields, the message is "Protocol error". Other responses
   * pass through.
   */
  private void checkErrorResponse(Result result) throws java.sql.SQLException
  {
    if (result.getResponseName().equals("error"))
    {
      Object[] fields = result.getFields();
      StringBuilder errMsg = new StringBuilder();
      if( fields!=null )
      {
	      for (int i = 0; i < fields.length; i++)
	      {
	    	logger.error((String)fields[i]);
	        if (i > 0) errMsg.append("\n");
	        errMsg.append((String) fields[i]);
	      }
      }
      if( errMsg.length()==0 )
      {
      	errMsg.append("Protocol error");
      }
      throw new java.sql.SQLException(errMsg.toString(), "", JdbcUtil.getErrorCode(errMsg.toString()));
    }
  }
  
  /**
   * Sends a single "user_tokens" row with the connection URL. The reply rows are read and then
   * discarded.
   */
  public void userTokens() throws IOException, java.sql.SQLException 
  {
    DataEncoder dataEncoder = new DataEncoder() 
    {
      public void encode(WireEncoder encoder) throws IOException
      {
        encoder.writeRow();
        encoder.writeString("user_tokens");
        encoder.writeString(options.getURL());
      }
      
      public String getRequestIdOfExec()
      {
        return null;
      }
    };

    Result result = invokeCommand("userTokens", 0, null, dataEncoder);
    result.getRows();
  }
  
  /**
   * Sends the init command, using either the credential method or a Kerberos token, then applies
   * the server's key/value reply to this connection. Any other authentication method is rejected
   * before anything is sent.
   */
  private void init(final int timeout, final DriverOptions options) throws IOException, java.sql.SQLException
  {
    // The encoder reads these properties only when invokeCommand calls encode. Each Kerberos
    // branch therefore fills in sso and ssoToken before it invokes init.
    final Properties ssoProps = new Properties();
    DataEncoder dataEncoder = new DataEncoder() 
    {
      public void encode(WireEncoder encoder) throws IOException
      {
        encoder.writeArg("1.0");
        options.encode(encoder);
        DriverOptions.encode(encoder, "dateEncoding", "long");
        DriverOptions.encode(encoder, "clientProtocolVersion", CLIENT_PROTOCOL_VERSION);
        // The client time zone is sent as the default zone's offset in milliseconds at the current
        // instant, including any daylight saving shift.
        int timezone = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        DriverOptions.encode(encoder, "clientTimezone", timezone);
    	DriverOptions.encode(encoder, "prepareOptimization", "true");
        	
        String s = ssoProps.getProperty(PROPERTY_SSO);
        if( s!=null )
        {
          DriverOptions.encode(encoder, PROPERTY_SSO, s);
          DriverOptions.encode(encoder, PROPERTY_SSOTOKEN, 
        		  ssoProps.getProperty(PROPERTY_SSOTOKEN));
        }      
      }
      
      public String getRequestIdOfExec()
      {
        return null;
      }
    };
  	Result result = null;
  	if ("credential".equalsIgnoreCase(options.getAuthenticationMethod()))
  	{
  		result = invokeCommand("init", timeout, null, dataEncoder);
  	}
  	else if ("kerberos".equalsIgnoreCase(options.getAuthenticationMethod()))
  	{
  		try
  		{
	        ssoProps.put(PROPERTY_SSO, "Kerberos");
			String spn = options.getKerberosProperties().getProperty("spn");
			String sspi = options.getKerberosProperties().getProperty("native");
			// With "native" set to true, the token comes from the helper's own getJDBCToken for
			// the configured SPN. Otherwise the JGSS path below is used.
			if("true".equalsIgnoreCase(sspi))
			{
		        Kerberos kerberos = new Kerberos(null,null,options.getKerberosProperties());
		        byte[] token = kerberos.getJDBCToken(spn);
				String ssoToken = Base64.encodeBase64String(token);
		        ssoProps.put(PROPERTY_SSOTOKEN, ssoToken);    
				result = invokeCommand("init", timeout, null, dataEncoder);
			}
			else
			{			
				// Serialized on the Kerberos class so that only one connection at a time logs in
				// or builds a security context through this path.
				synchronized(Kerberos.class)
				{
			        // The caller's access-control Subject is reused when it already holds a
			        // Kerberos principal. Otherwise a fresh Subject is logged in through the
			        // helper.
			        Subject subject = Subject.getSubject(AccessController.getContext());
			        boolean passedSubject = containKerberosPrincipal(subject);
			        if (!passedSubject) 
			        {
			        	// Create a new subject and log in.
						subject = new Subject();
						Kerberos kerberosHelper = new Kerberos(subject,null,
								options.getKerberosProperties());
						kerberosHelper.login();			
				    }
			        
					GSSContext context = JGSSContextFactory.createClientContext(
							subject,
							spn,
							new Oid("1.2.840.113554.1.2.2"));				
					byte[] token = new byte[0];
					// For a caller-supplied Subject, the context is started directly. For a
					// Subject created here, it is started inside Subject.doAs so that the login's
					// credentials are in scope. Both start from an empty input token.
					if (passedSubject) {
						token = context.initSecContext(token, 0, token.length);	
					}
					else {
						final byte[] inputToken = token;
						token = (byte[])Subject.doAs(subject, new PrivilegedExceptionAction<Object>() {
							public Object run() throws Exception {
								return context.initSecContext(inputToken, 0, inputToken.length);
							}
						});  
					}
			        // The binary token is Base64-encoded, and then init is sent with sso=Kerberos
			        // and this token.
			        String ssoToken = Base64.encodeBase64String(token);
			        ssoProps.put(PROPERTY_SSOTOKEN, ssoToken);
					result = invokeCommand("init", timeout, null, dataEncoder);				
				}
			}	        
  		}  
  		catch(Exception ex)
  		{
    		// IOExceptions pass through unchanged. Every other failure in the Kerberos steps is
    		// reported as a SQLException, with the original exception kept as the cause.
    		if( ex instanceof IOException )
    			throw (IOException)ex;
    		else
    	  		throw new java.sql.SQLException(msg("1900122", ex.getMessage()), ex);
    	}
  	}
    else
    { 		
        throw new java.sql.SQLException(msg("1900121", options.getAuthenticationMethod()));
    }
  	
    // Each reply row is a key/value pair. Numeric values are parsed with Integer.parseInt, and
    // keys this code does not know are ignored.
    Object[][] rows = result.getRows();

    ArrayList clusterList = new ArrayList();
    stripTrailingZeros(true);
    if (rows != null)
    {
      for (int r = 0; r < rows.length; r++) 
      {
        String key = (String) rows[r][0];
        String value = (String) rows[r][1];
        if (key.equals("requestTimeout"))
          requestTimeout = Integer.parseInt(value);
        else if (key.equals("fetchRows"))
          fetchRows = Integer.parseInt(value);
		else if (key.equals("fetchBytes"))
		  fetchBytes = Integer.parseInt(value);
        else if (key.equals("dataSourceId"))
          dataSourceId = Integer.parseInt(value);
        else if( key.equals("cluster"))
          clusterList.add(value);
        else if( key.equals("serverProtocolVersion"))
          setProtocolVersion(value);
        else if( key.equals("serverProductVersion"))
          this.serverProductVersion = value;
        else if( key.equals("keyword"))
          this.reservedSQLKeywords = value;
		else if( key.equals("sameTimezone"))
	      setSameTimezone(Boolean.parseBoolean(value));
		else if( key.equals("enableNanosecond"))
          setEnableNanosecond(Boolean.parseBoolean(value));
		else if (key.equals("supportPrepareOptimization"))
		  this.supportPrepareOptimization = value;
		else if( key.equals("enableDecimal"))
          setUseBytesDecimal(Boolean.parseBoolean(value));
		else if( key.equals("enableDecimalLong"))
          setUseDecimalLong(Boolean.parseBoolean(value));
        else if( key.equals("pingInterval"))
          this.pingInterval = Integer.parseInt(value);
		else if( key.equals("canCancel"))
          this.canCancel = Boolean.parseBoolean(value);
      }
    }
    // The cluster list is replaced only when the reply names at least one server, so an empty
    // reply keeps the earlier list.
    if (clusterList.size() > 0)
    {
      clusterServers = (String[])clusterList.toArray(new String[clusterList.size()]);
    }
    dataSourceName = options.getDataSource();

  }

  /**
   * Fire-and-forget: invokeCommand returns right after writing a close request.
   */
  public void sendClose(int timeout) throws IOException, java.sql.SQLException
  {
    invokeCommand("close", timeout, null, null);
  }

  /**
   * Writes the body of a request after its header. getRequestIdOfExec names the earlier exec
   * request, if any, that pings sent while waiting should report on.
   */
  interface DataEncoder
  {
    public void encode(WireEncoder encoder) throws IOException;
    public String getRequestIdOfExec();
  }
  
  /**
   * Counts the execution and sends exec or exec2, depending on the fast-exec option. exec2 also
   * carries the row and byte fetch limits and an optional "true" flag for no metadata, ahead of
   * maxrows and the SQL text.
   */
  public Result exec(int timeout, final boolean autoCommit, final String sql, final int fetchRowsArg, final int maxRows)
    throws IOException, java.sql.SQLException
  {
    execCount++;
    String cmd = (connectionImpl.getOptions().isFastExec() ? "exec2" : "exec");
    return invokeCommand(cmd, timeout, null, new DataEncoder() 
    {
      public void encode(WireEncoder encoder) throws IOException
      {
        encoder.writeArg("autocommit="+autoCommit);
        if (connectionImpl.getOptions().isFastExec())
		{
          encoder.writeArg(fetchRowsArg);
		  encoder.writeArg(fetchBytes);
          if( connectionImpl.getOptions().isNoMetadata() )
            encoder.writeArg("true");
		}
        encoder.writeArg("maxrows="+maxRows);
        encoder.writeString(sql);
      }
      public String getRequestIdOfExec()
      {
        return null;
      }
    });
  }

  /**
   * The body is three rows: the SQL text, then the input values, then the output parameter types.
   * Both arrays must be non-null.
   */
  public Result call(int timeout, final boolean autoCommit, final String sql, final Object[] inputArray, final Object[] outputTypes)
    throws IOException, java.sql.SQLException
  {
    return invokeCommand("call", timeout, null, new DataEncoder() 
    {
      public void encode(WireEncoder encoder) throws IOException
      {
        encoder.writeArg("autocommit="+autoCommit);
        encoder.writeRow();
        encoder.writeString(sql);
        encoder.writeRow();
        for (int i = 0; i < inputArray.length; i++)
          encoder.writeObject(inputArray[i]);
        encoder.writeRow();
        for (int i = 0; i < outputTypes.length; i++)
          encoder.writeObject(outputTypes[i]);
      }
      public String getRequestIdOfExec()
      {
        return null;
      }
    });
  }
  
  /**
   * Returns the exec id, so pings sent during this wait ask the server about the exec request.
   */
  public Result getmetadata(int timeout, final String requestIdOfExec)
    throws IOException, java.sql.SQLException
  {
    return invokeCommand("getmetadata", timeout, null, new DataEncoder() 
    {
      public void encode(WireEncoder encoder) throws IOException
      {
        encoder.writeArg(requestIdOfExec);
      }
      public String getRequestIdOfExec()
      {
        return requestIdOfExec;
      }
    });
    
  }
  
  /**
   * Fetches the next page of rows for an earlier exec, capped at maxRows rows and maxBytes bytes.
   * The exec id is also handed to the ping logic.
   */
  public Result getrows(int timeout, final String requestIdOfExec, final int maxRows, final int maxBytes)
    throws IOException, java.sql.SQLException
  {
    return invokeCommand("getrows", timeout, null, new DataEncoder() {

      public void encode(WireEncoder encoder) throws IOException
      {
        encoder.writeArg(requestIdOfExec);
        encoder.writeArg(maxRows);
        encoder.writeArg(maxBytes);
      }
      public String getRequestIdOfExec()
      {
        return requestIdOfExec;
      }
    });
    
  }
  
  /**
   * Sends the SQL text and the declared input types as separate rows, after the autocommit
   * argument.
   */
  public Result prepare(int timeout, final boolean autoCommit, final String sql, final Object[] inputTypes) 
    throws IOException, java.sql.SQLException
  {
    return invokeCommand("prepare", timeout, null, new DataEncoder() {

      public void encode(WireEncoder encoder) throws IOException
      {
        encoder.writeArg("autocommit="+autoCommit);
        encoder.writeRow();
        encoder.writeString(sql);
        encoder.writeRow();
        for (int i = 0; i < inputTypes.length; i++)
          encoder.writeObject(inputTypes[i]);
      }
      public String getRequestIdOfExec()
      {
        return null;
      }
    });
  }
  
  /**
   * The last string is sent as given. It may be SQL text or the id of an earlier prepare.
   */
  public Result getparametermetadata(int timeout, final boolean autoCommit, final String sqlOrRequestIdOfPrepare) 
    throws IOException, java.sql.SQLException
  {
    return invokeCommand("getparametermetadata", timeout, null, new DataEncoder() {

      public void encode(WireEncoder encoder) throws IOException
      {
        encoder.writeArg("autocommit="+autoCommit);
        encoder.writeRow();
        encoder.writeString(sqlOrRequestIdOfPrepare);
      }
      public String getRequestIdOfExec()
      {
        return null;
      }
    });
  }
  
  public Result execplan(final int timeout, final boolean autoCommit, final String sqlOrRequestIdOfPrepare, final Object[] inputArray,
      final int maxRows) throws IOException, java.sql.SQLException
  {
    String cmd = (getDriverOptions().isFastExec() ? "execplan2" : "execplan");
    return invokeCommand("execplan", timeout, null, new DataEncoder() {
      public void encode(WireEncoder encoder) throws IOException {
    	// A server that reported supportPrepareOptimization as "true" in init gets the statement
    	// in its own row after the flags. Otherwise the statement is sent as the first argument.
    	// In both layouts the input values follow in a final row.
    	if( "true".equals(supportPrepareOptimization))  
    	{
          encoder.writeArg("autocommit="+autoCommit);
          encoder.writeArg("maxrows="+maxRows);
          encoder.writeRow();
          encoder.writeString(sqlOrRequestIdOfPrepare);
    	}
        else
    	{
    	  // old behavior before prepare optimization
          encoder.writeArg(sqlOrRequestIdOfPrepare);
          encoder.writeArg("autocommit="+autoCommit);
          encoder.writeArg("maxrows="+maxRows);
    	}
        
        encoder.writeRow();
        for (int i = 0; i < inputArray.length; i++) {
          encoder.writeObject(inputArray[i]);
        }
      } 
      public String getRequestIdOfExec()
      {
        return null;
      }
    });
  }
  
  /**
   * Like exec2, but the row and byte fetch limits are followed by bound input values sent in their
   * own row after the SQL.
   */
  public Result execplan2(int timeout, final boolean autoCommit, 
      final String sql, final Object[] inputArray,
      final int fetchRowsArg, final int maxRows)
    throws IOException, java.sql.SQLException
  {
    return invokeCommand("execplan2", timeout, null, new DataEncoder() {
      public void encode(WireEncoder encoder) throws IOException
      {
        encoder.writeArg("autocommit="+autoCommit);
        encoder.writeArg(fetchRowsArg);
        encoder.writeArg(fetchBytes);
        if( connectionImpl.getOptions().isNoMetadata() )
          encoder.writeArg("true");
        encoder.writeArg("maxrows="+maxRows);
        encoder.writeRow();
        encoder.writeString(sql);
        encoder.writeRow();
        for (int i = 0; i < inputArray.length; i++)
          encoder.writeObject(inputArray[i]);
      }
      public String getRequestIdOfExec()
      {
        return null;
      }
    });
  }
  
  /**
   * Sends three key/value rows: dataSource, user and password.
   */
  public Result setcred(int timeout, final String dataSource, final String user, final String password) 
    throws IOException, java.sql.SQLException
  {
	  return invokeCommand("setcred", timeout, null, new DataEncoder() {

	      public void encode(WireEncoder encoder) throws IOException
	      {
	        encoder.writeRow();
	        encoder.writeString("dataSource");
	        encoder.writeString(dataSource);
	        encoder.writeRow();
	        encoder.writeString("user");
	        encoder.writeString(user);
	        encoder.writeRow();
	        encoder.writeString("password");
	        encoder.writeString(password);
	      }       
	      public String getRequestIdOfExec()
	      {
	        return null;
	      }   
	  }); 
  }
  
  public Result clrcreds(int timeout) throws IOException, java.sql.SQLException
  {
    return invokeCommand("clrcreds", timeout, null, null);
  }
  
  /**
   * First wakes any local thread waiting on that request, marking its Result cancelled with the
   * given message. Then it tells the server to cancel. The server request is sent even when no
   * local Result was found.
   */
  public void cancel(int timeout, final String requestIdToCancel, String cancelMessage)
    throws IOException, java.sql.SQLException
  {
    Result resultToCancel;
    synchronized(requestMap)
    {
      resultToCancel = (Result) requestMap.remove(requestIdToCancel);
    }
    if (resultToCancel != null)
    {
      synchronized(resultToCancel)
      {
        resultToCancel.setCancelled(true, cancelMessage);
        resultToCancel.notify();
      }
    }

    invokeCommand("cancel", timeout, null, new DataEncoder() {
      public void encode(WireEncoder encoder) throws IOException
      {
        encoder.writeArg(requestIdToCancel);
      }
      public String getRequestIdOfExec()
      {
        return requestIdToCancel;
      }
    });
  }
  
  /**
   * Uses cancelnoclose only when init reported canCancel as true. Otherwise it falls back to a
   * regular cancel, with no local message.
   */
  public void cancelNoClose(int timeout, final String requestIdToCancel)
	    throws IOException, java.sql.SQLException
  {
	if( !canCancel ) 
	{
	  cancel(timeout, requestIdToCancel, null);
	  return;
	}
	
    invokeCommand("cancelnoclose", timeout, null, new DataEncoder() {
      public void encode(WireEncoder encoder) throws IOException
      {
        encoder.writeArg(requestIdToCancel);
      }
      public String getRequestIdOfExec()
      {
        return requestIdToCancel;
      }
    });
  }
  
  private Thread asyncCancelThread;
  
  /**
   * Request ids waiting to be cancelled. Access is synchronized on the list itself, which also
   * guards asyncCancelThread.
   */
  private LinkedList asyncCancelQueue = new LinkedList();
  
  /**
   * Queues a cancel and starts a worker thread if none is running, so the reader thread that calls
   * this is not blocked by the cancel round trip.
   */
  private void asyncCancel(final String requestIdToCancel)
  {
    if(logger.isInfoEnabled()) logger.info("ClientChannelConnection.asyncCancel "+requestIdToCancel);
    synchronized(asyncCancelQueue)
    {
      asyncCancelQueue.add(requestIdToCancel);
      if( asyncCancelThread==null )
      {
        asyncCancelThread = new Thread("AsyncCancel") {
          public void run()
          {
            try
            {
              // The worker drains the queue one id at a time and clears the thread field under the
              // queue lock when the queue is empty. A later call then starts a new worker. Errors
              // from each cancel are ignored.
              for(;;) 
              {
                String requestId;
                synchronized(asyncCancelQueue)
                {
                  if( asyncCancelQueue.size()==0 )
                  {
                    asyncCancelThread = null;
                    break;
                  }
                  requestId = (String)asyncCancelQueue.removeFirst();
                }
                try
                {
                  cancel(requestTimeout, requestId, null);
                }
                catch(java.sql.SQLException ex) { }
                catch(IOException ex) { }
              }
            }
            finally
            {
              asyncCancelThread = null;
            }
          }
        };
        asyncCancelThread.start();
      }
    }
  }
  
  public void commit(int timeout) throws IOException, java.sql.SQLException
  {
    invokeCommand("commit", timeout, null, null);
  }

  public void rollback(int timeout) throws IOException, java.sql.SQLException
  {
    invokeCommand("rollback", timeout, null, null);
  }
  
  /**
   * A normal request and wait. waitForResult uses it after a timeout to check whether the
   * connection is still alive.
   */
  public void ping(int timeout) throws IOException, java.sql.SQLException
  {
	invokeCommand("ping", timeout, null, null);
  }

  /**
   * Writes a noop header without registering a Result and returns without waiting. A reply, if
   * any, matches nothing in requestMap and is handled as an unsolicited message, which updates
   * lastPingTimeMillis.
   */
  public void noop(int timeout) throws IOException, java.sql.SQLException
  {
	Result result = new Result("noop", null); 
    synchronized(getWriteLock())
    {
      encoder.writeHeader(result.getRequestName(), sessionId, result.getRequestId());
      encoder.sendCommand();
    }
    logger.debug("noop");
  }
  
  /**
   * True only for a non-null Subject that holds at least one KerberosPrincipal.
   */
  private boolean containKerberosPrincipal(final Subject subject) 
  {
  	if (subject == null) return false;
  	
		final Set<Principal> principals = subject.getPrincipals();
		for (final Principal principal : principals) {
			if (principal instanceof KerberosPrincipal) { 
				return true;
			}
		}
		return false;
	}

	static {
	  // At JVM exit, stops the cluster cache, the select thread if one was created, and the thread
	  // pool shared by all connections.
	  Runtime.getRuntime().addShutdownHook(new Thread(){
	    public void run() {
	      ClusterCache.getInstance().stop();
        ReplySelectThread t = ReplySelectThread.getInstanceNoCreate();
	      if( t!=null )
	    	  t.shutdown();
        ThreadPool.getInstance().shutdown();
	    }
	  });
	}
  
  /**
   * Returns the value of the first row whose first column equals key. It returns null when there
   * is no Result, no rows, or no match.
   */
  private String getKeyValueFromResult(Result result, String key) {
	  if (result == null)
		  return null;
	  
	  Object[][] rows = result.getRows();
	  
	  if (rows != null)
	  {
	    for (int r = 0; r < rows.length; r++) 
	    {
	      String tmpKey = (String) rows[r][0];
	      String tmpValue = (String) rows[r][1];
	      if (key.equals(tmpKey))
	        return tmpValue;
	    }
	  }
	  
	  return null;
  }
  
  // Server certificate is returned in the result. So, we need to process
  // handshake result specially before calling init().
  private void handshake(final int timeout, final DriverOptions options) throws IOException, java.sql.SQLException {
    // A missing or blank password fails before any request is sent.
    String clearPassword = options.getPassword();
    if (clearPassword == null || clearPassword.trim().length() == 0) {
  	  throw new IOException("Missing password.");
    }
    
    // Get server certificate.
	Result result = invokeCommand("handshake", timeout, null, null);
    // The handshake reply must carry a server_certificate row. The options then validate it and
    // store it for the init request that follows.
    String certificate = getKeyValueFromResult(result, "server_certificate");
    if (certificate == null)
	    throw new IOException("Handshake: fail to get server certificate!");
    
	// Validate server certificate and set it in the options. 
    options.setAndValidateCertificate(certificate);
  }
  
  protected ResourceBundle getResourceBundle()
  {
    return rb;
  }

  private static TrustManager[] TRUST_ALL_CERTS =
    new TrustManager[] 
    {
         new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
         }
    };
}
