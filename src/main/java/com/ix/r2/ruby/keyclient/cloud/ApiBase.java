/*
 * Builds one Retrofit instance on first use, caches it, and hands out service proxies from it to
 * subclasses. A subclass sets the protected serverURL. getService builds on the first call and
 * rebuilds when serverURL has changed to a different non-empty value.
 */
package com.ix.r2.ruby.keyclient.cloud;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.ix.r2.ruby.keyclient.cloud.converter.SafeTypeAdapterFactory;
import com.ix.r2.ruby.keyclient.util.LogUtils;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

abstract class ApiBase {
    private static final String TAG = "KeyServerApiBase";

    private Retrofit mRetrofit = null;
    private String mRetrofitServerURL = null;

    protected String serverURL = null;

    /**
     * Builds an OkHttp client with 10-second connect, read and write timeouts and basic logging,
     * then a Retrofit on the current serverURL. Retrofit's baseUrl throws if serverURL is null or
     * not a valid URL, so the URL must be set before the first getService call.
     */
    private void build() {
        // Init OkHttp
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        OkHttpClient client = builder
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(interceptor)
                .build();

        // Build Retrofit
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(new SafeTypeAdapterFactory());
        GsonConverterFactory gsonConverterFactory = GsonConverterFactory.create(gsonBuilder.create());
        mRetrofit = new Retrofit.Builder()
                .baseUrl(serverURL)
                .addConverterFactory(gsonConverterFactory)
                .client(client)
                .build();
        // Recording the URL that was used lets getService detect a later change.
        mRetrofitServerURL = serverURL;
    }

    <T> T getService(Class<T> tClass) {
        if (mRetrofit == null) {
            LogUtils.w(TAG, "getService: Retrofit is null, need build");
            // Need build for first
            build();
        } else if (!TextUtils.isEmpty(serverURL) && !serverURL.equalsIgnoreCase(mRetrofitServerURL)) {
            // The comparison ignores case, so a change only in letter case keeps the old instance.
            // Resetting serverURL to null or empty also keeps it.
            LogUtils.w(TAG, "getService: serverURL is changed, need build");
            // Need build for change
            build();
        }

        return mRetrofit.create(tClass);
    }
}
