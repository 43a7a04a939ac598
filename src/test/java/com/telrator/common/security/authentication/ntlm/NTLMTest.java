/*
 * Reads the user name, domain and password, one per line, from target/ntlm/user, and skips every
 * test if that file is missing. NTLM.init must succeed before any context is made. Each test runs
 * an in-process NTLM exchange between a client context and a server context.
 */
package com.telrator.common.security.authentication.ntlm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** Needs the local winbind setup of scripts/ntlm.sh (target/ntlm/user: user, domain, password). */
public class NTLMTest {
    private static List<String> account;

    @BeforeClass
    public static void setUp() throws Exception {
        File user = new File("target/ntlm/user");
        Assume.assumeTrue("scripts/ntlm.sh start has not run", user.exists());
        account = Files.readAllLines(user.toPath());
        assertTrue(NTLM.init());
    }

    /**
     * The order is fixed. The server takes the client's first token, the client handles the
     * server's challenge and must then be done, and the server takes the client's last token.
     */
    private void handshake(IServerContext server, String password) throws Exception {
        IClientContext client = NTLM.createClientContext(account.get(0), account.get(1), password);
        server.accept(client.getToken());
        client.handshake(server.getToken());
        assertTrue(client.done());
        server.accept(client.getToken());
    }

    @Test
    public void clientAndServerHandshake() throws Exception {
        IServerContext server = NTLM.createServerContext();
        handshake(server, account.get(2));
        assertTrue(server.done());
        // The server reports the user as domain, backslash, user name.
        assertEquals(account.get(1) + "\\" + account.get(0), server.getUserName());
        server.dispose();
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        IServerContext server = NTLM.createServerContext();
        try {
            // A wrong password must end in an SSPIException from the handshake, so fail() is
            // reached only if it succeeds.
            handshake(server, "wrong");
            fail();
        } catch (SSPIException e) {
            assertEquals("Authentication failed.", e.getMessage());
            assertEquals("NA", server.getLastError());
        } finally {
            // Disposing in finally releases the server context even when the handshake throws.
            server.dispose();
        }
    }
}
