/*
 * Adds identification headers to every outgoing OkHttp request before passing it down the chain.
 * It first resolves the access token: it reads it from the shared ApiProfile, falls back to the
 * copy saved in shared preferences, and writes the result back to the profile. With a token, a
 * chain of URL substring tests picks the app token, and the uid and token headers are added;
 * wallet routes also get a wallet token. Without a token, only the app type and the default app
 * token are sent. Each request and its response code are logged when debug logging is on.
 */
package bramevio.trueme.cloud.ruby;

import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaAddressInfo;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.HDWalletInfo;

import com.google.gson.Gson;

import app.util.DebugLog;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * This interceptor identifies our App and adds X-Ruby-ID and X-Ruby-Token
 * to the request header.
 */
class AuthorizationInterceptor implements okhttp3.Interceptor {

    public static final String APP_IDENTIFY_TOKEN = "YOUR_APP_IDENTIFY_TOKEN";
    /**
     * Sent as the app token for URLs containing "concall", a test made before every other route.
     */
    public static final String NFC_APP_IDENTIFY_TOKEN = "YOUR_NFC_APP_IDENTIFY_TOKEN";
    // R2/D2 wallet
    public static final String R2_D2_WALLET_IDENTIFY_TOKEN = "YOUR_R2_D2_WALLET_IDENTIFY_TOKEN";
    //R2 Enterprise
    public static final String R2_ENTERPRISE_IDENTIFY_TOKEN = "YOUR_R2_ENTERPRISE_IDENTIFY_TOKEN";
    // Token for /auth52 requests
    public static final String AUTH_52_IDENTIFY_TOKEN = "YOUR_AUTH_52_IDENTIFY_TOKEN";
    /**
     * Sent as the app token for URLs containing "rr2" that none of the earlier branches in
     * intercept took.
     */
    public static final String RR2_IDENTIFY_TOKEN = "YOUR_RR2_IDENTIFY_TOKEN";
    //v2 organization token
    public static final String V2_TREE_IDENTIFY_TOKEN = "YOUR_V2_TREE_IDENTIFY_TOKEN";
    private static final String TAG = "AuthorizationInterceptor";
    /**
     * Shared profile whose access token is read on every request and overwritten with the resolved
     * value, so a token restored from preferences is cached for later calls.
     */
    private ApiProfile mProfile;

    AuthorizationInterceptor(ApiProfile profile) {
        mProfile = profile;
    }

    /**
     * Returns true when the URL contains any of the listed fragments anywhere in its path or
     * query. Matching is case-sensitive, so "charge-QR-Code" matches only with that exact casing.
     * A URL such as ".../stores?id=1" returns true because it contains "stores".
     */
    private boolean isR2MelreZaRestfulUrl(String urlString) {
        // r2
        if (urlString.contains("create-store-qrcode"))
            return true;

        if (urlString.contains("charge-QR-Code"))
            return true;

        if (urlString.contains("stores"))
            return true;

        if (urlString.contains("delete-store"))
            return true;

        if (urlString.contains("store_name"))
            return true;

        if (urlString.contains("r2v2"))
            return true;

        if (urlString.contains("notify"))
            return true;

        if (urlString.contains("accounts/me"))
            return true;

        if (urlString.contains("tx_comment"))
            return true;

        if (urlString.contains("redeem_qrcode"))
            return true;

        if (urlString.contains("redeem_url"))
            return true;

        if (urlString.contains("self_redeem"))
            return true;

        return false;
    }

    /**
     * Copies the body into an okio Buffer and decodes it as UTF-8, so the body text can be logged;
     * a null body gives an empty string.
     */
    public static String requestBodyToString(final RequestBody body) throws IOException {
        if (body == null)
            return "";

        final Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return buffer.readUtf8();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        // A token already held by the profile wins over the stored one; preferences are consulted
        // only when the profile has none.
        AccessToken accessToken = mProfile.getAccessToken();
        // Restore access token from preference if necessary
        if (accessToken == null) {
            accessToken = SharedPrefManager.getInstance().loadRubyAccessToken();
        }
        // Written back even when preferences also returned null, in which case the profile keeps a
        // null token and the else branch runs.
        mProfile.setAccessToken(accessToken);

        // Branch order decides the app token because a URL can match several tests. For example,
        // ".../hdwallet/withdraw_multi_sign" takes the multi-sign branch, ".../hdwallet/balance"
        // takes the general wallet branch, and a URL containing both "stores" and "permission"
        // gets the wallet token, not the enterprise one.
        if (mProfile.getAccessToken() != null) {
            if (request.url().toString().contains("concall")) {
                request = request.newBuilder()
                        .addHeader("X-Ruby-App-Token", NFC_APP_IDENTIFY_TOKEN)
                        .addHeader("X-Ruby-ID", mProfile.getAccessToken().uid)
                        .addHeader("X-Ruby-App-Type", "R2")
                        .addHeader("X-Ruby-Token", mProfile.getAccessToken().token)
                        .build();
            } else if (((request.url().toString().contains("hdwallet"))&&(request.url().toString().contains("withdraw_multi_sign")))) {
                // The unmodified request is kept because addHeader appends rather than replaces.
                // Rebuilding from the already-built request would send two X-Ruby-Hdwallet-Token
                // values.
                Request originalRequest = request;
                request = request.newBuilder()
                        .addHeader("X-Ruby-App-Token", R2_D2_WALLET_IDENTIFY_TOKEN)
                        .addHeader("X-Ruby-ID", mProfile.getAccessToken().uid)
                        .addHeader("X-Ruby-App-Type", "R2")
                        .addHeader("X-Ruby-Hdwallet-Token", SharedPrefManager.getInstance().getHTTP_HD_MelreZaDeviceToken())
                        .addHeader("X-Ruby-Token", mProfile.getAccessToken().token)
                        .build();
                // Wallet info is stored as JSON in preferences; Gson returns null for a null
                // string, which skips the override below.
                String walletInfoJson = SharedPrefManager.getInstance().getMelreZaInfo();
                Gson gson = new Gson();
                HDWalletInfo hdWalletInfo = gson.fromJson(walletInfoJson, HDWalletInfo.class);
                if(hdWalletInfo!=null) {
                    MelreZaAddressInfo[] addressInfo = hdWalletInfo.getDAOAddressInfo();
                    // The first address entry is treated as the default wallet address.
                    MelreZaAddressInfo defaultAddressInfo = addressInfo[0];
                    // When a default address exists, its own hdwallet token replaces the device
                    // token. Otherwise the headers built just above, carrying the device token
                    // from preferences, are sent.
                    if (defaultAddressInfo!=null) {
                        // Rebuild from the original request with the wallet address token
                        request = originalRequest.newBuilder()
                                .addHeader("X-Ruby-App-Token", R2_D2_WALLET_IDENTIFY_TOKEN)
                                .addHeader("X-Ruby-ID", mProfile.getAccessToken().uid)
                                .addHeader("X-Ruby-App-Type", "R2")
                                .addHeader("X-Ruby-Hdwallet-Token", defaultAddressInfo.http_hdwallet_token)
                                .addHeader("X-Ruby-Token", mProfile.getAccessToken().token)
                                .build();
                    }
                }
            } else if (isR2MelreZaRestfulUrl( request.url().toString() )
                    || ((request.url().toString().contains("hdwallet")) && !(request.url().toString().contains("withdraw_multi_sign")))) {
                // Wallet REST routes and hdwallet routes other than multi-sign withdrawal carry
                // the device-level hdwallet token from preferences.
                request = request.newBuilder()
                        .addHeader("X-Ruby-App-Token", R2_D2_WALLET_IDENTIFY_TOKEN)
                        .addHeader("X-Ruby-ID", mProfile.getAccessToken().uid)
                        .addHeader("X-Ruby-App-Type", "R2")
                        .addHeader("X-Ruby-Hdwallet-Token", SharedPrefManager.getInstance().getHTTP_HD_MelreZaDeviceToken())
                        .addHeader("X-Ruby-Token", mProfile.getAccessToken().token)
                        .build();
            } else if (request.url().toString().contains("auth52")) {
                request = request.newBuilder()
                        .addHeader("X-Ruby-App-Token", AUTH_52_IDENTIFY_TOKEN)
                        .addHeader("X-Ruby-ID", mProfile.getAccessToken().uid)
                        .addHeader("X-Ruby-App-Type", "R2")
                        .addHeader("X-Ruby-Token", mProfile.getAccessToken().token)
                        .build();
            } else if (request.url().toString().contains("rr2")) {
                request = request.newBuilder()
                        .addHeader("X-Ruby-App-Token", RR2_IDENTIFY_TOKEN)
                        .addHeader("X-Ruby-ID", mProfile.getAccessToken().uid)
                        .addHeader("X-Ruby-App-Type", "R2")
                        .addHeader("X-Ruby-Token", mProfile.getAccessToken().token)
                        .build();
            } else if (request.url().toString().contains("permission")) {
                request = request.newBuilder()
                        .addHeader("X-Ruby-App-Token", R2_ENTERPRISE_IDENTIFY_TOKEN)
                        .addHeader("X-Ruby-ID", mProfile.getAccessToken().uid)
                        .addHeader("X-Ruby-App-Type", "R2")
                        .addHeader("X-Ruby-Token", mProfile.getAccessToken().token)
                        .build();
            } else if (request.url().toString().contains("v2org") && !request.url().toString().contains("r2v2")) {
                request = request.newBuilder()
                        .addHeader("X-Ruby-App-Token", V2_TREE_IDENTIFY_TOKEN)
                        .addHeader("X-Ruby-ID", mProfile.getAccessToken().uid)
                        .addHeader("X-Ruby-App-Type", "R2")
                        .addHeader("X-Ruby-Token", mProfile.getAccessToken().token)
                        .build();
            } else if (request.url().toString().contains("s3p2p")) {
                request = request.newBuilder()
                    .addHeader("X-Ruby-App-Token", V2_TREE_IDENTIFY_TOKEN)
                    .addHeader("X-Ruby-ID", mProfile.getAccessToken().uid)
                    .addHeader("X-Ruby-App-Type", "R2")
                    .addHeader("X-Ruby-Token", mProfile.getAccessToken().token)
                    .build();
            } else {
                request = request.newBuilder()
                        .addHeader("X-Ruby-App-Token", APP_IDENTIFY_TOKEN)
                        .addHeader("X-Ruby-ID", mProfile.getAccessToken().uid)
                        .addHeader("X-Ruby-App-Type", "R2")
                        .addHeader("X-Ruby-Token", mProfile.getAccessToken().token)
                        .build();
            }

            DebugLog.logDebugIfEnabled(TAG, "request = " + request);
            // The body is read into a string before proceeding so it can be logged together with
            // the response code after the call returns.
            String requestBody = request.body() != null ? requestBodyToString(request.body()) : "";
            // Only header names are logged so that tokens stay out of the log
            String basicInfo = "\n" +  "method=" + request.method()
                    + " url=" + request.url().toString()
                    + "\nheaders=" + request.headers().names().toString();
            // The rest of the chain runs the request; its response is returned unchanged after
            // logging.
            Response response = chain.proceed(request);
            DebugLog.logDebugFormatIfEnabled(TAG, "[RestApi] %s\nrequest.body = %s\nresponse.code = %s", basicInfo, requestBody, response.code());
            return response;
        } else {
            // Without a token, only the app type and the default app token are sent, with no
            // X-Ruby-ID or X-Ruby-Token.
            request = request.newBuilder()
                    .addHeader("X-Ruby-App-Type", "R2")
                    .addHeader("X-Ruby-App-Token", APP_IDENTIFY_TOKEN)
                    .build();

            DebugLog.logDebugIfEnabled(TAG, "request = " + request.toString());
            DebugLog.logDebugIfEnabled(TAG, "request.method = " + request.method());
            DebugLog.logDebugIfEnabled(TAG, "request.headers = " + request.headers().names().toString());
            // The body is logged only when the request has one.
            if (request.body() != null)
                DebugLog.logDebugIfEnabled(TAG, "request.body = " + requestBodyToString(request.body()));

            Response response = chain.proceed(request);
            DebugLog.logDebugIfEnabled(TAG, "response.code = " + response.code());

            return response;
        }
    }
}
