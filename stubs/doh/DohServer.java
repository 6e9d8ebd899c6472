// Stand-in: a small local replacement for the public DNS-over-HTTPS resolver, which these
// machines cannot reach. It answers the JSON form (GET ?name=<host>&type=A) with A records from
// name=address pairs given when it starts, and NXDOMAIN (Status 3, no Answer) for other names.
// Start: java stubs/doh/DohServer.java 8053 canal.exemplo=127.0.0.1
// then point Doh.resolver at http://127.0.0.1:8053/dns-query
package doh;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class DohServer {

    private final HttpServer server;

    public DohServer(int port, Map<String, String> names) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", x -> {
            Map<String, String> q = new HashMap<>();
            String raw = x.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
            String name = q.getOrDefault("name", "").replaceAll("\\.$", "");
            String type = q.getOrDefault("type", "A");
            String ip = names.get(name);
            String json;
            if (ip == null) {
                json = "{\"Status\":3,\"Question\":[{\"name\":\"" + name + ".\",\"type\":1}]}";
            } else if (type.equals("A") || type.equals("1")) {
                json = "{\"Status\":0,\"Question\":[{\"name\":\"" + name + ".\",\"type\":1}],"
                        + "\"Answer\":[{\"name\":\"" + name + ".\",\"type\":1,\"TTL\":60,\"data\":\"" + ip + "\"}]}";
            } else {
                json = "{\"Status\":0,\"Question\":[{\"name\":\"" + name + ".\",\"type\":" + type + "}]}";
            }
            byte[] b = json.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/dns-json");
            x.sendResponseHeaders(200, b.length);
            try (OutputStream o = x.getResponseBody()) {
                o.write(b);
            }
        });
        server.start();
    }

    /** the resolver's address, for Doh.resolver */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dns-query";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] a) throws IOException {
        Map<String, String> names = new HashMap<>();
        for (int i = 1; i < a.length; i++) {
            String[] kv = a[i].split("=", 2);
            names.put(kv[0], kv[1]);
        }
        System.out.println("DoH stand-in at " + new DohServer(Integer.parseInt(a[0]), names).url());
    }
}
