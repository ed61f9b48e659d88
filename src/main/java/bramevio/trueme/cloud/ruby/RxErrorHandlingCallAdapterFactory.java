/*
 * Wraps the stock RxJava call adapter factory so that errors from the Observables it builds are
 * converted by RetrofitException.asRetrofitException before subscribers see them. get asks the
 * stock factory first and wraps whatever adapter it returns. adapt lets the stock adapter build
 * the result and then attaches onErrorResumeNext to it. The Retrofit instance passed to get
 * travels into each wrapper for use in that conversion.
 */
package bramevio.trueme.cloud.ruby;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Call;
import retrofit2.CallAdapter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import rx.Observable;
import rx.functions.Func1;

/**
 * RxJava call adapter whose Observables fail with a RetrofitException, which getOnErrorHandler reads.
 */
class RxErrorHandlingCallAdapterFactory extends CallAdapter.Factory {
    private final RxJavaCallAdapterFactory mOriginal;

    private RxErrorHandlingCallAdapterFactory() {
        mOriginal = RxJavaCallAdapterFactory.create();
    }

    static CallAdapter.Factory create() {
        return new RxErrorHandlingCallAdapterFactory();
    }

    @Override
    public CallAdapter<?, ?> get(Type returnType, Annotation[] annotations, Retrofit retrofit) {
        CallAdapter<?, ?> wrapped = mOriginal.get(returnType, annotations, retrofit);
        // A null from the stock factory means it does not handle this return type; returning null
        // lets Retrofit try its next registered factory.
        if (wrapped == null) {
            return null;
        }
        return new RxCallAdapterWrapper<>(retrofit, wrapped);
    }

    private static class RxCallAdapterWrapper<R> implements CallAdapter<R, Object> {
        private final Retrofit mRetrofit;
        private final CallAdapter<R, ?> mWrapped;

        @SuppressWarnings("unchecked")
        RxCallAdapterWrapper(Retrofit retrofit, CallAdapter<?, ?> wrapped) {
            mRetrofit = retrofit;
            mWrapped = (CallAdapter<R, ?>) wrapped;
        }

        @Override
        public Type responseType() {
            return mWrapped.responseType();
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public Object adapt(Call<R> call) {
            Object adapted = mWrapped.adapt(call);
            // Results that are not Observables pass through untouched, so their errors reach
            // callers unconverted.
            if (!(adapted instanceof Observable)) {
                return adapted;
            }
            return ((Observable) adapted).onErrorResumeNext(new Func1<Throwable, Observable>() {
                @Override
                public Observable call(Throwable throwable) {
                    return Observable.error(RetrofitException.asRetrofitException(throwable, mRetrofit));
                }
            });
        }
    }
}
