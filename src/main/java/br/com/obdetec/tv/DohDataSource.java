/*
 * Media3 data source that fetches an http URL straight from a DoH-resolved IP when the system
 * resolver can't find its host, and hands every other URL to the wrapped HttpDataSource. open
 * picks the route once per request and records it in viaHttp; read, getUri and close then branch
 * on that flag, so they must follow an open of the same instance. On the direct route, redirects
 * are followed by hand with the original Host and User-Agent, and the requested byte range is kept
 * even when a server ignores Range. close resets all per-request state, so the same instance can
 * be opened again.
 */
package br.com.obdetec.tv;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Rede do ExoPlayer com DoH: URL http cujo host só o Doh resolve vai direto ao IP, com o Host
 * original e o User-Agent, seguindo os redirects (cada salto resolvido do mesmo jeito).
 * Qualquer outra URL passa pelo DefaultHttpDataSource como está.
 * getUri() devolve a URL com o nome do host, então os caminhos relativos do HLS o mantêm.
 */
final class DohDataSource extends BaseDataSource {

    /**
     * Gives each loader its own DohDataSource, each wrapping a fresh source from the shared
     * DefaultHttpDataSource factory and carrying the same User-Agent.
     */
    static final class Factory implements DataSource.Factory {
        private final DefaultHttpDataSource.Factory http;
        private final String ua;

        Factory(DefaultHttpDataSource.Factory http, String userAgent) {
            this.http = http;
            this.ua = userAgent;
        }

        @Override
        public DataSource createDataSource() {
            return new DohDataSource(http.createDataSource(), ua);
        }
    }

    /**
     * Hops 0 to 19 may follow a 3xx; at hop 20 the response is no longer followed and falls
     * through to the non-2xx error below.
     */
    private static final int MAX_REDIRECTS = 20;

    private final HttpDataSource http;
    private final String ua;
    /**
     * URL of the current response with its host name, never the IP, so relative paths resolve
     * against the name.
     */
    private Uri uri;
    private HttpURLConnection conn;
    private InputStream in;
    /**
     * viaHttp picks the branch in read and close; opened makes transferEnded fire once per
     * successful open and never after a failed one.
     */
    private boolean viaHttp, opened;
    /**
     * Bytes still owed on the direct route, or C.LENGTH_UNSET when unknown; read counts it down to
     * zero.
     */
    private long left;

    private DohDataSource(HttpDataSource http, String ua) {
        // true marks this source as a network source for transfer listeners.
        super(true);
        this.http = http;
        this.ua = ua;
    }

    // IP pelo DoH só para http; falha na consulta = segue pelo caminho normal
    private static String ipFor(Uri u) {
        // Any lookup failure (timeout, bad JSON, I/O error) becomes null, which open treats as
        // "use the normal HTTP path".
        try {
            return Doh.ipFor(u.getHost(), "http".equalsIgnoreCase(u.getScheme()));
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        // BaseDataSource listeners expect transferInitializing before the open and transferStarted
        // after it succeeds.
        transferInitializing(spec);
        String ip = ipFor(spec.uri);
        long n;
        if (ip == null) {
            viaHttp = true;
            n = http.open(spec);
            // Read from the wrapped source so it reflects any redirects that source followed.
            uri = http.getUri();
        } else {
            n = direct(spec, ip);
        }
        // Reached only if the chosen route returned without throwing.
        opened = true;
        transferStarted(spec);
        return n;
    }

    private long direct(DataSpec spec, String ip) throws IOException {
        String u = spec.uri.toString();
        for (int hop = 0; ; hop++) {
            // After a redirect to https or to a host the system resolves, ip is null and that hop
            // goes to the URL as written.
            HttpURLConnection c = (HttpURLConnection) new URL(ip == null ? u : Doh.swapHost(u, ip)).openConnection();
            // Redirects are handled in the loop so each hop can be resolved again and sent with
            // its own Host header.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(10000);
            c.setReadTimeout(15000);
            // Host comes from u, the name-based URL, so the server sees the original name and port
            // while the socket goes to the IP.
            c.setRequestProperty("Host", Doh.hostHeader(u));
            c.setRequestProperty("User-Agent", ua);
            // Caller headers are set last, so they overwrite Host or User-Agent if they name them.
            for (Map.Entry<String, String> h : spec.httpRequestHeaders.entrySet())
                c.setRequestProperty(h.getKey(), h.getValue());
            // Range only for partial requests: position 100 with length 50 gives bytes=100-149;
            // position 100 with unset length gives bytes=100-.
            if (spec.position != 0 || spec.length != C.LENGTH_UNSET)
                c.setRequestProperty("Range", "bytes=" + spec.position + "-"
                        + (spec.length == C.LENGTH_UNSET ? "" : spec.position + spec.length - 1));
            int code = c.getResponseCode();
            String loc = c.getHeaderField("Location");
            // A 3xx without Location is not followed and ends as InvalidResponseCodeException
            // below.
            if (code >= 300 && code < 400 && loc != null && hop < MAX_REDIRECTS) {
                // o próximo salto, relativo ao atual, com o host resolvido de novo
                c.disconnect();
                u = new URL(new URL(u), loc).toString();
                ip = ipFor(Uri.parse(u));
                continue;
            }
            if (code / 100 != 2) {
                c.disconnect();
                // The response body is reported as empty.
                throw new HttpDataSource.InvalidResponseCodeException(code, c.getResponseMessage(), null,
                        c.getHeaderFields(), spec, new byte[0]);
            }
            // From here the connection and stream belong to this source until close disconnects
            // them.
            conn = c;
            uri = Uri.parse(u);
            in = c.getInputStream();
            // servidor que ignora o Range (200): pula até a posição pedida
            long skip = code == 200 ? spec.position : 0;
            // skip may return fewer bytes than asked, so it loops; a zero or negative return is
            // taken as the stream ending before the position.
            for (long s = skip; s > 0; ) {
                long k = in.skip(s);
                if (k <= 0) throw new IOException("fim antes da posição");
                s -= k;
            }
            long cl = c.getContentLengthLong();
            // Requested length first, else body length minus skipped bytes, else unknown; e.g. a
            // 200 with Content-Length 1000 for position 300 gives 700, while a 206 keeps
            // Content-Length since skip is 0.
            left = spec.length != C.LENGTH_UNSET ? spec.length : cl < 0 ? C.LENGTH_UNSET : cl - skip;
            return left;
        }
    }

    @Override
    public int read(byte[] buf, int off, int len) throws IOException {
        // A zero-length request returns 0 without touching either stream.
        if (len == 0) return 0;
        int n;
        if (viaHttp) {
            n = http.read(buf, off, len);
        } else {
            // Once the known length is consumed, end is reported even if the server has more
            // bytes.
            if (left == 0) return C.RESULT_END_OF_INPUT;
            // The read is capped by left so no more than the requested length is returned.
            n = in.read(buf, off, left == C.LENGTH_UNSET ? len : (int) Math.min(len, left));
            if (n < 0) return C.RESULT_END_OF_INPUT;
            if (left != C.LENGTH_UNSET) left -= n;
        }
        // Only positive counts reach listeners; the wrapped source's end-of-input value is
        // returned unchanged.
        if (n > 0) bytesTransferred(n);
        return n;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        // State reset and transferEnded sit in finally, so a failing close still leaves the source
        // ready for another open.
        try {
            if (viaHttp) http.close();
            else if (conn != null) {
                // The stream is closed before the connection drops, and disconnect runs even if
                // that close throws.
                try { if (in != null) in.close(); } finally { conn.disconnect(); }
            }
        } finally {
            conn = null;
            in = null;
            uri = null;
            viaHttp = false;
            if (opened) {
                opened = false;
                transferEnded();
            }
        }
    }
}
