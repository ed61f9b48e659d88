/*
 * Builds web page URLs for the signed-in account. Each URL carries an email parameter taken from
 * the stored sign-up contact and a lang parameter derived from the system locale. The host is
 * chosen by whether the entrance token is for production. A missing application context yields
 * null. A missing sign-up contact yields an empty string from buildRr2UidUrl and getHomeUrl.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;

import bramevio.trueme.cloud.ruby.RestfulApiConstants;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;

import java.util.HashMap;
import java.util.Map;

public abstract class WebUrlHelper {
    private static final String logTag = DebugLog.getTagPrefix() + "LocalLizationUtils";

    private static String langEn = "en";
    private static String langZh = "zh";
    private static String regionCn = "cn";
    private static String langFr = "fr";
    private static String langDe = "de";
    private static String langIt = "it";
    private static String langEs = "es";
    private static String defaultLang = "en";
    private static String langZhTw = "zh-TW";
    private static String langZhCn = "zh-CN";
    private static String localeFr = "fr";
    private static String localeDe = "de";
    private static String localeIt = "it";
    private static String localeEs = "es";

    private static String siteUrl = "https://www.vendor.example";
    private static String purchasePath = "/purchase/R2.html";
    private static String queryStart = "?";
    private static String querySeparator = "&";
    private static String accountParam = "account=";
    private static String langParam = "lang=";
    private static String utmParams = "utm_source=R2App&utm_medium=app&utm_content=purchase";

    // System language code -> language code used by the web pages
    private static Map langMap = new HashMap();

    static {
        langMap.put(langEn, defaultLang);
        langMap.put(langZh, langZhTw);
        langMap.put(regionCn, langZhCn);
        langMap.put(langFr, localeFr);
        langMap.put(langDe, localeDe);
        langMap.put(langIt, localeIt);
        langMap.put(langEs, localeEs);
    }

    public static String getTicketLoginUrl() {
        Context context = ApplicationContextHelper.getInstance().getContext();
        if (context == null) {
            return null;
        }
        String emailParam = buildEmailParam(context);
        String langParam = buildLangParam();
        String serviceUrl = getRR2ServiceRootUrl();
        return serviceUrl + "/ticket-login" + "/" + queryStart + emailParam + querySeparator + langParam;
    }

    /**
     * The result has the shape baseUrl?rr2_uid=<uid>&email=<email>&lang=<code>.
     */
    public static String buildRr2UidUrl(String baseUrl, String rr2Uid) {
        Context context = ApplicationContextHelper.getInstance().getContext();
        if (context == null) {
            return null;
        }
        String emailParam = buildEmailParam(context);
        String langParam = buildLangParam();
        // An empty email parameter means no sign-up contact is stored, and the whole URL is then
        // dropped.
        if (emailParam.isEmpty()) {
            return "";
        }
        return baseUrl + queryStart + "rr2_uid=" + rr2Uid + querySeparator + emailParam + querySeparator + langParam;
    }

    private static String buildEmailParam(Context context) {
        SharedPrefManager sharedPref = SharedPrefManager.getInstance(context);
        ContactShortcut leadContactShortcut = sharedPref.loadSignUpContact();
        if (leadContactShortcut == null) {
            return "";
        }
        return "email" + "=" + leadContactShortcut.getEmail();
    }

    private static String buildLangParam() {
        String logMassage = "getLanguage: " + Resources.getSystem().getConfiguration().locale.getLanguage();
        DebugLog.logDebug(logTag, logMassage);

        // The language is read from the system configuration, not the app's resources. Any
        // language absent from langMap, such as ja, falls back to lang=en.
        String lang = (String) langMap.get(Resources.getSystem().getConfiguration().locale.getLanguage());

        if (lang == null) {
            lang = defaultLang;
        }

        return langParam + lang;
    }

    public static String getHomeUrl() {
        Context context = ApplicationContextHelper.getInstance().getContext();
        if (context == null) {
            return null;
        }
        String accountParam = buildEmailParam(context);
        String langParam = buildLangParam();
        if (accountParam.isEmpty()) {
            return "";
        }

        String serviceUrl = getRR2ServiceRootUrl();

        // rr2_uid is appended only when the local role has been restored. Unlike the other URLs,
        // lang comes first here: /#/home?lang=fr&email=<email>&rr2_uid=<uid>.
        if (RR2Manager.getInstance().isSelfRR2RoleRestored()) {
            RubyCloudApi rubyCloudApi = RubyCloudApi.getInstance();
            accountParam = accountParam + querySeparator + "rr2_uid" + "=" + rubyCloudApi.getUID();
        }

        return serviceUrl + "/#/home" + queryStart + langParam + querySeparator + accountParam;
    }

    private static String getRR2ServiceRootUrl() {
        // The same flag decides the host for every URL built here, so production and test pages
        // are never mixed within one build state.
        boolean isProd = RestfulApiConstants.isEntranceTokenProd();
        return isProd ? "https://service.vendor.example" : "https://service-test.vendor.example";
    }
}
