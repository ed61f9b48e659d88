// Stands in for the token service of Google Play services (package com.google.android.gms, the bound service
// com.google.android.gms.auth.GetToken), which the Robolectric phone lacks. GoogleAuthUtil.getToken binds it
// when GoogleAccountCredential asks a Google account's OAuth token (the Drive client's bearer token), and calls
// its getToken transaction (interface com.google.android.auth.IAuthManagerService, code 5: an Account, the
// scope such as "oauth2:https://www.googleapis.com/auth/drive.file", an options Bundle). The answer is a Bundle:
// for a Google account ("com.google") that the phone's AccountManager holds, {"tokenDetails": {"TokenData":
// the token}}, the token made from the account, the scope and the asking package; for any other account
// {"Error": "BadAuthentication"}. No server is asked, and Google's sign-in is not rebuilt.
package gmscore;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import com.google.android.gms.auth.TokenData;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;

public final class AuthTokenService extends Binder {
    public static final String CLASS = "com.google.android.gms.auth.GetToken";
    private static final String DESCRIPTOR = "com.google.android.auth.IAuthManagerService";
    private static final int GET_TOKEN = 5;

    private final Context context;

    public AuthTokenService(Context context) {
        this.context = context;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != GET_TOKEN) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
        String scope = data.readString();
        Bundle options = data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
        Bundle answer = new Bundle();
        if (account != null && Arrays.asList(AccountManager.get(context).getAccountsByType("com.google")).contains(account)) {
            Bundle details = new Bundle();
            details.putParcelable("TokenData", tokenData(token(options.getString("androidPackageName"), account.name, scope)));
            answer.putBundle("tokenDetails", details);
        } else {
            answer.putString("Error", "BadAuthentication");
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }

    private static String token(String pkg, String account, String scope) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((pkg + "\n" + account + "\n" + scope).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The served library's TokenData (its constructor is package-private: version, token, expiry, ...). */
    private static TokenData tokenData(String token) {
        try {
            Constructor<TokenData> make = TokenData.class.getDeclaredConstructor(int.class, String.class, Long.class,
                    boolean.class, boolean.class, java.util.List.class, String.class);
            make.setAccessible(true);
            return make.newInstance(1, token, System.currentTimeMillis() / 1000 + 3600, false, false, Collections.emptyList(), null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
