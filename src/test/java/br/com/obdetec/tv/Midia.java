/*
 * Tests point the player at url(path), and each request is answered from the classpath folder
 * /media by one handler, on a free loopback port. The handler logs the request before it looks for
 * the file, so misses show in pedidos too. A path that names no resource gets a 404 with no body.
 * close() stops the server at once, without waiting for exchanges in flight.
 */
package br.com.obdetec.tv;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Servidor local (127.0.0.1) da mídia de teste em src/test/resources/media; anota cada pedido
 * como "caminho Host". Canais: /live/.../ID.m3u8 é o video.m3u8 e .../ID.ts é um segmento.
 */
final class Midia implements AutoCloseable {

    /**
     * The handler runs on cached-pool threads while the test thread reads this list, so the list
     * has to be synchronized.
     */
    final List<String> pedidos = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer srv;

    Midia() throws IOException {
        // Port 0 lets the system pick a free port, and url() reads the real one back from the
        // bound address.
        srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        srv.setExecutor(Executors.newCachedThreadPool());
        srv.createContext("/", x -> {
            String path = x.getRequestURI().getPath();
            pedidos.add(path + " " + x.getRequestHeaders().getFirst("Host"));
            // For example, /live/a/b/123.m3u8 gives video.m3u8, /x/7.ts gives seg0.ts, and
            // /x/master.m3u8 gives master.m3u8. The .ts test has no /live prefix, so any numbered
            // segment anywhere maps to seg0.ts.
            String nome = path.matches("/live/.*/\\d+\\.m3u8") ? "video.m3u8"
                    : path.matches(".*/\\d+\\.ts") ? "seg0.ts" : path.substring(path.lastIndexOf('/') + 1);
            try (InputStream in = Midia.class.getResourceAsStream("/media/" + nome)) {
                if (in == null) {
                    // A length of -1 means no body follows.
                    x.sendResponseHeaders(404, -1);
                } else {
                    byte[] b = in.readAllBytes();
                    x.sendResponseHeaders(200, b.length);
                    try (OutputStream o = x.getResponseBody()) {
                        o.write(b);
                    }
                }
            }
            // This ends the 404 exchange, which never opened a body stream. After a 200 the
            // exchange is already closed along with the body.
            x.close();
        });
        srv.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + srv.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        srv.stop(0);
    }
}
