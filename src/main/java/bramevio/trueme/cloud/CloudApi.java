/*
 * Single shared entry point for the auth calls, owning one ApiClient whose credential headers go
 * with every request it forwards. getInstance creates the instance on first use; each method
 * passes its arguments straight to the matching AuthApi method with that client.
 */
package bramevio.trueme.cloud;

public class CloudApi {

    protected static CloudApi sInstance = null;
    /**
     * One client per CloudApi, so all forwarded calls share its credential.
     */
    protected ApiClient mApiClient = new ApiClient();

    protected CloudApi() {
    }

    public static CloudApi getInstance() {
        if (sInstance == null) {
            sInstance = new CloudApi();
        }
        return sInstance;
    }

    public void authResponse(
            String account, String status, String response,
            final Callback.AuthCallback callback) {
        AuthApi.authResponse(
                mApiClient, account, status, response, callback);
    }

    public void authResponseWithEndpoint(
            String endpoint, String imei,
            final Callback.AuthCallback callback) {
        AuthApi.authResponseWithEndpoint(
                mApiClient, endpoint, imei, callback);
    }

    public void rejectResponseWithEndpoint(
            String endpoint, String imei,
            final Callback.AuthCallback callback) {
        AuthApi.rejectResponseWithEndpoint(
                mApiClient, endpoint, imei, callback);
    }


}
