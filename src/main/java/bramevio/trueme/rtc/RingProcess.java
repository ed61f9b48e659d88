/*
 * Rings on a background thread and follows the device ringer mode. The loop checks the mode every
 * 3 seconds. In normal mode it restarts the default ringtone if it has stopped, in vibrate mode it
 * starts a repeating vibration, and in any other mode it does nothing. stopRing clears the loop
 * flag and silences ringtone and vibrator at once. The thread silences them again when it exits.
 */
package bramevio.trueme.rtc;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Vibrator;

import app.util.DebugLog;

public class RingProcess implements IRing {
    private final String TAG = "#_" + "RingProcess";
    private AudioManager mAudioManager;
    private Vibrator mVibrator;
    private Ringtone mRingtone;
    /**
     * Starts true and is cleared only by stopRing. The loop reads it once per pass, so the thread
     * can outlive stopRing by up to one 3-second sleep.
     */
    private boolean mIsRingLooping = true;
    private Thread mRingThread;

    public RingProcess(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
        // Legacy stream type STREAM_RING makes the ringtone follow the ring volume.
        AudioAttributes attribute = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_RING).build();
        mRingtone.setAudioAttributes(attribute);
    }

    private void sleep(int ms) {
        try {
            // An interrupt just ends the sleep early. The loop keeps running until the flag is
            // cleared.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    private void stopRingAndVibrate() {
        synchronized(this) {
            DebugLog.logDebug(TAG, "stopRingAndVibrate()");
            synchronized(this) {
                mRingtone.stop();
                mVibrator.cancel();
            }
        }
    }

    private Runnable mRingLoop = new Runnable() {
        @Override
        public void run() {
            while(mIsRingLooping) {
                int mode = mAudioManager.getRingerMode();
                switch(mode) {
                    case AudioManager.RINGER_MODE_NORMAL: {
                        if(!mRingtone.isPlaying()) {
                            mRingtone.play();
                        }
                        break;
                    }
                    case AudioManager.RINGER_MODE_VIBRATE: {
                        vibrate();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                int rngDuration = 3000;
                sleep(rngDuration);
            }
            stopRingAndVibrate();
            DebugLog.logInfo(TAG, "ringtone thread exits");
        }
    };

    @Override
    public void startRing() {
        mRingThread = new Thread(mRingLoop);
        mRingThread.start();
        DebugLog.logDebug(TAG, "ringtone started");
    }

    @Override
    public void stopRing() {
        mIsRingLooping = false;
        stopRingAndVibrate();
        DebugLog.logDebug(TAG, "ringtone marked as stop");
    }

    public void vibrate() {
        DebugLog.logDebug(TAG, "vibrate()");
        // The pattern is 500 ms off, then 2000 ms on. Repeat index 0 restarts it from the first
        // entry until cancel is called in stopRingAndVibrate.
        long[] pattern = {500, 2000};
        mVibrator.vibrate(pattern, 0);
    }

}
