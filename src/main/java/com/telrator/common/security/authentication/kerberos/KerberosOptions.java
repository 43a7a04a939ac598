package com.telrator.common.security.authentication.kerberos;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared state and options a Krb5LoginModule reads (see Kerberos): user name and password
 * go to the shared state, for useFirstPass.
 */
public class KerberosOptions {
    private Map sharedState = new HashMap();
    private Map options = new HashMap();

    public void setDebug(Boolean debug) {
        options.put("debug", String.valueOf(Boolean.TRUE.equals(debug)));
    }

    public boolean isDebug() {
        return "true".equals(options.get("debug"));
    }

    public void setUseFirstPass(boolean useFirstPass) {
        options.put("useFirstPass", String.valueOf(useFirstPass));
    }

    public void setUserName(String userName) {
        sharedState.put("javax.security.auth.login.name", userName);
    }

    public void setPassword(String password) {
        sharedState.put("javax.security.auth.login.password", password == null ? null : password.toCharArray());
    }

    public Map getSharedState() {
        return sharedState;
    }

    public Map getOptions() {
        return options;
    }
}
