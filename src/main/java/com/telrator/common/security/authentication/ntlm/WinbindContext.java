/*
 * Base for contexts that drive the ntlm_auth program instead of native code. initialize() reads
 * the program's version and turns on supportsDiagnostics for major versions below 4. dispose()
 * hands off to the subclass once while the initialized flag is set.
 */
package com.telrator.common.security.authentication.ntlm;

import com.telrator.common.logging.Logger;
import com.telrator.common.vcs.primitives.ProcessPrimitives;

abstract class WinbindContext implements IContext {
  private static Logger logger = Logger.getLogger(WinbindContext.class);

   protected boolean initialized = true;
   protected boolean supportsDiagnostics = false;

    protected abstract void dispose(boolean disposing) throws SSPIException;

    public void initialize() throws SSPIException {
      try {
        Integer majorVersion = null;
        // For "Version 3.6.17", dropping eight characters leaves "3.6.17", and the text before the
        // first dot parses as 3. Since 3 < 4, diagnostics are enabled. Output of eight characters
        // or fewer, or with no dot after a leading character, leaves majorVersion null.
        // Non-numeric text throws and is only logged below.
        String output = ProcessPrimitives.readProcessOutput(new String[]{"ntlm_auth", "--version"});
        // e.g. Version 3.6.17
        if (output.length() > 8) { 
          output = output.substring(8);
          int dotIdx = output.indexOf('.');
          if (dotIdx > 0) {
            majorVersion = Integer.valueOf(output.substring(0, dotIdx));
          }
        }
        if (majorVersion != null && majorVersion < 4) {
          supportsDiagnostics = true;
        }
      } catch (Exception e) {
        // No worries, diagnostics won't be used then
        logger.warn("Get ntlm_auth version info failed", e);
      }
    }

    public void dispose() throws SSPIException {
        if(initialized) {
            dispose(true);
            initialized=false;
        }
    }
}
