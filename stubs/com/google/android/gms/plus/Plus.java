/*
 * Stand-in for com.google.android.gms.plus.Plus (play-services-plus, which no registry serves any
 * more): only the API key that GoogleDriveHelper adds to its GoogleApiClient. The Google+ service
 * behind it is not rebuilt: its client is the drive package's UnreachableClient, which never connects.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API",
            new com.google.android.gms.drive.UnreachableClient.Builder(), new Api.ClientKey<Api.Client>());

    private Plus() {
    }
}
