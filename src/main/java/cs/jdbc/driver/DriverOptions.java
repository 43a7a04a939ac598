/*
 * Holds every JDBC connection option, trace switch and Kerberos setting for the driver, and turns
 * them into the login request. Options arrive through setProperty or the typed setters. Integer
 * options keep -1 until set, and their getters replace -1 with a default. encode writes each set
 * option as a name/value row on a WireEncoder. For protocol 2.0 and later with credential login,
 * setAndValidateCertificate must run before encode, because it stores the certificate and session
 * key that encode uses to protect the password.
 */
package cs.jdbc.driver;

import base64.org.apache.commons.codec.binary.Base64;

import cs.jdbc.driver.protocol.Encryption;
import cs.jdbc.driver.protocol.TEAV;
import cs.jdbc.driver.protocol.UnexpectedException;
import cs.jdbc.driver.protocol.WireEncoder;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 *
 * This class contains the logic for generating all of the JDBC driver options
 * and tracing.
 *
 */
public class DriverOptions {

	/**
	 * This is for encoding the password
	 */
	private static byte[] STR = {'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C','E','H','O','L','D','E','R', '0'};
	/**
	 * The default port
	 */
	private static final int DEFAULT_PORT = 9401;
	/**
	 * The default number of rows to fetch
	 */
	public static final int DEFAULT_FETCH_ROWS = 500;
	/**
	 * The default number of bytes to fetch
	 */
	public static final int DEFAULT_FETCH_BYTES = 128*1024;
	/**
	 * The default request timeout
	 */
	private static final int DEFAULT_REQUEST_TIMEOUT = 0;
	/**
	 * The default connect timeout
	 */
	final static int DEFAULT_CONNECT_TIMEOUT = 30;
	/**
	 * The default session timeout
	 */
	private static final int DEFAULT_SESSION_TIMEOUT = 0;
	/**
	 * The default ping interval
	 */
	private static final int DEFAULT_PING_INTERVAL = 0;
	/**
	 * The default ping timeout window
	 */
	private static final int DEFAULT_PING_TIMEOUT_WINDOW = 0;
	/**
	 * The default trace level
	 */
	private static final String DEFAULT_TRACE_LEVEL = "off";

	/**
	 * The default convert to local timezone
	 */
	private static final String DEFAULT_CONVERT_TO_LOCAL_TIMEZONE = "false";

	/**
	 * Value of the authenticationMethod property for username/password authentication
	 */
	public static final String AUTHMETHOD_CREDENTIAL = "credential";

	/**
	 * Value of the authenticationMethod property for kerberos authentication
	 */
	public static final String AUTHMETHOD_KERBEROS = "kerberos";

	/**
	 * These string flags get no parsing. encode sends them exactly as stored, through their
	 * getters, so they go out even when never set.
	 */
	private String requestNanosecond = "true";
	private String enableDecimal = "true";
	private String stripTrailingZeros = "false";
	private String enableDecimalLong = "true";
	private String enableCISTimestamp = "false";
	/**
	 * Set from text by Boolean.parseBoolean, so only a case-insensitive "true" enables it. For
	 * example, "TRUE" gives true and "yes" gives false. encode does not send it.
	 */
	private boolean enableFastExec = false;
	private boolean nometadata;

	public boolean isFastExec() {
		return enableFastExec;
	}

	public void setFastExec(String enableFastExec) {
		// The value must be non-null because it is trimmed before parsing.
		this.enableFastExec = Boolean.parseBoolean(enableFastExec.trim());
	}

	public boolean isNoMetadata() {
		return nometadata;
	}

	public void setNoMetadata(String s) {
		this.nometadata = Boolean.parseBoolean(s.trim());
	}

	/**
	 * Fields left null here are skipped by encode, so the login request carries only the options
	 * that were actually given.
	 */
	private String url;
	private String host;
	private int port;
	private String user;
	private String password;
	/**
	 * Filled by setAndValidateCertificate. Then rsaEncrypt wraps it with the certificate, and
	 * encrypt uses it as the symmetric key for the password.
	 */
	private byte[] sessionKey;
	private String domain;
	private String catalog;
	private String dataSource;
	private String traceLevel;
	private String traceFile;
	private String traceFolder;
	private String tracePerf;
	private String testMode;
	private int fetchRows;
	private int fetchBytes;
	private int requestTimeout;
	private int connectTimeout;
	private int sessionTimeout;
	private String locale;
	private String paramMode;
	private String sessionToken;
	private String unsupportedMode;
	private String commitFailure;
	private String compensate;
	private String commitInterrupt;
	private String registerOutputCursors;
	private String encrypt;
	private String validateRemoteCert;
	private String caseSensitive;
	private String ignoreTrailingSpaces;
	private String enableFailover;
	private String enableReconnectOnError;
	private String validateRemoteHostname;
	/**
	 * pingInterval and pingTimeoutWindow use the same -1 marker as the other integer options.
	 */
	private int pingInterval;
	private int pingTimeoutWindow;
	private String user_tokens;
	private String convertToLocalTimezone;
	private String certificate;
	/**
	 * Compared as a string in encode. With the default "2.0", the password goes encrypted, so a
	 * certificate must be set first unless Kerberos is used.
	 */
	private String serverProtocolVersion = "2.0";
	private int workThreadIdleTimeout;

	/**
	 * encode compares this field with AUTHMETHOD_KERBEROS ignoring case, so "Kerberos" also turns
	 * off sending the password.
	 */
	private String authenticationMethod = AUTHMETHOD_CREDENTIAL;
	/**
	 * Holds the kerberos.* entries from setProperty, already stripped of their prefix.
	 * getKerberosProperties lays them over its defaults.
	 */
	private Properties kerberosProps = new Properties();

	/**
	 * Initializes the default options.
	 */
	public DriverOptions() {
		init();
	}

	/**
	 * Creates the options from the given properties
	 * @param info The properties
	 *
	 * @exception SQLException If an option is invalid
	 */
	public DriverOptions(Properties info)
		throws SQLException {

		// Runs before the loop so any property given overrides the -1 markers and the JVM-locale
		// default.
		init();

		// Walks only the entries stored directly in info. Values from a Properties defaults table
		// are not visited.
		Iterator iter = info.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			// Keys and values are cast to String, and each pair goes through the same dispatch as
			// a direct setProperty call.
			setProperty((String) entry.getKey(), (String) entry.getValue());
		}
	}

	private void init(){
			// -1 marks an option as not set
			port = -1;
			fetchRows = -1;
			fetchBytes = -1;
			requestTimeout = -1;
			connectTimeout = -1;
			sessionTimeout = -1;
			pingInterval = -1;
			pingTimeoutWindow = -1;

			// Default Locale
			locale = Locale.getDefault().toString().replace('_', '-');
			// Default WorkerThread idle timeout
			workThreadIdleTimeout = -1;

	}

	/**
	 * Writes one row per option that is set. Nulls and -1 integers are dropped by the two helper
	 * overloads, and unset integers are not replaced by their defaults. Options such as
	 * unsupportedMode, validateRemoteHostname, workThreadIdleTimeout, fast-exec and no-metadata
	 * are not sent.
	 */
	protected void encode(WireEncoder e) throws IOException {
		encode(e, "clientType", "JDBC");
		encode(e, "url", url);
		encode(e, "host", host);
		encode(e, "port", port);
		encode(e, "user", user);

		//the password is encrypted on the client before it is sent
		if("2.0".compareTo(serverProtocolVersion) <= 0 && !AUTHMETHOD_KERBEROS.equalsIgnoreCase(
				getAuthenticationMethod())) {
			// The session key must be written before the password, because the password was
			// encrypted with that key.
			encode(e, "sessionKey", rsaEncrypt(sessionKey));
			encode(e, "password", encrypt(password));
		} else if(!AUTHMETHOD_KERBEROS.equalsIgnoreCase(getAuthenticationMethod())) {
			// Older protocol path: the password is encoded with encodePassword using the fixed
			// TEAV key rather than a session key.
			encode(e, "password", encodePassword(password));
		}
		encode(e, "domain", domain);
		encode(e, "catalog", catalog);
		encode(e, "dataSource", dataSource);
		encode(e, "traceLevel", traceLevel);
		encode(e, "traceFile", traceFile);
		encode(e, "traceFolder", traceFolder);
		encode(e, "tracePerf", tracePerf);
		encode(e, "testMode", testMode);
		encode(e, "fetchRows", fetchRows);
		encode(e, "fetchBytes", fetchBytes);
		encode(e, "requestTimeout", requestTimeout);
		encode(e, "connectTimeout", connectTimeout);
		encode(e, "sessionTimeout", sessionTimeout);
		encode(e, "locale", locale);
		encode(e, "paramMode", paramMode);
		encode(e, "sessionToken", sessionToken);
		encode(e, "commitFailure", commitFailure);
		encode(e, "compensate", compensate);
		encode(e, "commitInterrupt", commitInterrupt);
		encode(e, "registerOutputCursors", registerOutputCursors);
		encode(e, "encrypt", encrypt);
		encode(e, "validateRemoteCert", validateRemoteCert);
		encode(e, "caseSensitive", caseSensitive);
		encode(e, "ignoreTrailingSpaces", ignoreTrailingSpaces);
		encode(e, "enableFailover", enableFailover);
		encode(e, "enableReconnectOnError", enableReconnectOnError);
		encode(e, "pingInterval", pingInterval);
		encode(e, "pingTimeoutWindow", pingTimeoutWindow);
		encode(e, "convertToLocalTimezone", convertToLocalTimezone);
		encode(e, "user_tokens", user_tokens);
		encode(e, "requestNanosecond", getRequestNanosecond());
		encode(e, "enableDecimal", getEnableDecimal());
		encode(e, "enableDecimalLong", getEnableDecimalLong());
		encode(e, "enableCISTimestamp", getEnableCISTimestamp());
		// Always sent with the value "true", regardless of any setting.
		encode(e, "passThru1", "true");
		encode(e, "stripTrailingZeros", stripTrailingZeros);
	}

	/**
	 * A null value writes nothing, not even the row marker, so the reader sees no entry for that
	 * name.
	 */
	protected static void encode(WireEncoder e, String name, String value) throws IOException {
		if (value != null) {
			e.writeRow();
			e.writeString(name);
			e.writeString(value);
		}
	}

	/**
	 * -1 is the not-set marker. Any other number, including other negatives, is written as its
	 * decimal text.
	 */
	protected static void encode(WireEncoder e, String name, int value) throws IOException {
		if (value != -1) {
			e.writeRow();
			e.writeString(name);
			e.writeString(Integer.toString(value));
		}
	}

	/**
	 * Sets the specified JDBC property.
	 *
	 * @param key The property name
	 * @param value The property value
	 *
	 * @exception SQLException If the property is invalid
	 */
	public void setProperty(String key, String value)
		throws SQLException {

		// Keys are matched exactly and case-sensitively, except enableFastExec and nometadata,
		// which ignore case. Keys that match nothing are silently ignored. Numeric options use
		// Integer.parseInt, so non-numeric text throws NumberFormatException rather than
		// SQLException.
		if (key.equals("url")) {
			setURL(value);
		}
		else if (key.equals("host")) {
			setHost(value);
		}
		else if (key.equals("port")) {
			setPort(Integer.parseInt(value));
		}
		else if (key.equals("user")) {
			setUser(value);
		}
		else if (key.equals("password")) {
			setPassword(value);
		}
		else if (key.equals("domain")) {
			setDomain(value);
		}
		else if (key.equals("catalog")) {
			setCatalog(value);
		}
		else if (key.equals("dataSource")) {
			setDataSource(value);
		}
		else if (key.equals("traceLevel")) {
			setTraceLevel(value);
		}
		else if (key.equals("traceFile")) {
			setTraceFile(value);
		}
		else if (key.equals("traceFolder")) {
			setTraceFolder(value);
		}
		else if (key.equals("tracePerf")) {
			setTracePerf(value);
		}
		else if (key.equals("testMode")) {
			setTestMode(value);
		}
		else if (key.equals("fetchRows")) {
			setFetchRows(Integer.parseInt(value));
		}
		else if (key.equals("fetchBytes")) {
			setFetchBytes(Integer.parseInt(value));
		}
		else if (key.equals("requestTimeout")) {
			setRequestTimeout(Integer.parseInt(value));
		}
		else if (key.equals("connectTimeout")) {
			setConnectTimeout(Integer.parseInt(value));
		}
		else if (key.equals("sessionTimeout")) {
			setSessionTimeout(Integer.parseInt(value));
		}
		else if (key.equals("locale")) {
			setLocale(value);
		}
		else if (key.equals("paramMode")) {
			setParamMode(value);
		}
		else if (key.equals("unsupportedMode")) {
			setUnsupportedMode(value);
		}
		else if (key.equals("commitFailure")) {
			setCommitFailure(value);
		}
		else if (key.equals("compensate")) {
			setCompensate(value);
		}
		else if (key.equals("commitInterrupt")) {
			setCommitInterrupt(value);
		}
		else if (key.equals("registerOutputCursors")) {
			setRegisterOutputCursors(value);
		}
		else if (key.equals("encrypt")) {
			setEncrypt(value);
		}
		else if (key.equals("validateRemoteCert")) {
			setValidateRemoteCert(value);
		}
		else if (key.equals("validateRemoteHostname")) {
			setValidateRemoteHostname(value);
		}
		else if (key.equals("caseSensitive")) {
			setCaseSensitive(value);
		}
		else if (key.equals("ignoreTrailingSpaces")) {
			setIgnoreTrailingSpaces(value);
		}
		else if (key.equals("enableFailover")) {
			setEnableFailover(value);
		}
		else if (key.equals("enableReconnectOnError")) {
			setEnableReconnectOnError(value);
		}
		else if (key.equals("pingInterval")) {
			setPingInterval(Integer.parseInt(value));
		}
		else if (key.equals("pingTimeoutWindow")) {
			setPingTimeoutWindow(Integer.parseInt(value));
		}
		else if (key.startsWith("javax.jdo")){
			//javax.jdo properties are ignored
		}
		else if (key.equals("convertToLocalTimezone")){
			setConvertToLocalTimezone(value);
		}
		else if (key.equals("user_tokens")) {
			setUser_tokens(value);
		} else if (key.equals("enableDecimal")) {
			setEnableDecimal(value);
		} else if (key.equals("stripTrailingZeros")) {
			// This setter has no "set" prefix, but it is the only writer of stripTrailingZeros in
			// this file.
			stripTrailingZeros(value);
		} else if (key.equals("enableDecimalLong")) {
			setEnableDecimalLong(value);
		} else if (key.equals("enableCISTimestamp")) {
			setEnableCISTimestamp(value);
		} else if (key.equalsIgnoreCase("enableFastExec")) {
			setFastExec(value);
		} else if (key.equals("authenticationMethod")) {
			setAuthenticationMethod(value);
		} else if (key.equalsIgnoreCase("nometadata")) {
			setNoMetadata(value);
		} else if (key.startsWith("kerberos.")) {
			//any other parameter passed in as kerberos.xyz will be assumed to be a kerberos property 
			if(value.length() > 0)
				kerberosProps.put(key.substring(9), value);
		} else if (key.equals("workThreadIdleTimeout")) {
			setWorkThreadIdleTimeout(Integer.parseInt(value));
		}
	}

	public String getURL() {
		return(url);
	}

	public void setURL(String url) {
		this.url = url;
	}

	public String getHost() {
		return(host);
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		// An unset port reads as 9401. getKerberosProperties builds its principal from this
		// getter, not from the raw field.
		return(port == -1 ? DEFAULT_PORT : port);
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUser() {
		return(user);
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public static String encodePassword(String password){
		// The password is converted to UTF-8 bytes, encrypted by TEAV with the static STR key, and
		// returned as hex text from binToHex. The same input always gives the same output.
		TEAV teav = new TEAV(STR);

		byte[] bytesToEncode;
		try {
			bytesToEncode = password.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			// UTF8 is a charset every Java platform must support, so this path is not expected to
			// run.
			throw new cs.jdbc.driver.protocol.UnexpectedException(e);
		}

		int[] enc = teav.encode(bytesToEncode, bytesToEncode.length);

		return teav.binToHex(enc);
	}

	/**
	 * Decodes the Base64 certificate and logs it when tracing is on. It checks the host name and
	 * the certificate only when the matching option is "true", ignoring case. Only after all
	 * checks pass does it store the certificate and create a fresh session key. If any step fails,
	 * the error is wrapped in UnexpectedException and the earlier certificate and key stay as they
	 * were.
	 */
	public void setAndValidateCertificate(String cert) {
		try{
			byte[] certBytes = Base64.decodeBase64(cert);
			if(this.isInfoEnabled())
				info(Encryption.getCertificate(certBytes).toString());
			if("true".equalsIgnoreCase(this.getValidateRemoteHostname()))
				Encryption.validateHostname(this.getHost(), certBytes);
			if("true".equalsIgnoreCase(this.getValidateRemoteCert()))
				Encryption.validateCertificate(certBytes);
			certificate = cert;
			sessionKey = Encryption.generateSecurityKey();
		} catch(Exception e) {
			throw new cs.jdbc.driver.protocol.UnexpectedException(e);
		}
	}

	/**
	 * Uses the stored certificate, so setAndValidateCertificate must have run first. The key bytes
	 * are encrypted with Encryption.asymmEncrypt against that certificate, and the result is
	 * returned as Base64 text.
	 */
	public String rsaEncrypt(byte[] sessionKey) {
		String encodedPass;
		try{
			byte[] certBytes = Base64.decodeBase64(certificate);

			byte[] encodedPassBytes = Encryption.asymmEncrypt(sessionKey, certBytes);

			encodedPass = Base64.encodeBase64String(encodedPassBytes);
		} catch(Exception e) {
			throw new cs.jdbc.driver.protocol.UnexpectedException(e);
		}

		return encodedPass;
	}

	/**
	 * The password's UTF-8 bytes are encrypted with the session key from
	 * setAndValidateCertificate, and the result is returned as Base64. Any failure, including a
	 * missing key or password, comes out as UnexpectedException.
	 */
	public String encrypt(String password) {
		String encryptedPass;
		try {
			byte[] encodedPassBytes = Encryption.symmEncrypt(password.getBytes("UTF-8"), sessionKey);

			encryptedPass = Base64.encodeBase64String(encodedPassBytes);
		} catch(Exception e) {
			throw new cs.jdbc.driver.protocol.UnexpectedException(e);
		}

		return encryptedPass;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getCatalog() {
		return(catalog);
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getDataSource() {
		return(dataSource);
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getTraceLevel() {
		// When no level has been set, this reads as "off", which disables both info and debug
		// output.
		return(traceLevel == null ? DEFAULT_TRACE_LEVEL : traceLevel);
	}

	public void setTraceLevel(String traceLevel) {
		this.traceLevel = traceLevel;
	}

	public String getTraceFile() {
		return traceFile;
	}

	public void setTraceFile(String fileName){
		this.traceFile = fileName;
	}

	public String getTraceFolder() {
		return traceFolder;
	}

	public void setTraceFolder(String folderName) {
		this.traceFolder = folderName;
	}

	public boolean isInfoEnabled() {
		// The comparison is case-sensitive, so any level other than exactly "off" enables info,
		// including "OFF".
		return(!getTraceLevel().equals("off"));
	}

	/**
	 * Passes the raw field, not the defaulted level. This is still non-null here, because a null
	 * level reads as "off" and stops the call first.
	 */
	public void info(String message) {
		if (isInfoEnabled())
			ClientLogger.print(message, this.traceLevel,this.traceFile, this.traceFolder);
	}

	public boolean isDebugEnabled() {
		// Only the exact levels "debug" and "all" enable debug output. It goes to standard output,
		// not to the trace file.
		return(getTraceLevel().equals("debug") || getTraceLevel().equals("all"));
	}

	public void debug(String message) {
		if (isDebugEnabled())
			System.out.println(message);
	}

	public String getTracePerf() {
		return(tracePerf);
	}

	public void setTracePerf(String tracePerf) {
		this.tracePerf = tracePerf;
	}

	public String getTestMode() {
		return(testMode);
	}

	public void setTestMode(String testMode) {
		this.testMode = testMode;
	}

	public int getFetchRows() {
		return(fetchRows == -1 ? DEFAULT_FETCH_ROWS : fetchRows);
	}

	public void setFetchRows(int fetchRows) {
		// Unlike the timeout setters, any negative input is stored as the default. For example,
		// setFetchRows(-5) stores 500 and encode then sends "500".
		this.fetchRows = fetchRows < 0 ? DEFAULT_FETCH_ROWS : fetchRows;
	}

	public int getFetchBytes() {
		return(fetchBytes == -1 ? DEFAULT_FETCH_BYTES : fetchBytes);
	}

	public void setFetchBytes(int fetchBytes) {
		this.fetchBytes = fetchBytes < 0 ? DEFAULT_FETCH_BYTES : fetchBytes;
	}

	public int getRequestTimeout() {
		return(requestTimeout == -1 ? DEFAULT_REQUEST_TIMEOUT : requestTimeout);
	}

	public void setRequestTimeout(int requestTimeout) {
		// The value is stored as given. -1 means not set, so encode skips it, while -5 is stored
		// and sent as "-5".
		this.requestTimeout = requestTimeout;
	}

	public int getConnectTimeout() {
		return(connectTimeout == -1 ? DEFAULT_CONNECT_TIMEOUT : connectTimeout);
	}

	public void setConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	public int getSessionTimeout() {
		return(sessionTimeout == -1 ? DEFAULT_SESSION_TIMEOUT : sessionTimeout);
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public String getLocale() {
		return(locale);
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public String getParamMode() {
		return(paramMode);
	}

	public void setParamMode(String paramMode) {
		this.paramMode = paramMode;
	}

	public String getSessionToken() {
		return(sessionToken);
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getUnsupportedMode() {
		return(unsupportedMode);
	}

	public void setUnsupportedMode(String unsupportedMode) {
		this.unsupportedMode = unsupportedMode;
	}

	public String getCommitFailure() {
		return(commitFailure);
	}

	public void setCommitFailure(String commitFailure) {
		this.commitFailure = commitFailure;
	}

	public String getCompensate() {
		return(compensate);
	}

	public void setCompensate(String compensate) {
		this.compensate = compensate;
	}

	public String getCommitInterrupt() {
		return(commitInterrupt);
	}

	public void setCommitInterrupt(String commitInterrupt) {
		this.commitInterrupt = commitInterrupt;
	}

	public String getRegisterOutputCursors() {
		return(registerOutputCursors);
	}

	public void setRegisterOutputCursors(String registerOutputCursors) {
		this.registerOutputCursors = registerOutputCursors;
	}

	public String getEncrypt() {
		return(encrypt);
	}

	public void setEncrypt(String encrypt) {
		this.encrypt = encrypt;
	}

	public String getValidateRemoteCert() {
		return(validateRemoteCert);
	}

	public void setValidateRemoteCert(String validateRemoteCert) {
		this.validateRemoteCert = validateRemoteCert;
	}

	public String getValidateRemoteHostname() {
		return(validateRemoteHostname);
	}

	public void setValidateRemoteHostname(String validateRemoteHostname) {
		this.validateRemoteHostname = validateRemoteHostname;
	}

	public String getCaseSensitive() {
		return(caseSensitive);
	}

	public void setCaseSensitive(String caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

	public String getIgnoreTrailingSpaces() {
		return(ignoreTrailingSpaces);
	}

	public void setIgnoreTrailingSpaces(String ignoreTrailingSpaces) {
		this.ignoreTrailingSpaces = ignoreTrailingSpaces;
	}

	public String getEnableFailover() {
		return(enableFailover);
	}

	public void setEnableFailover(String enableFailover) {
		this.enableFailover = enableFailover;
	}

	public String getEnableReconnectOnError() {
		return(enableReconnectOnError);
	}

	public void setEnableReconnectOnError(String enableReconnectOnError) {
		this.enableReconnectOnError = enableReconnectOnError;
	}

	public int getPingInterval() {
		return(pingInterval == -1 ? DEFAULT_PING_INTERVAL : pingInterval);
	}

	public void setPingInterval(int pingInterval) {
		this.pingInterval = pingInterval;
	}

	public int getPingTimeoutWindow() {
		return(pingTimeoutWindow == -1 ? DEFAULT_PING_TIMEOUT_WINDOW : pingTimeoutWindow);
	}

	public void setPingTimeoutWindow(int pingTimeoutWindow) {
		this.pingTimeoutWindow = pingTimeoutWindow;
	}

	public String getConvertToLocalTimezone() {
		// This getter falls back to "false" when the option is unset, but encode sends the raw
		// field, which stays null in that case.
		return(convertToLocalTimezone == null ? DEFAULT_CONVERT_TO_LOCAL_TIMEZONE : convertToLocalTimezone);
	}

	public void setConvertToLocalTimezone(String convertToLocalTimezone) {
		this.convertToLocalTimezone = convertToLocalTimezone;
	}

	public void setUser_tokens (String user_tokens)  {
		this.user_tokens = user_tokens;
	}

	public String getUser_tokens() {
		return user_tokens;
	}

	public void setServerProtocolVersion(String serverProtocolVersion) {
		this.serverProtocolVersion = serverProtocolVersion;
	}

	public String getServerProtocolVersion() {
		return serverProtocolVersion;
	}

	public String getRequestNanosecond() {
		// The field starts as "true", so "false" is returned only if the field becomes null.
		if (requestNanosecond == null) {
			return "false";
		} else {
			return requestNanosecond;
		}
	}

	public void setEnableDecimal(String enableDecimal1) {
		enableDecimal = enableDecimal1;
	}

	public void stripTrailingZeros(String s) {
		stripTrailingZeros = s;
	}

	public String getEnableDecimal() {
		return enableDecimal;
	}

	public void setEnableDecimalLong(String enableDecimalLong1) {
		enableDecimalLong = enableDecimalLong1;
	}

	public String getEnableDecimalLong() {
		return enableDecimalLong;
	}

	public void setEnableCISTimestamp(String enableCISTimestamp) {
		this.enableCISTimestamp = enableCISTimestamp;
	}
	public String getEnableCISTimestamp() {
		return enableCISTimestamp;
	}

	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

	public void setWorkThreadIdleTimeout(int workerIdleTimeout){
		this.workThreadIdleTimeout = workerIdleTimeout;
	}

	public int getWorkThreadIdleTimeout(){
		// Not mapped to a default: an unset value reads as -1.
		return workThreadIdleTimeout;
	}

	public Properties getKerberosProperties() {
		// These are the defaults; any kerberos.* entry with the same name overrides them through
		// putAll below.
		Properties p = new Properties();
		p.setProperty("doNotPrompt", "true"); //do not prompt for a password
		p.setProperty("debug", "false"); //valid values are "true","false","krb5" and "gss" 
		p.setProperty("useKeyTab", "false"); //do not use keytab to authenticate, use tickets instead
		p.setProperty("renewTGT", "true"); //when false, the TGT will not automatically renew
		p.setProperty("useTicketCache", "true"); //get tickets from ticket cache, which renewal of renewTGT depends on
		//the default service principal
		String h = null;
		try {
			// For example, if host resolves to a canonical name h and no port is set, the
			// principal becomes "HTTP@h:9401". If the lookup fails, the host string is used
			// exactly as given.
			h = InetAddress.getByName(host).getCanonicalHostName();
		} catch( Exception e ) {
			h = host;
		}
		p.setProperty("spn", "HTTP@" + h + ":" + getPort());
		//override defaults with user specified values
		p.putAll(kerberosProps);
		
		// Reads the merged value, so only kerberos.debug=true turns on the JVM-wide Kerberos debug
		// property. Once set, it is not cleared by later calls.
		if("true".equals(p.get("debug"))) {
            System.setProperty("sun.security.krb5.debug", (String)p.get("debug"));
        }

		return p;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(super.toString());

		buf.append("\n  url ");
		// The first replacement masks what follows the first path segment after the driver's URL
		// prefix, up to "@" or "?". The second masks every password query value. For example,
		// "?user=a&password=s&x=1" becomes "?user=a&password=****&x=1".
		buf.append(url == null ? null : url.replaceFirst("^(jdbc:telrator:dbapi/[^/@?]*/)[^@?]*", "$1****")
			.replaceAll("([?&]password=)[^&]*", "$1****"));

		buf.append("\n  host ");
		buf.append(host);

		buf.append("\n  port ");
		// Raw fields are printed, so unset integer options show as -1 rather than their defaults.
		buf.append(port);

		buf.append("\n  user ");
		buf.append(user);

		buf.append("\n  password ");
		// Only whether a password is present is shown, never its text.
		buf.append(password == null ? null : "****");

		buf.append("\n  domain ");
		buf.append(domain);

		buf.append("\n  catalog ");
		buf.append(catalog);

		buf.append("\n  dataSource ");
		buf.append(dataSource);

		buf.append("\n  traceLevel ");
		buf.append(traceLevel);

		buf.append("\n  traceFile ");
		buf.append(traceFile);

		buf.append("\n  traceFolder ");
		buf.append(traceFolder);

		buf.append("\n  tracePerf ");
		buf.append(tracePerf);

		buf.append("\n  testMode ");
		buf.append(testMode);

		buf.append("\n  fetchRows ");
		buf.append(fetchRows);

		buf.append("\n  fetchBytes ");
		buf.append(fetchBytes);

		buf.append("\n  requestTimeout ");
		buf.append(requestTimeout);

		buf.append("\n  connectTimeout ");
		buf.append(connectTimeout);

		buf.append("\n  sessionTimeout ");
		buf.append(sessionTimeout);

		buf.append("\n  locale ");
		buf.append(locale);

		buf.append("\n  paramMode ");
		buf.append(paramMode);

		buf.append("\n  sessionToken ");
		buf.append(sessionToken);

		buf.append("\n  unsupportedMode ");
		buf.append(unsupportedMode);

		buf.append("\n  commitFailure ");
		buf.append(commitFailure);

		buf.append("\n  compensate ");
		buf.append(compensate);

		buf.append("\n  commitInterrupt ");
		buf.append(commitInterrupt);

		buf.append("\n  registerOutputCursors ");
		buf.append(registerOutputCursors);

		buf.append("\n  encrypt ");
		buf.append(encrypt);

		buf.append("\n  validateRemoteCert ");
		buf.append(validateRemoteCert);

		buf.append("\n  validateRemoteHostname ");
		buf.append(validateRemoteHostname);

		buf.append("\n  caseSensitive ");
		buf.append(caseSensitive);

		buf.append("\n  ignoreTrailingSpaces ");
		buf.append(ignoreTrailingSpaces);

		buf.append("\n  enableFailover ");
		buf.append(enableFailover);

		buf.append("\n  enableReconnectOnError ");
		buf.append(enableReconnectOnError);

		buf.append("\n  pingInterval ");
		buf.append(pingInterval);

		buf.append("\n  pingTimeoutWindow ");
		buf.append(pingTimeoutWindow);

		buf.append("\n  convertToLocalTimezone ");
		buf.append(convertToLocalTimezone);

		buf.append("\n  enableCISTimestamp ");
		buf.append(enableCISTimestamp);

		buf.append("\n  user_tokens ");
		buf.append(user_tokens);

		buf.append("\n  workThreadIdleTimeout ");
		buf.append(workThreadIdleTimeout);

		return buf.toString();
	}

	/**
	 * Loaded when the class is first initialized. If the bundle cannot be found, class
	 * initialization fails with MissingResourceException.
	 */
	private static final ResourceBundle rb = ResourceBundle.getBundle("cs.jdbc.driver.resources.JdbcMessages");

	/**
	 * Formats a message from the resource bundle.
	 *
	 * @param name The message name
	 * @param arg1 The first message argument
	 * @param arg2 The second message argument
	 *
	 * @return The formatted message
	 */
	private static String msg(String name, String arg1, String arg2) {
		// Looks up the pattern by name and fills placeholders {0} and {1} with the two arguments,
		// using MessageFormat.
		return(MessageFormat.format(rb.getString(name), arg1, arg2));
	}
}
