// Stand-in for the app's own sync server's push registration (POST /push/register with form
// fields token and user), on 127.0.0.1: keeps the registered tokens per user.
package push;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PushServer {

    public final Map<String, String> tokensByUser = new ConcurrentHashMap<>();
    private final HttpServer server;

    public PushServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/push/register", exchange -> {
            String user = null, token = null;
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].equals("user")) user = value;
                if (kv[0].equals("token")) token = value;
            }
            int status = "POST".equals(exchange.getRequestMethod()) && user != null && token != null ? 200 : 400;
            if (status == 200) {
                tokensByUser.put(user, token);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
