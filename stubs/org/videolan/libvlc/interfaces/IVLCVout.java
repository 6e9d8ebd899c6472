// Stand-in for LibVLC's IVLCVout, whose native engine does not load off an Android device:
// the members that VlcBackend calls.
package org.videolan.libvlc.interfaces;

import android.view.SurfaceView;

public interface IVLCVout {

    void setVideoView(SurfaceView v);

    void setSubtitlesView(SurfaceView v);

    void attachViews();

    void detachViews();

    void setWindowSize(int w, int h);
}
