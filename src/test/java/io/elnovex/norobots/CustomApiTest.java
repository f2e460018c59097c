/*
 * Runs CustomApi against one SiteVerifyServer child process that is started before all tests and
 * destroyed after them, so its record of used tokens is shared across tests. Each accepted token
 * is therefore spent by a single test, and each rejection is checked by its exact set of error
 * codes.
 */
package io.elnovex.norobots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CustomApi against the stand-in server on loopback.
 */
public class CustomApiTest {

    private static final String PATH = "/recaptcha/api/siteverify";
    private static SiteVerifyProcess server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new SiteVerifyProcess("s3cret", "good", "once", "fresh", "remote");
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Test
    public void goodTokenSucceeds() throws Exception {
        try (CustomApi api = new CustomApi("s3cret", server.endpoint(PATH))) {
            ReCaptchaResponse response = api.verify("good");
            assertTrue(response.isSuccess());
            assertNull(response.getErrorCodes());
        }
    }

    @Test
    public void badInputGetsItsErrorCode() throws Exception {
        try (CustomApi wrongSecret = new CustomApi("wrong", server.endpoint(PATH));
                CustomApi api = new CustomApi("s3cret", server.endpoint(PATH))) {
            // The secret is wrong but "fresh" is listed and unused, so the only code is
            // invalid-input-secret, and "fresh" still gets marked used.
            assertRejected(wrongSecret.verify("fresh"), "invalid-input-secret");
            assertRejected(api.verify("unknown"), "invalid-input-response");
            assertRejected(api.verify(""), "missing-input-response");
            assertTrue(api.verify("once").isSuccess());
            // used.add fails for the repeat, so this call has to follow the successful one above.
            assertRejected(api.verify("once"), "timeout-or-duplicate");
        }
    }

    private static void assertRejected(ReCaptchaResponse response, String code) {
        assertFalse(response.isSuccess());
        assertEquals(Collections.singleton(code), response.getErrorCodes());
    }

    @Test(timeout = 10000)
    public void remoteIpIsSent() throws Exception {
        try (CustomApi api = new CustomApi("s3cret", server.endpoint(PATH))) {
            assertTrue(api.verify("remote", "127.0.0.1").isSuccess());
        }
        String line;
        do {
            // Lines from earlier requests are skipped. The trailing space stops a longer token
            // beginning with "remote" from matching, and the test timeout bounds the blocking
            // readLine.
            line = server.output.readLine();
        } while (!line.contains("response=remote "));
        assertTrue(line, line.endsWith("remoteip=127.0.0.1"));
    }

    @Test
    public void unreachableEndpointThrows() throws Exception {
        // No context is registered for "/nope", so the JDK server answers 404.
        try (CustomApi api = new CustomApi("s3cret", server.endpoint("/nope"))) {
            api.verify("good");
            fail();
        } catch (ReCaptchaException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().startsWith("Unable to connect to endpoint: 404 "));
        }
        int freePort;
        // Port 0 binds a free port, and closing the socket leaves nothing listening there, so the
        // connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        try (CustomApi api = new CustomApi("s3cret", "http://localhost:" + freePort + PATH)) {
            api.verify("good");
            fail();
        } catch (ReCaptchaException ex) {
            assertTrue(ex.getCause() instanceof IOException);
        }
    }
}
