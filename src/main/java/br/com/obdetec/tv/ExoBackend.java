/*
 * Wraps ExoPlayer as a Backend and reports playback events to a Listener. open builds the player
 * through build, which reuses the existing player unless the requested cache size changed. It then
 * resets the per-item state and prepares the new URL. A main-thread tick polls position, duration
 * and play state every 250 ms into volatile fields, so the getters never touch the player. Track
 * changes are turned into a Faixas JSON string with "group:track" ids, which setAudio and setText
 * hand to pick, resolved against the last Tracks seen.
 */
package br.com.obdetec.tv;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

/**
 * ExoPlayer como backend: rede via DohDataSource (User-Agent + redirects),
 * buffer que acompanha o cache pedido, recuperação de BEHIND_LIVE_WINDOW e trilhas.
 * Posição e escala da janela não são tratadas aqui (stretch/window são no-op).
 */
public class ExoBackend implements Backend {

    private final Context ctx;
    private final SurfaceView sv;
    private final Listener l;
    private ExoPlayer p;
    /**
     * Cache size the current player was built with; -1 means none yet, so the first open always
     * builds.
     */
    private int builtCache = -1;

    /**
     * Written by the main-thread tick and read by callers on any thread, hence volatile.
     */
    private volatile long pos, dur;
    private volatile boolean playing;
    private volatile String tracksJson = Faixas.EMPTY;
    private Tracks lastTracks;
    /**
     * readySent makes ready fire once per open; open clears it again.
     */
    private boolean live, readySent;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself even while p is null, so polling keeps running until release removes it.
     */
    private final Runnable tick = new Runnable() {
        public void run() {
            if (p != null) {
                try {
                    pos = p.getCurrentPosition();
                    long d = p.getDuration();
                    // An unknown or live duration (zero or negative) is reported as 0.
                    dur = d <= 0 ? 0 : d;
                    playing = p.isPlaying();
                } catch (Exception ignored) {}
            }
            ui.postDelayed(this, 250);
        }
    };

    public ExoBackend(Context ctx, SurfaceView sv, Listener l) {
        this.ctx = ctx;
        this.sv = sv;
        this.l = l;
        ui.post(tick);
    }

    private void build(int cacheMs) {
        // Reopening with the same cache reuses the player; a different cache needs a new
        // LoadControl, so the old player is released first.
        if (p != null && builtCache == cacheMs) return;
        if (p != null) {
            try { p.release(); } catch (Exception ignored) {}
            p = null;
        }
        builtCache = cacheMs;

        // Buffer elástico: os limites crescem com o cache pedido
        DefaultLoadControl lc = new DefaultLoadControl.Builder()
            .setBufferDurationsMs(Math.max(15000, cacheMs * 4), Math.max(50000, cacheMs * 4), cacheMs, cacheMs * 2)
            .build();

        // Plain HTTP factory with the app User-Agent and cross-protocol redirects. DohDataSource
        // wraps it below, so every media request goes through that layer.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
            .setUserAgent(NativePlayer.UA)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10000)
            .setReadTimeoutMs(15000);

        p = new ExoPlayer.Builder(ctx)
            .setLoadControl(lc)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(
                new DohDataSource.Factory(http, NativePlayer.UA)))
            .build();
        p.setVideoSurfaceView(sv);
        p.addListener(new Player.Listener() {
            public void onPlaybackStateChanged(int s) {
                if (s == Player.STATE_BUFFERING) {
                    l.buffering(true);
                } else if (s == Player.STATE_READY) {
                    l.buffering(false);
                    // Buffering can repeat during playback, but ready is sent only on the first
                    // READY after open.
                    if (!readySent) { readySent = true; l.ready(); }
                } else if (s == Player.STATE_ENDED) l.end();
            }
            public void onRenderedFirstFrame() { l.rendered(); }
            public void onTracksChanged(Tracks t) {
                lastTracks = t;
                Faixas f = new Faixas();
                boolean temAudio = false, audioUtil = false;
                // Group and track indexes go into the id as "gi:ti", for example "1:0"; pick
                // splits the id on the colon and looks it up in lastTracks. Video groups are
                // skipped.
                for (int gi = 0; gi < t.getGroups().size(); gi++) {
                    Tracks.Group g = t.getGroups().get(gi);
                    int tipo = g.getType();
                    if (tipo != C.TRACK_TYPE_AUDIO && tipo != C.TRACK_TYPE_TEXT) continue;
                    for (int ti = 0; ti < g.length; ti++) {
                        if (tipo == C.TRACK_TYPE_AUDIO) {
                            temAudio = true;
                            if (g.isTrackSupported(ti)) audioUtil = true;
                        }
                        // Unsupported tracks are not listed but still count in temAudio, so a
                        // stream whose only audio cannot be decoded raises EXO_AUDIO_SEM_SUPPORTE.
                        if (!g.isTrackSupported(ti)) continue;
                        Format fmt = g.getTrackFormat(ti);
                        f.add(tipo == C.TRACK_TYPE_AUDIO, gi + ":" + ti, fmt.label, fmt.language, g.isTrackSelected(ti));
                    }
                }
                tracksJson = f.json();
                if (temAudio && !audioUtil) l.error("EXO_AUDIO_SEM_SUPORTE");
            }
            public void onCues(CueGroup c) {
                StringBuilder sb = new StringBuilder();
                for (Cue cue : c.cues) {
                    // Cues without text are skipped and the rest are joined with newlines. An
                    // empty group gives "", which clears the subtitle shown.
                    if (cue.text != null) { if (sb.length() > 0) sb.append("\n"); sb.append(cue.text); }
                }
                l.subtitle(sb.toString());
            }
            public void onVideoSizeChanged(VideoSize vs) {
                if (vs.width > 0 && vs.height > 0)
                    l.size(Math.round(vs.width * vs.pixelWidthHeightRatio), vs.height);
            }
            public void onPlayerError(PlaybackException e) {
                // A live stream that fell behind the playable window is moved back to the default
                // live position and prepared again, with no error reported; every other error goes
                // to the listener with its code name.
                if (e.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW && p != null) {
                    p.seekToDefaultPosition();
                    p.prepare();
                } else l.error("EXO_" + e.getErrorCodeName());
            }
        });
    }

    public String name() { return "exo"; }

    public void open(String url, long startMs, boolean isLive, int cacheMs) {
        build(cacheMs);
        live = isLive;
        readySent = false;
        // Per-item state is cleared because the player may be reused from the previous open.
        pos = 0; dur = 0;
        tracksJson = Faixas.EMPTY;
        lastTracks = null;
        // Esquece override anterior (troca entre canais reaproveita o player)
        p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon()
            .clearOverrides().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).build());
        // Ao vivo passa pela URL HLS do NativePlayer
        if (isLive) url = NativePlayer.hlsUrl(url);
        MediaItem.Builder mi = new MediaItem.Builder().setUri(Uri.parse(url));
        // Without the explicit M3U8 type, a URL with no recognizable extension would not be routed
        // to the HLS source.
        if (url.contains(".m3u8")) mi.setMimeType(MimeTypes.APPLICATION_M3U8);
        // Set again on every open because stop detaches the surface.
        p.setVideoSurfaceView(sv);
        if (startMs > 0) p.setMediaItem(mi.build(), startMs);
        else p.setMediaItem(mi.build());
        p.setPlayWhenReady(true);
        p.prepare();
    }

    public void play()  { if (p != null) p.setPlayWhenReady(true); }
    public void pause() { if (p != null) p.setPlayWhenReady(false); }
    /**
     * Negative targets are clamped to 0.
     */
    public void seek(long ms) { if (p != null) p.seekTo(Math.max(0, ms)); }
    public long pos() { return pos; }
    public long dur() { return dur; }
    public boolean playing() { return playing; }
    public String tracks() { return tracksJson; }

    public void setAudio(String id) { pick(C.TRACK_TYPE_AUDIO, id); }
    public void setText(String id) {
        if (p == null) return;
        // Null or empty id turns subtitles off by disabling the text track type and clearing the
        // text on screen. open re-enables the type.
        if (id == null || id.length() == 0) {
            p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
            l.subtitle("");
            return;
        }
        pick(C.TRACK_TYPE_TEXT, id);
    }
    private void pick(int tipo, String id) {
        Tracks t = lastTracks;
        // Nothing is chosen before the first onTracksChanged of the current item.
        if (p == null || t == null || id == null) return;
        try {
            int colon = id.indexOf(':');
            int gi = Integer.parseInt(id.substring(0, colon));
            int ti = Integer.parseInt(id.substring(colon + 1));
            Tracks.Group g = t.getGroups().get(gi);
            // An id whose group is of the other type is ignored, so an audio id passed to setText
            // does nothing. A malformed id, such as one with no colon, throws and is swallowed.
            if (g.getType() != tipo) return;
            p.setTrackSelectionParameters(p.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(tipo, false)
                .setOverrideForType(new TrackSelectionOverride(g.getMediaTrackGroup(), ti))
                .build());
        } catch (Exception ignored) {}
    }

    public void stop() {
        playing = false;
        if (p != null) {
            // The media items are cleared so a later play does nothing until open sets a new item.
            try { p.stop(); p.clearMediaItems(); p.clearVideoSurfaceView(sv); }
            catch (Exception ignored) {}
        }
    }

    public void release() {
        // Stops the polling first; after p becomes null, a new open would build a fresh player.
        ui.removeCallbacks(tick);
        if (p != null) { try { p.release(); } catch (Exception ignored) {} p = null; }
    }

    /**
     * Placement and scaling are left to the caller, so stretch and window have no body.
     */
    public boolean fitsItself() { return false; }
    public void stretch(boolean on, int w, int h) {}
    public void window(int w, int h) {}
}
