/*
 * Builds and caches a Retrofit client for the current serverUrl and creates service proxies from
 * it. getService builds the client on first use and rebuilds it whenever serverUrl has changed
 * since the last build. Subclasses therefore set serverUrl before calling getService.
 */
package com.ix.sdk.license;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.ix.r2.ruby.keyclient.cloud.converter.SafeTypeAdapterFactory;

import java.util.concurrent.TimeUnit;

import logging.SdkLogger;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@SuppressWarnings("rawtypes")
abstract class ApiBase {
    private Retrofit retrofit = null;
    private String builtServerUrl = null;
    protected String serverUrl = null;

    private void rebuild() {
        OkHttpClient okHttpClient = null;
        okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
                .build();

        GsonConverterFactory getJsonConverterFactory = null;
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(new SafeTypeAdapterFactory());
        getJsonConverterFactory = GsonConverterFactory.create(gsonBuilder.create());

        retrofit = new Retrofit.Builder()
                .baseUrl(serverUrl)
                .addConverterFactory(getJsonConverterFactory)
                .client(okHttpClient)
                .build();
        // Recording the URL this client was built with lets getService detect later changes.
        builtServerUrl = serverUrl;
    }

    Object getService(Class cls) {
        // Retrofit's builder rejects a null or malformed base URL, so serverUrl must be set before
        // the first call.
        if (null == retrofit) {
            SdkLogger.info("ApiBase", "getService: Retrofit is null, need build");
            rebuild();
        } else if (!TextUtils.isEmpty(serverUrl)) {
            if (!serverUrl.equalsIgnoreCase(builtServerUrl)) {
                SdkLogger.info("ApiBase", "getService: serverURL is changed, need build");
                rebuild();
            }
        }

        return retrofit.create(cls);
    }
}
