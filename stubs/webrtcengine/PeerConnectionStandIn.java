/*
 * Stand-in for the WebRTC media engine's peer connection where the engine's native library cannot
 * load (the JVM that runs the app under Robolectric has no Android .so). It keeps the signalling
 * side of a voice-only session: it writes an offer or answer SDP with one audio line, takes the
 * remote description, gives one host candidate on this machine once the local description is set,
 * and reports ICE connected when both descriptions are set and a remote candidate came in. It
 * carries no audio. RTCPeerConnectionClient uses it only when the engine is missing.
 */
package webrtcengine;

import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class PeerConnectionStandIn extends PeerConnection {
    private final Observer observer;
    private final long sessionId = Math.abs(new Random().nextLong() % 1000000000000L);
    private SessionDescription local;
    private SessionDescription remote;
    private boolean remoteCandidate;
    private boolean connected;
    private boolean closed;

    public PeerConnectionStandIn(Observer observer) {
        super(() -> 0L);
        this.observer = observer;
    }

    private String sdp(String setup) {
        return "v=0\r\n"
                + "o=- " + sessionId + " 2 IN IP4 127.0.0.1\r\n"
                + "s=-\r\n"
                + "t=0 0\r\n"
                + "a=group:BUNDLE 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n"
                + "c=IN IP4 0.0.0.0\r\n"
                + "a=setup:" + setup + "\r\n"
                + "a=mid:0\r\n"
                + "a=sendrecv\r\n"
                + "a=rtcp-mux\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n";
    }

    @Override
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed) {
            sdpObserver.onCreateFailure("closed");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp("actpass")));
    }

    @Override
    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (closed || remote == null || remote.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer");
            return;
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp("active")));
    }

    @Override
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        local = sdp;
        sdpObserver.onSetSuccess();
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0"));
        checkConnected();
    }

    @Override
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            sdpObserver.onSetFailure("not a session description");
            return;
        }
        remote = sdp;
        sdpObserver.onSetSuccess();
        checkConnected();
    }

    @Override
    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidate = true;
        checkConnected();
        return true;
    }

    private void checkConnected() {
        if (!connected && !closed && local != null && remote != null && remoteCandidate) {
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    @Override
    public SessionDescription getLocalDescription() {
        return local;
    }

    @Override
    public SessionDescription getRemoteDescription() {
        return remote;
    }

    @Override
    public List<RtpReceiver> getReceivers() {
        return Collections.emptyList();
    }

    @Override
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        return null;
    }

    @Override
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        statsObserver.onComplete(new StatsReport[0]);
        return true;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public void dispose() {
        closed = true;
    }
}
