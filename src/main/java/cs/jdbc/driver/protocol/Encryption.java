/*
 * Stateless static helpers: each method parses the certificate's DER bytes afresh through
 * getCertificate. The validate methods accept by returning and refuse by throwing. The key from
 * generateSecurityKey is both wrapped for the server by asymmEncrypt and used as the key of
 * symmEncrypt.
 */
package cs.jdbc.driver.protocol;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The login's cryptography: the server's certificate (DER bytes) from the handshake, the session key
 * wrapped with the certificate's RSA key, and the password encrypted with the session key
 * (AES/GCM, the 12-byte IV ahead of the cipher text).
 */
public class Encryption {

    private static final String SYMM = "AES/GCM/NoPadding";
    private static final String ASYMM = "RSA/ECB/PKCS1Padding";
    /**
     * Written at the front of symmEncrypt's output so the receiver can split it off the cipher
     * text.
     */
    private static final int IV_LENGTH = 12;

    public static X509Certificate getCertificate(byte[] der) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** Refuses a certificate that names neither the host (DNS alternative names, else the CN). */
    public static void validateHostname(String host, byte[] der) throws Exception {
        X509Certificate cert = getCertificate(der);
        if (cert.getSubjectAlternativeNames() != null) {
            for (List<?> name : cert.getSubjectAlternativeNames()) {
                // Entry 0 of each alternative name is its GeneralName tag, where 2 means a DNS
                // name; the host must equal entry 1 apart from case, with no wildcard handling.
                if (Integer.valueOf(2).equals(name.get(0)) && host.equalsIgnoreCase((String) name.get(1)))
                    return;
            }
        }
        // Reached whenever no DNS name matched, even when alternative names exist; the subject is
        // parsed from its RFC 2253 string into RDNs.
        for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
            if (rdn.getType().equalsIgnoreCase("CN") && host.equalsIgnoreCase(rdn.getValue().toString()))
                return;
        }
        throw new CertificateException("The server certificate " + cert.getSubjectX500Principal() + " does not name the host " + host);
    }

    /** Refuses a certificate that is out of date or not trusted by the trust store (javax.net.ssl.trustStore). */
    public static void validateCertificate(byte[] der) throws GeneralSecurityException {
        X509Certificate cert = getCertificate(der);
        cert.checkValidity();
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        // The null KeyStore above selects the JVM's default trust store; each X509 trust manager
        // must accept the lone certificate, with the key algorithm (such as RSA) as the auth type.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager)
                ((X509TrustManager) tm).checkServerTrusted(new X509Certificate[] { cert }, cert.getPublicKey().getAlgorithm());
        }
    }

    public static byte[] generateSecurityKey() throws GeneralSecurityException {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // 128 bits gives a 16-byte key, under the 245 bytes that PKCS1 padding allows with a
        // 2048-bit RSA key.
        generator.init(128);
        return generator.generateKey().getEncoded();
    }

    public static byte[] asymmEncrypt(byte[] data, byte[] der) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ASYMM);
        cipher.init(Cipher.ENCRYPT_MODE, getCertificate(der).getPublicKey());
        return cipher.doFinal(data);
    }

    public static byte[] symmEncrypt(byte[] data, byte[] key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // A fresh IV on each call, since GCM must not reuse an IV under one key.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(SYMM);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(data);
        // A 10-byte password gives 12 + 10 + 16 = 38 bytes: the IV, the cipher text, then the
        // 128-bit tag.
        byte[] out = new byte[IV_LENGTH + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
        return out;
    }
}
