/*
 * Callback that receives playback completion, stop and error reports, each error carrying a
 * numeric reason and a message.
 */
package app.voice;

public interface PlayerCallback {
	void onComplete();
	void onStop();
	void onError(int reason, String message);
}
