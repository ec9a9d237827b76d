/*
 * Stand-in for the two servers that the app reaches and that can't be had here:
 * - its API server, https://api.example:1337/allproxies, on port 1337: GET /allproxies answers
 *   {"msg":[{}, {"postedProxies": <the proxies file>}]}, the file read again on every request;
 * - the internet that the start checks with a GET of https://google.com, on port 443: any
 *   request gets 200.
 * Both answer HTTPS under the self-signed certificate for api.example and google.com in tls.p12.
 * The JVM is pointed at this machine by -Djdk.net.hosts.file=stubs/hosts and trusts the
 * certificate by -Djavax.net.ssl.trustStore=stubs/tls.p12 (password stubpass).
 * Run from the project's root: java stubs/ProxyStub.java <proxies file>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ProxyStub {
    static final char[] PASSWORD = "stubpass".toCharArray();

    public static void main(String[] args) throws Exception {
        api(Path.of(args[0]));
        internet();
    }

    public static HttpsServer api(Path proxies) throws Exception {
        HttpsServer server = https(1337);
        server.createContext("/allproxies", exchange ->
            reply(exchange, "{\"msg\":[{}, {\"postedProxies\":" + Files.readString(proxies) + "}]}"));
        server.start();
        return server;
    }

    public static HttpsServer internet() throws Exception {
        HttpsServer server = https(443);
        server.createContext("/", exchange -> reply(exchange, "ok"));
        server.start();
        return server;
    }

    static HttpsServer https(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("javax.net.ssl.trustStore", "stubs/tls.p12")))) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        return server;
    }

    static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
