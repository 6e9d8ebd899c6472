/*
 * End-to-end tests that start MainActivity through Page and drive NativePlayer as the page would,
 * against a local media server. Each test registers the host decoders through page(audio), opens
 * media, then advances the clock with page.run or page.until and asserts on the event log, the
 * engines tried, the surface layout and positions. Tests that change the static DoH resolver rely
 * on depois to restore it. Stage child 0 is the video surface, child 3 the WebView and child 4 the
 * subtitle TextView; child 2 is expected GONE once playback is ready or closed.
 */
package br.com.obdetec.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Collections;

import doh.DohServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Um teste por trabalho de JOBS.md, pelo app como ele inicia: a página chama a ponte. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp")
public class JobsTest {

    /**
     * Holds the generated APK used by inicio.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private Midia midia;
    private Page page;
    /**
     * Captured when the test instance is built, before any test changes it, and put back in
     * depois.
     */
    private final String resolver = Doh.resolver;

    @Before
    public void antes() throws Exception {
        midia = new Midia();
    }

    @After
    public void depois() {
        if (page != null) page.close();
        midia.close();
        Doh.resolver = resolver;
    }

    /**
     * Decoders must be registered before the activity starts; audio=false leaves no AAC decoder.
     */
    private Page page(boolean audio) {
        Host.decoders(audio);
        return page = new Page();
    }

    private ViewGroup stage() {
        return (ViewGroup) page.web.getParent();
    }

    private FrameLayout.LayoutParams surface() {
        // Child 0 is the surface whose margins and size the layout assertions read.
        return (FrameLayout.LayoutParams) stage().getChildAt(0).getLayoutParams();
    }

    /** roda até a página ver o n-ésimo motor abrir */
    private void abriu(int n) {
        // At most 100 steps of 50 ms, about 5 s of test clock.
        for (int i = 0; i < 100 && page.engines().size() < n; i++) page.run(50);
    }

    /** roda até o motor estar tocando */
    private void tocando() {
        // At most 150 steps of 100 ms, 15 s, then it must be playing.
        for (int i = 0; i < 150 && !page.player.isPlaying(); i++) page.run(100);
        assertTrue(page.player.isPlaying());
    }

    private static String rect(FrameLayout.LayoutParams lp) {
        return lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height;
    }

    @Test
    public void inicio() throws Exception {
        // Points sourceDir at an APK carrying the token in its signing block, so the page URL is
        // expected to end with ?mig= and that token.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir =
                Apk.with(dir.getRoot(), MigTokenTest.ID, MigTokenTest.TOKEN.getBytes()).getPath();
        page(true);
        String base = page.activity.get().getString(R.string.page_url);
        assertEquals(base + "?mig=" + MigTokenTest.TOKEN, shadowOf(page.web).getLastLoadedUrl());
        // camadas do player embaixo, WebView, legenda por cima
        assertEquals(page.web, stage().getChildAt(3));
        assertTrue(stage().getChildAt(4) instanceof TextView);

        page.player.setEngine("exo");
        page.player.open(midia.url("/master.m3u8"), 0, 0, 0, 1920, 1080);
        tocando();
        // Activity pause must stop playback and resume must start it again.
        page.activity.pause();
        page.run(500);
        assertFalse(page.player.isPlaying());
        page.activity.resume();
        page.run(500);
        assertTrue(page.player.isPlaying());
        // Closing the page destroys the activity, after which no engine is named.
        page.close();
        assertEquals("", page.player.engineName());
        page = null;
    }

    @Test
    public void vod() throws Exception {
        page(true).player.setEngine("exo");
        // Starts at 1.5 s; once ready the position must be at least that.
        page.player.open(midia.url("/master.m3u8"), 1.5, 0, 0, 1920, 1080);
        assertTrue(page.until("ready", 15000));
        page.run(300);
        assertTrue(page.player.position() >= 1.5);
        // The first two events are the engine choice and buffering on.
        assertEquals(Arrays.asList("engine exo", "buffering 1"), page.events.subList(0, 2));
        assertTrue(page.until("end", 10000));

        // outro canal aberto enquanto o DoH dele não responde: avisos do motor anterior não valem
        try (ServerSocket mudo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            // Points DoH at a socket that accepts and never answers, so a lookup for canal.invalid
            // waits until its timeout.
            Doh.resolver = "http://127.0.0.1:" + mudo.getLocalPort() + "/";
            page.events.clear();
            page.player.open(midia.url("/master.m3u8"), 1.5, 0, 0, 1920, 1080);
            assertTrue(page.until("engine", 15000));
            page.events.clear();
            page.player.open(midia.url("/master.m3u8").replace("127.0.0.1", "canal.invalid"), 0, 0, 0, 1920, 1080);
            assertTrue(page.until("engine", 60000));
            assertFalse(page.events.toString(), page.events.contains("end"));
        }
    }

    @Test
    public void aoVivoReconectaDuasVezesNoMesmoMotor() {
        page(true).player.setEngine("exo");
        page.player.openLive(midia.url("/u/p/7.ts"), 0, 0, 1920, 1080);
        assertTrue(page.until("ready", 15000));
        // A live stream reports duration 0.
        assertEquals(0, page.player.duration(), 0);
        // The first request went to the HLS form of the channel URL.
        assertTrue(midia.pedidos.get(0).startsWith("/live/u/p/7.m3u8 "));
        // o fim do ao vivo conta como queda: reconecta 2 vezes no exo, depois o próximo motor
        assertTrue(page.until("engine vlc", 30000));
        // One open plus two reconnects on exo, then vlc.
        assertEquals(Arrays.asList("exo", "exo", "exo", "vlc"), page.engines());
    }

    @Test
    public void trocaDeMotorAteOErro() {
        page(true);
        // Default engine order when none is set.
        assertEquals("vlc,exo,android", page.player.engines());
        // Port 1 refuses the connection, so each engine fails in turn until the final error with a
        // PLAYER prefix.
        page.player.open("http://127.0.0.1:1/filme.mp4", 0, 0, 0, 1920, 1080);
        assertTrue(page.until("error", 30000));
        assertEquals(Arrays.asList("vlc", "exo", "android"), page.engines());
        assertTrue(page.events.get(page.events.size() - 1).startsWith("error PLAYER "));
        page.player.setEngine("exo");
        page.player.open("http://127.0.0.1:1/filme.mp4", 0, 0, 0, 1920, 1080);
        // With exo set, the next open starts on exo, the fourth engine overall.
        abriu(4);
        assertEquals("exo", page.engines().get(3));
    }

    @Test
    public void prazoDeInicioPorMotor() throws Exception {
        // servidor que aceita a conexão e nunca responde
        try (ServerSocket mudo = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + mudo.getLocalPort() + "/filme.mp4";
            page(true).player.open(url, 0, 0, 0, 1920, 1080);
            assertTrue(page.until("engine exo", 20000));
            // Default buffer: vlc gets 15 s before exo is tried; with "grande" vlc gets 25 s and
            // exo 30 s before android.
            assertEquals(15000, page.time("engine exo") - page.time("engine vlc"), 50);
            page.player.setBuffer("grande");
            page.events.clear();
            page.times.clear();
            page.player.open(url, 0, 0, 0, 1920, 1080);
            assertTrue(page.until("engine android", 60000));
            assertEquals(25000, page.time("engine exo") - page.time("engine vlc"), 50);
            assertEquals(30000, page.time("engine android") - page.time("engine exo"), 50);
        }
    }

    @Test
    public void bufferDaOCacheDeCadaMotor() throws Exception {
        page(true).player.setEngine("exo");
        String[] modos = { "normal", "grande", "minimo" };
        // Expected cache per mode in ms: live 1500, 6000, 300; vod 1500, 4000, 1500.
        int[] live = { 1500, 6000, 300 }, vod = { 1500, 4000, 1500 };
        for (int i = 0; i < 3; i++) {
            page.player.setBuffer(modos[i]);
            page.player.openLive(midia.url("/u/p/7.ts"), 0, 0, 1920, 1080);
            // Each loop opens two engines, so the counts reached are 1 and 2, then 3 and 4, then 5
            // and 6.
            abriu(2 * i + 1);
            assertEquals(modos[i], live[i], cache());
            page.player.open(midia.url("/master.m3u8"), 0, 0, 0, 1920, 1080);
            abriu(2 * i + 2);
            assertEquals(modos[i], vod[i], cache());
        }
        // cache acima de 12,5 s: o buffer máximo acompanha o mínimo
        cur().open(midia.url("/master.m3u8"), 0, false, 15000);
        assertEquals(15000, cache());
    }

    private Backend cur() throws Exception {
        // Reads NativePlayer's private cur field by reflection.
        Field cur = NativePlayer.class.getDeclaredField("cur");
        cur.setAccessible(true);
        return (Backend) cur.get(page.player);
    }

    private int cache() throws Exception {
        // Reflection on ExoBackend's private field, so cur must be an ExoBackend here.
        Field f = ExoBackend.class.getDeclaredField("builtCache");
        f.setAccessible(true);
        return f.getInt(cur());
    }

    @Test
    public void transporte() {
        page(true).player.setEngine("exo");
        page.player.open(midia.url("/master.m3u8"), 0, 0, 0, 1920, 1080);
        tocando();
        page.player.pause();
        page.run(500);
        assertFalse(page.player.isPlaying());
        page.player.play();
        page.run(500);
        assertTrue(page.player.isPlaying());
        page.player.seek(2);
        page.run(300);
        assertTrue(page.player.position() >= 2);
        // reopen restarts on the same engine from the start, so position drops under 1 s.
        page.player.reopen();
        page.run(300);
        assertEquals(Arrays.asList("exo", "exo"), page.engines());
        assertTrue(page.player.position() < 1);
        page.player.close();
        page.run(300);
        assertFalse(page.player.isPlaying());
        // After close the surface shrinks to 1x1 and child 2 is hidden.
        assertEquals("1,1", surface().width + "," + surface().height);
        assertEquals(View.GONE, stage().getChildAt(2).getVisibility());
    }

    @Test
    public void posicionamento() {
        // só o MediaPlayer do aparelho toca esta URL, e ele informa o tamanho do vídeo (4:3)
        String url = "http://127.0.0.1:1/filme";
        // Only the shadow MediaPlayer knows this URL and its HLS form, so the android engine is
        // the one expected to play it.
        Host.media(url, 60000);
        page(true).player.open(url, 0, 0, 0, 1920, 1080);
        assertTrue(page.until("engine android", 30000));
        Host.videoSize(640, 480);
        page.run(100);
        // palco 1920x1080 no WebView 1280x800: escala 2/3, faixa de 40 em cima e embaixo
        assertEquals("160,40 960x720", rect(surface()));
        page.player.setFit("fill");
        page.run(100);
        // fill covers the width: 1280x960, top 40+(720-960)/2 = -80.
        assertEquals("0,-80 1280x960", rect(surface()));
        page.player.setFit("stretch");
        page.run(100);
        // stretch takes the scaled stage as is: 1280x720 at top 40.
        assertEquals("0,40 1280x720", rect(surface()));
        page.player.setRect(480, 270, 960, 540);
        page.run(100);
        // Rect 480,270 960x540 scales to 320,180 640x360, plus top 40; the 4:3 fit is 480x360 at
        // 320+80 = 400, 180+40 = 220.
        assertEquals("400,220 480x360", rect(surface()));
        page.player.setRect(0, 0, 1920, 1080);
        page.player.setFit("orig");
        page.player.setZoom(1.5);
        page.run(100);
        // For this VOD in orig mode, zoom 1.5 leaves the same rectangle as the plain fit.
        assertEquals("160,40 960x720", rect(surface()));
        // palco de outro tamanho: o vídeo ocupa o palco todo, cabendo (ou cortando com setFill)
        page.player.setZoom(1);
        page.player.setStage(1280, 720);
        page.run(100);
        // Stage 1280x720 now maps to the whole 1280x800 WebView: 4:3 at height 800 is 1067x800,
        // left (1280-1066.7)/2 ≈ 107.
        assertEquals("107,0 1067x800", rect(surface()));
        page.player.setFill(true);
        page.run(100);
        // setFill covers the width: 1280x960, top (800-960)/2 = -80.
        assertEquals("0,-80 1280x960", rect(surface()));

        page.player.setStage(1920, 1080);
        page.events.clear();
        page.times.clear();
        page.player.openLive(url, 0, 0, 1920, 1080);
        assertTrue(page.until("engine android", 30000));
        page.run(100);
        Host.videoSize(640, 480);
        page.player.setZoom(1.5);
        page.run(100);
        // Live with zoom 1.5: the 960x720 fit grows to 1440x1080, centred at 160-240 = -80 and
        // 40-180 = -140.
        assertEquals("-80,-140 1440x1080", rect(surface()));
    }

    @Test
    public void faixasELegenda() throws Exception {
        page(true).player.setEngine("exo");
        page.player.open(midia.url("/master.m3u8"), 0, 0, 0, 1920, 1080);
        TextView sub = (TextView) stage().getChildAt(4);
        // Waits up to 10 s for the first subtitle cue to show.
        for (int i = 0; i < 100 && sub.getVisibility() != View.VISIBLE; i++) page.run(100);
        assertEquals("Olá, mundo", sub.getText().toString());
        JSONObject t = new JSONObject(page.tracks());
        assertEquals("Legenda", t.getJSONArray("text").getJSONObject(0).getString("label"));
        JSONArray audio = t.getJSONArray("audio");
        // The first audio track starts selected.
        assertEquals("Dublado,true Original,false", faixa(audio, 0) + " " + faixa(audio, 1));
        page.player.setAudio(audio.getJSONObject(1).getString("id"));
        // An empty id turns subtitles off and hides the view.
        page.player.setLegenda("");
        page.run(500);
        assertEquals(View.GONE, sub.getVisibility());
        t = new JSONObject(page.tracks());
        assertEquals("Dublado,false Original,true", faixa(t.getJSONArray("audio"), 0) + " " + faixa(t.getJSONArray("audio"), 1));
        assertFalse(t.getJSONArray("text").getJSONObject(0).getBoolean("on"));

        // sem rótulo no formato: o nome do idioma em pt-BR
        page.player.open(midia.url("/video.m3u8"), 0, 0, 0, 1920, 1080);
        abriu(2);
        // Polls until the new stream reports its audio tracks.
        for (int i = 0; i < 100 && page.tracks().contains("\"audio\":[]"); i++) page.run(100);
        assertEquals("Português", new JSONObject(page.tracks()).getJSONArray("audio").getJSONObject(0).getString("label"));
    }

    private static String faixa(JSONArray a, int i) throws Exception {
        return a.getJSONObject(i).getString("label") + "," + a.getJSONObject(i).getBoolean("on");
    }

    @Test
    public void dohSoExoEMediaPlayer() throws Exception {
        DohServer dns = new DohServer(0, Collections.singletonMap("canal.invalid", "127.0.0.1"));
        Doh.resolver = dns.url();
        try {
            page(true);
            String url = midia.url("/master.m3u8").replace("127.0.0.1", "canal.invalid");
            page.player.open(url, 0, 0, 0, 1920, 1080);
            assertTrue(page.until("ready", 15000));
            assertEquals(Collections.singletonList("exo"), page.engines());
            // The media server saw the name-based Host with the port, so exo went to the IP
            // through DoH.
            assertTrue(midia.pedidos.get(0).endsWith(" canal.invalid:" + url.split(":")[2].split("/")[0]));
        } finally {
            dns.stop();
        }
    }

    @Test
    public void vlcAoVivoFicaPronto() {
        page(true).player.openLive(midia.url("/u/p/7.ts"), 0, 0, 1920, 1080);
        assertTrue(page.until("ready", 15000));
        assertEquals(Collections.singletonList("vlc"), page.engines());
        // pronto pela primeira imagem do VLC, antes dos 4 s de reserva
        assertTrue(page.time("ready") - page.time("engine vlc") < 4000);
        // Child 2 is hidden once vlc is ready.
        assertEquals(View.GONE, stage().getChildAt(2).getVisibility());
        assertTrue(page.player.position() > 0);
    }

    @Test
    public void exoSemDecodificadorDeAudioPassaAoProximo() {
        // Without an AAC decoder exo cannot play this stream and hands over to vlc.
        page(false).player.setEngine("exo");
        page.player.open(midia.url("/master.m3u8"), 0, 0, 0, 1920, 1080);
        assertTrue(page.until("engine vlc", 15000));
        assertEquals(Arrays.asList("exo", "vlc"), page.engines());
    }
}
