/*
 * Retrofit endpoints for pushing signaling messages and registering device tokens. Every method
 * sends client_id and vid_token as query parameters and returns a Call<String>, so nothing is sent
 * until the caller executes or enqueues it. The two pushMessage variants post the same body to the
 * same path and differ only in headers: one takes a single X-Ruby-App-Token, the other any map the
 * caller builds.
 */
package bramevio.trueme.rtc;

import bramevio.trueme.rtc.signal.SignalMessage;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface PushSignalService {
    @POST("api/pushMessage")
    Call<String> pushSignalMessage(@Header("X-Ruby-App-Token") String token,
                                   @Query("client_id") String clientId, @Query("vid_token") String vidToken,
                                   @Body SignalMessage signalMessage);

    @POST("api/pushMessage")
    Call<String> pushR2DropSignalMessage(@HeaderMap Map<String, String> headerMap,
                                         @Query("client_id") String clientId, @Query("vid_token") String vidToken,
                                         @Body SignalMessage signalMessage);

    @PUT("api/pushMessage/token")
    Call<String> updateDeviceToken(@Header("X-Ruby-App-Token") String token,
                                   @Query("client_id") String clientId, @Query("vid_token") String vidToken,
                                   @Body JsonNode deviceToken);

    /**
     * Same parameters and body as updateDeviceToken, sent to the fakemode path.
     */
    @PUT("api/devicetoken/fakemode")
    Call<String> updateFakeModeDeviceToken(@Header("X-Ruby-App-Token") String token,
                                           @Query("client_id") String clientId, @Query("vid_token") String vidToken,
                                           @Body JsonNode deviceToken);
}
