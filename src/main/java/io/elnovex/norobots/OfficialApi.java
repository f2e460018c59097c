/*
 * Sends every verify call to the public siteverify endpoint by delegating each method to an inner
 * CustomApi that is fixed to that address.
 */
package io.elnovex.norobots;

import net.jcip.annotations.ThreadSafe;

import org.apache.http.impl.client.CloseableHttpClient;

/**
 * This class provides a basic implementation of the Official api
 *
 * @see <a href="https://developers.google.com/recaptcha/docs/verify">Official
 * API Documentation</a>
 */
@ThreadSafe
public class OfficialApi implements ReCaptchaApi {

    private static final String ENDPOINT = "https://www.google.com/recaptcha/api/siteverify";
    private final CustomApi customApi;

    public OfficialApi(String sharedSecret) {
        customApi = new CustomApi(sharedSecret, ENDPOINT);
    }

    /**
     * The supplied client passes to CustomApi and is closed when this object is closed.
     */
    public OfficialApi(String sharedSecret, CloseableHttpClient client) {
        customApi = new CustomApi(sharedSecret, ENDPOINT, client);
    }

    @Override
    public ReCaptchaResponse verify(String response) throws ReCaptchaException {
        return customApi.verify(response);
    }

    @Override
    public ReCaptchaResponse verify(String response, String remoteIp) throws ReCaptchaException {
        return customApi.verify(response, remoteIp);
    }

    @Override
    public void close() throws Exception {
        // This closes the inner HTTP client, which is either the supplied one or the pooled one
        // built by the first constructor.
        customApi.close();
    }
}
