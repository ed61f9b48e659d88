/*
 * Stand-in for com.google.android.gms.plus.Plus (play-services-plus, which no registry serves any
 * more): only the API key that GoogleDriveHelper adds to its GoogleApiClient. The Google+ service
 * behind it is not rebuilt; a client asked for it is never built here.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;

public final class Plus {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Plus.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            }, new Api.ClientKey<Api.Client>());

    private Plus() {
    }
}
