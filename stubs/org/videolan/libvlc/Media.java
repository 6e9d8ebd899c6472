// Stand-in for LibVLC's Media, whose native engine does not load off an Android device:
// it keeps the URI and the options, and its stats count what the stand-in MediaPlayer plays.
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {

    final Uri uri;
    final List<String> options = new ArrayList<>();
    final Stats stats = new Stats();

    public Media(ILibVLC lib, Uri uri) {
        this.uri = uri;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** the value of an option given as ":name=value", or null */
    String option(String name) {
        for (String o : options) if (o.startsWith(":" + name + "=")) return o.substring(name.length() + 2);
        return null;
    }

    public Stats getStats() {
        Stats s = new Stats();
        s.decodedVideo = stats.decodedVideo;
        s.decodedAudio = stats.decodedAudio;
        s.displayedPictures = stats.displayedPictures;
        return s;
    }

    public void release() {
    }
}
