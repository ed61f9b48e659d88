/*
 * Callbacks through which a file-sharing socket reports connection, file start, progress, errors
 * and the final path of each received file.
 */
package bramevio.trueme.rtc.sharefile;

public interface RubyFileListener {
     void onConnected(RubySocketBase socket, String url);
     void onInit(RubySocketBase socket, String fileName, long fileSize);
     void onProgress(RubySocketBase socket, String fileName, int progressSize);
     void onError(RubySocketBase socket, String fileName, String errorCause);
     void onFinished(RubySocketBase socket, String fileName, String filePath);
}
