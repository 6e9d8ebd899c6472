// Stand-in for LibVLC's IMedia, whose native engine does not load off an Android device:
// the members that VlcBackend calls.
package org.videolan.libvlc.interfaces;

public interface IMedia {

    Stats getStats();

    void release();

    class Stats {
        public int decodedVideo, decodedAudio, displayedPictures;
    }

    class VideoTrack {
        public int width, height, sarNum, sarDen;
    }
}
