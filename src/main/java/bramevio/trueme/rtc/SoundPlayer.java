/*
 * Plays short one-shot prompts from raw resources on the voice-call stream, reusing one
 * MediaPlayer. Each play method passes a resource id to playVoiceCallMedia. That method stops any
 * sound in progress, resets the player, and prepares the new sound synchronously before starting
 * it. After release the player is gone and playVoiceCallMedia only logs an error.
 */
package bramevio.trueme.rtc;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import bramevio.trueme.model.ApplicationContextHelper;

import com.fiziico.r2.R;

import app.util.DebugLog;

import java.io.IOException;

public class SoundPlayer {
    private static final String TAG = DebugLog.getTagPrefix() + "_SoundPlayer";
    private MediaPlayer mMediaPlayer;
    private Context mContext;

    public SoundPlayer() {
        if(mMediaPlayer != null) {
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mMediaPlayer = new MediaPlayer();

        mContext = ApplicationContextHelper.getInstance().getContext();
    }

    public void playNFCIn() {
        playVoiceCallMedia(R.raw.phone_audio_no_free_coffee_join);
    }

    public void playNFCOff() {
        playVoiceCallMedia(R.raw.phone_audio_no_free_coffee_leave);
    }

    public void playSpeakerOff() {
        playVoiceCallMedia(R.raw.phone_audio_inbandtone_speaker_off_48000hz );
    }

    public void playSpeakerOn() {

        playVoiceCallMedia(R.raw.phone_audio_inbandtone_speaker_on_44100hz );
    }

    public void playVoiceCallMedia(int musicId) {
        if (mMediaPlayer == null) {
            DebugLog.logError(TAG, "playVoiceCallMedia: mMediaPlayer is null");
            return;
        }

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        // reset returns the player to the idle state, the only state in which setDataSource is
        // allowed, whether it was stopped, finished or never used.
        mMediaPlayer.reset();

        // A raw resource lives inside the APK, so the descriptor is shared and the offset and
        // length below select just this resource.
        AssetFileDescriptor fd = mContext.getResources().openRawResourceFd(musicId);

        // The stream type must be set before prepare to take effect.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        mMediaPlayer.setLooping(false);



        try {
            mMediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            mMediaPlayer.prepare();
        } catch (IOException e){
            DebugLog.logError(TAG, "playVoiceCallMedia: IOException = " +e.toString());
            return;
        }

        mMediaPlayer.start();
    }

    public void release()
    {
        mMediaPlayer.release();
        mMediaPlayer = null;
    }
}
