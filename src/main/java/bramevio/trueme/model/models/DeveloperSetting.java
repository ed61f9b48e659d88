/*
 * Holds three server URL overrides, each empty by default. isInitial reports true only while all
 * three are empty, and reset returns them to that state.
 */
package bramevio.trueme.model.models;

import android.text.TextUtils;

public class DeveloperSetting {
    //server setting
    private String apiServerUrl = "";
    private String eimServerUrl = "";
    private String keyserverUrl = "";

    public String getApiServerUrl() {
        return apiServerUrl;
    }

    public void setApiServerUrl(String apiServerUrl) {
        this.apiServerUrl = apiServerUrl;
    }

    public String getEimServerUrl() {
        return eimServerUrl;
    }

    public void setEimServerUrl(String eimServerUrl) {
        this.eimServerUrl = eimServerUrl;
    }

    public String getKeyserverUrl() {
        return keyserverUrl;
    }

    public void setKeyserverUrl(String keyserverUrl) {
        this.keyserverUrl = keyserverUrl;
    }

    /**
     * TextUtils.isEmpty treats null as empty, so a null passed to a setter also counts as unset
     * here.
     */
    public boolean isInitial() {
        return TextUtils.isEmpty(apiServerUrl) &&
                TextUtils.isEmpty(eimServerUrl) &&
                TextUtils.isEmpty(keyserverUrl);
    }

    public void reset() {
        apiServerUrl = "";
        eimServerUrl = "";
        keyserverUrl = "";
    }
}
