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

    private static Retrofit sRetrofit = null;
    private static Retrofit.Builder sRetrofitBuilder = null;

    protected static <T> T getErrorBodyAs(Class<T> type, Response response) {
        if (response == null || response.errorBody() == null) {
            return null;
        }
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

    protected static <T> T getService(ApiClient client, Class<T> equivalence) {
        Interceptor input = client.getInterceptor();
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(input);
        OkHttpClient output = builder.build();
        if (sRetrofitBuilder == null) {
            initialize(output);
        }
        return sRetrofit.create(equivalence);
    }

    protected static <T> T getServiceWithEndpoint(
            ApiClient client, String endpoint, Class<T> equivalenceWithoutEndpoint) {
        Interceptor input = client.getInterceptor();
        OkHttpClient.Builder builder = new OkHttpClient.Builder().addInterceptor(input);
        OkHttpClient output = builder.build();
        GsonConverterFactory factory1 = GsonConverterFactory.create();
        RxJavaCallAdapterFactory factory2 = RxJavaCallAdapterFactory.create();
        Retrofit instance = new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(factory1)
                .addCallAdapterFactory(factory2)
                .client(output)
                .build();
        return instance.create(equivalenceWithoutEndpoint);
    }

    private static void initialize(OkHttpClient input) {
        GsonConverterFactory factory1 = GsonConverterFactory.create();
        RxJavaCallAdapterFactory factory2 = RxJavaCallAdapterFactory.create();
        sRetrofitBuilder = new Retrofit.Builder()
                .baseUrl(getBaseUrl())
                .addConverterFactory(factory1)
                .addCallAdapterFactory(factory2)
                .client(input);
        sRetrofit = sRetrofitBuilder.build();
    }

    private static String getBaseUrl() {
        return RestfulApiConstants.getServerUrl("http://203.0.113.10:1338");
    }
}
