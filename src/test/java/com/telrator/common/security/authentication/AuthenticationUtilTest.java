/*
 * Checks the UsernameToken digest header that AuthenticationUtil builds, and the expiry timing of
 * its NonceCache.
 */
package com.telrator.common.security.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import base64.org.apache.commons.codec.binary.Base64;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class AuthenticationUtilTest {

    @Test
    public void digestRecomputedFromTheHeader() throws Exception {
        // The time zone given here must show up as the +05:30 offset at the end of the Created
        // value.
        String header = AuthenticationUtil.generateXWSSEDigestHeader("alice", "secret", "Asia/Kolkata", null);
        Matcher m = Pattern.compile("UsernameToken Username=\"alice\",PasswordDigest=\"(.+)\", Nonce=\"(.+)\", Created=\"(.+)\"")
                .matcher(header);
        assertTrue(header, m.matches());
        assertTrue(m.group(3), m.group(3).endsWith("+05:30"));

        // The SHA-1 input order is the decoded nonce bytes, then the Created text, then the
        // password. Any other order gives a different digest, so PasswordDigest would not match.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(Base64.decodeBase64(m.group(2)));
        md.update(m.group(3).getBytes("UTF-8"));
        md.update("secret".getBytes("UTF-8"));
        assertEquals(Base64.encodeBase64String(md.digest()), m.group(1));
    }

    @Test
    public void nonceCacheForgetsPastItsTimeout() throws Exception {
        // "a" must still be found 300 ms after it was added and be gone at about 700 ms. "b",
        // added 400 ms before the last check, must still be found.
        AuthenticationUtil.NonceCache cache = new AuthenticationUtil.NonceCache(200, 3);
        cache.addNonce("a");
        Thread.sleep(300);
        cache.addNonce("b");
        assertTrue(cache.isNoncePresent("a"));
        assertFalse(cache.isNoncePresent("c"));
        Thread.sleep(400);
        assertFalse(cache.isNoncePresent("a"));
        assertTrue(cache.isNoncePresent("b"));
    }
}
