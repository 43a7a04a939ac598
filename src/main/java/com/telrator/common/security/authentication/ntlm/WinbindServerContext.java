/*
 * Runs the server side of NTLM through the ntlm_auth helper in squid-2.5-ntlmssp mode, with one
 * child process per context that starts on the first accept. accept is a small state machine over
 * started and done: the first client token goes out with YR and the helper's TT reply becomes the
 * challenge returned by getToken, later tokens go out with KK, and an AF reply carries the
 * authenticated user name. An NA or BH reply records the code as the last error, marks the context
 * done and throws. dispose stops the helper, and stop clears the exchange state.
 */
package com.telrator.common.security.authentication.ntlm;

import com.telrator.common.logging.Logger;
import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

class WinbindServerContext extends WinbindContext implements IServerContext {
  private static Logger logger = Logger.getLogger(WinbindServerContext.class);
  public static final String[] helperResponse = { "TT", "AF", "NA",  "BH" }; // ntlm_auth helper response codes

  private Process auth;
  private BufferedReader dis;
  private BufferedWriter dos;

  private boolean started = false;
  private boolean done = false;
  private String code;
  private String token;
  private WinbindServerCredential credential;
  /**
   * Code of the failing reply (NA or BH) or a state message; getLastError returns it and stop
   * clears it.
   */
  private String error;
  /**
   * User name from an AF reply; it is reset to null each time the helper starts.
   */
  private String user;

  WinbindServerContext(WinbindServerCredential credential) throws SSPIException {
    this.credential = credential;
    initialize();
  }

  public void initialize() throws SSPIException {
    super.initialize();
    // A fresh context has no helper yet; accept starts it on first use.
    started = false;
    done = false;
  }

  public void revertImpersonation() {
    logger.info("revertImpersonation: Not implemented");
  }

  public void impersonateClient() {
    logger.info("impersonateClient: Not implemented");
  }

  public void accept(byte[] token) throws SSPIException {
    try {
      if (!isStarted()) {
        start();
        // A null token is sent as a bare YR line, because doYR appends data only when it is
        // non-empty.
        doYR(token == null ? null : Base64.encode(token));
        code = readCode();
        this.token = readData();
        // Any other code, normally TT, keeps the context open with the helper's challenge stored
        // for getToken.
        if ("BH".equals(code) || "NA".equals(code)) {
          logger.info("Authentication failed");
          error = code;
          done = true;
          throw new SSPIException("Authentication failed.");
        }
      } else if (!done) {
        doKK(Base64.encode(token));
        code = readCode();
        this.token = readData();
        if ("AF".equals(code)) {
          done = true;
          // On AF the reply data holds the user name that getUserName returns.
          user = this.token;
        } else if ("BH".equals(code) || "NA".equals(code)) {
          logger.info("Authentication failed");
          error = code;
          done = true;
          throw new SSPIException("Authentication failed.");
        }
      } else {
        // A call after the exchange has ended only logs the problem and records it as the error;
        // it does not throw.
        logger.warn("Invalid server context state");
        error = "Invalid server context state";
        done = true;
      }
    } catch (IOException exception) {
      logger.log("server context setup error", exception);
      // Wraps I/O failures with the last code seen, including the EOFException that readCode
      // throws when the helper closes its output.
      throw new SSPIException("Handshake error [" + code + "]", exception);
    }
  }

  @Override
  protected void dispose(boolean disposing) throws SSPIException {
    try {
      if (started) {
        stop();
      }
    } catch (IOException exception) {
      logger.log("server context dispose error", exception);
      throw new SSPIException("Error stopping ntlm_auth helper", exception);
    }
  }

  public boolean done() {
    return done;
  }

  public byte[] getToken() {
    return token == null ? new byte[0] : Base64.decode(token);
  }

  @Override
  public void hexDump(String label) {
    byte[] btoken = getToken();
    if (btoken == null) {
      btoken = new byte[0];
    }
    WinbindHexDump.dumpHexData(System.out, label, btoken, btoken.length);
  }

  public String getUserName() {
    // Returns null until done; after a failed exchange done is true but user is still null.
    if (done()) {
      return user;
    }
    return null;
  }

  public String[] getGroups(String user) throws SSPIException {
    int retVal = 0;
    List<String> groups = new ArrayList<String>();
    try {
      ProcessBuilder pb = new ProcessBuilder("id", user);
      Process proc = pb.start();
      retVal = proc.waitFor();

      if (retVal == 0) {
        BufferedReader in = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        String line = in.readLine();
        in.close();
        System.out.println("Line: " + line);
      }
    } catch (Exception e) {
      throw new SSPIException("Unable to run id for user " + user + " return code " + retVal, e);
    }

    return groups.toArray(new String[0]);
  }

  private void start() throws IOException {
    String[] command = null;
    if (supportsDiagnostics) {
      command = new String[]{"ntlm_auth", "--helper-protocol=squid-2.5-ntlmssp", "--diagnostics"};
    } else {
      command = new String[]{"ntlm_auth", "--helper-protocol=squid-2.5-ntlmssp"};
    }
    ProcessBuilder pb = new ProcessBuilder(command);
    auth = pb.start();
    dis = new BufferedReader(new InputStreamReader(auth.getInputStream()));
    dos = new BufferedWriter(new OutputStreamWriter(auth.getOutputStream()));
    started = true;
    user = null;
    logger.info("Server context started");
  }

  private void doYR(String data) throws IOException {
    dos.write("YR ");
    // Null or empty data writes just "YR " and a newline.
    if (data != null && data.length() > 0) {
      dos.write(data);
    }
    dos.newLine();
    dos.flush();
    logger.info("Server context writes YR");
  }

  private void doKK(String data) throws IOException {
    byte[] decoded = Base64.decode(data);
    if (decoded == null) { // do check we must have a message.
      decoded = new byte[0];
    }
    dos.write("KK ");
    dos.write(data);
    dos.newLine();
    dos.flush();
    logger.info("Server context writes KK");
  }

  private String readCode()
      throws IOException {
    char[] chars = new char[2];
    char[] one = new char[1];
    // blocking reads: two-letter code, then the separating character
    int count = dis.read(chars, 0, 2);
    // A short read is topped up once; at end of stream read returns -1, so count falls below 2.
    // Example: the reply "TT abcd" yields "TT", the space is consumed, and "abcd" is left for
    // readData.
    if (count == 1) {
      count += dis.read(chars, 1, 1);
    }
    if (count < 2 || dis.read(one, 0, 1) < 1) {
      throw new EOFException("ntlm_auth closed its output");
    }
    String ret = new String(chars);
    logger.info("Server context read " + ret);
    return ret;
  }

  private String readData()
      throws IOException {
    String data = dis.readLine();
    byte[] decoded = Base64.decode(data);
    if (decoded == null) {
      decoded = new byte[0];
    }
    return data;
  }

  private void stop()
      throws IOException {
    // Closing the writer first ends the helper's input; clearing done, code, token and error lets
    // a later accept start a new exchange from scratch.
    dos.close();
    dis.close();
    auth.destroy();
    started = false;
    done = false;
    code = null;
    token = null;
    error = null;
    logger.info("Server context stopped");
  }

  private boolean isStarted() {
    return started;
  }

  /**
   * This returns the last error in a context.
   * @return String the error, or null if there was no error.
   */
  public String getLastError() {
    return error;
  }
}
