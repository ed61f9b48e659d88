/*
 * Requests a key-server certificate by posting a licence key and secret, and reports the outcome
 * through LicenseCallback. setServerUrl resolves the server address. getLicenseData builds a
 * LicenseRequest, gets the Retrofit service from ApiBase and enqueues the call. The anonymous
 * Callback sends a null, unsuccessful or failed response to onFailed, and a successful one to
 * onSucceeded with the parsed LicenseData.
 */
package com.ix.sdk.license;

import bramevio.trueme.cloud.ruby.RestfulApiConstants;

import com.google.gson.annotations.SerializedName;

import logging.SdkLogger;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public class LicenseApi extends ApiBase {
    /**
     * Retrofit turns this interface into the HTTP call: a JSON POST to the certificate path,
     * relative to the base URL.
     */
    private interface KeyServerApi2 {
        @Headers({"Content-Type: application/json"})
        @POST("license/key-server-certificate")
        Call<LicenseData> getKeyServerCertificate(@Body LicenseRequest request);
    }

    public interface LicenseCallback {
        void onSucceeded(Object data);

        void onFailed(String error);
    }

    public LicenseApi() {
    }

    public void getLicenseData(String key, String secret, final LicenseCallback callback) {
        SdkLogger.debug("LicenseApi", "getLicenseData");
        LicenseRequest request = new LicenseRequest(key, secret);
        ((KeyServerApi2)this.getService(KeyServerApi2.class)).getKeyServerCertificate(request).enqueue(new Callback<LicenseData>() {
            public void onResponse(Call<LicenseData> call, Response<LicenseData> response) {
                if (null == response) {
                    SdkLogger.error("LicenseApi", "getLicenseDta response null.");
                    if (null != callback) {
                        callback.onFailed((String) null);
                    }

                } else {
                    // For a non-2xx status, the error body text becomes the failure message; if
                    // reading it throws, onFailed receives null.
                    if (!response.isSuccessful()) {
                        SdkLogger.error("LicenseApi", "getLicenseDta status=" + response.code());
                        String errorStr = null;

                        try {
                            errorStr = response.errorBody().string();
                        } catch (Exception e) {
                            SdkLogger.error("LicenseApi", "getLicenseDta error exception:" + e.toString());
                        }

                        if (null != callback) {
                            callback.onFailed(errorStr);
                        }
                    } else {
                        // With no callback, a successful result is simply discarded.
                        if (null != callback) {
                            SdkLogger.debug("LicenseApi", "[Api] getLicenseDta success.");
                            callback.onSucceeded(response.body());
                        }

                    }
                }
            }

            // Network errors and conversion failures end here, and the callback gets null rather
            // than the exception text.
            public void onFailure(Call<LicenseData> call, Throwable t) {
                SdkLogger.error("LicenseApi", "getLicenseDta onFailure. exception: " + t.toString());
                if (null != callback) {
                    callback.onFailed((String) null);
                }

            }
        });
    }

    /**
     * The new URL (or the app's server setting, when it is set) takes effect on the next
     * getService call, which rebuilds the client if the URL differs.
     */
    public void setServerUrl(String serverUrl) {
        this.serverUrl = RestfulApiConstants.getServerUrl(serverUrl);
    }

    class LicenseRequest {
        // Serialized names match the request body fields
        @SerializedName("a")
        public String licenseKey;
        @SerializedName("b")
        public String secret;

        LicenseRequest(String licenseKey, String secret) {
            this.licenseKey = licenseKey;
            this.secret = secret;
        }
    }

    public abstract class LicenseData {
        /**
         * Gson fills this from the response field of the same name, since no SerializedName is
         * given.
         */
        private LicenseBody originalLicenseBody;

        public LicenseBody getOriginalLicenseBody() {
            return originalLicenseBody;
        }
    }

    /** The signed licence the key server takes: its signature and the time it was signed. */
    public static class LicenseBody {
        private String signature;
        private long timestamp;

        public String getSignature() {
            return signature;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }
}
