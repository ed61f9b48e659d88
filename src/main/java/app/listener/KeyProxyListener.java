package app.listener;

import bramevio.trueme.model.models.VoipRubyRegistrationCommand;

/**
 * What the sign-up page asks of the setup activity: register through the key server or a key
 * card, scan a QR code, open the VIP invites, or leave.
 */
public interface KeyProxyListener {
    void onExitClick();

    void onRegisterByKeyServer(VoipRubyRegistrationCommand registrationCommand, boolean regenerateAccountKey);

    void onRegisterByCard(VoipRubyRegistrationCommand registrationCommand, String email);

    void onScanQrCode();

    void onVipClick();
}
