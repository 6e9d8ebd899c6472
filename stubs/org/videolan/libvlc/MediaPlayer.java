// Stand-in for LibVLC's MediaPlayer, whose native engine does not load off an Android device.
// play() reports Opening and opens the media's URL (http, https or file): when that fails,
// EncounteredError; else Buffering 100, Playing, Vout with one output, then TimeChanged as time
// passes, from the media's :start-time. While it plays, the media's stats count decoded audio and
// video and displayed pictures. It demuxes nothing: no tracks, no video size, no length.
// Events come on the main looper, as LibVLC's do.
package org.videolan.libvlc;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * stop() and release() post no event here, whereas LibVLC reports Stopped. EndReached is also
 * never posted, so playback never ends on its own.
 */
public class MediaPlayer {

    public static class Event {
        public static final int Opening = 258;
        public static final int Buffering = 259;
        public static final int Playing = 260;
        public static final int Paused = 261;
        public static final int EndReached = 265;
        public static final int EncounteredError = 266;
        public static final int TimeChanged = 267;
        public static final int LengthChanged = 273;
        public static final int Vout = 274;

        public final int type;
        private final long value;
        private final float buffering;

        Event(int type, long value, float buffering) {
            this.type = type;
            this.value = value;
            this.buffering = buffering;
        }

        public long getTimeChanged() { return value; }

        public long getLengthChanged() { return value; }

        public int getVoutCount() { return (int) value; }

        public float getBuffering() { return buffering; }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class TrackDescription {
        public int id;
        public String name;
    }

    private static final long TICK = 250;

    private final LibVLC lib;
    private final Handler main = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private Media media;
    private boolean opened, playing;
    private long time, since, played;
    // bumped by stop() and setMedia(), so work of an older play() is dropped
    private int session;

    private final Runnable tick = new Runnable() {
        public void run() {
            if (!playing) return;
            advance();
            Media m = media;
            // The stats are made up from elapsed play time: one video frame per 40 ms and one
            // audio block per 20 ms, so 1 s gives 25 and 50. LibVLC counts what it really decoded.
            m.stats.decodedVideo = (int) (played / 40);
            m.stats.decodedAudio = (int) (played / 20);
            m.stats.displayedPictures = m.stats.decodedVideo;
            event(Event.TimeChanged, time, 0);
            main.postDelayed(this, TICK);
        }
    };

    public MediaPlayer(ILibVLC lib) {
        this.lib = (LibVLC) lib;
    }

    public void setEventListener(EventListener l) {
        listener = l;
    }

    public void setMedia(IMedia m) {
        stop();
        media = (Media) m;
    }

    public IMedia getMedia() {
        return media;
    }

    public void play() {
        if (media == null || playing) return;
        if (opened) {
            start();
            return;
        }
        final int s = ++session;
        final Media m = media;
        String st = m.option("start-time");
        // A :start-time of 12.5 gives 12500 ms. Changing time here only shifts the TimeChanged
        // values; no data is read from that point.
        time = st == null ? 0 : (long) (Double.parseDouble(st) * 1000);
        played = 0;
        event(Event.Opening, 0, 0);
        new Thread(() -> {
            final boolean ok = open(m.uri);
            main.post(() -> {
                if (s != session) return;
                if (!ok) {
                    event(Event.EncounteredError, 0, 0);
                    return;
                }
                opened = true;
                event(Event.Buffering, 0, 100f);
                start();
                event(Event.Vout, 1, 0);
            });
        }).start();
    }

    private void start() {
        playing = true;
        since = SystemClock.elapsedRealtime();
        event(Event.Playing, 0, 0);
        main.removeCallbacks(tick);
        main.postDelayed(tick, TICK);
    }

    private boolean open(Uri u) {
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase();
        if (scheme.equals("file")) return new File(u.getPath()).canRead();
        if (!scheme.equals("http") && !scheme.equals("https")) return false;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(u.toString()).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(10000);
            if (lib.userAgent != null) c.setRequestProperty("User-Agent", lib.userAgent);
            int code = c.getResponseCode();
            c.disconnect();
            return code / 100 == 2;
        } catch (Exception e) {
            return false;
        }
    }

    private void advance() {
        long now = SystemClock.elapsedRealtime();
        time += now - since;
        played += now - since;
        since = now;
    }

    private void event(int type, long value, float buffering) {
        final Event e = new Event(type, value, buffering);
        main.post(() -> {
            if (listener != null) listener.onEvent(e);
        });
    }

    public boolean isPlaying() {
        return playing;
    }

    public void pause() {
        if (!playing) return;
        advance();
        playing = false;
        main.removeCallbacks(tick);
        event(Event.Paused, 0, 0);
    }

    public long setTime(long ms) {
        time = ms;
        since = SystemClock.elapsedRealtime();
        return ms;
    }

    public void stop() {
        session++;
        opened = playing = false;
        main.removeCallbacks(tick);
    }

    public void release() {
        stop();
    }

    public long getLength() {
        return 0;
    }

    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public int getAudioTrack() {
        return -1;
    }

    public int getSpuTrack() {
        return -1;
    }

    public TrackDescription[] getAudioTracks() {
        return null;
    }

    public TrackDescription[] getSpuTracks() {
        return null;
    }

    public boolean setAudioTrack(int id) {
        return false;
    }

    public boolean setSpuTrack(int id) {
        return false;
    }

    /**
     * The ratio is ignored, whereas LibVLC reshapes the picture.
     */
    public void setAspectRatio(String ratio) {
    }

    public IVLCVout getVLCVout() {
        // Each call returns a new object that ignores views and sizes, whereas LibVLC hands back
        // one shared video output that draws into them.
        return new IVLCVout() {
            public void setVideoView(SurfaceView v) {}

            public void setSubtitlesView(SurfaceView v) {}

            public void attachViews() {}

            public void detachViews() {}

            public void setWindowSize(int w, int h) {}
        };
    }
}
