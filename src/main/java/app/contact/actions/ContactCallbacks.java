/*
 * Interface of three no-argument void callbacks, for show, hide and dismiss.
 */
package app.contact.actions;

public interface ContactCallbacks {
    void onShow();
    void onHide();
    void onDismiss();
}
