/*
 * Answers verify calls from in-memory tables that a caller fills through mockResponse,
 * mockException and setSecret, with no network access. A lookup first checks for a registered
 * exception, then derives error codes from the secret and the token, then sets success. The plain
 * hash collections are unsynchronised, so all setup and calls must stay on one thread.
 */
package io.elnovex.norobots;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class MockedApi implements ReCaptchaApi {

    /**
     * Holds tokens that return success false with no error codes.
     */
    private final Set<String> unsuccessful = new HashSet<String>();
    private final Set<String> invalidInputSecrets = new HashSet<String>();
    private final Set<String> invalidInputResponses = new HashSet<String>();
    /**
     * When a token has both kinds of registered exception, the message wins because it is checked
     * first.
     */
    private final Map<String,String> reCaptchaExceptionString = new HashMap<String,String>();
    private final Map<String,Exception> reCaptchaExceptionWrapped = new HashMap<String,Exception>();

    /**
     * A null or empty secret gives missing-input-secret for every token, including ones registered
     * as invalid-input-secret.
     */
    private String secret = null;

    /**
     * With a secret set, mockResponse("t", false, false) gives success false and null codes.
     * mockResponse("t", true, true) gives both invalid codes.
     */
    public void mockResponse(String responseToken, boolean invalidInputSecret, boolean invalidInputResponse) {
        if (invalidInputSecret) {
            invalidInputSecrets.add(responseToken);
        }
        if (invalidInputResponse) {
            invalidInputResponses.add(responseToken);
        }
        // if all options are false, mark the response as unsuccessful
        // but it is possible to have success:false with errors present
        // so if both are true, no happy-path success for you
        if (!invalidInputSecret && !invalidInputResponse) {
            unsuccessful.add(responseToken);
        }
    }

    public void mockException(String responseToken, String message) {
        reCaptchaExceptionString.put(responseToken, message);
    }

    public void mockException(String responseToken, Exception exception) {
        reCaptchaExceptionWrapped.put(responseToken, exception);
    }

    @Override
    public ReCaptchaResponse verify(String response) throws ReCaptchaException {
        if (reCaptchaExceptionString.containsKey(response)) {
            throw new ReCaptchaException(reCaptchaExceptionString.get(response));
        }
        if (reCaptchaExceptionWrapped.containsKey(response)) {
            throw new ReCaptchaException(reCaptchaExceptionWrapped.get(response));
        }
        Set<String> errorCodes = new HashSet<String>();

        if (secret==null || secret.equals("")) {
            errorCodes.add("missing-input-secret");
        } else if (invalidInputSecrets.contains(response)) {
            errorCodes.add("invalid-input-secret");
        }

        // HashMap and HashSet accept null keys, so a null token reaches this check instead of
        // failing earlier.
        if (response==null || response.equals("")) {
            errorCodes.add("missing-input-response");
        } else if (invalidInputResponses.contains(response)) {
            errorCodes.add("invalid-input-response");
        }

        // Null codes, rather than an empty set, mark a reply with no errors. A token that was
        // never registered, with a secret set, gets success true and null.
        if (errorCodes.isEmpty()) {
            errorCodes = null;
        }
        boolean success = true;
        if (errorCodes != null || unsuccessful.contains(response)) {
            success = false;
        }
        return new ReCaptchaResponse(success, errorCodes);
    }

    @Override
    public ReCaptchaResponse verify(String response, String remoteIp) throws ReCaptchaException {
        // remoteIp plays no part in the result.
        return verify(response);
    }

    @Override
    public void close() throws Exception {
        // No-op
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
