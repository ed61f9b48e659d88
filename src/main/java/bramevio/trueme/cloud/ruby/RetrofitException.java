package bramevio.trueme.cloud.ruby;

import java.io.IOException;
import java.lang.annotation.Annotation;

import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.HttpException;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * The error every REST call of this package fails with (see RxErrorHandlingCallAdapterFactory): an
 * HTTP answer other than 2xx, a network failure, or anything else.
 */
class RetrofitException extends RuntimeException {

    enum Kind {
        /** An IOException while talking to the server. */
        NETWORK,
        /** A non-2xx HTTP status code was received from the server. */
        HTTP,
        /** An internal error, e.g. a body that could not be converted. */
        UNEXPECTED
    }

    private final String mUrl;
    private final Response mResponse;
    private final Kind mKind;
    private final Retrofit mRetrofit;

    private RetrofitException(String message, String url, Response response, Kind kind, Throwable exception, Retrofit retrofit) {
        super(message, exception);
        mUrl = url;
        mResponse = response;
        mKind = kind;
        mRetrofit = retrofit;
    }

    static RetrofitException asRetrofitException(Throwable throwable, Retrofit retrofit) {
        if (throwable instanceof RetrofitException) {
            return (RetrofitException) throwable;
        }
        if (throwable instanceof HttpException) {
            Response response = ((HttpException) throwable).response();
            String url = response.raw().request().url().toString();
            return new RetrofitException(response.code() + " " + response.message(), url, response, Kind.HTTP, throwable, retrofit);
        }
        if (throwable instanceof IOException) {
            return new RetrofitException(throwable.getMessage(), null, null, Kind.NETWORK, throwable, retrofit);
        }
        return new RetrofitException(throwable.getMessage(), null, null, Kind.UNEXPECTED, throwable, retrofit);
    }

    String getUrl() {
        return mUrl;
    }

    /** The HTTP answer; null unless the kind is HTTP. */
    Response getResponse() {
        return mResponse;
    }

    Kind getKind() {
        return mKind;
    }

    /** The error body converted to the given type, or null without one. */
    <T> T getErrorBodyAs(Class<T> type) throws IOException {
        if (mResponse == null || mResponse.errorBody() == null || mRetrofit == null) {
            return null;
        }
        Converter<ResponseBody, T> converter = mRetrofit.responseBodyConverter(type, new Annotation[0]);
        return converter.convert(mResponse.errorBody());
    }
}
