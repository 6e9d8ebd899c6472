// Stand-in for LibVLC's LibVLC, whose native engine does not load off an Android device:
// it keeps the user agent, which the stand-in MediaPlayer sends.
package org.videolan.libvlc;

import android.content.Context;

import java.util.List;

import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {

    String userAgent;

    public LibVLC(Context c, List<String> options) {
    }

    public void setUserAgent(String name, String http) {
        userAgent = http;
    }

    public void release() {
    }
}
