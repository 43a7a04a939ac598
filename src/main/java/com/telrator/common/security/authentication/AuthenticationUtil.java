/*
 * Builds WS-Security UsernameToken credentials for an X-WSSE header and tracks nonces already
 * seen. The header builder makes a fresh random nonce and a timestamp in XML dateTime form. It
 * hashes the raw nonce bytes, the timestamp and the password, and joins the Base64 digest with the
 * other values into one header string. NonceCache keeps nonces in a chain of time buckets with the
 * newest at the head. Lookups walk back through older buckets and drop entries and buckets that
 * have passed the timeout.
 */
package com.telrator.common.security.authentication;

import base64.org.apache.commons.codec.binary.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class AuthenticationUtil {
    public final static String XWSSE_AUTH_HDR_NAME = "Authorization";
    public final static String XWSSE_AUTH_HDR_VALUE = "WSSE profile=\"UsernameToken\"";
    public final static String XWSSE_HEADER_NAME = "X-WSSE";
    public final static String XWSSE_HEADER_START = "UsernameToken ";
    /**
     * Parameter names inside the X-WSSE value; the timestamp travels under the name Created.
     */
    public final static String XWSSE_USERNAME = "Username";
    public final static String XWSSE_PASSWORDDIGEST = "PasswordDigest";
    public final static String XWSSE_NONCE = "Nonce";
    public final static String XWSSE_TIMESTAMP = "Created";

    public final static String XWSSE_DEFAULT_ALGO = "SHA-1";

    /**
     * One generator shared by every nonce, seeded once in the static block below and guarded by
     * synchronization in getNonceValue.
     */
    static SecureRandom sRandom = null;

    /**
     * Nonce size in random bytes, before Base64 encoding.
     */
    final static int NONCE_WIDTH = 16;
    final static String UTF8_ENCODING = "UTF-8";


    /*
     * Initialize the seeded random number generator
     */
    static {
        try {
            sRandom = SecureRandom.getInstance("SHA1PRNG");
            // Seeds from 20 bytes of generated entropy before the first nextBytes call, so the
            // PRNG does not seed itself lazily.
            sRandom.setSeed(sRandom.generateSeed(20));
        } catch (NoSuchAlgorithmException ex) {
        }
    }

    /**
     * Generate the required X-WSSE header as defined by WS-Security for UsernameToken Profile and credentials specified
     * as arguments.
     *
     * @param user      - The username to be used for authentication.
     * @param password  - The user's password for authentication.
     * @param timezone  - The timezone to be used for calculating the Created timestamp.
     * @param algorithm - The algorithm to use for the MessageDigest calculation.
     * @return A String representing the complete X-WSSE header as defined by the WSSE/UsernameToken specification.
     */
    public static String generateXWSSEDigestHeader(String user, String password, String timezone, String algorithm) {

        MessageDigest md = null;
        // A null algorithm falls back to SHA-1; any other name must be known to MessageDigest.
        algorithm = (algorithm != null) ? algorithm : XWSSE_DEFAULT_ALGO;

        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm surfaces as IllegalArgumentException wrapping the lookup
            // failure.
            throw new IllegalArgumentException("Unsupported digest algorithm " + algorithm, e);
        }

        String timeStamp = null;
        try {
            // If no DatatypeFactory can be made, the timestamp stays null and calculateDigest
            // leaves it out of the hash.
            timeStamp = getTimeStamp(timezone);
        } catch (DatatypeConfigurationException e) {
        }

        // The same nonce string goes into both the digest and the header, so a receiver can
        // recompute the digest from the header alone.
        String nonce = getNonceValue();
        String digest = calculateDigest(user, nonce, timeStamp, password, md);
        StringBuilder sb = new StringBuilder();

        // Produces, for example, UsernameToken Username="bob",PasswordDigest="...", Nonce="...",
        // Created="...", with no space after the first comma.
        sb.append(XWSSE_HEADER_START).append(
                makeHeaderArg(XWSSE_USERNAME, user)).append(",").append(
                makeHeaderArg(XWSSE_PASSWORDDIGEST, digest)).append(", ").append(
                makeHeaderArg(XWSSE_NONCE, nonce)).append(", ").append(
                makeHeaderArg(XWSSE_TIMESTAMP, timeStamp));

        return sb.toString();
    }

    /**
     * Returns Base64(H(nonce bytes + timestamp + password)); digest() also resets md, so each
     * header needs a fresh instance, which generateXWSSEDigestHeader gets per call.
     */
    private static String calculateDigest(String user, String nonce, String timeStamp, String password,
                                          MessageDigest md) {

        if (nonce != null) {
            // The nonce is hashed as its decoded raw bytes, not as the Base64 text that appears in
            // the header.
            md.update(Base64.decodeBase64(nonce));
        }

        if (timeStamp != null) {
            try {
                md.update(timeStamp.getBytes(UTF8_ENCODING));
            } catch (UnsupportedEncodingException ignore) {
            }
        }

        try {
            // A null password throws NullPointerException here.
            md.update(password.getBytes(UTF8_ENCODING));
        } catch (UnsupportedEncodingException ignore) {
        }

        return Base64.encodeBase64String(md.digest());
    }


    private static String getNonceValue() {

        byte[] bytes = new byte[NONCE_WIDTH];

        synchronized (sRandom) {
            sRandom.nextBytes(bytes);
        }

        return Base64.encodeBase64String(bytes);
    }


    /**
     * A null or empty zone ID uses the JVM default zone; TimeZone.getTimeZone maps an unknown ID
     * to GMT. toXMLFormat includes the zone offset.
     */
    private static String getTimeStamp(String timezone) throws DatatypeConfigurationException {

        TimeZone tzone = null;
        if (timezone != null && timezone.length() > 0) {
            tzone = TimeZone.getTimeZone(timezone);
        }

        return DatatypeFactory.newInstance().newXMLGregorianCalendar((tzone != null) ? new GregorianCalendar(tzone)
                : new GregorianCalendar()).toXMLFormat();
    }


    private static String makeHeaderArg(String argName, String argValue) {
        // Example: ("Username", "bob") gives Username="bob"; the value is inserted as is.
        return argName + "=\"" + argValue + "\"";
    }

    /**
     * Remembers nonces for timeout = resolution * increments ms; with resolution 1000 and
     * increments 5, a nonce counts as present for up to 5000 ms.
     */
    public static class NonceCache {

        private NonceMap nonceMap = new NonceMap();

        private long resolution = 0;
        private long timeout = 0;

        /**
         * Constructor for initializing the nonce cache, it specifies the cache resolution by the parameter resolution
         * and the cache timeout a multiple of resolution intervals as specified by increments.
         *
         * @param resolution The resolution of the timeout check specified in milliseconds.
         * @param increments The number of time intervals before a nonce is timed out.
         */
        public NonceCache(long resolution, long increments) {
            this.resolution = resolution;
            this.timeout = resolution * increments;
        }

        public NonceCache addNonce(String nonceVal) {
            // Adding may create a new head bucket, so the returned map must replace the field.
            nonceMap = nonceMap.addNonce(nonceVal);
            return this;
        }

        public boolean isNoncePresent(String nonceVal) {
            return nonceMap.isNoncePresent(nonceVal);
        }

        private boolean isWsseDigestExpired(long nonceTimestamp) {
            // Strictly greater than timeout, so an age exactly equal to timeout still counts as
            // live.
            return (System.currentTimeMillis() - nonceTimestamp) > timeout;
        }

        /**
         * One time bucket: its creation time, each nonce mapped to the time it was added, and a
         * link to the next older bucket.
         */
        class NonceMap {
            long timestamp = System.currentTimeMillis();
            HashMap<String, Long> map = new HashMap<String, Long>();
            NonceMap next;


            NonceMap() {
            }

            NonceMap(NonceMap next)
            {
                this();
                this.next = next;
            }

            boolean isNoncePresent(String nonceVal) {
                Long nonceTime = map.get(nonceVal);
                if (nonceTime != null) {
                    // An expired entry is removed on lookup and reported absent.
                    if (isWsseDigestExpired(nonceTime)) {
                        map.remove(nonceVal);
                        return false;
                    }
                    return true;
                }

                // Judges the older bucket by its creation time; if that is past timeout, the whole
                // tail is unlinked, since every bucket behind it is older. Entries added up to
                // resolution ms after that bucket's creation go with it.
                if (next != null && (next = (isWsseDigestExpired(next.timestamp)) ? null : next) != null) {
                    return next.isNoncePresent(nonceVal);
                }

                return false;
            }

            NonceMap addNonce(String nonceVal) {
                NonceMap nm = null;

                long currTime = System.currentTimeMillis();

                // With resolution 1000 and a head made at t=0, an add at t=800 stays in the head,
                // while an add at t=1200 starts a new head linked to the old one.
                if ((currTime - timestamp) > resolution) {
                    nm = new NonceMap(this);
                } else {
                    nm = this;
                }

                // A duplicate overwrites the time only in the bucket it lands in; a copy in an
                // older bucket stays until it expires.
                nm.map.put(nonceVal, new Long(currTime));

                return nm;
            }
        }
    }
}
