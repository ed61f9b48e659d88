package app.voice;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import callback.EncryptCallback2;
import crypto.FileCryptoManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Records a voice note from the mic while the record button is held, then stores it encrypted.
 * The note is 16-bit mono PCM kept as equal-size chunks, each behind a 4-byte big-endian length:
 * the ".pcm" form that VoicePlayer decrypts whole and writes to its track. The encrypted file is
 * written under the given folder and its path handed to the listener's onStatus.
 *
 * Failures reach onFailed: 1 no mic, 2 could not store, 4 shorter than a second (nothing is
 * kept).
 */
public class VoiceRecorder {
    private static final String TAG = "#_VoiceRecorder";

    public static final int ERROR_NO_RECORDER = 1;
    public static final int ERROR_ENCRYPT = 2;
    public static final int ERROR_TOO_SHORT = 4;

    private static final int DEFAULT_SAMPLE_RATE = 16000;
    private static final long MIN_DURATION_MS = 1000;

    private final Context context;
    private AudioRecord audioRecord;
    private Thread recordThread;
    private volatile boolean recording;
    private volatile boolean cancelled;
    private ByteArrayOutputStream chunks;
    private String folder;
    private StatusListener listener;
    private int sampleRate = DEFAULT_SAMPLE_RATE;
    private long recordedBytes;
    private long startTime;
    private int duration;

    public VoiceRecorder(Context context) {
        this.context = context;
    }

    /**
     * Starts at 16 kHz, the rate VoicePlayer's default track plays.
     */
    public void startRecording(String folder, StatusListener listener) {
        startWithRate(DEFAULT_SAMPLE_RATE, folder, listener);
    }

    public synchronized void startWithRate(int sampleRate, String folder, StatusListener listener) {
        if (recording) {
            Log.w(TAG, "startWithRate: already recording");
            return;
        }
        this.sampleRate = sampleRate;
        this.folder = folder;
        this.listener = listener;
        int bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (bufferSize <= 0) {
            bufferSize = sampleRate / 10 * 2;
        }
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            audioRecord.startRecording();
        } catch (RuntimeException e) {
            Log.w(TAG, "startWithRate: " + e);
            releaseRecord();
            if (listener != null) {
                listener.onFailed(ERROR_NO_RECORDER, "recorder unavailable");
            }
            return;
        }
        chunks = new ByteArrayOutputStream();
        recordedBytes = 0;
        startTime = System.currentTimeMillis();
        duration = 0;
        cancelled = false;
        recording = true;
        final int chunkSize = bufferSize;
        final long bytesPerSecond = sampleRate * 2L;
        final AudioRecord record = audioRecord;
        final ByteArrayOutputStream out = chunks;
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] pcm = new byte[chunkSize];
                while (recording) {
                    int read = record.read(pcm, 0, chunkSize);
                    if (read <= 0) {
                        continue;
                    }
                    // every chunk has the full size (the last one is padded with silence), so
                    // each length prefix is the same
                    synchronized (out) {
                        out.write(ByteBuffer.allocate(4).putInt(chunkSize).array(), 0, 4);
                        out.write(pcm, 0, chunkSize);
                        recordedBytes += read;
                    }
                    Arrays.fill(pcm, (byte) 0);
                    // a mic delivers no faster than real time; a source that returns at once is
                    // paced to it
                    long ahead = recordedBytes * 1000 / bytesPerSecond - (System.currentTimeMillis() - startTime);
                    if (ahead > 0) {
                        try {
                            Thread.sleep(ahead);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }, TAG);
        recordThread.start();
    }

    /**
     * Ends the recording. With cancel the note is dropped; otherwise it is stored if it lasted a
     * second or more. Without a recording in progress nothing happens.
     */
    public void stopRecording(boolean cancel) {
        Thread thread;
        synchronized (this) {
            if (!recording) {
                return;
            }
            recording = false;
            cancelled = cancel;
            thread = recordThread;
            recordThread = null;
        }
        try {
            thread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        releaseRecord();
        long lengthMs = System.currentTimeMillis() - startTime;
        duration = (int) (lengthMs / 1000);
        if (cancelled) {
            Log.i(TAG, "stopRecording: cancelled");
            chunks = null;
            return;
        }
        if (lengthMs < MIN_DURATION_MS) {
            chunks = null;
            if (listener != null) {
                listener.onFailed(ERROR_TOO_SHORT, "voice message too short");
            }
            return;
        }
        store(chunks.toByteArray());
        chunks = null;
    }

    /**
     * Length of the last recording, in whole seconds.
     */
    public int getDuration() {
        return duration;
    }

    private void store(byte[] data) {
        File dir = new File(folder);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "store: cannot create " + folder);
        }
        final String path = new File(dir, "voice_" + System.currentTimeMillis() + ".pcm").getPath();
        final StatusListener target = listener;
        FileCryptoManager.getInstance(context).encryptStream(new ByteArrayInputStream(data), path, new EncryptCallback2() {
            @Override
            public void onAllFileEncrypted(String encryptedFilePath) {
                if (target != null) {
                    target.onStatus(encryptedFilePath);
                }
            }

            @Override
            public void onEncryptedFile(String encryptedFilePath) {
            }

            @Override
            public void onFailed(int errorCode, String message, String filePath) {
                Log.w(TAG, "store: encrypt failed, " + message);
                if (target != null) {
                    target.onFailed(ERROR_ENCRYPT, message);
                }
            }
        });
    }

    private void releaseRecord() {
        if (audioRecord != null) {
            try {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
            } catch (IllegalStateException e) {
                Log.w(TAG, "releaseRecord: " + e);
            }
            audioRecord.release();
            audioRecord = null;
        }
    }
}
