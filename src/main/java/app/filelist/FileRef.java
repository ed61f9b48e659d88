/*
 * Pairs a file path with a bitmap callback from the video player wrapper.
 */
package app.filelist;

public class FileRef {
    String path;
    VideoPlayerWrapper.BitmapCallback info;

    public FileRef(String path, VideoPlayerWrapper.BitmapCallback info) {
        this.path = path;
        this.info = info;
    }
}
