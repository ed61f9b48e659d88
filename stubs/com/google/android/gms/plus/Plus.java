/*
 * Stand-in for com.google.android.gms.plus.Plus (play-services-plus, which no registry serves any
 * more): only the API key that GoogleDriveHelper adds to its GoogleApiClient. The Google+ service
 * behind it is not rebuilt; the client built for it is the Drive stand-in's unconnected one.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.drive.StandInClientBuilder;

public final class Plus {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API",
            new StandInClientBuilder("com.google.android.gms.plus.internal.IPlusService"), new Api.ClientKey<Api.Client>());

    private Plus() {
    }
}
