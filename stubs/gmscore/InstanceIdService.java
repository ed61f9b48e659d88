// Stands in for the instance-ID registration service of Google Play services (package
// com.google.android.gms), which on a phone hands out the push (FCM) tokens and which the Robolectric
// phone lacks. It answers the token requests of the served Firebase library as that library sends them
// (firebase-iid through play-services-cloud-messaging's Messenger client, bound to the
// com.google.android.c2dm.intent.REGISTER service of that package): a Message whose arg1 numbers the
// request, whose data holds the asking package under "pkg" and the request under "data" (sender, scope,
// appid: the app's instance id). The answer goes to replyTo with the same arg1: {"data": {"registration_id":
// token}}, the token made from the request (the instance id, then a digest of package, sender, instance id
// and scope), or {"data": {"unregistered": package}} for a "delete". No server is asked.
package gmscore;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class InstanceIdService extends Handler {
    public static final String PACKAGE = "com.google.android.gms";
    public static final String ACTION_REGISTER = "com.google.android.c2dm.intent.REGISTER";
    public static final String ACTION_TOKEN_REQUEST = "com.google.iid.TOKEN_REQUEST";
    /** A Play services version from which the Firebase library talks to it through a bound Messenger. */
    public static final int VERSION_CODE = 230815000;

    private final Messenger messenger = new Messenger(this);

    public InstanceIdService(Looper looper) {
        super(looper);
    }

    public IBinder getBinder() {
        return messenger.getBinder();
    }

    @Override
    public void handleMessage(Message request) {
        Bundle asked = request.getData();
        String pkg = asked.getString("pkg");
        Bundle answer = new Bundle();
        if (asked.getBoolean("oneWay")) {
            answer.putBoolean("ack", true);
        } else {
            Bundle in = asked.getBundle("data");
            Bundle out = new Bundle();
            if (in == null) {
                answer.putBoolean("unsupported", true);
            } else if (in.containsKey("delete")) {
                out.putString("unregistered", pkg);
            } else {
                out.putString("registration_id", token(pkg, in.getString("sender"), in.getString("appid"), in.getString("scope")));
            }
            answer.putBundle("data", out);
        }
        Message reply = Message.obtain();
        reply.what = request.what;
        reply.arg1 = request.arg1;
        reply.setData(answer);
        try {
            request.replyTo.send(reply);
        } catch (RemoteException e) {
            Log.w("InstanceIdService", "the asking app is gone", e);
        }
    }

    static String token(String pkg, String sender, String appId, String scope) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((pkg + "|" + sender + "|" + appId + "|" + scope).getBytes(StandardCharsets.UTF_8));
            return appId + ":APA91b" + Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
