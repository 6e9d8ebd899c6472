/*
 * Pins NativePlayer.hlsUrl: a numeric channel path, with or without /live or .ts, becomes its
 * /live/... .m3u8 form keeping the query; movies, non-numeric ids and existing m3u8 URLs come back
 * unchanged.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HlsUrlTest {

    @Test
    public void canalViraM3u8EmLive() {
        String m3u8 = "http://srv:8080/live/u/p/123.m3u8";
        assertEquals(m3u8, NativePlayer.hlsUrl("http://srv:8080/u/p/123"));
        assertEquals(m3u8, NativePlayer.hlsUrl("http://srv:8080/u/p/123.ts"));
        assertEquals(m3u8, NativePlayer.hlsUrl("http://srv:8080/live/u/p/123.ts"));
        assertEquals(m3u8 + "?t=9", NativePlayer.hlsUrl("http://srv:8080/live/u/p/123?t=9"));
        // o que não é canal passa intacto
        for (String u : new String[] { "http://srv/movie/u/p/55.mp4", "http://srv/live/u/p/abc.ts", "http://srv/a.m3u8" })
            assertEquals(u, NativePlayer.hlsUrl(u));
    }
}
