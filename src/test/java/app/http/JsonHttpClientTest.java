/*
 * Checks JsonHttpClient.getRequest against a JDK HttpServer on the loopback address, which answers
 * every path with the method, query and X-Key header it received.
 */
package app.http;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class JsonHttpClientTest {

    /** getRequest reads: it sends a GET with the parameters and headers, never a DELETE. */
    @Test
    public void getRequestSendsGet() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Echoing all three in one reply lets a single assertion cover method, parameters and
            // headers: a GET with q=1 and key k gives "GET q=1 k".
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Key")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
            assertEquals("GET q=1 k", JsonHttpClient.getRequest(url, Collections.singletonMap("q", "1"), Collections.singletonMap("X-Key", "k")));
        } finally {
            server.stop(0);
        }
    }
}
