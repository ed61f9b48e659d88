/*
 * Plays a looping ringback tone from raw PCM stored in the app's assets. startRing reads the whole
 * asset into memory, loads it into a static AudioTrack on the voice-call stream and loops it.
 * stopRing releases that track. A playing flag makes a repeated start, or a stop while idle, log a
 * warning and do nothing.
 */
package bramevio.trueme.rtc;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class RingHelper implements IRing {
    private static final String TAG = "#_RingHelper";

    private boolean isRingbackTonePlaying = false;

    private AudioTrack ringbackToneTrack;

    private final Context ctx;

    public RingHelper(Context ctx) {
        this.ctx = ctx;
    }


    private byte[] loadAssetsFile(String fileName) {
        InputStream in = null;
        try {
            in = ctx.getAssets().open(fileName);
            // The buffer is sized from available() and filled with one read. Any IOException, such
            // as a missing asset, is rethrown unchecked.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            return buffer;

        } catch (IOException e) {
            throw new RuntimeException("ringbacktone isn't availible. it cannot be played.", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void startRing() {
        if (!isRingbackTonePlaying) {
            isRingbackTonePlaying = true;
            byte[] data = loadAssetsFile("phoneAudio_ringbacktone_8000Hz.pcm");
            // The format must match the asset: 8000 Hz, mono, 16-bit PCM. In static mode the
            // buffer size is the data length, so the whole tone fits in one buffer.
            ringbackToneTrack = new AudioTrack(
                    AudioManager.STREAM_VOICE_CALL,
                    8000,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    data.length,
                    AudioTrack.MODE_STATIC);
            ringbackToneTrack.reloadStaticData();
            ringbackToneTrack.write(data, 0, data.length);
            // Loop points count frames, and a mono 16-bit frame is 2 bytes. A 16000-byte tone
            // gives 8000 frames, or one second at 8000 Hz. A loop count of -1 repeats until
            // stopped.
            ringbackToneTrack.setLoopPoints(0, data.length / 2, -1);
            ringbackToneTrack.play();
            Log.i(TAG, "ringback tone playing");
        } else {
            Log.w(TAG, "ringback tone already playing, no-ops");
        }
    }

    @Override
    public void stopRing() {
        if (isRingbackTonePlaying) {
            isRingbackTonePlaying = false;
            // release ends playback and frees the track. The next startRing builds a new one.
            ringbackToneTrack.release();
            ringbackToneTrack = null;
            Log.i(TAG, "ringback tone stops");
        } else {
            Log.w(TAG, "ringback tone is no playing, no-ops");
        }
    }

}
