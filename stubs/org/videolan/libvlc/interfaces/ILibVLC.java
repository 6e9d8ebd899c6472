// Stand-in for LibVLC's ILibVLC, whose native engine does not load off an Android device:
// only the type that the Media and MediaPlayer constructors take.
package org.videolan.libvlc.interfaces;

public interface ILibVLC {
}
