/*
 * Retrofit definition for posting a device token as JSON to v1/token, identified by client_id and
 * vid_token query parameters.
 */
package bramevio.trueme.rtc;

import com.fasterxml.jackson.databind.JsonNode;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface UserMgmtService {
    @POST("v1/token")
    Call<String> updateDeviceToken(
            @Query("client_id") String clientId, @Query("vid_token") String vidToken,
            @Body JsonNode deviceToken);
}
