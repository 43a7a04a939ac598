/*
 * Registers itself with DriverManager on class load and turns JDBC URLs carrying the
 * jdbc:telrator:dbapi prefix into connection settings. connect and getPropertyInfo first build
 * DriverOptions from the caller's properties, then let parseURL overlay what the URL carries;
 * connect then applies any session token set on this instance and opens a CompositeConnection.
 * parseURL is a token-driven state machine: the part up to the first '?' yields credentials, host
 * and port, the part after it yields key=value properties and bare keys for domain and data
 * source. Malformed input is reported as SQLException with text from the JdbcMessages resource
 * bundle.
 */
package cs.jdbc.driver;

import cs.jdbc.driver.protocol.UnexpectedException;
import cs.jdbc.driver.resources.JdbcMessageKeys;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

public class CompositeDriver implements Driver, JdbcMessageKeys {

    /**
     * Applies to connections made through this instance only; when non-null it is set after
     * parsing, and sessionToken properties in the URL are skipped.
     */
    private String sessionToken;

    static {
        // Runs once when the class loads, so loading it is enough for DriverManager to offer this
        // driver; a registration failure is only printed.
        try {
            DriverManager.registerDriver(new CompositeDriver());
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * Returns null, as JDBC expects for another driver's URL, only when the prefix is missing; any
     * other malformed URL throws from parseURL, and acceptsURL is not consulted.
     */
    public Connection connect(String url, Properties info) throws SQLException {
        DriverOptions options = new DriverOptions(info);

        if (!parseURL(url, options))
            return null;

        if (options.isDebugEnabled())
            options.debug("Driver.connect(" + url + ", " + info + ")");

        if (sessionToken != null)
            options.setSessionToken(sessionToken);

        return new CompositeConnection(options);
    }

    /**
     * Requires the prefix, an '@', a '?' and after it either an '&' or a second '?';
     * jdbc:telrator:dbapi@h:9401?dom?ds matches the second pattern. connect uses its own parser,
     * so the two checks can disagree.
     */
    public boolean acceptsURL(String url) throws SQLException {
        return Pattern.matches("jdbc\\:telrator\\:dbapi.*\\@.+\\?.+\\&.+", url) ||
                        Pattern.matches("jdbc\\:telrator\\:dbapi.*\\@.+\\?.+\\?.+", url);
    }

    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
        DriverOptions options = new DriverOptions(info);

        if (options.isDebugEnabled())
            options.debug("Driver.getPropertyInfo(" + url + ", " + info + ")");

        // The result is ignored: a URL without the prefix leaves the options from info as they
        // are, but one with the prefix and a bad shape still throws.
        parseURL(url, options);

        // Six entries, all marked required; the port is shown as a decimal string and each
        // description is looked up by its bundle key.
        DriverPropertyInfo[] dpi = new DriverPropertyInfo[6];

        int i = 0;
        dpi[i++] = driverProp("user", options.getUser(), true, msg("1902003"));
        dpi[i++] = driverProp("password", options.getPassword(), true, msg("1902004"));
        dpi[i++] = driverProp("host", options.getHost(), true, msg("1902005"));
        dpi[i++] = driverProp("port", Integer.toString(options.getPort()), true, msg("1902006"));
        dpi[i++] = driverProp("domain", options.getDomain(), true, msg("1902007"));
        dpi[i++] = driverProp("dataSource", options.getDataSource(), true, msg("1902008"));

        return dpi;
    }

    private DriverPropertyInfo driverProp(String name, String value, boolean required, String description) {
        DriverPropertyInfo dpi = new DriverPropertyInfo(name, value);
        dpi.required = required;
        dpi.description = description;
        return dpi;
    }

    public int getMajorVersion() {
        return 6;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    /**
     * Always throws, with the method signature filled into the bundle message.
     */
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
        throw new java.sql.SQLFeatureNotSupportedException(msg("1947005", "Logger getParentLogger()"));
    }

    /**
     * Returns false only when the prefix is missing, throws SQLException for malformed URLs, and
     * on success writes the parsed parts into options. For
     * jdbc:telrator:dbapi/usr/pwd@h:9401?k=v&dom, '/' leads to credentials, usr becomes the user,
     * '/' and pwd the password, '@' moves to the address, h is the host, ':' and 9401 the port,
     * '?' starts the properties, k=v goes to setProperty and the trailing bare dom becomes the
     * domain.
     */
    static boolean parseURL(String url, DriverOptions options) throws SQLException {
        final int READ_SLASH_OR_AT = 1;
        final int READ_CREDENTIALS = 2;
        final int READ_ADDR = 3;
        final int READ_COLON_OR_QUESTION = 4;
        final int READ_QUESTION = 5;
        final int READ_AMPERSAND = 6;
        final int READ_PROP_KEY = 7;
        final int READ_EQUALS = 8;
        final int READ_PROP_VALUE = 9;
        // Counts characters consumed, prefix included, in the url after any user_tokens section is
        // removed; after a one-character token, minus one gives that token's index.
        int urlPosition = 0;

        // The url is parsed as given; each part is decoded once it is split off.
        String prefix = "jdbc:telrator:dbapi";

        if (!url.startsWith(prefix))
            return false;

        // take the user_tokens value out of the url before parsing
        String user_tokens = null;
        // Cuts the parenthesized user_tokens value out before tokenizing:
        // ...?dom&user_tokens=(a,b)&k=v keeps (a,b) with its parentheses and leaves ...?dom&k=v,
        // since the cut starts one character before the name, here the '&'.
        int tokenIndex = url.indexOf("user_tokens");
        if (tokenIndex >= 0) {
            int leftIndex = url.indexOf("(", tokenIndex);

            // basic url sanity check
            if (leftIndex > tokenIndex) {
                int rightIndex = url.indexOf(")", leftIndex);
                if (rightIndex > leftIndex) {
                    user_tokens = url.substring(leftIndex, rightIndex + 1);

                    // now re-encode the decoded user token value
                    try {
                        // Decoding first keeps an already encoded value from being encoded twice;
                        // (a,b) is passed on as %28a%2Cb%29.
                        user_tokens = URLEncoder.encode(URLDecoder.decode(user_tokens, "UTF-8"), "UTF-8"); 
                    } catch (UnsupportedEncodingException ex) {
                        throw new UnexpectedException(ex);
                    }

                    // now drop it from the url so we don't break the other parsing code
                    url = (url.substring(0, tokenIndex - 1)) + (url.substring(rightIndex + 1, url.length()));
                }
            }
        }

        // For jdbc:telrator:dbapi@h:9401?k=v this leaves @h:9401?k=v.
        String subUrl = url.substring(prefix.length());
        urlPosition += prefix.length();

        // A URL with no '?' is rejected here.
        int questionIndex = subUrl.indexOf('?');
        if (questionIndex == -1) {
            throw new SQLException(msg("1902001", url), "", Integer.parseInt("1902001"));
        }

        // st1 covers the text up to and including the first '?', split on : / @ ? with the
        // delimiters kept as tokens; st2 covers the rest, split on = and &. Because splitting
        // comes before decoding, an encoded %2F inside a password stays part of the value.
        StringTokenizer st1 = new StringTokenizer(subUrl.substring(0, questionIndex + 1), ":/@?", true);
        StringTokenizer st2 = new StringTokenizer(subUrl.substring(questionIndex + 1), "=&", true);
        // Right after the prefix only '/' (credentials) or '@' (address) is allowed.
        int state = READ_SLASH_OR_AT;
        String propKey = null;
        String user = null;
        String password = null;
        String host = null;
        int port = -1;

        // this should really be a Properties object of some sort, but... the code uses explicit fields
        String domain = null;
        String dataSource = null;

        while (true) {
            // Accepted end states are READ_QUESTION and READ_AMPERSAND, the latter reached after a
            // property value or a trailing bare key; a URL ending right after '?' is left in
            // READ_PROP_KEY and throws.
            if (!st1.hasMoreTokens() && !st2.hasMoreTokens()) {
                // If domain and data source are both already filled, the state stays READ_EQUALS
                // and the check below throws.
                if (state == READ_EQUALS) {
                    // a trailing key without a value names the domain or the data source
                    if (domain == null) {
                        domain = propKey;
                        state = READ_AMPERSAND;
                    } else if (dataSource == null) {
                        dataSource = propKey; // without "dataSource=" prefix
                        state = READ_AMPERSAND;
                    }
                }
                if (state != READ_QUESTION && state != READ_AMPERSAND)
                    throw new SQLException(msg("1902001", url), "", Integer.parseInt("1902001"));

                // Parsed parts override the same settings taken from info, absent parts leave them
                // alone; the URL stored is the one with user_tokens removed and any stray tail cut
                // off.
                if (user != null)
                    options.setUser(user);
                if (password != null)
                    options.setPassword(password);
                if (url != null)
                    options.setURL(url);
                if (host != null)
                    options.setHost(host);
                if (port != -1)
                    options.setPort(port);
                if (domain != null)
                    options.setDomain(domain);
                if (dataSource != null)
                    options.setDataSource(dataSource);

                if (user_tokens != null)
                    options.setUser_tokens(user_tokens);

                // Both are required, whether set here or already present in options, so the
                // walkthrough above with only a bare dom still needs a data source from info.
                if (options.getDomain() == null || options.getDataSource() == null)
                    throw new SQLException(msg("1902001", url), "", Integer.parseInt("1902001"));

                return true;
            }

            // All st1 tokens are consumed before any st2 token.
            String token = st1.hasMoreTokens() ? st1.nextToken() : st2.nextToken();

            urlPosition += token.length();

            switch (state) {
            case READ_SLASH_OR_AT:
                if (token.equals("/"))
                    state = READ_CREDENTIALS;
                else if (token.equals("@"))
                    state = READ_ADDR;
                else
                    throw new SQLException(msg("1902001", url), "", Integer.parseInt("1902001"));
                break;

            // Credentials are decoded after splitting; the first becomes the user, the second the
            // password, and a third is rejected.
            case READ_CREDENTIALS:
                try {
                    token = URLDecoder.decode(token, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    throw new UnexpectedException(ex);
                }
                if (user == null) {
                    user = token;
                    state = READ_SLASH_OR_AT;
                } else if (password == null) {
                    password = token;
                    state = READ_SLASH_OR_AT;
                } else
                    throw new SQLException(msg("1902001", url), "", Integer.parseInt("1902001"));
                break;

            // The host is taken as is, without decoding; a port that is not an integer, as in
            // h:abc, is reported as a malformed URL.
            case READ_ADDR:
                if (host == null) {
                    host = token;
                    state = READ_COLON_OR_QUESTION;
                } else if (port == -1) {
                    try {
                        port = Integer.parseInt(token);
                        state = READ_QUESTION;
                    } catch (NumberFormatException ex) {
                        throw new SQLException(msg("1902001", url), "", Integer.parseInt("1902001"));
                    }
                } else
                    throw new SQLException(msg("1902001", url), "", Integer.parseInt("1902001"));
                break;

            // A '?' directly after the host skips the port, leaving it at -1 so options keeps its
            // own port.
            case READ_COLON_OR_QUESTION:
                if (token.equals(":"))
                    state = READ_ADDR;
                else if (token.equals("?"))
                    state = READ_PROP_KEY;
                else
                    throw new SQLException(msg("1902001", url), "", Integer.parseInt("1902001"));
                break;

            case READ_QUESTION:
                if (token.equals("?"))
                    state = READ_PROP_KEY;
                else
                    throw new SQLException(msg("1902001", url), "", Integer.parseInt("1902001"));
                break;

            // After a value only '&' is expected. In ...?a=b=c, a=b is stored, the second '=' is
            // reported and the url is cut to end at a=b; later tokens then fail the length check,
            // so only the first stray token is reported.
            case READ_AMPERSAND:
                // Ignore any invalid tokens or non-tokens at the end of the URL
                if (token.equals("&"))
                    state = READ_PROP_KEY;
                else if (urlPosition - 1 <= url.length()) {
                    // assume we are looking at erroneous trailing characters and ignore them
                    System.err.println("Invalid url format '" + url + "', truncating invalid characters '"
                            + url.substring(urlPosition - 1, url.length()) + "' at end of url");
                    url = url.substring(0, (urlPosition - 1));
                }
                break;

            // Keys are decoded like values.
            case READ_PROP_KEY:
                try {
                    propKey = URLDecoder.decode(token, "UTF-8");
                    state = READ_EQUALS;
                } catch (UnsupportedEncodingException ex) {
                    throw new UnexpectedException(ex);
                }
                break;

            // An '&' right after a key, as in k&x=1, throws, so a bare key is accepted only as the
            // last token.
            case READ_EQUALS:
                if (token.equals("="))
                    state = READ_PROP_VALUE;
                else if (token.equals("?")) {
                    // domain and data source may be given as '?'-separated values
                    if (domain == null) {
                        domain = propKey;
                        state = READ_PROP_KEY;
                    } else if (dataSource == null) {
                        dataSource = propKey;
                        state = READ_PROP_KEY;
                    } else
                        throw new SQLException(msg("1902001", url), "", Integer.parseInt("1902001"));
                } else
                    throw new SQLException(msg("1902001", url), "", Integer.parseInt("1902001"));
                break;

            // The decoded value goes to setProperty, whose NumberFormatException is reported as a
            // malformed URL; sessionToken keys are dropped so only the setter supplies a session
            // token.
            case READ_PROP_VALUE:
                String propValue;
                try {
                    propValue = URLDecoder.decode(token, "UTF-8");
                } catch (UnsupportedEncodingException ex) {
                    throw new UnexpectedException(ex);
                }

                if (propValue != null) {
                    // ad hoc, ignore session tokens in URL
                    if (!propKey.equals("sessionToken")) {
                        try {
                            options.setProperty(propKey, propValue);
                        } catch (NumberFormatException ex) {
                            throw new SQLException(msg("1902001", url), "", Integer.parseInt("1902001"));
                        }
                    }
                }
                // Cleared so the next key starts fresh.
                propKey = null;
                state = READ_AMPERSAND;
                break;

            default:
                // Only reached if state holds a value none of the cases handle.
                throw new IllegalStateException();
            }
        }
    }

    /**
     * Initialized after the registration block, following textual order; the constructor run there
     * does not use it.
     */
    private static final ResourceBundle rb = ResourceBundle
            .getBundle("cs.jdbc.driver.resources.JdbcMessages");

    private static String msg(String key) {
        return rb.getString(key);
    }

    /**
     * The parameter replaces the {0} placeholder in the bundle text.
     */
    private static String msg(String key, String param1) {
        return MessageFormat.format(rb.getString(key), new Object[] { param1 });
    }

}
