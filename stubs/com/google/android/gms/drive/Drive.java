/*
 * Stand-in for com.google.android.gms.drive.Drive (play-services-drive, which no registry serves any
 * more): the API key and the two scopes that GoogleDriveHelper adds to its GoogleApiClient. The Drive
 * service behind them is not rebuilt.
 */
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Drive.API",
            new StandInClientBuilder("com.google.android.gms.drive.internal.IDriveService"), new Api.ClientKey<Api.Client>());
    public static final Scope SCOPE_FILE = new Scope("https://www.googleapis.com/auth/drive.file");
    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    private Drive() {
    }
}
