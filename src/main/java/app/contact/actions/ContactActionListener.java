/*
 * Interface of five no-argument void callbacks: start, stop, pause, resume and destroy.
 */
package app.contact.actions;

public interface ContactActionListener {
    void onStart();
    void onStop();
    void onPause();
    void onResume();
    void onDestroy();
}
