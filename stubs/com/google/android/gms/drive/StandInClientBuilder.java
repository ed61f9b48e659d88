/*
 * Stand-in for the client builders of the retired Drive and Plus APIs (play-services-drive and
 * play-services-plus, which no registry serves any more), used by the Drive and Plus stand-ins.
 * GoogleApiClient.Builder.build() asks each added API for a client; this one builds a plain
 * GmsClient of the served play-services-base, which binds to Google Play services like any other.
 * Where the phone has no Play services (as under Robolectric) it never connects, and
 * GoogleDriveHelper sees a disconnected client.
 */
package com.google.android.gms.drive;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

public final class StandInClientBuilder extends Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions> {
    private final String service;

    public StandInClientBuilder(String service) {
        this.service = service;
    }

    @Override
    public Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions.NoOptions options,
                                  GoogleApiClient.ConnectionCallbacks callbacks,
                                  GoogleApiClient.OnConnectionFailedListener failed) {
        return new GmsClient<IInterface>(context, looper, 0, settings, callbacks, failed) {
            @Override
            protected IInterface createServiceInterface(IBinder binder) {
                return null;
            }

            @Override
            protected String getServiceDescriptor() {
                return service;
            }

            @Override
            protected String getStartServiceAction() {
                return service + ".START";
            }
        };
    }
}
