package bramevio.trueme.cloud.ruby;

import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.model.SharedPrefManager;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers a 401 by repeating the request once with the profile's current access token, when a
 * newer token than the one sent has been stored meanwhile (for instance by a login on another
 * call). Otherwise the 401 goes to the caller's error handler.
 */
class RefreshAuthenticator implements Authenticator {
    private final ApiProfile mProfile;

    RefreshAuthenticator(ApiProfile profile) {
        mProfile = profile;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        if (response.priorResponse() != null) {
            return null;
        }
        AccessToken token = mProfile.getAccessToken();
        if (token == null) {
            token = SharedPrefManager.getInstance().loadRubyAccessToken();
        }
        String sent = response.request().header(ApiBase.HEADER_ACCOUNT_TOKEN);
        if (token == null || token.token == null || token.token.equals(sent)) {
            return null;
        }
        return response.request().newBuilder()
                .header(ApiBase.HEADER_ACCOUNT_TOKEN, token.token)
                .header(ApiBase.HEADER_ID, token.uid)
                .build();
    }
}
