// Stands in for Google's sign-in screen (play-services-auth's SignInHubActivity with the account chooser and
// consent of Google Play services), which GoogleSignInClient.getSignInIntent() opens: the user picks one of the
// phone's Google accounts ("com.google" in the AccountManager), and the screen hands it back as its result,
// under the extras GoogleSignIn.getSignedInAccountFromIntent reads ("googleSignInAccount", "googleSignInStatus").
// An address the phone holds no Google account for comes back as a failed sign-in. Google's sign-in itself
// (password, consent, its servers) is not rebuilt.
package gmscore;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public final class SignInHub {
    private SignInHub() {
    }

    /** The sign-in screen's result when the user picks the Google account {@code email}. */
    public static Intent pick(Context context, String email) {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(email)) {
                return new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.fromAccount(account))
                        .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
            }
        }
        return new Intent().putExtra("googleSignInStatus", new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
    }
}
