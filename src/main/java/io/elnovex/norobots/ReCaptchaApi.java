package io.elnovex.norobots;

/**
 * Implementations may hold an HTTP client, so close them when finished.
 */
public interface ReCaptchaApi extends AutoCloseable {

    /**
     * Verify the client response for the specified shared-secret
     *
     * @param response the response token provided by the client
     * @return the response from the recaptcha server
     * @throws ReCaptchaException
     */
    public ReCaptchaResponse verify(String response) throws ReCaptchaException;

    /**
     * CustomApi sends remoteIp as the "remoteip" form field.
     */
    public ReCaptchaResponse verify(String response, String remoteIp) throws ReCaptchaException;
}
