/*
 * Checks MockedApi's rules through its public calls only. JUnit builds a new instance for each
 * test method, so each test starts with a fresh api that has no secret and no mocks. The first
 * flag of mockResponse yields invalid-input-secret and the second yields invalid-input-response.
 */
package io.elnovex.norobots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * The test double's rules, as its comments state them.
 */
public class MockedApiTest {

    private final MockedApi api = new MockedApi();

    @Test
    public void exceptionsComeBeforeErrorCodesInOrder() {
        Exception cause = new IllegalStateException();
        // Three outcomes are registered for one token, and the call throws with the first one's
        // message. So a message exception wins over a later exception and over the flags.
        api.mockException("token", "message");
        api.mockException("token", cause);
        api.mockResponse("token", true, true);
        api.mockException("wrapped", cause);
        api.mockResponse("wrapped", true, true);
        try {
            api.verify("token");
            fail();
        } catch (ReCaptchaException ex) {
            assertEquals("message", ex.getMessage());
        }
        try {
            // The wrapped exception is kept as the cause, as the very same object.
            api.verify("wrapped");
            fail();
        } catch (ReCaptchaException ex) {
            assertSame(cause, ex.getCause());
        }
    }

    @Test
    public void missingSecretHidesInvalidSecret() throws ReCaptchaException {
        // With no secret set, the invalid-secret flag gives missing-input-secret instead. An empty
        // secret counts as none, even for a token that was never mocked.
        api.mockResponse("token", true, false);
        assertEquals(Collections.singleton("missing-input-secret"), api.verify("token").getErrorCodes());
        api.setSecret("");
        assertEquals(Collections.singleton("missing-input-secret"), api.verify("other").getErrorCodes());
        api.setSecret("s3cret");
        assertEquals(Collections.singleton("invalid-input-secret"), api.verify("token").getErrorCodes());
    }

    @Test
    public void mockedFlagsGiveTheirCodes() throws ReCaptchaException {
        api.setSecret("s3cret");
        api.mockResponse("both", true, true);
        // Setting no flags still gives failure, but with null rather than an empty set of codes.
        api.mockResponse("neither", false, false);
        ReCaptchaResponse both = api.verify("both");
        assertFalse(both.isSuccess());
        assertEquals(new HashSet<String>(Arrays.asList("invalid-input-secret", "invalid-input-response")),
                both.getErrorCodes());
        ReCaptchaResponse neither = api.verify("neither");
        assertFalse(neither.isSuccess());
        assertNull(neither.getErrorCodes());
    }

    @Test
    public void unregisteredTokenSucceedsAndEmptyIsMissing() throws ReCaptchaException {
        api.setSecret("s3cret");
        // A token that was never mocked passes, and the remote IP argument is accepted.
        ReCaptchaResponse response = api.verify("unregistered", "127.0.0.1");
        assertTrue(response.isSuccess());
        assertNull(response.getErrorCodes());
        assertEquals(Collections.singleton("missing-input-response"), api.verify("").getErrorCodes());
    }
}
