/*
 * Captures the first frame of each queued video, one file at a time in queue order. enqueue starts
 * work only when nothing is running, and next takes the head of the queue, asking first for a raw
 * key for .ixf files. capture reads the frame on a background executor, then deliver posts to the
 * main thread, runs the callback and calls next. Each request must end in a deliver for the queue
 * to move on.
 */
package app.filelist;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaDataSource;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;

import app.crypto.EncryptedDataSource;
import app.util.BackgroundExecutor;
import callback.RawKeyCallback;
import crypto.FileCryptoManager;
import util.FileUtils;

/**
 * Sits beside the screen's video player and captures a frame of each queued video for its
 * thumbnail. The player stays the screen's: the screen releases it.
 * Files are handled one at a time in the order they were queued; an .ixf file is read through its
 * raw key, decrypting as it is read. The callback runs on the main thread, with null when no frame
 * could be read.
 */
public class VideoPlayerWrapper {

    private static final String TAG = "#_VideoPlayerWrapper";

    public interface BitmapCallback {
        void onFrameCaptured(Bitmap bitmap);
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final LinkedList<FileRef> queue = new LinkedList<>();
    /**
     * Stays true from the moment next takes a request until next finds the queue empty, so a
     * second enqueue only queues and does not start a parallel capture.
     */
    private boolean busy;
    private boolean released;

    public VideoPlayerWrapper(Context context, SimpleExoPlayer player, SimpleExoPlayerView playerView) {
        this.context = context;
    }

    public void enqueue(String filePath, BitmapCallback callback) {
        if (released) {
            return;
        }
        queue.add(new FileRef(filePath, callback));
        if (!busy) {
            next();
        }
    }

    /**
     * Drops the queued files; callbacks still under way are not delivered.
     */
    public void release() {
        released = true;
        queue.clear();
    }

    private void next() {
        final FileRef ref = queue.poll();
        // An empty poll clears busy, so the next enqueue starts work again.
        busy = ref != null;
        if (ref == null) {
            return;
        }
        if (FileUtils.isIxfFile(ref.path)) {
            // Capture waits for the key callback; a failure still delivers null, so the queue
            // keeps moving.
            FileCryptoManager.getInstance(context).requestRawKey(ref.path, new RawKeyCallback() {
                @Override
                public void onRawKey(String path, byte[] rawKey, byte[] iv) {
                    capture(ref, new EncryptedDataSource(rawKey, iv));
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    Log.w(TAG, "no key for " + ref.path + ": " + errorMessage);
                    deliver(ref, null);
                }
            });
        } else {
            capture(ref, null);
        }
    }

    private void capture(final FileRef ref, final EncryptedDataSource source) {
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Bitmap frame = null;
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    if (source == null) {
                        retriever.setDataSource(ref.path);
                    } else {
                        retriever.setDataSource(new DecryptingMediaDataSource(ref.path, source));
                    }
                    // The time is in microseconds, so 0 asks for a frame at the very start; a null
                    // result is passed on as it is.
                    frame = retriever.getFrameAtTime(0);
                } catch (RuntimeException e) {
                    Log.w(TAG, "no frame from " + ref.path + ": " + e);
                } finally {
                    // Guarded on its own so that an error while freeing the retriever does not
                    // skip deliver below.
                    try {
                        retriever.release();
                    } catch (IOException | RuntimeException ignored) {
                    }
                }
                deliver(ref, frame);
            }
        });
    }

    private void deliver(final FileRef ref, final Bitmap frame) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // If release came while the capture ran, the result is dropped, and returning
                // before next ends the chain for good.
                if (released) {
                    return;
                }
                if (ref.info != null) {
                    ref.info.onFrameCaptured(frame);
                }
                next();
            }
        });
    }

    /**
     * Random access to the plain bytes of an encrypted video, one source read at each position.
     */
    private static final class DecryptingMediaDataSource extends MediaDataSource {
        private final String path;
        private final EncryptedDataSource source;

        DecryptingMediaDataSource(String path, EncryptedDataSource source) {
            this.path = path;
            this.source = source;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
            // Each read opens the source twice, once for the length and once at the wanted range,
            // and keeps no state between calls.
            long length = getSize();
            if (position >= length) {
                return -1;
            }
            // The range is cut to what is left: with a plain length of 1000, position 990 and size
            // 64, it spans 10 bytes.
            source.open(new DataSpec(Uri.fromFile(new File(path)), position, Math.min(size, length - position)));
            try {
                int read = source.read(buffer, offset, size);
                // ExoPlayer's end-of-input marker becomes the -1 that MediaDataSource readers
                // expect.
                return read == C.RESULT_END_OF_INPUT ? -1 : read;
            } finally {
                source.close();
            }
        }

        @Override
        public long getSize() throws IOException {
            try {
                return source.open(new DataSpec(Uri.fromFile(new File(path))));
            } finally {
                source.close();
            }
        }

        @Override
        public void close() {
        }
    }
}
