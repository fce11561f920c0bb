package tls;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The part the stand-ins on 127.0.0.1:443 over TLS share (drive.DriveServer, graph.GraphServer,
 * gtasks.GoogleTasksServer, toodledo.ToodledoServer): an HTTPS server for its host names with its
 * own self-signed certificate, made once per set of names with the JDK's keytool, which the JVM
 * trusts while the server runs. Port 443 may still be held by another stand-in of the same machine: it waits for it.
 */
public final class Https443 {
    private static final String PASSWORD = "standin";
    private static final Map<String, File> keyStores = new HashMap<>();

    private Https443() {
    }

    public static HttpsServer start(String host, HttpHandler handler, String... moreHosts) throws Exception {
        File keyStore = keyStore(host, moreHosts);
        SSLContext ssl = SSLContext.getInstance("TLS");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create();
        for (int i = 0; ; i++) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", 443), 0);
                break;
            } catch (BindException e) {
                if (i == 240) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", handler);
        server.start();
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        return server;
    }

    public static void stop(HttpsServer server) {
        server.stop(0);
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
        System.clearProperty("javax.net.ssl.trustStoreType");
    }

    private static synchronized File keyStore(String host, String... moreHosts) throws Exception {
        String names = "dns:" + host;
        for (String more : moreHosts) {
            names += ",dns:" + more;
        }
        File file = keyStores.get(names);
        if (file == null) {
            file = File.createTempFile("standin", ".p12");
            file.delete();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                    "-dname", "CN=" + host, "-ext", "SAN=" + names,
                    "-keystore", file.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD)
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            file.deleteOnExit();
            keyStores.put(names, file);
        }
        return file;
    }
}
