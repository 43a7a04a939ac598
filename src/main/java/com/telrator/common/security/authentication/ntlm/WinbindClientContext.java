/*
 * Drives the client side of NTLM by running the ntlm_auth helper as a child process in
 * ntlmssp-client-1 mode and trading one-line commands with it over its stdin and stdout. The
 * constructor starts the helper, sends the password if one is given, and then sends YR so the
 * first outgoing token is ready from getToken. Each handshake call passes a server token as TT,
 * stores the reply code and base64 data, and marks the context done on AF, NA or BH. The started
 * flag and the process, reader and writer fields are shared state that stop tears down.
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

class WinbindClientContext extends WinbindContext implements IClientContext {
  private static Logger logger = Logger.getLogger(WinbindClientContext.class);
  public static final String[] helperResponse = { "TT", "AF", "NA",  "BH" }; // ntlm_auth helper response codes

  private Process auth;
  private BufferedReader dis;
  private BufferedWriter  dos;
  private boolean started = false;
  private boolean disposing = false;
  /**
   * Base64 text of the helper's last reply line; getToken decodes it and returns an empty array
   * while it is null.
   */
  private String token;
  /**
   * Two-letter code from the helper's last reply, such as TT or AF; it is also quoted in handshake
   * error messages.
   */
  private String code;
  private boolean done;
  private IClientCredential credential;

  WinbindClientContext(IClientCredential credential) throws SSPIException {
    this.credential = credential;
    initialize();
  }

  @Override
  public void dispose(boolean disposing) {
    try {
      // The disposing flag from an earlier call stops a second call from stopping the helper
      // again, and started skips stop when the streams were never opened or are already closed.
      if (started && !this.disposing) {
        stop();
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      this.disposing = disposing;
    }
  }

  public void initialize() throws SSPIException {
    // Returns early if the helper is already running, because the constructor has already called
    // initialize.
    if (started) {
      return;
    }
    super.initialize();
    try {
      String user_arg;
      String domain_arg;

      // A null user or domain still becomes an argument, the empty string, on the command line.
      user_arg = credential.getUser() != null ? "--username=" + credential.getUser() : "";
      domain_arg = credential.getDomain() != null ? "--domain=" + credential.getDomain() : "";
      String[] command = null;


      if (supportsDiagnostics) {
        command = new String[]{ "ntlm_auth", "--helper-protocol=ntlmssp-client-1", "--diagnostics", user_arg, domain_arg };
        } else {
          command = new String[]{ "ntlm_auth", "--helper-protocol=ntlmssp-client-1", user_arg, domain_arg };
      }
      ProcessBuilder pb = new ProcessBuilder(command);
      auth = pb.start();
      logger.info("Client context started");
      dis = new BufferedReader(new InputStreamReader(auth.getInputStream()));
      dos = new BufferedWriter(new OutputStreamWriter(auth.getOutputStream()));
      // Set before the password and YR exchanges, so a failure after launch is reported as a
      // handshake error and the catch stops the helper.
      started = true;
      done = false;
      // The helper must answer OK to PW before YR is sent; otherwise doPW throws and the catch
      // below stops the helper.
      if (credential.getPassword() != null) {
        doPW(credential.getPassword());
      }
      doYR();
      // The reply to YR carries the first client token, so getToken can return it right after
      // construction.
      code = readCode();
      token = readData();
    } catch (IOException e) {
      String message = started ? "Error in winbind YR handshake" : "ntlm_auth could not be started";
      try {
        if (started) {
          stop();
        }
      } catch (IOException ie) {
      }
      throw new SSPIException(message, e);
    }
  }

  public boolean done() {
    return done;
  }

  @Override
  public void hexDump(String label) {
    byte[] btoken = getToken();
    if (btoken == null) {
      btoken = new byte[0];
    }
    WinbindHexDump.dumpHexData(System.out, label, btoken, btoken.length);
  }

  public void handshake(byte[] token) throws SSPIException {
    String message = Base64.encode(token);
    try {
      doCommand("TT", message);
      code = readCode();
      this.token = readData();
      // AF, NA and BH all end the exchange; any other code, such as TT, leaves done false.
      if ("AF".equals(code)) {
        done = true; // success
      } else if ("BH".equals(code) || "NA".equals(code)) {
        done = true; // failure
        logger.info("Authentication failed");
      }
    } catch (IOException e) {
      throw new SSPIException("Handshake error [" + code + "]", e);
    } finally {
      // always try to tidy up the helper process
      try {
        // Runs whatever the outcome, so after one handshake the helper process is gone and started
        // is false.
        if (started) {
          stop();
        }
      } catch (IOException ie) {
      }
    }
  }

  public byte[] getToken() {
    return token == null ? new byte[0] : Base64.decode(token);
  }

  private void doPW(String password) throws IOException {
    dos.write("PW ");
    // The password bytes use the platform default charset and are sent base64-encoded on the same
    // line after PW.
    dos.write(Base64.encode(password.getBytes()));
    dos.newLine();
    dos.flush();
    logger.info("Client context writes PW");
    String reply = readCode();
    if (!"OK".equals(reply)) {
      throw new IOException("ntlm_auth did not accept the password [" + reply + "]");
    }
  }

  private void doYR() throws IOException {
    dos.write("YR ");
    dos.newLine();
    dos.flush();
    logger.info("Client context writes YR");
  }

  private void doCommand(String command, String data) throws IOException {
    byte[] decoded = Base64.decode(data);
    if (decoded == null) { // do check we must have a message.
      decoded = new byte[0];
    } else {
      dos.write(command + " ");
      dos.write(data);
      dos.newLine();
      dos.flush();
    }
    logger.info("Client context writes " + command);
  }

  private String readCode()
      throws IOException {
    char[] chars = new char[2];
    char[] one = new char[1];
    // blocking reads: two-letter code, then the separating character
    int count = dis.read(chars, 0, 2);
    if (count == 1) {
      count += dis.read(chars, 1, 1);
    }
    if (count < 2 || dis.read(one, 0, 1) < 1) {
      throw new EOFException("ntlm_auth closed its output");
    }
    String ret = new String(chars);
    logger.info("Client context read " + ret);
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
    // The writer is closed first, which ends the helper's input, before the reader is closed and
    // the process destroyed.
    dos.close();
    dis.close();
    auth.destroy();
    started = false;
    logger.info("Client context stopped");
  }

  private boolean isStarted() {
    return started;
  }
}
