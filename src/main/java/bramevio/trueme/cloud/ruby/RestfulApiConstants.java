package bramevio.trueme.cloud.ruby;

import android.content.Context;
import android.text.TextUtils;

import bramevio.trueme.model.ApplicationContextHelper;

/**
 * Entrance constants and the app's one server setting.
 *
 * The setting: the string "server_url" in the SharedPreferences file "ruby_cloud_server" (for example
 * "http://127.0.0.1:8080/"). When it is set, every REST client whose host is fixed in the code (the
 * entrance, the version check, the auth52, remote-auth and licence hosts, Google Drive) uses it
 * instead; the other services take their URLs from the entrance answer, as before. When it is
 * empty, the fixed hosts below and in the API classes apply.
 */
public class RestfulApiConstants {

    public static final String PREFS_SERVER = "ruby_cloud_server";
    public static final String KEY_SERVER_URL = "server_url";

    /** The entrance host; ApiBase pins its certificate. */
    public static final String ENTRANCE_SERVER_URL = "https://api.cloudservice.example/";

    /** App tokens sent to the entrance; the production one selects the "prod" stage. */
    public static final String ENTRANCE_TOKEN_PROD = "YOUR_ENTRANCE_TOKEN_PROD";
    public static final String ENTRANCE_TOKEN_DEV = "YOUR_ENTRANCE_TOKEN_DEV";

    static final String ENTRANCE_TOKEN = ENTRANCE_TOKEN_PROD;

    public static boolean isEntranceTokenProd() {
        return ENTRANCE_TOKEN_PROD.equals(ENTRANCE_TOKEN);
    }

    public static String getEntranceMode() {
        return isEntranceTokenProd() ? "prod" : "dev";
    }

    /**
     * The server setting when it is set, else the given fixed URL. A trailing "/" is added, as
     * Retrofit needs one.
     */
    public static String getServerUrl(String fixedUrl) {
        String url = null;
        Context context = ApplicationContextHelper.getInstance().getContext();
        if (context != null) {
            url = context.getSharedPreferences(PREFS_SERVER, Context.MODE_PRIVATE).getString(KEY_SERVER_URL, null);
        }
        if (TextUtils.isEmpty(url)) {
            url = fixedUrl;
        }
        return withSlash(url);
    }

    static String withSlash(String url) {
        return (url == null || url.endsWith("/")) ? url : url + "/";
    }
}
