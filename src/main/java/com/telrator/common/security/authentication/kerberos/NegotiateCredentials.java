/*
 * Holds the settings for one of three Negotiate login modes, marked by type. TYPE_DEFAULT uses a
 * user name and password, TYPE_PASSTHROUGH uses an already authenticated Subject, and TYPE_SSO
 * uses shared-state and option maps. Each constructor fills only the fields its mode uses and sets
 * type to match, so the fields of the other modes stay null.
 */
package com.telrator.common.security.authentication.kerberos;

import java.util.Map;

import javax.security.auth.Subject;

import org.apache.commons.httpclient.UsernamePasswordCredentials;

public class NegotiateCredentials extends UsernamePasswordCredentials {

    /**
     * Mode codes held in type, and each constructor assigns one of them.
     */
    public static int TYPE_DEFAULT = 0x01;
    public static int TYPE_SSO = 0x02;
    public static int TYPE_PASSTHROUGH = 0x03;

    private String spn = null;
    private Map sharedStat;
    private Map options;
    private int type;
    private Subject subject;

    public NegotiateCredentials(String userName, String password, String spn) {
        super(userName, password);
        this.spn = spn;
        this.type = TYPE_DEFAULT;
    }

    public NegotiateCredentials(Subject subject, String spn) {
        this.subject = subject;
        this.spn = spn;
        this.type = TYPE_PASSTHROUGH;
    }

    /**
     * Constructor for single signon
     */
    public NegotiateCredentials(String spn, Map sharedStat, Map options) {
        this.spn = spn;
        this.sharedStat = sharedStat;
        this.options = options;
        this.type = TYPE_SSO;
    }

    public String getSpn() {
        return spn;
    }

    public void setSpn(String spn) {
        this.spn = spn;
    }

    public Map getSharedStat() {
        return sharedStat;
    }

    public void setSharedStat(Map sharedStat) {
        this.sharedStat = sharedStat;
    }

    public Map getOptions() {
        return options;
    }

    public void setOptions(Map options) {
        this.options = options;
    }

    public int getType() {
        return type;
    }

    /**
     * Changing type neither clears nor fills the other fields, so the caller must keep it
     * consistent with them.
     */
    public void setType(int type) {
        this.type = type;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

}
