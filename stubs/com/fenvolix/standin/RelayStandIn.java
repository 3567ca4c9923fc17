// Stand-in for the FenvoLix relay server, which can't be had here: a small HTTPS server of the
// JDK's own on loopback, run as its own process. It answers opportunity checks for the events it
// was started with and keeps and prints each location report POSTed to it.
//
//   java -cp target/classes com.fenvolix.standin.RelayStandIn <keystore.p12> <port> [eventId=favorId ...]
//
// Port 0 picks a free one; the first line printed names the address. The keystore password is
// the system property relay.storePassword (default changeit).
package com.fenvolix.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class RelayStandIn {
    private static final String EVENTS = "/v1/events/";
    private final Map<String, String> favorsByEvent = new ConcurrentHashMap<>();
    private final List<String> reports = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws Exception {
        char[] password = System.getProperty("relay.storePassword", "changeit").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(args[0])) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        RelayStandIn relay = new RelayStandIn();
        for (int i = 2; i < args.length; i++) {
            String[] event = args[i].split("=", 2);
            relay.favorsByEvent.put(event[0], event[1]);
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[1])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", relay::handle);
        server.start();
        System.out.println("relay listening on https://localhost:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        try (InputStream body = exchange.getRequestBody()) {
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(EVENTS)) {
                String eventId = path.substring(EVENTS.length());
                String favorId = favorsByEvent.get(eventId);
                if (favorId == null) {
                    answer(exchange, 404, "{\"error\":\"not_found\"}");
                    return;
                }
                answer(exchange, 200, "{\"event\":{\"eventId\":" + quote(eventId) + ",\"favorId\":" + quote(favorId) + "}}");
            } else if ("POST".equals(exchange.getRequestMethod())) {
                String report = new String(body.readAllBytes(), StandardCharsets.UTF_8);
                reports.add(report);
                System.out.println("report " + reports.size() + " " + path + " " + report);
                answer(exchange, 202, "{\"accepted\":true}");
            } else {
                answer(exchange, 404, "{\"error\":\"not_found\"}");
            }
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws java.io.IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
