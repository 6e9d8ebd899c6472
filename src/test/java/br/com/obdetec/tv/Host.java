package br.com.obdetec.tv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** A parte do aparelho: os decodificadores e o que o MediaPlayer sabe tocar, pelas shadows. */
final class Host {

    private Host() {}

    /** decodificador de vídeo H.264 e, com audio, de AAC (que entrega quadros PCM inteiros, vazios) */
    static void decoders(boolean audio) {
        CodecProfileLevel avc = new CodecProfileLevel();
        avc.profile = CodecProfileLevel.AVCProfileBaseline;
        avc.level = CodecProfileLevel.AVCLevel41;
        CodecProfileLevel cb = new CodecProfileLevel();
        cb.profile = CodecProfileLevel.AVCProfileConstrainedBaseline;
        cb.level = CodecProfileLevel.AVCLevel41;
        codec("host.avc.decoder", MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080),
                new CodecProfileLevel[] { avc, cb }, new int[] { 21 }, (in, out) -> out.put(in));
        if (audio)
            codec("host.aac.decoder", MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2),
                    new CodecProfileLevel[0], new int[0], (in, out) -> {
                        in.position(in.limit());
                        out.put(ByteBuffer.allocate(2048)); // 1024 amostras PCM 16 bits: um quadro AAC mono
                    });
    }

    private static void codec(String name, MediaFormat f, CodecProfileLevel[] levels, int[] colors,
            ShadowMediaCodec.CodecConfig.Codec c) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(f)
                        .setIsEncoder(false).setProfileLevels(levels).setColorFormats(colors).build())
                .build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, c));
    }

    /**
     * O WebView do aparelho ocupa o espaço que o layout lhe dá; o do Robolectric mede 0x0.
     * Vale para todos os testes por robolectric.properties.
     */
    @Implements(WebView.class)
    public static class MeasuredWebView extends ShadowWebView {
        @RealObject private WebView real;

        @Implementation
        protected void onMeasure(int w, int h) {
            reflector(AsView.class, real).setMeasuredDimension(View.MeasureSpec.getSize(w), View.MeasureSpec.getSize(h));
        }

        @Implementation
        protected boolean setFrame(int l, int t, int r, int b) {
            return reflector(AsView.class, real).setFrame(l, t, r, b);
        }
    }

    /** o que a View faz, sem passar pelo WebView */
    @ForType(View.class)
    interface AsView {
        @Direct
        void setMeasuredDimension(int w, int h);

        @Direct
        boolean setFrame(int l, int t, int r, int b);
    }

    private static MediaPlayer last;

    /** o MediaPlayer do aparelho toca esta URL (e a sua forma de canal ao vivo) */
    static void media(String url, int durationMs) {
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> last = mp);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NativePlayer.hlsUrl(url)),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
    }

    /** o último MediaPlayer criado informa o tamanho do vídeo, como o do aparelho faz */
    static void videoSize(int w, int h) {
        ((SizedMediaPlayer) Shadow.extract(last)).size.onVideoSizeChanged(last, w, h);
    }

    /** MediaPlayer do Robolectric que guarda quem ouve o tamanho do vídeo (robolectric.properties) */
    @Implements(MediaPlayer.class)
    public static class SizedMediaPlayer extends ShadowMediaPlayer {
        MediaPlayer.OnVideoSizeChangedListener size;

        @Implementation
        protected void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener l) {
            size = l;
        }
    }
}
