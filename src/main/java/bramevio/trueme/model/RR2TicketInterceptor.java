/*
 * OkHttp interceptor that replaces only the URL of each request, adding parameters from the values
 * fixed when it was built. It logs the request and the response code through the debug logger and
 * passes the request down the chain.
 */
package bramevio.trueme.model;

import android.text.TextUtils;

import app.util.DebugLog;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

/**
 * Adds the accountId and, when known, the rr2_uid query parameters to every request.
 */
class RR2TicketInterceptor implements Interceptor {
    private static final String TAG = "RR2TicketInterceptor";
    public static final String APP_IDENTIFY_TOKEN = "APP_IDENTIFY_TOKEN_PLACEHOLDER";
    private String mAccountId;
    private String mRR2Uid;

    RR2TicketInterceptor(String accountId, String rr2Uid)
    {
        mAccountId = accountId;
        mRR2Uid = rr2Uid;
    }

    /**
     * Copies the whole body into an okio Buffer and decodes it as UTF-8.
     */
    public static String requestBodyToString(RequestBody body) throws IOException
    {
        Buffer buffer = new Buffer();
        body.writeTo(buffer);
        return buffer.readUtf8();
    }

    @Override
    public Response intercept(Chain chain) throws IOException
    {
        HttpUrl httpUrl;
        // Example: for /x?a=1 with uid "U" and account "A" the URL becomes
        // /x?a=1&rr2_uid=U&accountId=A. If either value is empty, only accountId is appended, even
        // when it is empty.
        if (!TextUtils.isEmpty(mAccountId) && !TextUtils.isEmpty(mRR2Uid))
        {
            httpUrl = chain.request().url().newBuilder().addQueryParameter("rr2_uid", mRR2Uid).addQueryParameter("accountId", mAccountId).build();
        }
        else
        {
            httpUrl = chain.request().url().newBuilder().addQueryParameter("accountId", mAccountId).build();
        }

        // Method, headers and body are kept; only the URL changes.
        Request request = chain.request().newBuilder().url(httpUrl).build();
        DebugLog.logDebugIfEnabled(TAG, "request = " + request.toString());
        DebugLog.logDebugIfEnabled(TAG, "request.method = " + request.method());
        DebugLog.logDebugIfEnabled(TAG, "request.headers = " + request.headers().toString());
        if (request.body() != null)
        {
            DebugLog.logDebugIfEnabled(TAG, "request.body = " + requestBodyToString(request.body()));
        }
        Response response = chain.proceed(request);
        DebugLog.logDebugIfEnabled(TAG, "response.code = " + response.code());
        return response;
    }
}
