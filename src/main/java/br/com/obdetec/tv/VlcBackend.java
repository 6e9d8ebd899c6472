/*
 * Wraps a LibVLC MediaPlayer behind the Backend interface, turning player events into listener
 * calls for buffering, ready, rendered, size, end and error. open() attaches the surfaces once,
 * resets all per-stream state, builds a Media with caching and start options, and starts playback.
 * For live streams it also schedules a watchdog on the main-thread handler that compares decoded
 * audio and video counters and the position between runs. When playback looks frozen or silent,
 * the watchdog reports an error so the channel is reopened, limited per URL. Fields updated by
 * events are volatile, so readers on other threads see the latest values.
 */
package br.com.obdetec.tv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.interfaces.IVLCVout;

/**
 * Backend de reprodução com LibVLC: vídeo num SurfaceView e, se houver, as legendas
 * num segundo SurfaceView.
 */
class VlcBackend implements Backend {
  private final Context ctx;
  private final SurfaceView sv;
  private final SurfaceView subs;
  private final Backend.Listener l;
  private final LibVLC lib;
  private final MediaPlayer mp;
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * True while the views are attached to VLCVout. open() sets it, stop() clears it, and window()
   * only pushes a size to VLC while it is set.
   */
  private boolean attached;
  /**
   * Last window size, kept so that open() can apply it right after attaching.
   */
  private int ww, wh;
  private volatile long pos, dur;
  private volatile boolean sizeSent, playing;
  private boolean readySent;
  /**
   * quadroNovo makes rendered() fire once per open. tocouNova records that a Playing event has
   * arrived since open.
   */
  private boolean quadroNovo, tocouNova;
  private String curUrl;
  /**
   * Decoded audio and video counters from the previous watchdog run. -1 means there is no baseline
   * yet, so that run can count neither as advancing nor as stalled.
   */
  private int lastA = -1, lastV = -1;
  /**
   * elapsedRealtime() values when a stall or silence began. 0 means no timer is running.
   */
  private long paradoDesde, mudoDesde;
  /**
   * Position seen on the last watchdog run and when it stopped changing. -1 and 0 mean reset.
   */
  private long lastPos = -1, posDesde;
  private long abriuEm;
  private boolean live, audioSeen, videoSeen;
  private volatile boolean buffering;
  // Limite de reaberturas por link: no máximo duas a cada 10 minutos.
  private static final long REABRE_JANELA = 600000;
  private static final int REABRE_MAX = 2;
  private final Map<String, long[]> reaberturas = new HashMap<>();

  VlcBackend(Context c, SurfaceView video, SurfaceView s, Backend.Listener listener) {
    ctx = c.getApplicationContext();
    sv = video;
    subs = s;
    l = listener;
    ArrayList<String> args = new ArrayList<>();
    args.add("--http-reconnect");
    // pula o loop filter do avcodec pra aliviar a decodificação
    args.add("--avcodec-skiploopfilter=1");
    args.add("--audio-time-stretch");
    args.add("--no-sub-autodetect-file");
    lib = new LibVLC(c, args);
    lib.setUserAgent("Seu App", NativePlayer.UA);
    mp = new MediaPlayer(lib);
    mp.setEventListener(new MediaPlayer.EventListener() {
      public void onEvent(MediaPlayer.Event ev) {
        switch (ev.type) {
          case MediaPlayer.Event.Opening:
            l.buffering(true);
            break;
          case MediaPlayer.Event.Buffering:
            // A buffering percentage below 100 counts as buffering, which suspends the watchdog's
            // stall checks.
            buffering = ev.getBuffering() < 100f;
            l.buffering(buffering);
            break;
          case MediaPlayer.Event.Playing:
            playing = true;
            tocouNova = true;
            if (!readySent) {
              readySent = true;
              l.ready();
            }
            break;
          case MediaPlayer.Event.Paused:
            playing = false;
            break;
          case MediaPlayer.Event.EndReached:
            playing = false;
            l.end();
            break;
          case MediaPlayer.Event.EncounteredError:
            playing = false;
            l.error("VLC");
            break;
          case MediaPlayer.Event.TimeChanged:
            pos = ev.getTimeChanged();
            // primeiro quadro exibido depois do play
            if (!quadroNovo && tocouNova && pos > 0 && videoNovo()) {
              quadroNovo = true;
              l.rendered();
            }
            if (!sizeSent) sendSize();
            // If LengthChanged has not given a positive length, the length is polled on every time
            // tick until it does.
            if (dur <= 0) {
              try {
                long d = mp.getLength();
                if (d > 0) dur = d;
              } catch (Throwable ignore) {}
            }
            break;
          case MediaPlayer.Event.LengthChanged:
            dur = ev.getLengthChanged();
            break;
          case MediaPlayer.Event.Vout:
            // Unlike TimeChanged, this sends the size again on every Vout event, even after it was
            // already sent.
            if (ev.getVoutCount() > 0) {
              if (!quadroNovo && tocouNova && videoNovo()) {
                quadroNovo = true;
                l.rendered();
              }
              sendSize();
            }
            break;
        }
      }
    });
  }

  // displayedPictures > 0 indica que já saiu quadro na tela.
  private boolean videoNovo() {
    try {
      IMedia m = mp.getMedia();
      IMedia.Stats st = m == null ? null : m.getStats();
      // The media from getMedia() is released once its stats have been read, which balances the
      // reference that call returns.
      if (m != null) m.release();
      return st != null && st.displayedPictures > 0;
    } catch (Throwable t) {
      return false;
    }
  }

  // Vigia de canal ao vivo, a cada 2s: pausado ou sem rede, zera o estado; com rede,
  // reabre o canal (via l.error) se o tempo ou a decodificação pararem, ou se o som
  // parar com o vídeo andando, respeitando o limite de podeReabrir.
  private final Runnable vigia = new Runnable() {
    public void run() {
      // Returning without reposting ends the loop. open() and stop() also remove pending runs.
      if (!live || curUrl == null) return;
      try {
        if (!playing) {
          paradoDesde = 0;
          mudoDesde = 0;
          lastA = lastV = -1;
          lastPos = -1;
          posDesde = 0;
        } else if (rede()) {
          IMedia m = mp.getMedia();
          IMedia.Stats st = m == null ? null : m.getStats();
          if (m != null) m.release();
          if (st != null) {
            // Example: lastA=100 and decodedAudio=140 gives true. On the first run after a reset
            // lastA is -1, so this gives false.
            boolean somAnda = lastA >= 0 && st.decodedAudio > lastA;
            boolean videoAnda = lastV >= 0 && st.decodedVideo > lastV;
            if (videoAnda) videoSeen = true;
            // Posição parada por 8s (passados 10s da abertura) com vídeo já visto: reabre.
            long g = pos;
            long now0 = SystemClock.elapsedRealtime();
            // The first run with an unchanged position starts posDesde at t. With 2s ticks, the
            // reopen happens on the run at t+8s, and only if podeReabrir allows it. Otherwise the
            // check is retried on every tick.
            if (!buffering && g == lastPos && g > 0 && now0 - abriuEm >= 10000) {
              if (videoSeen) {
                if (posDesde == 0) posDesde = now0;
                else if (now0 - posDesde >= 8000 && podeReabrir(curUrl, now0)) {
                  posDesde = 0;
                  lastPos = -1;
                  paradoDesde = 0;
                  mudoDesde = 0;
                  audioSeen = videoSeen = false;
                  lastA = lastV = -1;
                  Log.i("MaxPro", "ao vivo com o tempo parado: reabrindo o canal");
                  // Returns without reposting, so the watchdog only runs again once open()
                  // schedules it.
                  l.error("VLC_CONGELOU");
                  return;
                }
              }
            } else {
              lastPos = g;
              posDesde = 0;
            }
            // Nothing has been decoded since the last run, and the player is not buffering.
            if (!somAnda && !videoAnda && !buffering) {
              // nada decodificando por 8s depois de já ter visto vídeo: reabre
              if (videoSeen && lastV >= 0) {
                long nowV = SystemClock.elapsedRealtime();
                if (paradoDesde == 0) paradoDesde = nowV;
                else if (nowV - paradoDesde >= 8000 && podeReabrir(curUrl, nowV)) {
                  paradoDesde = 0;
                  mudoDesde = 0;
                  audioSeen = videoSeen = false;
                  lastA = lastV = -1;
                  Log.i("MaxPro", "ao vivo congelado depois de voltar: reabrindo o canal");
                  l.error("VLC_CONGELOU");
                  return;
                }
              }
            } else {
              paradoDesde = 0;
            }
            if (somAnda) {
              audioSeen = true;
              mudoDesde = 0;
            } else if (videoAnda && audioSeen) {
              long now = SystemClock.elapsedRealtime();
              if (mudoDesde == 0) mudoDesde = now;
              else if (now - mudoDesde >= 6000 && podeReabrir(curUrl, now)) {
                mudoDesde = 0;
                audioSeen = false;
                lastA = lastV = -1;
                Log.i("MaxPro", "ao vivo sem som depois de voltar: reabrindo o canal");
                l.error("VLC_SEM_SOM");
                return;
              }
            }
            // The baseline is refreshed on every run that read stats, including runs that only
            // started timers.
            lastA = st.decodedAudio;
            lastV = st.decodedVideo;
          }
        } else {
          // Without a network all timers are reset, so a lost connection is never counted as a
          // freeze.
          paradoDesde = 0;
          mudoDesde = 0;
          lastA = lastV = -1;
          lastPos = -1;
          posDesde = 0;
        }
      } catch (Throwable ignore) {}
      ui.postDelayed(this, 2000);
    }
  };

  private boolean rede() {
    try {
      ConnectivityManager cm = (ConnectivityManager)
          ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo a = cm == null ? null : cm.getActiveNetworkInfo();
      // With no ConnectivityManager the device is treated as connected. With a manager but no
      // active network it is not. Any exception counts as connected.
      return a == null ? cm == null : a.isConnected();
    } catch (Throwable t) {
      return true;
    }
  }

  // Janela deslizante: até REABRE_MAX reaberturas por link a cada REABRE_JANELA ms.
  private boolean podeReabrir(String url, long now) {
    // v[i]==0 marks an unused slot. A slot is only stamped when this returns true. Example:
    // reopens at 100000 and 300000 fill both slots, so 500000 is refused. At 700001 the first slot
    // is more than 600000 old and gets reused.
    long[] v = reaberturas.get(url);
    if (v == null) {
      v = new long[REABRE_MAX];
      reaberturas.put(url, v);
    }
    int slot = -1;
    for (int i = 0; i < REABRE_MAX; i++) {
      if (v[i] == 0 || now - v[i] > REABRE_JANELA) { slot = i; break; }
    }
    if (slot < 0) return false;
    v[slot] = now;
    return true;
  }

  private void sendSize() {
    try {
      IMedia.VideoTrack vt = mp.getCurrentVideoTrack();
      if (vt != null && vt.width > 0 && vt.height > 0) {
        sizeSent = true;
        int w = vt.width;
        // The width is scaled by the sample aspect ratio. Example: 720 wide with SAR 64/45 gives
        // 720*64/45 = 1024, so size(1024, h) is sent.
        if (vt.sarNum > 0 && vt.sarDen > 0) w = Math.round((float) vt.width * vt.sarNum / vt.sarDen);
        l.size(w, vt.height);
      }
    } catch (Throwable ignore) {}
  }

  public String name() {
    return "vlc";
  }

  public void open(String url, long startMs, boolean isLive, int cacheMs) {
    if (!attached) {
      IVLCVout iv = mp.getVLCVout();
      iv.setVideoView(sv);
      if (subs != null) iv.setSubtitlesView(subs);
      iv.attachViews();
      attached = true;
      // Applies a size that window() stored before the views were attached.
      if (ww > 0) iv.setWindowSize(ww, wh);
    }
    readySent = sizeSent = playing = false;
    pos = dur = 0;
    quadroNovo = tocouNova = false;
    // Cancels the previous watchdog before its state is reset, so a stale run cannot use the new
    // fields.
    ui.removeCallbacks(vigia);
    live = isLive;
    curUrl = url;
    audioSeen = videoSeen = buffering = false;
    lastA = lastV = -1;
    mudoDesde = 0;
    paradoDesde = 0;
    lastPos = -1;
    posDesde = 0;
    abriuEm = SystemClock.elapsedRealtime();
    // The first check runs 4s after opening, then every 2s after that.
    if (isLive) ui.postDelayed(vigia, 4000);
    try {
      // Clears any aspect ratio forced by stretch() for the previous stream.
      mp.setAspectRatio(null);
    } catch (Throwable ignore) {}
    Media m = new Media(lib, Uri.parse(url));
    // Hardware decoding is enabled but not forced, so LibVLC can fall back to software.
    m.setHWDecoderEnabled(true, false);
    m.addOption(":network-caching=" + cacheMs);
    // start-time takes seconds. Example: startMs=90500 becomes 90.5.
    if (startMs > 0) m.addOption(":start-time=" + (startMs / 1000.0));
    mp.setMedia(m);
    // The player keeps its own reference, so the local Media is released here.
    m.release();
    mp.play();
  }

  public void play() {
    mp.play();
  }

  public void pause() {
    if (mp.isPlaying()) mp.pause();
  }

  public void seek(long ms) {
    mp.setTime(Math.max(0, ms));
    // pos is set at once instead of waiting for TimeChanged. The position stall timer is reset so
    // the jump is not taken for a freeze.
    pos = ms;
    lastPos = -1;
    posDesde = 0;
  }

  public long pos() {
    return pos;
  }

  public long dur() {
    return dur;
  }

  public boolean playing() {
    return playing;
  }

  public void window(int w, int h) {
    ww = w;
    wh = h;
    // Before attaching, the size is only stored, and open() applies it.
    if (attached) mp.getVLCVout().setWindowSize(w, h);
  }

  public String tracks() {
    Faixas fx = new Faixas();
    try {
      int curA = mp.getAudioTrack(), curS = mp.getSpuTrack();
      MediaPlayer.TrackDescription[] as = mp.getAudioTracks();
      MediaPlayer.TrackDescription[] ss = mp.getSpuTracks();
      // Only tracks with non-negative ids are listed. The currently selected audio and subtitle
      // ids are marked as chosen.
      if (as != null) for (MediaPlayer.TrackDescription t : as) if (t.id >= 0)
        fx.add(true, String.valueOf(t.id), t.name, "", t.id == curA);
      if (ss != null) for (MediaPlayer.TrackDescription t : ss) if (t.id >= 0)
        fx.add(false, String.valueOf(t.id), t.name, "", t.id == curS);
    } catch (Throwable t) {
      return Faixas.EMPTY;
    }
    return fx.json();
  }

  public void setAudio(String id) {
    try {
      mp.setAudioTrack(Integer.parseInt(id));
    } catch (Throwable ignore) {}
  }

  public void setText(String id) {
    try {
      // A null or empty id maps to -1, which turns subtitles off. An id that is not a number is
      // ignored.
      mp.setSpuTrack(id == null || id.length() == 0 ? -1 : Integer.parseInt(id));
    } catch (Throwable ignore) {}
  }

  public void stretch(boolean on, int srcW, int srcH) {
    try {
      // Example: 1920 and 1080 give "1920:1080". When off, or with a missing dimension, null
      // restores the stream's own ratio.
      mp.setAspectRatio(on && srcW > 0 && srcH > 0 ? srcW + ":" + srcH : null);
    } catch (Throwable ignore) {}
  }

  public void stop() {
    playing = false;
    ui.removeCallbacks(vigia);
    // A null URL makes any watchdog run already queued return at once.
    curUrl = null;
    try {
      mp.stop();
    } catch (Exception ignore) {}
    if (attached) {
      try {
        mp.getVLCVout().detachViews();
      } catch (Exception ignore) {}
      attached = false;
    }
  }

  public void release() {
    // Stops playback and detaches the views before the player and the library are freed.
    stop();
    try {
      mp.release();
    } catch (Exception ignore) {}
    try {
      lib.release();
    } catch (Exception ignore) {}
  }

  public boolean fitsItself() {
    return true;
  }
}
