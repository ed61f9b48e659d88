/*
 * Stand-in for the Agora voice engine (io.agora.rtc.RtcEngine of io.agora.rtc:full-sdk 3.4.0) on a
 * host where its native library (agora-core) cannot load: the JVM that runs the app under
 * Robolectric. It takes the group conference's channel calls and reports joining and leaving to
 * the app's event handler on the main thread; it carries no audio. The SDK's other classes
 * (event handler, options, encryption config) stay the served ones. Only what the app calls.
 */
package io.agora.rtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.agora.rtc.internal.EncryptionConfig;
import io.agora.rtc.models.ChannelMediaOptions;

import java.util.Random;

public class RtcEngine {
    private final IRtcEngineEventHandler handler;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String channel;
    private int uid;

    private RtcEngine(IRtcEngineEventHandler handler) {
        this.handler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (context == null || appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("context and app id are needed");
        }
        return new RtcEngine(handler);
    }

    /** Releases the engine; this stand-in holds no native resources, so there is nothing to free. */
    public static synchronized void destroy() {
    }

    public static String getErrorDescription(int error) {
        return "error " + error;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role) {
        return 0;
    }

    public int enableAudioVolumeIndication(int interval, int smooth, boolean reportVad) {
        return 0;
    }

    public int enableEncryption(boolean enabled, EncryptionConfig config) {
        return 0;
    }

    /** Joins at once; the handler hears onJoinChannelSuccess with the uid (a random one for 0). */
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid, ChannelMediaOptions options) {
        if (channelName == null || channelName.isEmpty()) {
            return -2;
        }
        channel = channelName;
        uid = optionalUid != 0 ? optionalUid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        final String joined = channel;
        final int joinedUid = uid;
        main.post(() -> handler.onJoinChannelSuccess(joined, joinedUid, 0));
        return 0;
    }

    public int leaveChannel() {
        if (channel != null) {
            channel = null;
            main.post(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
        }
        return 0;
    }

    public int renewToken(String token) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }
}
