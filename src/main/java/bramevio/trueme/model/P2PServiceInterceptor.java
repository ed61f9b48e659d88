package bramevio.trueme.model;

import android.text.TextUtils;

import app.util.DebugLog;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Signs every request of a peer-to-peer file transfer with the account token (the X-Ruby-Token
 * header, when the request has none) and adds the file name and, when given, the sender and the
 * receiving uid or group as query parameters.
 */
class P2PServiceInterceptor implements Interceptor {
    private static final String TAG = "P2PServiceInterceptor";
    private final String mToken;
    private final String mFileName;
    private final String mFromUid;
    private final String mTargetId;

    P2PServiceInterceptor(String token, String fileName) {
        this(token, fileName, null, null);
    }

    P2PServiceInterceptor(String token, String fileName, String fromUid, String targetId) {
        mToken = token;
        mFileName = fileName;
        mFromUid = fromUid;
        mTargetId = targetId;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        HttpUrl.Builder url = chain.request().url().newBuilder()
                .addQueryParameter("file_name", mFileName);
        if (!TextUtils.isEmpty(mFromUid)) {
            url.addQueryParameter("uid", mFromUid);
        }
        if (!TextUtils.isEmpty(mTargetId)) {
            url.addQueryParameter("target_id", mTargetId);
        }
        Request.Builder builder = chain.request().newBuilder().url(url.build());
        if (chain.request().header("X-Ruby-Token") == null && !TextUtils.isEmpty(mToken)) {
            builder.addHeader("X-Ruby-Token", mToken);
        }
        Request request = builder.build();
        DebugLog.logDebugIfEnabled(TAG, "request = " + request.toString());
        Response response = chain.proceed(request);
        DebugLog.logDebugIfEnabled(TAG, "response.code = " + response.code());
        return response;
    }
}
