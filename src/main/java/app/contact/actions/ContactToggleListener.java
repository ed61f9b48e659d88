/*
 * Interface with two no-argument void callbacks, confirm and cancel.
 */
package app.contact.actions;

public interface ContactToggleListener {
    void onConfirm();
    void onCancel();
}
