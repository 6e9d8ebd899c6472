// Stand-in for LibVLC's LibVLC, whose native engine does not load off an Android device:
// it takes the options and the user agent and plays through the stand-in MediaPlayer.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {

    final List<String> options;
    String userAgent;

    public LibVLC(Context c, List<String> options) {
        this.options = options;
    }

    public void setUserAgent(String name, String http) {
        userAgent = http;
    }

    public void release() {
    }
}
