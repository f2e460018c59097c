/*
 * Checks that OfficialApi's requests, aimed at its https endpoint, reach a SiteVerifyServer
 * process on loopback and that its answers are parsed. The redirection is done entirely by the
 * HttpClient it is given, so OfficialApi is used as is.
 */
package io.elnovex.norobots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Collections;

import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.junit.Test;

/**
 * OfficialApi with a client that sends the official endpoint's requests to the stand-in.
 */
public class OfficialApiTest {

    @Test
    public void officialEndpointRequestReachesServer() throws Exception {
        try (SiteVerifyProcess server = new SiteVerifyProcess("s3cret", "good")) {
            // The official https endpoint, sent as plain HTTP to the stand-in on loopback.
            PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(
                    RegistryBuilder.<ConnectionSocketFactory>create()
                            .register("https", PlainConnectionSocketFactory.getSocketFactory()).build(),
                    host -> new InetAddress[] {InetAddress.getLoopbackAddress()});
            // Every host resolves to the server's port in place of https's default 443. With https
            // mapped to plain sockets and every host mapped to loopback, the request arrives
            // unencrypted at the server.
            CloseableHttpClient client = HttpClients.custom().setConnectionManager(manager)
                    .setSchemePortResolver(host -> server.port).build();
            try (OfficialApi api = new OfficialApi("s3cret", client)) {
                assertTrue(api.verify("good").isSuccess());
                // Only "good" was registered, so "unknown" is rejected with invalid-input-response
                // alone.
                ReCaptchaResponse unknown = api.verify("unknown");
                assertFalse(unknown.isSuccess());
                assertEquals(Collections.singleton("invalid-input-response"), unknown.getErrorCodes());
            }
        }
    }
}
