/*
 * Start-and-stop contract for a ringing sound, implemented by RingHelper and RingProcess.
 */
package bramevio.trueme.rtc;

public interface IRing {
    void startRing();
    void stopRing();
}
