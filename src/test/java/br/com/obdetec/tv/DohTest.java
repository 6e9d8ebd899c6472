/*
 * Tests Doh and DohDataSource under Robolectric against a local DoH server that answers only
 * canal.invalid with 127.0.0.1. The resolver is a static field, so each test swaps it in before
 * and restores it after, keeping other tests unaffected. One test covers the lookup rules and URL
 * helpers; the other serves a playlist from a local HTTP server to check the direct-to-IP route,
 * redirect handling and the fallback to DefaultHttpDataSource.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import doh.DohServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DohTest {

    private DohServer dns;
    private String antes;

    @Before
    public void dns() throws Exception {
        dns = new DohServer(0, Collections.singletonMap("canal.invalid", "127.0.0.1"));
        // The previous resolver is kept so fim can put it back.
        antes = Doh.resolver;
        Doh.resolver = dns.url();
    }

    @After
    public void fim() {
        Doh.resolver = antes;
        dns.stop();
    }

    @Test
    public void resolveSoHttpQueOSistemaNaoResolve() throws Exception {
        // canal.invalid is in a reserved top-level domain the system resolver cannot answer, so
        // only the DoH server knows it.
        assertEquals("127.0.0.1", Doh.ipFor("canal.invalid", true));
        // Without http (the https case) DoH is never asked.
        assertNull(Doh.ipFor("canal.invalid", false));
        // An IP literal resolves locally, so no lookup is made.
        assertNull(Doh.ipFor("127.0.0.1", true));
        // A name the DoH server has no A record for also gives null.
        assertNull(Doh.ipFor("outro.invalid", true));
        // The port appears in the Host value only when the URL has one.
        assertEquals("canal.invalid:8080", Doh.hostHeader("http://canal.invalid:8080/a/b.m3u8?t=1"));
        assertEquals("canal.invalid", Doh.hostHeader("http://canal.invalid/a"));
        assertEquals("http://127.0.0.1:8080/a/b.m3u8?t=1", Doh.swapHost("http://canal.invalid:8080/a/b.m3u8?t=1", "127.0.0.1"));
    }

    @Test
    public void dataSourceVaiAoIpComHostESegueRedirect() throws Exception {
        List<String> hosts = new ArrayList<>();
        // Bound to loopback on a free port; the handler records each request's Host and User-Agent
        // in arrival order.
        HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int port = srv.getAddress().getPort();
        srv.createContext("/", x -> {
            hosts.add(x.getRequestHeaders().getFirst("Host") + " " + x.getRequestHeaders().getFirst("User-Agent"));
            byte[] b = "#EXTM3U\n#EXT-X-ENDLIST\n".getBytes();
            // /velho.m3u8 answers 302 with a relative Location and no body; any other path gets
            // the playlist.
            if (x.getRequestURI().getPath().equals("/velho.m3u8")) {
                x.getResponseHeaders().set("Location", "/live/novo.m3u8");
                x.sendResponseHeaders(302, -1);
            } else {
                x.sendResponseHeaders(200, b.length);
                try (OutputStream o = x.getResponseBody()) { o.write(b); }
            }
            x.close();
        });
        srv.start();
        try {
            DataSource ds = new DohDataSource.Factory(new DefaultHttpDataSource.Factory(), "UA-teste").createDataSource();
            ds.open(new DataSpec(Uri.parse("http://canal.invalid:" + port + "/velho.m3u8")));
            // readAll uses a 7-byte buffer, so the 23-byte playlist takes several reads.
            assertEquals("#EXTM3U\n#EXT-X-ENDLIST\n", readAll(ds));
            // getUri gives the redirect target with the host name, not 127.0.0.1.
            assertEquals("http://canal.invalid:" + port + "/live/novo.m3u8", ds.getUri().toString());
            ds.close();
            String h = "canal.invalid:" + port + " UA-teste";
            // Both hops, the 302 and the playlist, arrived with the name-based Host and the
            // factory's User-Agent.
            assertEquals(List.of(h, h), hosts);
            // host que o sistema resolve: segue pelo DefaultHttpDataSource
            ds.open(new DataSpec(Uri.parse("http://127.0.0.1:" + port + "/a.m3u8")));
            assertEquals("#EXTM3U\n#EXT-X-ENDLIST\n", readAll(ds));
            ds.close();
            // The third request came through DefaultHttpDataSource, so its Host is the literal IP
            // and port.
            assertEquals("127.0.0.1:" + port, hosts.get(2).split(" ")[0]);
        } finally {
            srv.stop(0);
        }
    }

    private static String readAll(DataSource ds) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[7];
        // -1 is C.RESULT_END_OF_INPUT.
        for (int n; (n = ds.read(b, 0, b.length)) != -1; ) out.write(b, 0, n);
        return out.toString("UTF-8");
    }
}
