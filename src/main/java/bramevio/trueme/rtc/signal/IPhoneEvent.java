/*
 * Read-only view of a signaling event: its kind, sender, recipient and payload.
 */
package bramevio.trueme.rtc.signal;

public interface IPhoneEvent {
    EventCode code();

    String from();

    String to();

    String data();
}
