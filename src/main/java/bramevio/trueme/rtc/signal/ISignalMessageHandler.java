/*
 * Single-method callback that takes a SignalMessage for processing.
 */
package bramevio.trueme.rtc.signal;

public interface ISignalMessageHandler {
    void handle(SignalMessage m);
}
