/*
 * Drives native video playback behind a WebView page. JavaScript calls the bridge methods, which
 * post their work to the main thread, and results go back through js() as window.__ap events.
 * openStream resolves the host off the main thread, builds a fallback chain of engines with
 * order(), and begin() opens the engine at chain[step]. A failure, a start timeout or a live
 * stream ending moves through next() until the chain runs out. Each begin() bumps token and stores
 * it in aberto, and the listener drops callbacks whose engine or token no longer match. layout()
 * maps the page's stage rectangle onto the video, subtitle, cover and caption views.
 */
package br.com.obdetec.tv;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

// ════════════════════════════════════════════════════════════════════
//  Player nativo
// ════════════════════════════════════════════════════════════════════
public class NativePlayer implements SurfaceHolder.Callback {

    static final String UA = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome Mobile Safari/537.36";
    /**
     * Group 1 is scheme plus host, groups 2 and 3 are two path segments, group 4 is the numeric
     * id, and group 5 is an optional query string; an optional "live/" prefix and ".ts" suffix are
     * accepted and dropped.
     */
    private static final Pattern CANAL = Pattern
            .compile("^(https?://[^/]+)/(?:live/)?([^/?]+)/([^/?]+)/(\\d+)(?:\\.ts)?(\\?.*)?$");

    private final Activity act;
    private final WebView web;
    /**
     * surface carries the video; subSurface is a transparent overlay stacked above it and is
     * handed only to the VLC engine.
     */
    private final SurfaceView surface, subSurface;
    /**
     * Black view that hides the video window until the first frame is drawn.
     */
    private final View cover;
    /**
     * Caption view; it is not in any layout until attachSubtitles adds it to a stage.
     */
    private final TextView subText;
    /**
     * Current surface holder, kept by the SurfaceHolder callbacks and read lazily by the
     * MediaPlayer engine through its Holder.
     */
    private SurfaceHolder holder;
    /**
     * Main-thread handler; all player state is changed only inside tasks posted here.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    // backends em cache por nome
    private final Map<String, Backend> made = new HashMap<>();
    /**
     * Engine now in use; instances are cached in made, so switching back to an engine reuses it.
     */
    private Backend cur;

    // pedido atual
    private String url;
    private String dnsIp;
    /**
     * ready means decoding has started, rendered means the first frame is on screen, prontoAvisado
     * means the ready event was already sent for this open, and wantPlay is the page's play
     * intent, reapplied by begin() and restore().
     */
    private boolean live, wantPlay, ready, rendered, prontoAvisado, suspended;
    private long startMs;
    /**
     * token grows on every request, open and close; retries counts live reconnects on the same
     * engine; step indexes chain.
     */
    private int token, retries, step;
    private int aberto; // token do begin() que abriu o motor atual
    /**
     * Last buffering value sent, so repeated values are not sent again.
     */
    private String lastBuf;
    private boolean fill;
    /**
     * Video size reported by the engine; 0 means not known yet and disables the aspect-ratio math
     * in layout().
     */
    private int vw, vh;

    // prefs
    private String pref = "vlc";
    /**
     * One of "normal", "grande" or "minimo"; read by cacheMs() and by the start timeout in
     * begin().
     */
    private String buffer = "normal";
    private List<String> chain = new ArrayList<>();

    // retângulo no palco
    private double rx = 0, ry = 0, rw = 1920, rh = 1080;
    private double zoom = 1;
    private String fit = "orig";
    private double sw = 1920, sh = 1080;

    /**
     * Each view is added at 1x1 in the top-left corner so it exists but shows nothing until
     * layout() sizes it; the order of addView sets the stacking of video, subtitle overlay and
     * cover.
     */
    NativePlayer(Activity act, FrameLayout stage, WebView web) {
        this.act = act;
        this.web = web;

        surface = new SurfaceView(act);
        surface.getHolder().addCallback(this);
        stage.addView(surface, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));

        subSurface = new SurfaceView(act);
        // Media-overlay Z order with a transparent format lets only what is drawn on this surface
        // show above the video.
        subSurface.setZOrderMediaOverlay(true);
        subSurface.getHolder().setFormat(PixelFormat.TRANSPARENT);
        stage.addView(subSurface, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));

        cover = new View(act);
        cover.setBackgroundColor(Color.BLACK);
        cover.setVisibility(View.GONE);
        stage.addView(cover, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));

        subText = new TextView(act);
        subText.setTextColor(Color.WHITE);
        subText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        subText.setShadowLayer(6, 0, 0, Color.BLACK);
        subText.setBackgroundColor(Color.TRANSPARENT);
        subText.setVisibility(View.GONE);
        // entra no palco por attachSubtitles

        act.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Recomputes the layout only when the WebView's size or position actually changed, not on
        // every layout pass.
        web.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (r - l != orr - ol || b - t != ob - ot || l != ol || t != ot) layout();
        });

        // tique de 250 ms para o MediaPlayer
        ui.post(tick);
    }

    /**
     * The MediaPlayer engine is polled from here every 250 ms; the task reschedules itself until
     * release() removes it.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (cur instanceof MpBackend) ((MpBackend) cur).tick();
            ui.postDelayed(this, 250);
        }
    };

    // ── ponte com o JS ──────────────────────────────────────────────
    private void js(final String ev, final String val) {
        // The event name is inserted as is, while the value is JSON-quoted and null becomes an
        // empty string; the call is posted because WebView methods must run on the UI thread.
        ui.post(() -> web.evaluateJavascript("window.__ap&&window.__ap('" + ev + "'," +
                JSONObject.quote(val == null ? "" : val) + ")", null));
    }

    // URL de canal (.ts ou sem extensão, com ou sem /live/) vira o .m3u8 em /live/
    static String hlsUrl(String u) {
        Matcher m = CANAL.matcher(u);
        return m.matches()
                ? m.group(1) + "/live/" + m.group(2) + "/" + m.group(3) + "/" + m.group(4) + ".m3u8"
                + (m.group(5) == null ? "" : m.group(5))
                : u;
    }

    // ── motores ─────────────────────────────────────────────────────
    private static boolean hasExo() {
        // Both classes must load, so the ExoPlayer engine is optional at run time; any Throwable,
        // such as a missing class, means it is not available.
        try {
            Class.forName("br.com.obdetec.tv.ExoBackend");
            Class.forName("androidx.media3.exoplayer.ExoPlayer");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns the cached engine for a name or builds one: "vlc" and "exo" are named, and any other
     * name gets the MediaPlayer engine. A build failure is logged and returns null without
     * caching, so a later call tries again.
     */
    private Backend make(String name) {
        Backend b = made.get(name);
        if (b != null) return b;
        // The listener must know its own engine for mine(), but the engine exists only after
        // construction, so the box is filled afterwards; until then self[0] is null and no
        // callback passes.
        final Backend[] box = new Backend[1]; // o próprio backend identifica os avisos — ver listener(Backend[])
        try {
            if (name.equals("vlc")) b = new VlcBackend(act, surface, subSurface, listener(box));
            else if (name.equals("exo"))
                b = (Backend) Class.forName("br.com.obdetec.tv.ExoBackend")
                        .getConstructor(Context.class, SurfaceView.class, Backend.Listener.class)
                        .newInstance(act, surface, listener(box));
            else b = new MpBackend(act, new MpBackend.Holder() {
                    @Override
                    public SurfaceHolder get() {
                        // Read at each call, so the MediaPlayer engine always gets whatever
                        // surface currently exists.
                        return holder;
                    }
                }, listener(box));
        } catch (Throwable t) {
            Log.e("MaxPro", "motor " + name + " não abriu", t);
            return null;
        }
        box[0] = b;
        made.put(name, b);
        return b;
    }

    /**
     * Every callback hops to the main thread and checks mine() before it touches any state.
     */
    private Backend.Listener listener(final Backend[] self) {
        return new Backend.Listener() {
            // o motor ATUAL ainda é este backend, aberto para o pedido atual? Um aviso atrasado do
            // motor antigo (ou dele enquanto o DNS do canal novo responde) mandaria `end` ao canal novo.
            private boolean mine() {
                // All four must hold: a request is open, an engine is current, it is this
                // listener's engine, and it was opened for the latest token.
                return url != null && cur != null && cur == self[0] && aberto == token;
            }

            public void buffering(final boolean s) {
                ui.post(() -> {
                    if (!mine()) return;
                    // Só baixa (0) se já tiver vídeo na tela; o aviso inicial sempre passa (1).
                    if (s || rendered) buf(s ? "1" : "0");
                });
            }

            public void ready() {
                ui.post(() -> {
                    if (mine()) onReady();
                });
            } // toca ≠ desenha: o cover some na 1ª imagem

            public void rendered() {
                ui.post(() -> {
                    if (!mine()) return;
                    // A first frame hides the cover, clears buffering and may complete the ready
                    // event.
                    rendered = true;
                    cover.setVisibility(View.GONE);
                    buf("0");
                    avisaPronto();
                });
            }

            public void size(final int w, final int h) {
                ui.post(() -> {
                    if (!mine()) return;
                    vw = w;
                    vh = h;
                    // The fit math depends on the video size, so a size change redoes the layout.
                    layout();
                });
            }

            public void end() {
                ui.post(() -> {
                    if (mine()) onEnd();
                });
            }

            public void error(final String why) {
                ui.post(() -> {
                    if (mine()) onFail(why);
                });
            }

            // sem temporizador: atualiza quando o motor manda
            public void subtitle(final String t) {
                ui.post(() -> {
                    if (mine()) showSub(t);
                });
            }
        };
    }

    // ── preferências/ordem de fallback ──────────────────────────────
    private List<String> order() {
        // For example, with a resolved IP and ExoPlayer present the chain is [exo, android]; with
        // pref "exo" it is [exo, vlc, android]; without ExoPlayer it is [vlc, android], even when
        // pref is "exo".
        List<String> o = new ArrayList<>();
        boolean exo = hasExo();
        // com IP resolvido por DoH, só o ExoPlayer e o MediaPlayer entram
        if (dnsIp != null) {
            if (exo) o.add("exo");
            o.add("android");
            return o;
        }
        // a preferência escolhe o PRIMÁRIO;
        // os backends seguintes entram como rede de segurança quando ele falha.
        if (pref.equals("exo") && exo) {
            o.add("exo");
            o.add("vlc");
        } else {
            o.add("vlc");
            if (exo) o.add("exo");
        }
        o.add("android");
        return o;
    }

    private int cacheMs() {
        // Cache in ms: "minimo" gives 300 live or 1500 otherwise, "grande" gives 6000 live or 4000
        // otherwise, and any other value gives 1500.
        boolean big = buffer.equals("grande"), min = buffer.equals("minimo");
        if (min) return live ? 300 : 1500;
        return live ? (big ? 6000 : 1500) : (big ? 4000 : 1500);
    }

    // ── ciclo ───────────────────────────────────────────────────────
    private void begin() {
        // A pending timeout from an earlier open is cancelled first, and aberto records this open
        // so the listener accepts only its callbacks.
        ui.removeCallbacks(startTimeout);
        aberto = ++token;
        String name = chain.get(step);
        Backend b = make(name);
        if (b == null) {
            // An engine that cannot be built is skipped at once; next() and begin() recurse, at
            // most once per remaining chain entry.
            next("sem " + name);
            return;
        }
        // The previous engine is stopped only when it differs; reopening the same engine leaves
        // the stop to its own open.
        if (cur != null && cur != b) cur.stop();
        cur = b;
        ready = false;
        rendered = false;
        vw = vh = 0;
        lastBuf = null;
        prontoAvisado = false;
        showSub("");
        layout();
        try {
            // Only the MediaPlayer engine receives the resolved IP; VLC is kept out of the chain
            // whenever an IP is set.
            if (cur instanceof MpBackend) ((MpBackend) cur).dnsIp(dnsIp);
            cur.open(url, startMs, live, cacheMs());
        } catch (Throwable t) {
            next(name + " " + t.getClass().getSimpleName());
            return;
        }
        // Opening then pausing keeps a pause or suspend from before this open in force.
        if (!wantPlay || suspended) cur.pause();
        js("engine", name);
        // Timeout is 15 s, or 25 s with "grande", plus 5 s for any fallback engine; for example
        // "grande" at step 1 gives 30000 ms.
        ui.postDelayed(startTimeout, (buffer.equals("grande") ? 25000 : 15000) + (step != 0 ? 5000 : 0));
    }

    /**
     * Moves to the next engine with a fresh retry count; past the last one it stops the timer and
     * reports "PLAYER " plus the reason.
     */
    private void next(String why) {
        if (url == null) return;
        if (step + 1 < chain.size()) {
            step++;
            retries = 0;
            begin();
        } else {
            ui.removeCallbacks(startTimeout);
            js("error", "PLAYER " + why);
        }
    }

    private final Runnable startTimeout = new Runnable() {
        public void run() {
            // Fires only if the engine never reported ready; a ready engine cancels it in
            // onReady().
            if (url != null && !ready) next("tempo esgotado");
        }
    };

    private void buf(String v) {
        // lastBuf is reset in begin(), so the first buffering signal of each open is always sent.
        if (!v.equals(lastBuf)) {
            lastBuf = v;
            js("buffering", v);
        }
    }

    // dois sinais: começou a tocar (decodificou) e mostrou a primeira imagem.
    // pronto = há imagem E decodificação.
    private void avisaPronto() {
        // The ready event needs both decoding and a drawn frame and is sent at most once per open.
        if (ready && rendered && !prontoAvisado) {
            prontoAvisado = true;
            js("ready", "");
        }
    }

    private void onReady() {
        if (url == null) return;
        ready = true;
        ui.removeCallbacks(startTimeout);
        // The captured token ties the 4 s fallback to this open; a later begin() or close()
        // changes token and turns it into a no-op.
        final int tk = token;
        // se a 1ª imagem não for avisada em 4s, considera o vídeo desenhado (só neste mesmo open)
        ui.postDelayed(new Runnable() {
            public void run() {
                if (tk == token && ready && !rendered) {
                    rendered = true;
                    cover.setVisibility(View.GONE);
                    buf("0");
                    avisaPronto();
                }
            }
        }, 4000);
        avisaPronto();
    }

    private void onFail(String why) {
        if (url == null) return;
        // ao vivo que cai depois de pronto: reconecta no mesmo motor (até 2 vezes), do início
        if (ready && live && retries < 2) {
            retries++;
            startMs = 0;
            begin();
            return;
        }
        next(why); // cai pro próximo motor (se houver)
    }

    private void onEnd() {
        if (url == null) return;
        // The end of a live stream counts as a failure, so it reconnects or falls back rather than
        // ending.
        if (live) onFail("fim da transmissão");
        else js("end", "");
    }

    // ── layout ──────────────────────────────────────────────────────
    private void layout() {
        // With nothing open, the views are shrunk instead of laid out.
        if (url == null) {
            hide();
            return;
        }
        int w = web.getWidth(), h = web.getHeight();
        View stage = (View) web.getParent();
        // Until the WebView is measured and attached, the layout is retried every 100 ms.
        if (w <= 0 || h <= 0 || stage == null) {
            ui.postDelayed(new Runnable() {
                @Override
                public void run() { layout(); }
            }, 100);
            return;
        }
        // full means the rectangle covers the whole 1920x1080 area; fs also needs a stage width
        // other than 1920 and then fills the whole parent view.
        boolean full = rx == 0 && ry == 0 && rw >= 1920 && rh >= 1080;
        boolean fs = full && sw != 1920;
        // The stage is fitted into the WebView and centred. For example, a 1280x720 WebView with a
        // 1920x1080 stage gives scale 0.667, so rectangle (100,50,960,540) maps to x 66.7, y 33.3,
        // 640x360; each size is at least 2 px.
        double scale = Math.min(w / sw, h / sh);
        double vx0 = web.getLeft() + (w - sw * scale) / 2.0, vy0 = web.getTop() + (h - sh * scale) / 2.0;
        double x = vx0 + rx * scale, y = vy0 + ry * scale, ww = Math.max(2, rw * scale), hh = Math.max(2, rh * scale);
        if (fs) {
            x = 0;
            y = 0;
            ww = stage.getWidth();
            hh = stage.getHeight();
        }
        // Unzoomed, uncropped rectangle, kept for the cover and the captions.
        FrameLayout.LayoutParams normal = params(x, y, ww, hh);
        // zoom só ao vivo e em tela cheia
        if (live && zoom > 1 && full) {
            // Zoom grows around the centre: 1.5 on 1920x1080 at the origin gives 2880x1620 at x
            // -480, y -270.
            double cx = x + ww / 2.0, cy = y + hh / 2.0;
            ww *= zoom;
            hh *= zoom;
            x = cx - ww / 2.0;
            y = cy - hh / 2.0;
        }
        // The chosen fit applies only to non-live playback in full area; otherwise "orig" is used.
        String fit = (live || !full) ? "orig" : this.fit;
        boolean st = "stretch".equals(fit);
        if (!st && !fs && "fill".equals(fit) && vw > 0 && vh > 0) { // preencher (cortando) ≠ esticar: proporção certa
            // Crop to fill: a 4:3 video (va 1.333) in 1920x1080 (sa 1.778) gets height 1920/1.333
            // = 1440 and y moves up by 180, so the window extends past the area.
            double va = (double) vw / vh, sa = ww / hh;
            if (sa > va) {
                double nh = ww / va;
                y += (hh - nh) / 2.0;
                hh = nh;
            } else {
                double nw = hh * va;
                x += (ww - nw) / 2.0;
                ww = nw;
            }
        }
        // fit proporcional: em tela cheia segue o fill (cortando) ou cabe inteiro; motores que não
        // se ajustam sozinhos recebem a janela já na proporção do vídeo.
        if (!st && (fs || !"fill".equals(fit))) {
            if (fs && vw > 0 && vh > 0) { // Fill (cortar) ou Fit (caber), proporcional
                double va = (double) vw / vh, sa = ww / hh;
                // When cropping, a wider screen keeps the width and grows the height; when
                // fitting, the same comparison shrinks the width instead. A 4:3 video fitted on
                // 16:9 thus becomes 1440x1080, centred.
                if ((sa > va) == (fill || "fill".equals(fit))) { // ajusta altura
                    double nh = ww / va;
                    y += (hh - nh) / 2.0;
                    hh = nh;
                } else { // ajusta largura
                    double nw = hh * va;
                    x += (ww - nw) / 2.0;
                    ww = nw;
                }
            } else if (cur != null && !cur.fitsItself() && vw > 0 && vh > 0) { // backends que não se ajustam sozinhos
                // Engines that do not scale video themselves get a window shrunk to the video's
                // aspect and centred, pillarboxed or letterboxed.
                double va = (double) vw / vh, sa = ww / hh;
                if (sa > va) {
                    double nw = hh * va;
                    x += (ww - nw) / 2.0;
                    ww = nw;
                } else {
                    double nh = ww / va;
                    y += (hh - nh) / 2.0;
                    hh = nh;
                }
            }
        }
        FrameLayout.LayoutParams lp = params(x, y, ww, hh);
        surface.setLayoutParams(lp);
        subSurface.setLayoutParams(params(x, y, ww, hh));
        // The engine gets the rounded pixel size and whether to stretch.
        if (cur != null) cur.stretch(st, lp.width, lp.height);
        // legenda: retângulo sem zoom nem corte
        FrameLayout.LayoutParams sub = params(normal.leftMargin, normal.topMargin, normal.width, normal.height);
        subText.setLayoutParams(sub);
        subText.setPadding(sub.width / 20, 0, sub.width / 20, sub.height / 14); // 5% nas laterais, ~7% embaixo
        // Unit 0 is pixels; for example a 1080 px tall area gives 60 px text, and the size never
        // goes below 14 px.
        subText.setTextSize(0, Math.max(14f, sub.height / 18f)); // ≈ 1/18 da altura
        cover.setLayoutParams(normal);
        // The cover stays up until the first frame is known to be drawn.
        cover.setVisibility(rendered ? View.GONE : View.VISIBLE);
        if (cur != null) cur.window(lp.width, lp.height);
    }

    /**
     * Rounds the double geometry to whole pixels and places the view by its top and left margins.
     */
    private static FrameLayout.LayoutParams params(double x, double y, double w, double h) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) Math.round(w), (int) Math.round(h),
                Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = (int) Math.round(x);
        lp.topMargin = (int) Math.round(y);
        return lp;
    }

    private void showSub(String t) {
        // Captions show only for non-empty text while a request is open; anything else clears and
        // hides them.
        final boolean on = t != null && t.length() > 0 && url != null;
        subText.setText(on ? t : "");
        subText.setVisibility(on ? View.VISIBLE : View.GONE);
    }

    void attachSubtitles(FrameLayout stage) {
        stage.addView(subText, new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
    }

    /**
     * Views are shrunk back to 1x1 rather than removed, so they stay on the stage for the next
     * open.
     */
    private void hide() {
        showSub("");
        surface.setLayoutParams(new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
        subSurface.setLayoutParams(new FrameLayout.LayoutParams(1, 1, Gravity.TOP | Gravity.LEFT));
        cover.setVisibility(View.GONE);
    }

    // ═══ interface JavaScript ═══════════════════════════════════════
    @JavascriptInterface public void setEngine(String n) {
        ui.post(new Runnable() {
            public void run() {
                // Any value other than "exo" selects "vlc"; it takes effect at the next open, when
                // order() runs.
                pref = "exo".equals(n) ? "exo" : "vlc";
            }
        });
    }

    @JavascriptInterface public void setBuffer(String m) {
        ui.post(new Runnable() {
            public void run() {
                // Unknown modes become "normal"; the value is read at the next begin().
                buffer = "grande".equals(m) || "minimo".equals(m) ? m : "normal";
            }
        });
    }

    @JavascriptInterface public String engines() {
        // Answered directly on the bridge thread, using the same class check as order().
        return hasExo() ? "vlc,exo,android" : "vlc,android";
    }

    @JavascriptInterface public String engineName() {
        return cur == null ? "" : cur.name();
    }

    @JavascriptInterface public void open(final String u, final double s, double x, double y, double w, double h) {
        // s is the start position in seconds.
        openStream(u, s, x, y, w, h, false);
    }

    @JavascriptInterface public void openLive(String u, double x, double y, double w, double h) {
        openStream(u, 0, x, y, w, h, true);
    }

    /**
     * State is set on the main thread, and the token bump makes the listener ignore the current
     * engine until begin() runs for this request.
     */
    private void openStream(final String u, final double s, double x, double y, double w, double h, final boolean live) {
        ui.post(new Runnable() {
            public void run() {
                url = u;
                startMs = (long) (s * 1000);
                wantPlay = true;
                NativePlayer.this.live = live;
                rx = x;
                ry = y;
                rw = w;
                rh = h;
                final int tk = ++token;
                ui.removeCallbacks(startTimeout);
                // resolve o host via DoH numa thread antes de abrir qualquer motor
                new Thread(new Runnable() {
                    public void run() {
                        // Resolution runs on its own thread; any exception leaves the IP null, and
                        // order() then builds the normal chain.
                        String ip = null;
                        try {
                            Uri uri = Uri.parse(u);
                            ip = Doh.ipFor(uri.getHost(), "http".equalsIgnoreCase(uri.getScheme()));
                        } catch (Exception ignored) {
                        }
                        final String resolved = ip;
                        ui.post(new Runnable() {
                            public void run() {
                                // A newer open or a close since this lookup started makes its
                                // result a no-op.
                                if (tk != token || url == null || !url.equals(u)) return; // outro pedido já chegou
                                dnsIp = resolved;
                                chain = order();
                                step = 0;
                                retries = 0;
                                begin();
                            }
                        });
                    }
                }).start();
            }
        });
    }

    @JavascriptInterface public void setStage(final double w, final double h) {
        ui.post(new Runnable() {
            public void run() {
                // Non-positive sizes are ignored so the scale in layout() never divides by zero.
                if (w > 0 && h > 0) {
                    sw = w;
                    sh = h;
                    layout();
                }
            }
        });
    }

    @JavascriptInterface public void setFill(final boolean v) {
        ui.post(new Runnable() {
            public void run() {
                // Used only in the full-stage branch of layout(), to choose cropping over fitting.
                fill = v;
                layout();
            }
        });
    }

    // stretch | fill | orig — só vale fora do ao vivo e em tela cheia
    @JavascriptInterface public void setFit(final String m) {
        ui.post(new Runnable() {
            public void run() {
                // Unknown modes become "orig".
                fit = "fill".equals(m) || "stretch".equals(m) ? m : "orig";
                layout();
            }
        });
    }

    /** faixas de áudio/legenda do motor ATUAL: {audio:[...],text:[...]} */
    @JavascriptInterface public String tracks() {
        // The calling bridge thread waits up to 1.5 s for the main thread; on timeout, failure or
        // nothing open it returns Faixas.EMPTY.
        final String[] out = { Faixas.EMPTY };
        final CountDownLatch l = new CountDownLatch(1);
        ui.post(new Runnable() {
            public void run() {
                try {
                    if (cur != null && url != null) out[0] = cur.tracks();
                } catch (Throwable ig) {
                }
                l.countDown();
            }
        });
        try { l.await(1500, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {}
        return out[0];
    }

    @JavascriptInterface public void setAudio(final String id) {
        ui.post(new Runnable() {
            public void run() {
                // A null audio id is ignored, while a null subtitle id below becomes an empty
                // string.
                if (cur != null && url != null && id != null) cur.setAudio(id);
            }
        });
    }

    @JavascriptInterface public void setLegenda(final String id) {
        ui.post(new Runnable() {
            public void run() {
                if (cur != null && url != null) cur.setText(id == null ? "" : id);
            }
        });
    }

    @JavascriptInterface public void setZoom(final double v) {
        ui.post(new Runnable() {
            public void run() {
                // Clamped to the range 1 to 1.5; for example 0.8 gives 1 and 2 gives 1.5.
                zoom = Math.max(1, Math.min(1.5, v));
                layout();
            }
        });
    }

    @JavascriptInterface public void setRect(final double x, final double y, final double w, final double h) {
        ui.post(new Runnable() {
            public void run() {
                rx = x;
                ry = y;
                rw = w;
                rh = h;
                layout();
            }
        });
    }

    @JavascriptInterface public void play() {
        ui.post(new Runnable() {
            public void run() {
                // The intent is kept even with nothing open, so the next begin() starts playing.
                wantPlay = true;
                if (cur != null && url != null) cur.play();
            }
        });
    }

    @JavascriptInterface public void pause() {
        ui.post(new Runnable() {
            public void run() {
                wantPlay = false;
                if (cur != null && url != null) cur.pause();
            }
        });
    }

    @JavascriptInterface public void seek(final double s) {
        ui.post(new Runnable() {
            public void run() {
                // Seconds from the page become milliseconds for the engine.
                if (cur != null && url != null) cur.seek((long) (s * 1000));
            }
        });
    }

    @JavascriptInterface public double position() {
        // The engine reports milliseconds; the page receives seconds.
        return cur == null ? 0 : cur.pos() / 1000.0;
    }

    @JavascriptInterface public double duration() {
        // Live streams always report duration 0.
        return cur == null || live ? 0 : cur.dur() / 1000.0;
    }

    @JavascriptInterface public boolean isPlaying() {
        return cur != null && cur.playing();
    }

    @JavascriptInterface public String info() {
        // JSON built by hand from the video size, which is 0 until known, and the engine name.
        return "{\"width\":" + vw + ",\"height\":" + vh + ",\"engine\":\"" + (cur == null ? "" : cur.name()) + "\"}";
    }

    @JavascriptInterface public void reopen() { // recomeça do 0 no motor atual
        ui.post(new Runnable() {
            public void run() {
                // Restarts from 0 on the current step's engine; chain is empty before the first
                // open, so this does nothing then.
                if (url == null || chain.isEmpty()) return;
                startMs = 0;
                retries = 0;
                begin();
            }
        });
    }

    @JavascriptInterface public void close() {
        ui.post(new Runnable() {
            public void run() {
                // Clearing url makes listener callbacks, timers and pending lookups no-ops, and
                // the token bump also cancels the 4 s ready fallback; engines stay cached.
                url = null;
                wantPlay = false;
                ui.removeCallbacks(startTimeout);
                token++;
                if (cur != null) cur.stop();
                hide();
            }
        });
    }

    // ═══ ciclo de vida + superfície ═════════════════════════════════
    void suspend() {
        // The flag makes any begin() during suspension open paused.
        suspended = true;
        if (cur != null && url != null) {
            try {
                cur.pause();
            } catch (Exception ignored) {
            }
        }
    }

    void restore() {
        suspended = false;
        // Playback resumes only if the page last asked to play.
        if (cur != null && url != null && wantPlay) {
            try {
                cur.play();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Releases every cached engine, ignoring failures, and empties the cache so make() would build
     * fresh ones; the tick stops.
     */
    void release() {
        url = null;
        ui.removeCallbacks(tick);
        ui.removeCallbacks(startTimeout);
        for (Backend b : made.values()) {
            try {
                b.release();
            } catch (Throwable ignored) {
            }
        }
        made.clear();
        cur = null;
    }

    public void surfaceCreated(SurfaceHolder h) {
        // The holder is kept for a MediaPlayer engine built later; only that engine receives the
        // surface here, as the others got the SurfaceView when built.
        holder = h;
        if (cur instanceof MpBackend) ((MpBackend) cur).surface(h);
    }

    public void surfaceChanged(SurfaceHolder h, int f, int w, int ht) {
        holder = h;
        // The engine receives the new surface size while a request is open.
        if (cur != null && url != null) cur.window(w, ht);
    }

    public void surfaceDestroyed(SurfaceHolder h) {
        holder = null;
        if (cur instanceof MpBackend) ((MpBackend) cur).surface(null);
    }
}
