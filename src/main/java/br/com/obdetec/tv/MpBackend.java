/*
 * Plays through the platform MediaPlayer behind the same Backend contract. Each open discards the
 * previous player and creates a new one. Each listener first checks that the reporting player is
 * still the current mp, so late callbacks from a discarded player are dropped. Play or pause
 * requested before preparation is stored in want and applied in onPrepared. Position and duration
 * are refreshed only when the owner calls tick, and track ids are plain indexes into getTrackInfo.
 */
package br.com.obdetec.tv;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.view.SurfaceHolder;

import java.util.HashMap;
import java.util.Map;

class MpBackend implements Backend {

    /**
     * Supplies the current SurfaceHolder at open time; it may return null, in which case no
     * display is set.
     */
    interface Holder { SurfaceHolder get(); }

    private final Context ctx;
    private final Holder holder;
    private final Listener l;
    private MediaPlayer mp;
    private boolean prepared;
    /**
     * Requested play state, kept so that a pause issued while still preparing is honoured once
     * prepared.
     */
    private boolean want = true;
    /**
     * Start position copied from open so onPrepared can seek there before starting.
     */
    private long startMs;

    MpBackend(Context ctx, Holder holder, Listener l) {
        this.ctx = ctx;
        this.holder = holder;
        this.l = l;
    }

    private String dnsIp;
    /**
     * When set, plain-HTTP URLs are sent to this address instead of resolving the host.
     */
    void dnsIp(String ip) { dnsIp = ip; }

    public String name() { return "android"; }

    public void open(String url, long start, boolean live, int cacheMs) {
        // Releases any previous player; mp becomes null before the new one is assigned, so its
        // pending callbacks fail the identity check.
        stop();
        prepared = false;
        want = true;
        startMs = start;
        pos = 0; dur = 0;
        MediaPlayer player = new MediaPlayer();
        mp = player;
        try {
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            Map<String, String> headers = new HashMap<String, String>();
            headers.put("User-Agent", NativePlayer.UA);
            String play = live ? NativePlayer.hlsUrl(url) : url;
            if (dnsIp != null && play.startsWith("http://")) {
                headers.put("Host", Doh.hostHeader(play));
                play = Doh.swapHost(play, dnsIp);
            }
            player.setDataSource(ctx, Uri.parse(play), headers);
            SurfaceHolder sh = holder.get();
            if (sh != null) player.setDisplay(sh);
            player.setScreenOnWhilePlaying(true);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    if (mp != MpBackend.this.mp) return;
                    prepared = true;
                    // startMs is cast to int, the unit MediaPlayer.seekTo takes.
                    if (startMs > 0) try { mp.seekTo((int) startMs); } catch (Exception ignored) {}
                    if (want) mp.start();
                    // playing mirrors want right away, before the next tick reads isPlaying.
                    playing = want;
                    l.ready();
                }
            });
            player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (mp != MpBackend.this.mp) return false;
                    if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) l.buffering(true);
                    else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) l.buffering(false);
                    else if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        // The first rendered frame also ends buffering, in case no BUFFERING_END
                        // arrives.
                        l.rendered(); l.buffering(false);
                    }
                    return false;
                }
            });
            player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                public void onVideoSizeChanged(MediaPlayer mp, int w, int h) {
                    if (mp == MpBackend.this.mp) l.size(w, h);
                }
            });
            player.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                public void onTimedText(MediaPlayer mp, TimedText t) {
                    if (mp == MpBackend.this.mp) l.subtitle(t != null && t.getText() != null ? t.getText() : "");
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    if (mp == MpBackend.this.mp) { playing = false; l.end(); }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (mp == MpBackend.this.mp) { playing = false; l.error("ANDROID_" + what + "_" + extra); }
                    // Returning true marks the error as handled, so MediaPlayer does not go on to
                    // call the completion listener.
                    return true;
                }
            });
            // Buffering is reported before prepareAsync; it ends on READY info events or the first
            // frame.
            l.buffering(true);
            player.prepareAsync();
        } catch (Exception e) {
            // Setup failures are reported as ANDROID_OPEN plus the exception class name; mp still
            // points at the half-built player until the next stop.
            l.error("ANDROID_OPEN " + e.getClass().getSimpleName());
        }
    }

    private volatile long pos, dur;
    private volatile boolean playing;

    /**
     * Not self-scheduled: the owner must call it periodically. Before preparation the previous
     * values, zeroed by open, remain.
     */
    void tick() {
        if (mp == null || !prepared) return;
        try {
            pos = mp.getCurrentPosition();
            dur = mp.getDuration();
            playing = mp.isPlaying();
        } catch (Exception ignored) {}
    }

    // Troca a superfície de exibição do player atual
    void surface(SurfaceHolder h) {
        if (mp == null) return;
        try { mp.setDisplay(h); } catch (Exception ignored) {}
    }

    public void play()  { want = true;  if (mp != null && prepared) try { mp.start(); } catch (Exception e) {} }
    public void pause() { want = false; if (mp != null && prepared) try { mp.pause(); } catch (Exception e) {} }
    public void seek(long ms) { if (mp != null && prepared) try { mp.seekTo((int) Math.max(0, ms)); } catch (Exception e) {} }
    public long pos() { return pos; }
    /**
     * MediaPlayer can report a negative duration for live streams; it is returned as 0.
     */
    public long dur() { return dur > 0 ? dur : 0; }
    public boolean playing() { return playing; }

    public String tracks() {
        // Until prepared, or when the track query throws, the empty JSON is returned.
        if (mp == null || !prepared) return Faixas.EMPTY;
        Faixas f = new Faixas();
        try {
            MediaPlayer.TrackInfo[] info = mp.getTrackInfo();
            int selAudio = mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
            int selText = mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
            for (int i = 0; i < info.length; i++) {
                int tt = info[i].getTrackType();
                if (tt == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    // The id is the index in getTrackInfo and the label is null, so Faixas names
                    // the track from its language or as "Faixa N".
                    f.add(true, String.valueOf(i), null, info[i].getLanguage(), i == selAudio);
                } else if (tt == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT) {
                    f.add(false, String.valueOf(i), null, info[i].getLanguage(), i == selText);
                }
            }
        } catch (Exception e) {
            return Faixas.EMPTY;
        }
        return f.json();
    }

    public void setAudio(String id) {
        if (mp == null || !prepared) return;
        // A non-numeric id throws NumberFormatException, which is swallowed, leaving the selection
        // unchanged.
        try { mp.selectTrack(Integer.parseInt(id)); } catch (Exception ignored) {}
    }

    public void setText(String id) {
        if (mp == null || !prepared) return;
        try {
            if (id == null || id.length() == 0) {
                // Only the currently selected timed-text track is deselected; if none is selected,
                // sel is negative and only the on-screen text is cleared.
                int sel = mp.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT);
                if (sel >= 0) mp.deselectTrack(sel);
                l.subtitle("");
            } else {
                mp.selectTrack(Integer.parseInt(id));
            }
        } catch (Exception ignored) {}
    }

    public void stop() {
        MediaPlayer p = mp;
        if (p == null) return;
        // Fields are cleared before reset and release, so callbacks fired during teardown see mp
        // as null and are ignored.
        mp = null; prepared = false; playing = false;
        // reset e release em try separados: a falha de um não impede o outro
        try { p.reset(); } catch (Exception e) {}
        try { p.release(); } catch (Exception e) {}
    }

    /**
     * No other resources are held, so release is the same as stop; the object can be opened again
     * afterwards.
     */
    public void release() { stop(); }

    public boolean fitsItself() { return false; }
    public void stretch(boolean on, int w, int h) {}
    public void window(int w, int h) {}
}
