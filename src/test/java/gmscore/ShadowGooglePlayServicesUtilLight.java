// Robolectric wiring of the Google Play services stand-in (stubs/gmscore): the served library's availability
// check, which GoogleAuthUtil runs before it asks the token service, answers from the phone's package
// com.google.android.gms and its version, as the library does, but without its check of Google's signing
// certificate, which no stand-in package can carry. Tests that use it name it in @Config(shadows).
package gmscore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtilLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GooglePlayServicesUtilLight.class)
public class ShadowGooglePlayServicesUtilLight {

    @Implementation
    protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        try {
            PackageInfo gms = context.getPackageManager().getPackageInfo(InstanceIdService.PACKAGE, 0);
            return gms.versionCode >= minApkVersion ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
