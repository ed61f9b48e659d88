/*
 * Drives a single audio-only WebRTC session through a process-wide singleton. The order is
 * createPeerConnectionFactory, then createVoiceOnlyPeerConnection, then createOffer on the caller
 * or setRemoteDescription and createAnswer on the callee. close ends the session but keeps the
 * factory for the next call. Most steps are posted to one single-thread executor, so they run in
 * call order, and most observer callbacks hop onto that thread before touching state. The
 * observers route results to the handler, hold remote ICE candidates until both descriptions are
 * set, and attach AES-GCM frame cryptors once a session key exists. The first failure latches
 * isError until the factory step runs again.
 */
package bramevio.trueme.rtc;

import android.content.Context;
import android.util.Log;

import com.ix.r2.ruby.keyclient.util.DataUtil;

import org.webrtc.FrameCryptor;
import org.webrtc.FrameCryptorAlgorithm;
import org.webrtc.FrameCryptorFactory;
import org.webrtc.FrameCryptorKeyProvider;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

import webrtcengine.PeerConnectionStandIn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one voice-only WebRTC peer connection of a 1:1 call. All WebRTC work runs on one executor
 * thread; results go to the IPeerConnectionEventHandler that RtcCallController hands in.
 *
 * The caller's local offer carries the ephemeral public key and token of the session key exchange
 * (SessionKeyHelper); once a session key is set, the audio frames of the sender and of every
 * receiver are encrypted with it (AES-GCM frame cryptors, one shared key).
 *
 * Where the engine's native library cannot load, the peer connection is the stand-in
 * webrtcengine.PeerConnectionStandIn, which keeps the signalling side of the session only.
 */
public class RTCPeerConnectionClient {
    private static final String TAG = "#_RTCPeerConnection";
    /**
     * Ids given to the local audio track and to its stream in addTrack.
     */
    private static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String STREAM_ID = "ARDAMS";

    private static RTCPeerConnectionClient instance;

    /**
     * Tasks run one at a time in submission order, so a step queued after another always sees that
     * step's results.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Context appContext;
    private PeerConnectionParameters parameters;
    private IPeerConnectionEventHandler events;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private RtpSender audioSender;
    /**
     * Set by createOffer or createAnswer. SDPObserver reads it to decide whether to embed the key
     * exchange and when the local description is ready to hand over.
     */
    private boolean isInitiator;
    /**
     * Latched by reportError on the first failure. It blocks offer, answer, remote description,
     * candidates and stats until createPeerConnectionFactory clears it.
     */
    private boolean isError;
    private boolean engineMissing;
    /**
     * Written on the executor but read by isIceConnected from any thread, hence volatile.
     */
    private volatile boolean iceConnected;
    /**
     * Remembers the mute choice so setAudioEnabled may run before the track exists. The track is
     * created with this value.
     */
    private boolean audioEnabled = true;
    /**
     * Non-null while remote candidates must wait. Each connection gets an empty list, which is
     * drained and set to null once both descriptions are set; from then on, candidates are added
     * directly.
     */
    private List<IceCandidate> queuedRemoteCandidates;
    /**
     * The local description that has been created but not yet handed to the handler. onSetSuccess
     * sends it once and then clears it.
     */
    private SessionDescription localSdp;
    private Timer statsTimer;

    /**
     * Hex strings. The key comes from setAudioSessionKey, and the ephemeral key and token come
     * from setAudioSessionEphemeralKeys. closeInternal clears all three.
     */
    private String audioSessionKey;
    private String audioSessionEphemeralKey;
    private String audioSessionIV;
    /**
     * Created by the first applySessionKey. One provider serves every cryptor in the list below,
     * and closeInternal disposes all of them.
     */
    private FrameCryptorKeyProvider keyProvider;
    private final List<FrameCryptor> frameCryptors = new ArrayList<>();

    private final PCObserver pcObserver = new PCObserver();
    private final SDPObserver sdpObserver = new SDPObserver();

    /**
     * Handler for the peer connection's results; the methods are called on the WebRTC thread.
     */
    public interface IPeerConnectionEventHandler {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    public static class DataChannelParameters {
        public final boolean ordered;
        public final int maxRetransmitTimeMs;
        public final int maxRetransmits;
        public final String protocol;
        public final boolean negotiated;
        public final int id;

        public DataChannelParameters(boolean ordered, int maxRetransmitTimeMs, int maxRetransmits,
                                     String protocol, boolean negotiated, int id) {
            this.ordered = ordered;
            this.maxRetransmitTimeMs = maxRetransmitTimeMs;
            this.maxRetransmits = maxRetransmits;
            this.protocol = protocol;
            this.negotiated = negotiated;
            this.id = id;
        }
    }

    /**
     * Call settings. Only the audio ones take effect here: the connection is voice only, so the
     * video fields and the data channel are kept as given and not used.
     */
    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        public final int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean disableWebRtcAGCAndHPF;
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                                        int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate,
                                        String videoCodec, boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled,
                                        int audioStartBitrate, String audioCodec, boolean noAudioProcessing,
                                        boolean aecDump, boolean useOpenSLES, boolean disableBuiltInAEC,
                                        boolean disableBuiltInAGC, boolean disableBuiltInNS,
                                        boolean disableWebRtcAGCAndHPF, DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    private RTCPeerConnectionClient() {
    }

    /**
     * Lazily creates the single instance; synchronized so two threads cannot each create one.
     */
    public static synchronized RTCPeerConnectionClient getInstance() {
        if (instance == null) {
            instance = new RTCPeerConnectionClient();
        }
        return instance;
    }

    public void createPeerConnectionFactory(final Context context, final PeerConnectionParameters parameters,
                                            final IPeerConnectionEventHandler events) {
        this.parameters = parameters;
        this.events = events;
        // Keeps the application context, so an Activity passed in is not held by the singleton.
        appContext = context.getApplicationContext();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The reset happens before the early return, so a second call with an existing
                // factory still starts the next session clean.
                isError = false;
                iceConnected = false;
                localSdp = null;
                queuedRemoteCandidates = null;
                if (factory != null || engineMissing) {
                    return;
                }
                try {
                    // initialize must run before any factory is built. Tracing is switched on or
                    // off from the parameters.
                    PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                            .builder(appContext)
                            .setEnableInternalTracer(parameters.tracing)
                            .createInitializationOptions());
                    factory = PeerConnectionFactory.builder()
                            .setOptions(new PeerConnectionFactory.Options())
                            .createPeerConnectionFactory();
                } catch (UnsatisfiedLinkError e) {
                    // no native WebRTC engine on this host: the stand-in peer connection is used
                    Log.w(TAG, "createPeerConnectionFactory: " + e);
                    factory = null;
                    engineMissing = true;
                } catch (RuntimeException e) {
                    Log.w(TAG, "createPeerConnectionFactory: " + e);
                    factory = null;
                    reportError("peer connection factory: " + e.getMessage());
                }
            }
        });
    }

    public void createVoiceOnlyPeerConnection(final List iceServers) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (factory == null && engineMissing && !isError) {
                    queuedRemoteCandidates = new ArrayList<>();
                    peerConnection = new PeerConnectionStandIn(pcObserver);
                    return;
                }
                if (factory == null || isError) {
                    Log.e(TAG, "createVoiceOnlyPeerConnection: no factory");
                    return;
                }
                try {
                    @SuppressWarnings("unchecked")
                    PeerConnection.RTCConfiguration config =
                            new PeerConnection.RTCConfiguration(new ArrayList<PeerConnection.IceServer>(iceServers));
                    // Unified Plan is why the track is attached with addTrack rather than as a
                    // stream.
                    config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
                    // Keeps gathering candidates as networks change, rather than stopping after
                    // the first round.
                    config.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
                    config.keyType = PeerConnection.KeyType.ECDSA;
                    // The queue exists before any later addRemoteIceCandidate task runs, so every
                    // remote candidate waits until both descriptions are set.
                    queuedRemoteCandidates = new ArrayList<>();
                    peerConnection = factory.createPeerConnection(config, pcObserver);
                    if (peerConnection == null) {
                        reportError("createPeerConnection returned null");
                        return;
                    }
                    MediaConstraints audioConstraints = new MediaConstraints();
                    // With noAudioProcessing set, these legacy goog keys turn off echo
                    // cancellation, gain control, the high-pass filter and noise suppression.
                    if (parameters != null && parameters.noAudioProcessing) {
                        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "false"));
                        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "false"));
                        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "false"));
                        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "false"));
                    }
                    audioSource = factory.createAudioSource(audioConstraints);
                    localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
                    localAudioTrack.setEnabled(audioEnabled);
                    // The sender is kept because applySessionKey needs it to attach the sending
                    // cryptor.
                    audioSender = peerConnection.addTrack(localAudioTrack, Collections.singletonList(STREAM_ID));
                    // Covers a session key that was set before the connection existed.
                    applySessionKey();
                } catch (UnsatisfiedLinkError | RuntimeException e) {
                    reportError("createPeerConnection: " + e.getMessage());
                }
            }
        });
    }

    public void createOffer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    isInitiator = true;
                    // The offer's SDP comes back in SDPObserver.onCreateSuccess, which then sets
                    // it as the local description.
                    peerConnection.createOffer(sdpObserver, audioOnlyConstraints());
                }
            }
        });
    }

    public void createAnswer() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null && !isError) {
                    isInitiator = false;
                    // Must follow setRemoteDescription with the caller's offer, because an answer
                    // needs a remote offer.
                    peerConnection.createAnswer(sdpObserver, audioOnlyConstraints());
                }
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection == null || isError) {
                    return;
                }
                // The result arrives in onSetSuccess, which may release the local answer and drain
                // queued candidates.
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Candidates that arrive with no connection or after an error are dropped.
                if (peerConnection != null && !isError) {
                    if (queuedRemoteCandidates != null) {
                        queuedRemoteCandidates.add(candidate);
                    } else {
                        peerConnection.addIceCandidate(candidate);
                    }
                }
            }
        });
    }

    /**
     * Takes effect on the current track, and on a later track through audioEnabled.
     */
    public void setAudioEnabled(final boolean enable) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                audioEnabled = enable;
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(enable);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread. Enabling replaces any running timer, with the first run
     * immediate and then one every periodMs. A periodMs of zero or less makes Timer.schedule
     * throw, which is caught and logged.
     */
    public void enableStatsEvents(boolean enable, int periodMs) {
        if (enable) {
            try {
                if (statsTimer != null) {
                    statsTimer.cancel();
                }
                statsTimer = new Timer();
                statsTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer thread only posts, so getStats itself runs on the executor.
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                getStats();
                            }
                        });
                    }
                }, 0, periodMs);
            } catch (Exception e) {
                Log.e(TAG, "Can not schedule statistics timer", e);
            }
        } else if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
    }

    /**
     * True between the CONNECTED and DISCONNECTED ICE events. closeInternal resets it.
     */
    public boolean isIceConnected() {
        return iceConnected;
    }

    /**
     * Caller side: the ephemeral public key and token of key exchange phase 1, which the local
     * offer then carries.
     */
    public void setAudioSessionEphemeralKeys(byte[] ephemeralPublicKey, byte[] sharedSecret, byte[] token) {
        // Runs on the caller's thread, not the executor. A null array clears its field, and the
        // token is stored in audioSessionIV.
        audioSessionEphemeralKey = ephemeralPublicKey == null ? null : DataUtil.bytesToHexString(ephemeralPublicKey);
        audioSessionIV = token == null ? null : DataUtil.bytesToHexString(token);
    }

    /**
     * The hex session key both sides derive; the audio frames are encrypted with it.
     */
    public void setAudioSessionKey(final String key) {
        // Calling this again replaces the shared key; the existing cryptors are kept.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                audioSessionKey = key;
                applySessionKey();
            }
        });
    }

    public String getAudioSessionKey() {
        return audioSessionKey;
    }

    public String getAudioSessionEphemeralKey() {
        return audioSessionEphemeralKey;
    }

    public String getAudioSessionIV() {
        return audioSessionIV;
    }

    public void close() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeInternal();
            }
        });
    }

    /**
     * Disposal order is cryptors, then key provider, then peer connection, then audio source. The
     * factory is kept for the next session. The handler is told even if nothing was open.
     */
    private void closeInternal() {
        Log.d(TAG, "Closing peer connection.");
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        for (FrameCryptor cryptor : frameCryptors) {
            cryptor.dispose();
        }
        frameCryptors.clear();
        if (keyProvider != null) {
            keyProvider.dispose();
            keyProvider = null;
        }
        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }
        if (audioSource != null) {
            audioSource.dispose();
            audioSource = null;
        }
        localAudioTrack = null;
        audioSender = null;
        localSdp = null;
        iceConnected = false;
        // Clearing the keys stops the next session's offer from reusing this call's key exchange.
        audioSessionKey = null;
        audioSessionEphemeralKey = null;
        audioSessionIV = null;
        IPeerConnectionEventHandler handler = events;
        if (handler != null) {
            handler.onPeerConnectionClosed();
        }
    }

    /**
     * Legacy constraint keys that ask to receive audio but not video.
     */
    private MediaConstraints audioOnlyConstraints() {
        MediaConstraints constraints = new MediaConstraints();
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
        return constraints;
    }

    private void applySessionKey() {
        if (audioSessionKey == null || peerConnection == null || factory == null || audioSender == null) {
            return;
        }
        if (keyProvider == null) {
            // A shared-key provider, so the one key set at index 0 serves the sender and every
            // receiver cryptor.
            keyProvider = FrameCryptorFactory.createFrameCryptorKeyProvider(true, new byte[0], 0, new byte[0], 0, 1, true);
        }
        keyProvider.setSharedKey(0, DataUtil.hexStringToBytes(audioSessionKey));
        // The sender cryptor is created only once per session. Later calls just swap the key.
        if (frameCryptors.isEmpty()) {
            addCryptor(FrameCryptorFactory.createFrameCryptorForRtpSender(factory, audioSender, "local", FrameCryptorAlgorithm.AES_GCM, keyProvider));
        }
        // Each receiver gets a cryptor named remote- plus its id.
        for (RtpReceiver receiver : peerConnection.getReceivers()) {
            addCryptor(FrameCryptorFactory.createFrameCryptorForRtpReceiver(factory, receiver, "remote-" + receiver.id(), FrameCryptorAlgorithm.AES_GCM, keyProvider));
        }
    }

    private void addCryptor(FrameCryptor cryptor) {
        cryptor.setEnabled(true);
        frameCryptors.add(cryptor);
    }

    /**
     * Legacy stats for all tracks (null track). getStats returns false when the request could not
     * be started.
     */
    private void getStats() {
        if (peerConnection == null || isError) {
            return;
        }
        boolean success = peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                IPeerConnectionEventHandler handler = events;
                if (handler != null) {
                    handler.onPeerConnectionStatsReady(reports);
                }
            }
        }, null);
        if (!success) {
            Log.e(TAG, "getStats() returns false!");
        }
    }

    /**
     * Called only from onSetSuccess once both descriptions are set. Setting the list to null makes
     * later candidates bypass the queue.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * Only the first error reaches the handler; later ones are only logged.
     */
    private void reportError(final String errorMessage) {
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        if (!isError) {
            isError = true;
            IPeerConnectionEventHandler handler = events;
            if (handler != null) {
                handler.onPeerConnectionError(errorMessage);
            }
        }
    }

    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            // Posting to the executor keeps candidates in order with the other handler events.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    events.onIceCandidate(candidate);
                }
            });
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
            events.onIceCandidatesRemoved(candidates);
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            Log.d(TAG, "SignalingState: " + newState);
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState newState) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "IceConnectionState: " + newState);
                    // CONNECTED and DISCONNECTED toggle iceConnected, and FAILED latches the
                    // error. Other states are only logged.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                        iceConnected = true;
                        events.onIceConnected();
                    } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED) {
                        iceConnected = false;
                        events.onIceDisconnected();
                    } else if (newState == PeerConnection.IceConnectionState.FAILED) {
                        reportError("ICE connection failed.");
                    }
                }
            });
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dc) {
        }

        @Override
        public void onRenegotiationNeeded() {
        }

        @Override
        public void onAddTrack(final RtpReceiver receiver, MediaStream[] mediaStreams) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Handles tracks that appear after the key provider exists. A track that
                    // arrives before then is covered by the receiver loop in applySessionKey.
                    if (keyProvider != null) {
                        addCryptor(FrameCryptorFactory.createFrameCryptorForRtpReceiver(factory, receiver,
                                "remote-" + receiver.id(), FrameCryptorAlgorithm.AES_GCM, keyProvider));
                    }
                }
            });
        }
    }

    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription origSdp) {
            // Runs on the WebRTC callback thread. Only the caller's offer, and only with an
            // ephemeral key set, has the key exchange written into its SDP.
            String description = origSdp.description;
            if (isInitiator && audioSessionEphemeralKey != null) {
                description = SessionKeyHelper.updateSessionDescriptionWithKeyExchange(RTCPeerConnectionClient.this, description);
            }
            final SessionDescription sdp = new SessionDescription(origSdp.type, description);
            // Saved for onSetSuccess, which hands it to the handler once setLocalDescription
            // succeeds.
            localSdp = sdp;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection != null && !isError) {
                        peerConnection.setLocalDescription(sdpObserver, sdp);
                    }
                }
            });
        }

        @Override
        public void onSetSuccess() {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (peerConnection == null || isError) {
                        return;
                    }
                    // caller: local offer set, then remote answer; callee: remote offer set, then
                    // local answer. The local description goes to the signalling once it is set.
                    if (localSdp != null && peerConnection.getLocalDescription() != null
                            && (isInitiator ? peerConnection.getRemoteDescription() == null
                                            : peerConnection.getRemoteDescription() != null)) {
                        events.onLocalDescription(localSdp);
                        localSdp = null;
                    }
                    // Example for the caller: setting the offer gives local set and remote null,
                    // so the offer is sent; setting the answer makes both non-null, so the queued
                    // candidates are drained.
                    if (peerConnection.getRemoteDescription() != null && peerConnection.getLocalDescription() != null) {
                        drainCandidates();
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(String error) {
            // Both failures go through reportError, so only the first reaches the handler.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            reportError("setSDP error: " + error);
        }
    }
}
