/*
 * Builds Retrofit service proxies that use Gson for bodies and RxJava Observables for calls, each
 * request passing through the interceptor of the given ApiClient. getService shares one static
 * Retrofit instance aimed at the base URL, while getServiceWithEndpoint builds a fresh instance
 * for a caller-chosen endpoint every time. getErrorBodyAs reuses the shared instance's converters
 * to turn an error body into a typed object.
 */
package bramevio.trueme.cloud;

import android.util.Log;

import bramevio.trueme.cloud.ruby.RestfulApiConstants;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

abstract class ApiBaseAuth {

    private static final String TAG = "ApiBaseAuth";

    /**
     * Shared instance built on the first getService call; stays null until then.
     */
    private static Retrofit sRetrofit = null;
    private static Retrofit.Builder sRetrofitBuilder = null;

    protected static <T> T getErrorBodyAs(Class<T> type, Response response) {
        if (response == null || response.errorBody() == null) {
            return null;
        }
        // Uses the shared Retrofit's converter, so a getService call must have run first; an
        // IOException during conversion is logged and null is returned.
        Converter<ResponseBody, T> converter =
                sRetrofit.responseBodyConverter(type, new Annotation[0]);
        T object = null;
        try {
            object = converter.convert(response.errorBody());
        } catch (IOException caught) {
            Log.e(TAG, "[RestApi] Error body convert failure : " + caught);
        }
        return object;
    }

    protected static <T> T getService(ApiClient client, Class<T> service) {
        Interceptor interceptor = client.getInterceptor();
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(interceptor);
        OkHttpClient httpClient = builder.build();
        // The shared Retrofit is built only once, with the http client made on this first call;
        // later calls reuse that instance.
        if (sRetrofitBuilder == null) {
            initialize(httpClient);
        }
        return sRetrofit.create(service);
    }

    protected static <T> T getServiceWithEndpoint(
            ApiClient client, String endpoint, Class<T> service) {
        Interceptor interceptor = client.getInterceptor();
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(interceptor);
        OkHttpClient httpClient = builder.build();
        GsonConverterFactory converterFactory = GsonConverterFactory.create();
        RxJavaCallAdapterFactory callAdapterFactory = RxJavaCallAdapterFactory.create();
        // A new Retrofit per call, so each endpoint string can differ; Retrofit requires a base
        // URL whose path ends in a slash and throws from baseUrl otherwise.
        Retrofit instance = new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(callAdapterFactory)
                .client(httpClient)
                .build();
        return instance.create(service);
    }

    private static void initialize(OkHttpClient httpClient) {
        GsonConverterFactory converterFactory = GsonConverterFactory.create();
        RxJavaCallAdapterFactory callAdapterFactory = RxJavaCallAdapterFactory.create();
        sRetrofitBuilder = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(converterFactory)
                .addCallAdapterFactory(callAdapterFactory)
                .client(httpClient);
        sRetrofit = sRetrofitBuilder.build();
    }

    private static String getBaseUrl() {
        // The server URL is whatever RestfulApiConstants.getServerUrl returns when given this
        // fixed address.
        return RestfulApiConstants.getServerUrl("http://203.0.113.10:1338");
    }
}
