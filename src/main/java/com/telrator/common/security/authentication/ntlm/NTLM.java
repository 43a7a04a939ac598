/*
 * Static factory that picks the authentication back end for the process and hands out client and
 * server contexts. init() or initForJDBC() runs first. On Windows it loads the native library and
 * keeps useSSPI true. On Unix-like or Mac systems it checks that ntlm_auth can be started and sets
 * useSSPI false. The create methods then read useSSPI to return either native or winbind contexts,
 * and the Kerberos and Negotiate factories assert the native path.
 */
package com.telrator.common.security.authentication.ntlm;

import com.telrator.common.logging.Logger;

import java.io.IOException;

public class NTLM {
    private static Logger logger = null;
	/**
	 * Starts true, so create methods called before any init build the native classes.
	 */
	private static boolean useSSPI = true;
    /**
     * Set only when a back-end check succeeds; a failed check leaves it false, so the next init
     * call tries again.
     */
    private static boolean initialized = false;

    private static boolean loadDLL() {
      try {
    	  // A missing library or dependency raises UnsatisfiedLinkError, which is turned into a
    	  // false result here.
    	  System.loadLibrary("Common_WindowsSSPI_JNI");
    	  initialized = true;
    	  return true;
    	} catch (UnsatisfiedLinkError e) {
    		if (logger != null) {
            logger.log("Unable to load Common_WindowsSSPI_JNI.dll or its dependecies", e);
    		}
    		e.printStackTrace();
    		return false;
    	}
    }

    private static boolean checkWinbind() {
      try {
    	  // Starting ntlm_auth only proves it can be launched; the process is destroyed at once
    	  // and its output is never read.
    	  ProcessBuilder pb = new ProcessBuilder("ntlm_auth");
    	  Process p = pb.start();
    	  p.destroy();
    	  initialized = true;
    	  return true;
    	} catch (IOException e) {
    	  if (logger != null) {
            logger.log("Unable to find ntlm_auth utility shipped with winbind", e);
    	  } else {
    	    e.printStackTrace();
    	  }
    		return false;
    	}
    }

    public static boolean init() {
    	// The logger is fetched before the early return, so loadDLL and checkWinbind can log
    	// whenever init() was the caller.
    	logger = Logger.getLogger(NTLM.class);
    	if (initialized) {
    	    return true;
    	}

    	if (isWindows()) {
          useSSPI = true;
    	  return loadDLL();
    	}

    	if (isUnix() || isMac()) {
          useSSPI = false;
    	  return checkWinbind();
    	}
        logger.log("Unsupported operating system");
    	return false;
    }

	/**
	 * Same selection as init(), but it never sets the logger. Failures therefore go to standard
	 * error or stack traces unless init() ran earlier.
	 */
	public static boolean initForJDBC() {
    	if (initialized) {
    	    return true;
    	}

    	if (isWindows()) {
          useSSPI = true;
    	  return loadDLL();
    	}

    	if (isUnix() || isMac()) {
          useSSPI = false;
    	  return checkWinbind();
    	}
        System.err.println("Unsupported operating system");
    	return false;
	}

	public static boolean isWindows() {
    	String os = System.getProperty("os.name").toLowerCase();
        return (os.indexOf("win") >= 0);
	}

	public static boolean isMac() {
    	String os = System.getProperty("os.name").toLowerCase();
        return (os.indexOf("mac") >= 0);
	}

	public static boolean isUnix() {
    	String os = System.getProperty("os.name").toLowerCase();
	    return (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0);
	}

    public static IClientContext createClientContext() throws SSPIException {
        return createClientContext(null, null, null);
    }

    /**
     * A null or empty user builds the credential from the package code alone. Otherwise user,
     * domain and password go in with an empty principal. The native path passes no target name and
     * no context attributes.
     */
    public static IClientContext createClientContext(String user, String domain, String password)
			throws SSPIException {
    	if (useSSPI) {
    	  ClientCredential cc;

		  if (user == null || user.length() == 0) {
			cc = new ClientCredential(SSPIBase.NTLM);
          } else {
    		cc = new ClientCredential(SSPIBase.NTLM, "", user, domain, password);
          }
          return new ClientContext(cc, null, SSPIBase.CONTEXT_ATTRIBUTE_NONE);
    	} else {
    	  WinbindClientCredential cc;
    	  if (user == null || user.length() == 0) {
    		cc = new WinbindClientCredential(SSPIBase.NTLM);
    	  } else {
       		cc = new WinbindClientCredential(SSPIBase.NTLM, "", user, domain, password);
    	  }
  	      return new WinbindClientContext(cc);
    	}
	}

    /**
     * Server contexts always use the NTLM package; only the back end varies with useSSPI.
     */
    public static IServerContext createServerContext() throws SSPIException
    {
    	if (useSSPI) {
          ServerCredential sc = new ServerCredential(SSPIBase.NTLM);
          return new ServerContext(sc);
    	} else {
    	  WinbindServerCredential sc = new WinbindServerCredential(SSPIBase.NTLM);
    	  return new WinbindServerContext(sc);
    	}
    }

    public static IServerContext createKerberosServerContext() throws SSPIException {
      // The assert is checked only when the JVM enables assertions; without them, native classes
      // are built regardless of useSSPI.
      assert(useSSPI == true);
      ServerCredential sc = new ServerCredential(SSPIBase.KERBEROS);
      return new ServerContext(sc);
    }

    public static IClientContext createKerberosClientContext(String spn) throws SSPIException {
      assert(useSSPI == true);
      ClientCredential cc = new ClientCredential(SSPIBase.KERBEROS);
      // Kerberos and Negotiate clients pass the service principal name and request the delegate
      // attribute.
      return new ClientContext(cc, spn, SSPIBase.CONTEXT_ATTRIBUTE_DELEGATE);
    }

    public static IServerContext createNegotiateServerContext() throws SSPIException {
      assert(useSSPI == true);
      ServerCredential sc = new ServerCredential(SSPIBase.NEGOTIATE);
      return new ServerContext(sc);
    }

    public static IClientContext createNegotiateClientContext(String spn) throws SSPIException {
      assert(useSSPI == true);
      ClientCredential cc = new ClientCredential(SSPIBase.NEGOTIATE);
      return new ClientContext(cc, spn, SSPIBase.CONTEXT_ATTRIBUTE_DELEGATE);
    }
}
