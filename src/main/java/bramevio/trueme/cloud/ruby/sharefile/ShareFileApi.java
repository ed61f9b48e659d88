/*
 * Creates channels by POSTing a JSON payload with a client_id query to /v1/channels and returns
 * the reply, a string array, as an RxJava Observable. One static Retrofit instance is built on the
 * first createChannel call and reused after that. Its base URL is read from SERVER_URL only at
 * that moment, and createChannel may first replace SERVER_URL with the DomainEntrance's signaling
 * entrance.
 */
package bramevio.trueme.cloud.ruby.sharefile;

import bramevio.trueme.model.models.DomainEntrance;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public class ShareFileApi {
    private static final String TAG = ShareFileApi.class.getSimpleName();
    private static String SERVER_URL = "https://signaling.service.example";

    private static Retrofit sRetrofit;

    public interface ShareFileService {
        @Headers({"Content-Type: application/json"})
        @POST("/v1/channels")
        Observable<String[]> createChannel(@Query("client_id") String clientId,
                                @Body ShareFilePayload shareFilePayload);
    }

    /**
     * Gson converts the payload to and from JSON, and the RxJava adapter makes service methods
     * return Observables instead of Call objects.
     */
    private static void createBuilder() {
        sRetrofit = new Retrofit.Builder()
                .baseUrl(SERVER_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(new OkHttpClient())
                .build();
    }

    public static Observable<String[]> createChannel(String clientId,
                                         ShareFilePayload signalingPayload,
                                         DomainEntrance domainEntrance) {
        if (domainEntrance != null) {
            SERVER_URL = domainEntrance.getEntranceSignaling();
        }

        if (sRetrofit == null)  createBuilder();

        return sRetrofit.create(ShareFileService.class)
                .createChannel(clientId, signalingPayload);
    }
}
