/*
 * Holds the current login credential for one API client and supplies an OkHttp interceptor that
 * stamps outgoing requests with it. When a credential is set, each request gains ID, source and
 * token headers; otherwise it goes out unchanged.
 */
package bramevio.trueme.cloud;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ApiClient {
    private final static String HEADER_ID = "X-Casper-ID";
    private final static String HEADER_SOURCE = "X-Casper-Source";
    private final static String HEADER_TOKEN = "X-Casper-Token";

    private Credential mCredential = null;

    private Interceptor mInterceptor = new AuthorizationInterceptor();

    public synchronized Credential getCredential() {
        return mCredential;
    }

    public synchronized void setCredential(final Credential credential) {
        mCredential = credential;
    }

    public Interceptor getInterceptor() {
        return mInterceptor;
    }

    /**
     * Inner class, so it reads the enclosing client's current credential on every request rather
     * than a copy taken at creation.
     */
    protected class AuthorizationInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Response response = null;
            if (mCredential != null) {
                // addHeader appends rather than replaces, so an existing header of the same name
                // stays as well.
                Request.Builder builder = request.newBuilder()
                        .addHeader(HEADER_ID, mCredential.getId())
                        .addHeader(HEADER_SOURCE, mCredential.getSource())
                        .addHeader(HEADER_TOKEN, mCredential.getAccessToken());
                response = chain.proceed(builder.build());
            } else {
                response = chain.proceed(request);
            }
            return response;
        }
    }
}
