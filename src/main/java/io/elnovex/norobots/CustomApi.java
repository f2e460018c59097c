/*
 * Checks a client's captcha token by posting it as a URL-encoded form to a configurable endpoint
 * and turning the JSON reply into a ReCaptchaResponse. Both public verify overloads build the form
 * fields and pass them to one private method that sends the request and reads the reply. The
 * secret, endpoint, HTTP client and the static Gson instance are the only shared state, and none
 * of them is reassigned after construction.
 */
package io.elnovex.norobots;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

@ThreadSafe
public class CustomApi implements ReCaptchaApi {

    private final String secret;
    private final String endpoint;
    private final CloseableHttpClient client;

    /**
     * A single Gson instance serves every object and thread, because Gson keeps no per-call state.
     */
    private static final Gson GSON = new Gson();

    public CustomApi(String sharedSecret, String endpoint) {
        // The pooling connection manager lets concurrent verify calls run against one client and
        // reuse its connections.
        this(sharedSecret, endpoint,
                HttpClients.custom()
                        .setConnectionManager(new PoolingHttpClientConnectionManager())
                        .build());
    }

    /**
     * The given client is closed by close(), so the caller hands its ownership to this object.
     */
    public CustomApi(String sharedSecret, String endpoint, CloseableHttpClient client) {
        this.secret = sharedSecret;
        this.endpoint = endpoint;
        this.client = client;
    }

    @Override
    public ReCaptchaResponse verify(String response) throws ReCaptchaException {
        // "secret" and "response" are the form field names the endpoint reads.
        List<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
        requestParameters.add(new BasicNameValuePair("secret", secret));
        requestParameters.add(new BasicNameValuePair("response", response));
        return verify(requestParameters);
    }

    @Override
    public ReCaptchaResponse verify(String response, String remoteIp) throws ReCaptchaException {
        List<NameValuePair> requestParameters = new ArrayList<NameValuePair>();
        requestParameters.add(new BasicNameValuePair("secret", secret));
        requestParameters.add(new BasicNameValuePair("response", response));
        requestParameters.add(new BasicNameValuePair("remoteip", remoteIp));
        return verify(requestParameters);
    }

    private ReCaptchaResponse verify(List<NameValuePair> requestParameters) throws ReCaptchaException {
        try {
            HttpPost post = new HttpPost(endpoint);
            // This entity constructor declares UnsupportedEncodingException, which the first catch
            // below handles.
            post.setEntity(new UrlEncodedFormEntity(requestParameters));
            // closing the response hands the pooled connection back
            try (CloseableHttpResponse endpointResponse = client.execute(post)) {
                int responseCode = endpointResponse.getStatusLine().getStatusCode();
                // Any status other than 200 fails before the body is read. For example, a 503
                // gives "Unable to connect to endpoint: 503 Service Unavailable".
                if (responseCode != 200) {
                    String reason = endpointResponse.getStatusLine().getReasonPhrase();
                    throw new ReCaptchaException(String.format("Unable to connect to endpoint: %s %s", responseCode, reason));
                }
                String responseString = EntityUtils.toString(endpointResponse.getEntity());
                // Gson fills ReCaptchaResponse from matching JSON fields. An empty body yields
                // null, and malformed JSON raises Gson's unchecked JsonSyntaxException, which
                // neither catch below converts.
                return GSON.fromJson(responseString, ReCaptchaResponse.class);
            }

        } catch (UnsupportedEncodingException ex) {
            // This subclass of IOException must be caught before IOException, or the code will not
            // compile. Both branches wrap the cause the same way.
            throw new ReCaptchaException(ex);
        } catch (IOException ex) {
            throw new ReCaptchaException(ex);
        }
    }

    @Override
    public void close() throws Exception {
        client.close();
    }
}
