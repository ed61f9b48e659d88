/*
 * Holds one API's settings: the server URL, the current access token, and an interceptor and
 * refresh authenticator that are created on first request and given a reference to this profile.
 * Reads and writes of the token are synchronized, while the other fields are not.
 */
package bramevio.trueme.cloud.ruby;

import bramevio.trueme.cloud.ruby.model.AccessToken;

class ApiProfile
{
  private AuthorizationInterceptor mInterceptor = null;

  private RefreshAuthenticator mRefreshAuthenticator = null;

  private AccessToken mAccessToken = null;

  private String mServerUrl;

  ApiProfile()
  {
    // An empty URL makes ApiBaseAuth52 fall back to its built-in host.
    mServerUrl = "";
  }

  ApiProfile(String serverUrl)
  {
    mServerUrl = serverUrl;
  }

  synchronized AccessToken getAccessToken()
  {
    return mAccessToken;
  }

  AuthorizationInterceptor getInterceptor()
  {
    // Created once and then reused, so every build shares one interceptor for this profile.
    if (mInterceptor == null) {
      mInterceptor = new AuthorizationInterceptor(this);
    }
    return mInterceptor;
  }

  String getServerUrl()
  {
    return mServerUrl;
  }

  RefreshAuthenticator getRefreshAuthenticator()
  {
    if (mRefreshAuthenticator == null) {
      mRefreshAuthenticator = new RefreshAuthenticator(this);
    }
    return mRefreshAuthenticator;
  }

  synchronized void setAccessToken(AccessToken token)
  {
    mAccessToken = token;
  }

  void setServerUrl(String serverUrl)
  {
    mServerUrl = serverUrl;
  }
}
