package bramevio.trueme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import gmscore.AuthTokenService;
import gmscore.InstanceIdService;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Puts the stand-in of Google Play services' instance-ID service (stubs/gmscore) on the Robolectric phone:
 * the package com.google.android.gms with its registration service and token receiver, the service bound
 * to the stand-in, so that the served Firebase library gets the app's push token; and its token service
 * (AuthTokenService), which hands a Google account's OAuth token to GoogleAuthUtil.
 */
public final class PlayServices {
    private PlayServices() {
    }

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gms = new PackageInfo();
        gms.packageName = InstanceIdService.PACKAGE;
        gms.versionCode = InstanceIdService.VERSION_CODE;
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = InstanceIdService.PACKAGE;
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.installPackage(gms);
        ComponentName service = new ComponentName(InstanceIdService.PACKAGE, InstanceIdService.class.getName());
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(InstanceIdService.ACTION_REGISTER));
        ComponentName receiver = new ComponentName(InstanceIdService.PACKAGE, InstanceIdService.class.getName() + "$Receiver");
        packages.addReceiverIfNotPresent(receiver);
        packages.addIntentFilterForReceiver(receiver, new IntentFilter(InstanceIdService.ACTION_TOKEN_REQUEST));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(InstanceIdService.ACTION_REGISTER).setPackage(InstanceIdService.PACKAGE), service,
                new InstanceIdService(Looper.getMainLooper()).getBinder());
        // the token service GoogleAuthUtil binds for a Google account's OAuth token
        ComponentName token = new ComponentName(InstanceIdService.PACKAGE, AuthTokenService.CLASS);
        packages.addServiceIfNotPresent(token);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(token), token,
                new AuthTokenService(app));
    }
}
