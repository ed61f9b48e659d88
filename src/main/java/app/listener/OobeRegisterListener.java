package app.listener;

import bramevio.trueme.model.models.VoipRubyRegistrationCommand;
import bramevio.trueme.model.models.fail.FailReasonInfo;

/**
 * Result of registering the account key with the key server during setup.
 */
public interface OobeRegisterListener {
    void onRegisterFail(VoipRubyRegistrationCommand registrationCommand, String userToken, FailReasonInfo failReasonInfo);

    void onRegisterSuccess();
}
