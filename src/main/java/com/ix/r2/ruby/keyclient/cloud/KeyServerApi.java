/*
 * Exposes a key server's REST endpoints as asynchronous calls that report through
 * Callback.DefaultCallback. Call setKeyServerURL before any request, because each public method
 * gets a KeyServerService proxy from ApiBase.getService built on that URL. Each method builds its
 * request data, enqueues the Retrofit call, and maps the outcome to the caller's callback. On an
 * HTTP success the callback gets the parsed body, on an HTTP error the server's error message, and
 * on a transport failure null. Every method accepts a null callback and then only logs.
 */
package com.ix.r2.ruby.keyclient.cloud;

import com.ix.r2.ruby.keyclient.cloud.model.DecryptedKeyServerData;
import com.ix.r2.ruby.keyclient.cloud.model.EncryptedKeyServerData;
import com.ix.r2.ruby.keyclient.cloud.model.KeyServerPublicKey;
import com.ix.r2.ruby.keyclient.cloud.model.Session;
import com.ix.r2.ruby.keyclient.cloud.model.SessionData;

import util.Logger2;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public class KeyServerApi extends ApiBase {
    private static final String TAG = "KeyServerApi";

    /**
     * The next getService call rebuilds Retrofit if this URL differs from the one in use. Calls
     * already enqueued keep the old URL.
     */
    public void setKeyServerURL(String serverURL) {
        this.serverURL = serverURL;
    }

    /**
     * Sends a PUT to session/{id} with the keys, signature and numeric timestamp as a JSON body,
     * and reports the resulting Session.
     */
    public void createSession(String id, String userPublicKey, String publicKey, String privateKey, String signature, long timestamp, final Callback.DefaultCallback<Session> callback) {
        Logger2.d(TAG, "createSession");
        // Wraps every argument except id, which goes into the URL path instead of the body.
        CreateSessionData data = new CreateSessionData(userPublicKey, publicKey, privateKey, signature, timestamp);
        // enqueue returns at once, and one of the two callbacks below runs later when the call
        // completes.
        getService(KeyServerService.class).createSession(id, data).enqueue(new retrofit2.Callback<Session>() {
            @Override
            public void onResponse(Call<Session> call, Response<Session> response) {
                // A null response is reported as a failure with no message.
                if (response == null) {
                    Logger2.e(TAG, "createSession response null.");

                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                // On a non-2xx status, the error body is expected to be JSON shaped like
                // error.message. A missing error body, non-JSON text or a missing key throws
                // inside the try, which leaves errorMessage null. Callers must therefore handle
                // onFailed(null) on this path as well.
                if (!response.isSuccessful()) {
                    Logger2.e(TAG, "[Api] createSession status=" + response.code());

                    String errorMessage = null;
                    try {
                        String jsonBody = response.errorBody().string();
                        JSONObject json = new JSONObject(jsonBody);
                        errorMessage = json.getJSONObject("error").getString("message");
                    } catch (Exception e) {
                        Logger2.e(TAG, "createSession error exception:" + e.toString());
                    }

                    if (callback != null) {
                        callback.onFailed(errorMessage);
                    }
                } else if (callback != null) {
                    // The callback receives response.body(), which Retrofit leaves null for an
                    // empty body such as a 204. Nothing is logged when callback is null.
                    Logger2.d(TAG, "[Api] createSession success.");
                    callback.onSucceeded(response.body());
                }
            }

            @Override
            public void onFailure(Call<Session> call, Throwable t) {
                // Reached on network errors, on the 10-second timeouts set in ApiBase, and on
                // response conversion failures. With no server message to report, onFailed gets
                // null.
                Logger2.e(TAG, "[Api] createSession onFailure. exception: " + t.toString());

                if (callback != null) {
                    callback.onFailed(null);
                }
            }
        });
    }

    /**
     * POSTs the id and message to encrypt and reports EncryptedKeyServerData, with the same
     * outcome handling as createSession.
     */
    public void encrypt(String id, String message, final Callback.DefaultCallback<EncryptedKeyServerData> callback) {
        Logger2.d(TAG, "encrypt");
        // Unlike createSession, the id travels in the JSON body alongside the message, not in the
        // path.
        EncryptDecryptData data = new EncryptDecryptData(id, message);
        getService(KeyServerService.class).encrypt(data).enqueue(new retrofit2.Callback<EncryptedKeyServerData>() {
            @Override
            public void onResponse(Call<EncryptedKeyServerData> call, Response<EncryptedKeyServerData> response) {
                if (response == null) {
                    Logger2.e(TAG, "encrypt response null.");

                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                if (!response.isSuccessful()) {
                    Logger2.e(TAG, "[Api] encrypt status=" + response.code());

                    String errorMessage = null;
                    try {
                        // string() consumes the error body stream, so it can be read only once per
                        // response.
                        String jsonBody = response.errorBody().string();
                        JSONObject json = new JSONObject(jsonBody);
                        errorMessage = json.getJSONObject("error").getString("message");
                    } catch (Exception e) {
                        Logger2.e(TAG, "encrypt error exception:" + e.toString());
                    }

                    if (callback != null) {
                        callback.onFailed(errorMessage);
                    }
                } else if (callback != null) {
                    Logger2.d(TAG, "[Api] encrypt success.");
                    callback.onSucceeded(response.body());
                }
            }

            @Override
            public void onFailure(Call<EncryptedKeyServerData> call, Throwable t) {
                Logger2.e(TAG, "[Api] encrypt onFailure. exception: " + t.toString());

                if (callback != null) {
                    callback.onFailed(null);
                }
            }
        });
    }

    /**
     * Same flow as encrypt, posting the same EncryptDecryptData shape to decrypt and reporting
     * DecryptedKeyServerData.
     */
    public void decrypt(String id, String message, final Callback.DefaultCallback<DecryptedKeyServerData> callback) {
        Logger2.d(TAG, "decrypt");
        EncryptDecryptData data = new EncryptDecryptData(id, message);
        getService(KeyServerService.class).decrypt(data).enqueue(new retrofit2.Callback<DecryptedKeyServerData>() {
            @Override
            public void onResponse(Call<DecryptedKeyServerData> call, Response<DecryptedKeyServerData> response) {
                if (response == null) {
                    Logger2.e(TAG, "decrypt response null.");

                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                if (!response.isSuccessful()) {
                    Logger2.e(TAG, "[Api] decrypt status=" + response.code());

                    String errorMessage = null;
                    try {
                        String jsonBody = response.errorBody().string();
                        JSONObject json = new JSONObject(jsonBody);
                        errorMessage = json.getJSONObject("error").getString("message");
                    } catch (Exception e) {
                        Logger2.e(TAG, "decrypt error exception:" + e.toString());
                    }

                    if (callback != null) {
                        callback.onFailed(errorMessage);
                    }
                } else if (callback != null) {
                    Logger2.d(TAG, "[Api] decrypt success.");
                    callback.onSucceeded(response.body());
                }
            }

            @Override
            public void onFailure(Call<DecryptedKeyServerData> call, Throwable t) {
                Logger2.e(TAG, "[Api] decrypt onFailure. exception: " + t.toString());

                if (callback != null) {
                    callback.onFailed(null);
                }
            }
        });
    }

    /**
     * GETs session/{id} with no body and reports KeyServerPublicKey. createSession uses the same
     * path with PUT.
     */
    public void getSessionPublicKey(String id, final Callback.DefaultCallback<KeyServerPublicKey> callback) {
        Logger2.d(TAG, "getSessionPublicKey");
        // No request object is built, since the only input is the path segment.
        getService(KeyServerService.class).getSessionPublicKey(id).enqueue(new retrofit2.Callback<KeyServerPublicKey>() {
            @Override
            public void onResponse(Call<KeyServerPublicKey> call, Response<KeyServerPublicKey> response) {
                if (response == null) {
                    Logger2.e(TAG, "getSessionPublicKey response null.");

                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                if (!response.isSuccessful()) {
                    Logger2.e(TAG, "[Api] getSessionPublicKey status=" + response.code());

                    String errorMessage = null;
                    try {
                        String jsonBody = response.errorBody().string();
                        JSONObject json = new JSONObject(jsonBody);
                        errorMessage = json.getJSONObject("error").getString("message");
                    } catch (Exception e) {
                        Logger2.e(TAG, "getSessionPublicKey error exception:" + e.toString());
                    }

                    if (callback != null) {
                        callback.onFailed(errorMessage);
                    }
                } else if (callback != null) {
                    // The success and transport-failure logs name this call getPublicKey, so
                    // search for both names when tracing it.
                    Logger2.d(TAG, "[Api] getPublicKey success.");
                    callback.onSucceeded(response.body());
                }
            }

            @Override
            public void onFailure(Call<KeyServerPublicKey> call, Throwable t) {
                Logger2.e(TAG, "[Api] getPublicKey onFailure. exception: " + t.toString());

                if (callback != null) {
                    callback.onFailed(null);
                }
            }
        });
    }

    /**
     * Looks up a session with a GET to session, passing id, public key, signature and timestamp as
     * query parameters, and reports SessionData. Here the timestamp is a String, while
     * createSession takes a long.
     */
    public void restoreSession(String id, String publicKey, String signature, String timestamp, final Callback.DefaultCallback<SessionData> callback) {
        Logger2.d(TAG, "restoreSession");
        RestoreSessionData data = new RestoreSessionData(id, publicKey, signature, timestamp);
        // RestoreSessionData only groups the arguments, and its fields are unpacked into query
        // parameters, so no JSON body is sent. Retrofit leaves any null argument out of the query
        // string.
        getService(KeyServerService.class).restoreSession(data.id, data.publicKey, data.signature, data.timestamp).enqueue(new retrofit2.Callback<SessionData>() {
            @Override
            public void onResponse(Call<SessionData> call, Response<SessionData> response) {
                if (response == null) {
                    Logger2.e(TAG, "restoreSession response null.");

                    if (callback != null) {
                        callback.onFailed(null);
                    }
                    return;
                }

                if (!response.isSuccessful()) {
                    Logger2.e(TAG, "[Api] restoreSession status=" + response.code());

                    String errorMessage = null;
                    try {
                        String jsonBody = response.errorBody().string();
                        JSONObject json = new JSONObject(jsonBody);
                        errorMessage = json.getJSONObject("error").getString("message");
                    } catch (Exception e) {
                        Logger2.e(TAG, "restoreSession error exception:" + e.toString());
                    }

                    if (callback != null) {
                        callback.onFailed(errorMessage);
                    }
                } else if (callback != null) {
                    Logger2.d(TAG, "[Api] restoreSession success.");
                    callback.onSucceeded(response.body());
                }
            }

            @Override
            public void onFailure(Call<SessionData> call, Throwable t) {
                Logger2.e(TAG, "[Api] restoreSession onFailure. exception: " + t.toString());

                if (callback != null) {
                    callback.onFailed(null);
                }
            }
        });
    }

    private interface KeyServerService {
        @PUT("session/{account}")
        @Headers("Content-Type: application/json")
        Call<Session> createSession(@Path("account") String account, @Body CreateSessionData data);

        @POST("encrypt")
        @Headers("Content-Type: application/json")
        Call<EncryptedKeyServerData> encrypt(@Body EncryptDecryptData data);

        @POST("decrypt")
        @Headers("Content-Type: application/json")
        Call<DecryptedKeyServerData> decrypt(@Body EncryptDecryptData data);

        @GET("session/{account}")
        Call<KeyServerPublicKey> getSessionPublicKey(@Path("account") String id);

        /**
         * There is no path parameter, and the account id travels as the id query parameter
         * instead.
         */
        @GET("session")
        @Headers("Content-Type: application/json")
        Call<SessionData> restoreSession(@Query("id") String id, @Query("publicKey") String publicKey, @Query("signature") String signature, @Query("timestamp") String timestamp);
    }

    // for api request body (json)
    public class CreateSessionData {
        /**
         * Gson serializes these public fields by name, so renaming one changes the JSON the server
         * receives. timestamp is written as a number.
         */
        public String userPublicKey;
        public String publicKey;
        public String privateKey;
        public String signature;
        public long timestamp;

        CreateSessionData(String userPublicKey, String publicKey, String privateKey, String signature, long timestamp) {
            this.userPublicKey = userPublicKey;
            this.publicKey = publicKey;
            this.privateKey = privateKey;
            this.signature = signature;
            this.timestamp = timestamp;
        }
    }
    public class EncryptDecryptData {
        /**
         * Shared body for both encrypt and decrypt, carrying the id and the message text.
         */
        public String id;
        public String message;

        EncryptDecryptData(String id, String message) {
            this.id = id;
            this.message = message;
        }
    }
    public class RestoreSessionData {
        /**
         * Built only by restoreSession, which reads the fields straight back out as query values.
         */
        public String id;
        public String publicKey;
        public String signature;
        public String timestamp;

        RestoreSessionData(String id, String publicKey, String signature, String timestamp) {
            this.id = id;
            this.publicKey = publicKey;
            this.signature = signature;
            this.timestamp = timestamp;
        }
    }
}
