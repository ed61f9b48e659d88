/*
 * Persists the app's local account, wallet, ticket, contact-list and device settings in Android
 * SharedPreferences, spread over many named private preference files and reached through one
 * process-wide instance. Scalars go in and out with the matching put/get pair. Objects are stored
 * as Gson JSON strings, and lists as string sets whose members are either plain identifiers or
 * JSON objects. The list methods load the stored set, scan or parse each member, build or edit a
 * set and write it back with apply(), so the next read sees the new value at once while the disk
 * write happens later. Generic helpers keep whole maps as one JSON string under a caller-chosen
 * file and key, and clearAllData walks many of these keys back to their read defaults.
 */
package bramevio.trueme.model;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import util.FileUtils;
import app.util.DebugLog;
import app.util.GsonDeserializer;

import bramevio.trueme.cloud.ruby.model.AccessToken;
import bramevio.trueme.cloud.ruby.model.ExchangeRateList;
import bramevio.trueme.cloud.ruby.model.GetCurrencyRateResp;
import bramevio.trueme.cloud.ruby.model.MyCardPairResponse;
import bramevio.trueme.cloud.ruby.model.Profile;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2MelreZaQrcode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2MelreZaStore;
import bramevio.trueme.cloud.ruby.model.enterprise.R2BackUpList;
import bramevio.trueme.cloud.ruby.model.v2.V2Tree;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.model.models.DomainKeyItem;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.KeyDeviceInfo;
import bramevio.trueme.model.models.NFCEncryptMessage;
import bramevio.trueme.model.models.RubyCloudInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * A single instance, created lazily around the application context, serves every caller. It caches
 * no values itself, so each accessor reopens its preference file by name and reads or writes it
 * directly. The clear methods come in two kinds: some write the value the matching load returns by
 * default ("", 0, 1, 2, false, "NA", "0"), and others put null, which SharedPreferences treats as
 * removing the key.
 */
public class SharedPrefManager {
    private static final String TAG = DebugLog.getTagPrefix() + SharedPrefManager.class.getSimpleName();

    /**
     * Each PREFS_ string is the name of a separate private preferences file, and the text itself
     * is what lives on disk. Editing any of these values leaves earlier data behind in the old
     * file, and reads then start again from their defaults.
     */
    private static final String PREFS_KEYSERVER = "pref_keyserver";

    /**
     * PREFS_CONTACTS holds the sign-up contact, its token and activation flag, the domain key, the
     * PIN and fake-mode values, the expiry data, the retry count, the import edit set and several
     * RR2 image strings.
     */
    private static final String PREFS_CONTACTS = "pref_contacts";

    private static final String PREFS_GOOGLE = "pref_google";

    /**
     * PREFS_RUBY_CLOUD holds the cloud info, access token, profile, domain id, device id, server
     * time, P2P TTL, the domain entrance JSON, the jailbreak values and the query start times kept
     * in seconds.
     */
    private static final String PREFS_RUBY_CLOUD = "pref_ruby_cloud";

    private static final String PREFS_VIP = "pref_vip";

    private static final String PREFS_WEBMAIL = "pref_webmail";

    /**
     * PREFS_R2_CARD keeps only the paired card set.
     */
    private static final String PREFS_R2_CARD = "pref_r2card";

    /**
     * PREFS_BLE holds the last selected device name, the host key info and the key device info
     * JSON.
     */
    private static final String PREFS_BLE = "pref_ble";

    /**
     * Public because callers hand it to the generic map helpers. clearAllData removes the
     * KEY_EDIT_IMPORT_LIST and KEY_R9_SUPPORT_IMPORT_LIST maps kept in this file.
     */
    public static final String PREFS_CONTACTS_IMPORT = "pref_contacts_import";

    /**
     * File for the four RR2 JSON maps named by KEY_RR2_HEAD_MAP, KEY_RR2_HEAD_CONTACT_LIST_MAP,
     * KEY_RR2_TICKET_MAP and KEY_RR2_TYPE_2_TICKET_MAP, all four removed by clearAllData.
     */
    public static final String PREFS_RR2_MAP = "pref_rr2_map";

    public static final String PREFS_RR2_CONTENT = "pref_rr2_content";

    /**
     * Shared by many features: the V2 tree and node JSON, the downline subtotal int, the
     * X3_SUPPORT, V2_BATCH_PUSH and group-show booleans, the team and import blacklists, and
     * several JSON maps. A new key name must not collide with any of these.
     */
    public static final String PREFS_V2_TREE = "pref_v2_tree";

    /**
     * PREFS_R2_ENTERPRISE holds only the backup account set.
     */
    private static final String PREFS_R2_ENTERPRISE = "pref_r2_enterprise";

    /**
     * PREFS_RR2 holds the RR2 blacklist, the ticket bitmap, the verifier string, the RR2 email and
     * the ticket file name set.
     */
    private static final String PREFS_RR2 = "pref_rr2";

    /**
     * Holds the map under KEY_FILE_ENTERPRISED_TIMESTAMP, which clearAllData removes.
     */
    public static final String PREFS_FILE_ENTERPRISED = "pref_file_enterprised";

    /**
     * PREFS_SECURE_FILE holds the file block checksum set, the domain decrypt-out flag and the two
     * preload image flags.
     */
    private static final String PREFS_SECURE_FILE = "pref_secure_file";

    /**
     * PREFS_NFC holds the encrypted message set and the room info string.
     */
    private static final String PREFS_NFC = "pref_nfc";

    /**
     * The semicolon is part of the stored file name. Keep the string exactly as written, or the
     * two miss-call timestamps saved under it can no longer be read.
     */
    private static final String PREFS_VOIP_MISSCALL = "pref_miss_call;";

    /**
     * As with the miss-call file, the semicolon belongs to the stored name of the file that holds
     * the e-badge screen id and its update time.
     */
    private static final String PREFS_E_BADGE = "pref_e-badge;";

    /**
     * Used as a key inside PREFS_RUBY_CLOUD, not as a file name. The two jailbreak names below are
     * likewise keys in that file.
     */
    private static final String PREFS_DOMAIN_ENTRANCE = "domain_entrance";

    private static final String PREFS_DOMAIN_ENTRANCE_JAIL_BREAK_MODE = "domain_entrance_jailbreak_mode";

    private static final String PREFS_DOMAIN_ENTRANCE_JAIL_BREAK_TIMESTAMP = "domain_entrance_jailbreak_timestamp";

    /**
     * File for the VoIP account, its branch and the FCM token flag.
     */
    private static final String PREFS_VOIP_SERVICE = "voip";

    /**
     * PREFS_RECORD holds only the recorded file path set.
     */
    private static final String PREFS_RECORD = "pref_record";

    /**
     * PREFS_PERMISSION holds only the pending permission request code.
     */
    private static final String PREFS_PERMISSION = "pref_permission";

    /**
     * Boolean key that setRR2DirectContact writes into PREFS_D2_WALLET; it reads false until set.
     */
    public static final String RR2_DIRECT_CONTACT = "rr2_direct_contact";

    /**
     * Boolean key that setPpgSelfRedeem writes into PREFS_D2_WALLET; it reads false until set.
     */
    public static final String PPG_SELF_REDEEM = "ppg_self_redeem";

    /**
     * X3_SUPPORT and V2_BATCH_PUSH are boolean keys in PREFS_V2_TREE, both read as false until
     * set.
     */
    public static final String X3_SUPPORT = "x3_support";

    public static final String V2_BATCH_PUSH = "v2_batch_push";

    /**
     * PREFS_R9_SUPPORT holds the R9 blacklist and the push message set.
     */
    private static final String PREFS_R9_SUPPORT = "pref_r9_support";

    /**
     * PREFS_D2_WALLET holds wallet state: the store list, the currency and rate list, the HD
     * wallet info and owner, the device token, the role and mode flags, and the info center list.
     */
    private static final String PREFS_D2_WALLET = "pref_d2_wallet";

    /**
     * Besides the ticket and commodity sets, PREFS_D2_BOX also carries the avatar indexes, the
     * notify accounts, the TToken and several notice flags.
     */
    private static final String PREFS_D2_BOX = "pref_d2_box";

    /**
     * File for the drop room id and the 2FA payload string.
     */
    private static final String PREFS_R2_DROP_SERVICE = "r2_drop_service";

    /**
     * In PREFS_CONTACTS this key holds the email set kept by saveEditImportList. clearAllData
     * removes the same name from PREFS_CONTACTS_IMPORT, where it keys a JSON map.
     */
    public static final String KEY_EDIT_IMPORT_LIST = "key_edit_import_list";

    /**
     * Key names for the RR2 JSON maps stored in PREFS_RR2_MAP.
     */
    public static final String KEY_RR2_HEAD_MAP = "rr2_head_map";

    public static final String KEY_RR2_HEAD_CONTACT_LIST_MAP = "rr2_head_contact_list_map";

    public static final String KEY_RR2_CONTACT_MAP = "rr2_contact_map";

    public static final String KEY_RR2_TICKET_MAP = "rr2_ticket_map";

    public static final String KEY_RR2_TYPE_2_TICKET_MAP = "rr2_type_2_ticket_map";

    /**
     * saveV2DownLineSubTotal stores this as an int in PREFS_V2_TREE. clearAllData first writes 0
     * and later removes the key, and both leave loadV2DownLineSubTotal returning 0.
     */
    public static final String V2_MY_TEAM_SUBTOTAL = "v2_my_team_subtotal";

    /**
     * V2_MY_TEAM_SUBTOTAL_NODE and V2_MY_TEAM_MY_INVITED_SUBTOTAL_NODE key JSON string maps in
     * PREFS_V2_TREE, and clearAllData removes both.
     */
    public static final String V2_MY_TEAM_SUBTOTAL_NODE = "v2_my_team_subtotal_node";

    public static final String V2_MY_TEAM_MY_INVITED_SUBTOTAL_NODE = "v2_my_team_my_invited_subtotal_node";

    /**
     * Boolean in PREFS_V2_TREE; isMyTeamGroupShow reads it as true until it is set false.
     */
    public static final String V2_MY_TEAM_GROUP_SHOW = "v2_my_team_group_show";

    /**
     * Keys a JSON string map in PREFS_CONTACTS_IMPORT, next to the import edit map.
     */
    public static final String KEY_R9_SUPPORT_IMPORT_LIST = "key_r9_support_import_list";

    /**
     * Keys the JSON map in PREFS_FILE_ENTERPRISED.
     */
    public static final String KEY_FILE_ENTERPRISED_TIMESTAMP = "key_file_enterprised_timestamp";

    /**
     * Written with putLong, from an int argument, in PREFS_RUBY_CLOUD. Reads must use getLong to
     * match.
     */
    private static final String KEY_SERVER_TIME = "server_time";

    /**
     * Stored with putInt in PREFS_RUBY_CLOUD. Reads must use getInt, because SharedPreferences
     * throws ClassCastException when a key is read as a different type than it was stored.
     */
    private static final String P2P_TTL_TIME = "p2p_ttl_time";

    /**
     * Keys a JSON string map in PREFS_V2_TREE, which clearAllData removes.
     */
    public static final String KEY_FILE_V2_TREE_CODE_LIST = "key_v2_tree_code_list";

    public static final String KEY_FILE_X3_SECRET_TUPLE = "key_file_x3_secret_tuple";

    /**
     * The X3 list keys name JSON maps from strings to string arrays. HASH_INFO_LIST_ALL and
     * INFO_LIST are in PREFS_X3_HASH_FILE_INFO, GROUP_INFO_LIST is in PREFS_X3_GROUP_INFO, and the
     * two HASH_OWNER lists are in PREFS_X3_HASH_OWNER. clearAllData removes all five.
     */
    public static final String KEY_FILE_X3_HASH_INFO_LIST_ALL = "key_file_x3_hash_info_list_all";

    public static final String KEY_FILE_X3_INFO_LIST = "key_file_x3_info_list";

    public static final String KEY_FILE_X3_GROUP_INFO_LIST = "key_file_x3_group_info_list";

    /**
     * getStringMapFromSharedPreferences logs the raw stored JSON only for this key.
     */
    public static final String KEY_FILE_X3_HASH_OWNER_FILE_PATH_LIST = "key_file_x3_hash_owner_file_path_list";

    public static final String KEY_FILE_X3_HASH_OWNER_FILE_TIMESTAMP_LIST = "key_file_x3_hash_owner_file_timestamp_list";

    public static final String PREFS_X3_SECRET_TUPLE = "pref_x3_secret_tuple";

    public static final String PREFS_X3_HASH_OWNER = "pref_x3_hash_owner";

    public static final String PREFS_X3_GROUP_INFO = "pref_x3_group_info";

    public static final String PREFS_X3_HASH_FILE_INFO = "pref_x3_hash_file_info";

    // contacts

    private static final String KEY_SIGN_UP_CONTACT = "sign_up_contact";

    /**
     * Plain string in PREFS_CONTACTS. A null value removes it, and loadSignUpContactUserToken then
     * returns null.
     */
    private static final String KEY_SIGN_UP_CONTACT_USER_TOKEN = "sign_up_contact_user_token";

    /**
     * Boolean read by isRubyCloudUserActivated; false until setSignUpContactKeyValid(true) is
     * called.
     */
    private static final String KEY_SIGN_UP_CONTACT_KEY_VALID = "sign_up_contact_key_valid";

    /**
     * Gson JSON of an ExpiredTimeInfo, written only through saveAccountExpiredDate.
     */
    private static final String KEY_ACCOUNT_EXPIRED_TIME = "account_expire_time";

    /**
     * Both expiry display flags are ints. -1 is the read default and means the flag was never
     * written; saveAccountExpiredDate writes 0 or 1.
     */
    private static final String KEY_ACCOUNT_EXPIRED_HIGHT_LIGHT_SHOW = "account_expire_hight_light_show";

    private static final String KEY_ACCOUNT_EXPIRED_HINT_DIALOG_SHOW = "account_expire_hint_dialog_show";

    /**
     * The PIN is stored as the given string. clearPinCode writes "", the same value loadPinCode
     * returns when nothing is set.
     */
    private static final String KEY_PIN_CODE = "PIN_CODE";

    /**
     * Int counter; 0 when unset or cleared.
     */
    private static final String KEY_RETRY_TIMES = "retry_times";

    /**
     * String in PREFS_CONTACTS, stored exactly as callers pass it; null removes it.
     */
    private static final String KEY_RR2_HEAD_FILE_BITMAP = "rr2_head_file_bitmap";

    private static final String KEY_RR2_HEAD_FILE_NAME = "rr2_head_file_name";

    /**
     * Fake PIN string, cleared to "" like the real PIN.
     */
    private static final String KEY_FAKE_PIN_CODE = "fake_pin_code";

    /**
     * When true, loadAccountExpiredDate replaces a stored expiry with
     * ExpiredTimeInfo.getFakeExpired().
     */
    private static final String KEY_FAKEMODE_ENABLE = "fake_mode_enable";

    /**
     * Portal password string in PREFS_CONTACTS; clearing writes "".
     */
    private static final String KEY_R2_PORTAL_PIN_CODE = "r2_portal_pin_code";

    /**
     * Boolean in PREFS_CONTACTS, false until set.
     */
    private static final String KEY_NON_DOMAIN_BACKUP = "non_domain_backup";

    /**
     * This key, KEY_CREDIT_HISTORY_QUERY_TIME, the three R2 box query keys and KEY_RE_OOBE_TIME
     * live in PREFS_RUBY_CLOUD and hold whole seconds, because each save method divides its
     * millisecond argument by 1000.
     */
    private static final String KEY_INFO_CENTER_QUERY_TIME = "r2_info_center_query_time";

    private static final String KEY_CREDIT_HISTORY_QUERY_TIME = "credit_history_query_time";

    /**
     * String in PREFS_CONTACTS, written by saveRR2FanQrBitmap and read by loadRR22FanQrBitmap.
     */
    private static final String KEY_RR2_BITMAP_FAN_QR = "rr2_bitmap_fan_qr";

    /**
     * Unlike the query times, this long is stored exactly as passed, with no division.
     */
    private static final String KEY_SENT_FABRIC_PIN_EVENT_TIME = "sent_fabric_pin_event_time";

    private static final String KEY_R2_BOX_TRANSACTION_QUERY_TIME = "r2_box_transaction_query_time";

    private static final String KEY_R2_BOX_COMMODITY_QUERY_TIME = "r2_box_commodity_query_time";

    private static final String KEY_R2_BOX_TICKET_QUERY_TIME = "r2_box_ticket_query_time";

    private static final String KEY_RE_OOBE_TIME = "re_oobe_time";

    // ruby cloud

    private static final String KEY_RUBY_CLOUD_DOMAIN_ID = "ruby_cloud_domain_id";

    /**
     * Mail verification id string; null removes it.
     */
    private static final String KEY_RUBY_CLOUD_REGISTER_MAIL_VID = "ruby_cloud_register_mail_vid";

    /**
     * JSON of an AccessToken. loadRubyAccessToken rebuilds the object through AccessToken's string
     * constructor.
     */
    private static final String KEY_RUBY_CLOUD_ACCESS_TOKEN = "ruby_cloud_access_token";

    /**
     * Gson JSON of the cloud user Profile; null removes it.
     */
    private static final String KEY_RUBY_CLOUD_USER_PROFILE = "ruby_cloud_user_profile";

    /**
     * Gson JSON of RubyCloudInfo; null removes it.
     */
    private static final String KEY_RUBY_CLOUD_INFO = "ruby_cloud_info";

    /**
     * App version string. Empty input and the cleared state both read as "NA".
     */
    private static final String KEY_RUBY_R2_APP_VERSION = "ruby_r2_app_version";

    /**
     * Millisecond timestamp of the last check, clamped to at least 0. isNeedShowR2UpdateDialog
     * compares it with System.currentTimeMillis().
     */
    private static final String KEY_RUBY_R2_API_LEVEL_LAST_CHECK_TIME = "r2_api_level_last_check_time";

    // google

    private static final String KEY_GOOGLE_ACCOUNT_NAME = "google_account_name";

    /**
     * VoIP account and branch strings in PREFS_VOIP_SERVICE; null removes them.
     */
    private static final String KEY_VOIP_ACCOUNT = "voip_account_name";

    private static final String KEY_VOIP_ACCOUNT_BRANCH = "voip_account_branch";

    /**
     * Key server type and OOBE data strings in PREFS_KEYSERVER. Clearing puts null, so the loads
     * then return null.
     */
    private static final String KEY_KEYSERVER_TYPE = "keyserver_type";

    private static final String KEY_KEYSERVER_OOBE_DATA = "keyserver_oobe_data";

    /**
     * Holds DomainKeyItem.toJsonString() in PREFS_CONTACTS, and getDomainKey parses it back.
     */
    private static final String KEY_DOMAIN_KEY = "domain_key";

    /**
     * The five VIP keys in PREFS_VIP are two account strings, the string table and two booleans.
     * clearVip resets all five to their read defaults.
     */
    private static final String VIP_ACCOUNT_1 = "vip_account_1";

    private static final String VIP_ACCOUNT_2 = "vip_account_2";

    private static final String VIP_STRING_TABLE = "vip_string_table";

    private static final String VIP_TOKEN_NEED_TO_SAVE = "vip_qrcode_need_to_save";

    private static final String VIP_PIN_HAD_SHOW = "vip_pin_had_show";

    /**
     * Gson JSON of KeyDeviceInfo in PREFS_BLE.
     */
    private static final String KEY_KEY_DEVICE_INFO = "key_device_info";

    /**
     * Device name string that reads "" when unset or cleared.
     */
    private static final String KEY_LAST_SELECTED_R2_CARD_DEVICE_NAME = "key_last_selected_r2_card_device_name";

    /**
     * Host key info string in PREFS_BLE; null removes it.
     */
    private static final String KEY_HOST_KEY_INFO = "host_key_info";

    /**
     * The two miss-call longs read 0 when unset or cleared.
     */
    private static final String KEY_LAST_QUERY_MISSCALL_FROMSERVER = "last_query_miss_call_from_server";

    private static final String KEY_LAST_MISSCALL_CREATETIME = "last_miss_call_create_time";

    /**
     * Int image id whose read default and cleared value are both 2. The update time next to it
     * defaults to 0.
     */
    private static final String KEY_E_BADGE_SCREE_ID = "e_badge_screen_id";
    private static final String KEY_E_BADGE_SCREEN_LAST_UPDATE_TIME = "e_badge_screen_last_update_time";

    /**
     * Boolean in PREFS_VOIP_SERVICE, false until set.
     */
    private static final String KEY_FCM_TOKEN_UPDATED = "fcm_token_updated_flag";


    /**
     * Webmail username and password strings in PREFS_WEBMAIL, null when unset.
     */
    private static final String KEY_WEBMAIN_USERNAME = "webmail_username";

    private static final String KEY_WEBMAIN_PASSWORD = "webmail_password";

    /**
     * Ticket bitmap string in PREFS_RR2.
     */
    private static final String KEY_RR2_TICKET_BITMAP = "rr2_ticket_bitmap";

    /**
     * RR2 email string kept by restoreRR2Role.
     */
    private static final String KEY_RR2_EMAIL = "rr2_email";

    private static final String KEY_RR2_TWITTER_VERIFIER = "rr2_twitter_verifier";

    private static final String KEY_RR2_INFO = "rr2_info";

    /**
     * Set of R2MelreZaStore JSON strings. saveMelreZaStoreList replaces it whole, and the QR code
     * and delete methods edit it by uuid.
     */
    private static final String D2_WALLET_STORE_LIST = "d2_wallet_store_list";

    /**
     * Currency code string. getCurrency reads "TWD" when it is unset or cleared.
     */
    private static final String D2_WALLET_CURRENCY = "d2_wallet_currency";

    /**
     * Set of GetCurrencyRateResp.CurrencyList JSON strings, including placeholder entries that
     * carry only a coin name.
     */
    private static final String D2_WALLET_CURRENCY_RATE_LIST = "d2_wallet_currency_rate_list";

    /**
     * Gson JSON of HDWalletInfo, returned unparsed by getMelreZaInfo.
     */
    private static final String D2_WALLET_HD_WALLET_INFO = "d2_wallet_hdwallet_info";

    /**
     * Owner string. getMelreZaOwner falls back to the sign-up contact email when it is absent.
     */
    private static final String D2_WALLET_HD_WALLET_OWNER = "d2_wallet_hdwallet_owner";

    /**
     * Raw string, stored as given.
     */
    private static final String D2_WALLET_SUPPORT_HD_WALLET_INFO = "d2_wallet_support_hdwallet_info";

    /**
     * Set of R2BoxContent JSON strings in PREFS_D2_BOX for the general ticket list.
     */
    private static final String D2_BOX_TICKET_LIST = "d2_box_ticket_list";

    /**
     * Set of R2BoxContent JSON strings in which email acts as the key when adding.
     */
    private static final String D2_BOX_X3_TICKET_LIST = "d2_box_x3_ticket_list";

    /**
     * Set of R2BoxContent JSON strings, deduplicated on type, sub_type and rr2_uid.
     */
    private static final String D2_BOX_RR2_TICKET_LIST = "d2_box_rr2_ticket_list";

    /**
     * Despite the D2_BOX prefix, this string set is kept in PREFS_RR2.
     */
    private static final String D2_BOX_RR2_TICKET_FILE_NAME_LIST = "d2_box_rr2_ticket_file_name_list";

    /**
     * Set of R2BoxContent JSON strings keyed by commodity_list_id.
     */
    private static final String D2_BOX_COMMODITY_LIST = "d2_box_commodity_list";

    /**
     * Set of R2MelreZaStore JSON strings kept in PREFS_D2_WALLET.
     */
    private static final String INFO_CENTER_LIST = "info_center_list";

    /**
     * Red-dot boolean kept in PREFS_D2_BOX, false until set.
     */
    private static final String INFO_CENTER_REDDOT = "info_center_reddot";

    /**
     * The read default is true, so the notice counts as due until it is set false.
     */
    private static final String PREMIUM_TICKET_NOTICE_SHOW = "premium_ticket_notice_show";

    private static final String PREMIUM_AUTO_REDEEM = "premium_auto_redeem";

    /**
     * Long stored in PREFS_D2_BOX and returned as a double by getTToken.
     */
    private static final String PREMIUM_TTOKEN = "premium_ttoken";

    /**
     * Device token string; "" when unset or cleared.
     */
    private static final String D2_WALLET_DEVICE_TOKEN = "d2_wallet_device_token";

    /**
     * Boolean written by setMelreZaShareDAO and read by isDD2WalletShareDAO.
     */
    private static final String D2_WALLET_SHARE_MULTI_SIGN = "d2_wallet_share_multi_sign";

    private static final String D2_WALLET_RR2_ROLE = "d2_wallet_rr2_role";

    private static final String D2_WALLET_PREMIUM_ROLE = "d2_wallet_premium_role";

    private static final String D2_WALLET_HAS_CREATE_PERM = "d2_wallet_has_create_perm";

    /**
     * Read by isR2WalletNotD2 with a default of true.
     */
    private static final String D2_WALLET_TT_MODE = "d2_wallet_tt_mode";

    /**
     * Read by isV2WalletNotD2 with a default of false.
     */
    private static final String D2_WALLET_V2_MODE = "d2_wallet_v2_mode";

    /**
     * Read by isV2WalletSelected with a default of true.
     */
    private static final String D2_WALLET_V2_SELECT = "d2_wallet_v2_select";

    /**
     * Read by isNoMelreZaShow with a default of false.
     */
    private static final String D2_WALLET_NO_WALLET_SHOW = "d2_wallet_no_wallet_show";

    private static final String D2_WALLET_COIN_SHOW_HIDE = "d2_wallet_coin_show_hide";

    /**
     * String set of blacklisted ids in PREFS_RR2.
     */
    private static final String RR2_BLACK_LIST = "rr2_black_list";

    /**
     * Email sets in PREFS_V2_TREE for the team and import blacklists.
     */
    private static final String V2_MY_TEAM_BLACK_LIST = "v2_my_team_black_list";

    private static final String V2_IMPORT_BLACK_LIST = "v2_import_black_list";

    /**
     * String set of push message JSON texts in PREFS_R9_SUPPORT.
     */
    private static final String R9_SUPPORT_PUSH_MESSAGE = "r9_support_push_message";

    /**
     * String set of blacklisted uids in PREFS_R9_SUPPORT.
     */
    private static final String R9_SUPPORT_BLACK_LIST = "r9_support_black_list";

    private static final String R2_DROP_ROOM_ID = "r2_drop_room_id";

    private static final String R2_DROP_2FA_PAYLOAD = "r2_drop_2fa_payload";

    /**
     * String set of NFCEncryptMessage JSON texts.
     */
    private static final String NFC_ENCRYPT_TEXT = "nfc_encrypt_text";

    private static final String NFC_ROOM_IFO = "nfc_room_info";

    /**
     * String set of MyCardPairResponse.Card JSON texts.
     */
    private static final String PAIRED_CARDS_LIST = "paired_cards_list";

    /**
     * String set of recorded file paths.
     */
    private static final String RECORDED_LIST = "recorded_list";

    /**
     * The V2 tree and node JSON strings, returned unparsed by their load methods.
     */
    private static final String V2_TREE_INFO = "v2_tree_info";

    private static final String V2_TREE_NODE = "v2_tree_node";

    /**
     * Checksum string set in PREFS_SECURE_FILE.
     */
    private static final String R2_FILE_BLOCK_LIST = "r2_file_block_list";

    private static final String R2_FILE_BLOCK_DOMAIN_DECRYPT_OUT = "r2_file_block_domain_decrypt_out";

    /**
     * Set of R2BackUpList JSON strings, keyed by account.
     */
    private static final String R2_ENTERPRISE_BACKUP_LIST = "r2_enterprise_list";

    /**
     * DEFAULT_SECURE_FILE_IMAGE marks the preload images as saved, and the _SAVING key marks a
     * save in progress. Both read false by default.
     */
    private static final String DEFAULT_SECURE_FILE_IMAGE = "default_secure_file_image";

    private static final String DEFAULT_SECURE_FILE_IMAGE_SAVING = "default_secure_file_image_saving";

    /**
     * Int request code; 0 when unset or cleared.
     */
    private static final String PERMISSIONS_REQUEST_CODE = "permissions_request_code";

    /**
     * Two avatar index ints in PREFS_D2_BOX, both 1 when unset or cleared.
     */
    private static final String ACCOUNT_HEAD_INDEX = "account_head_index";

    private static final String ACCOUNT_HEAD_LOCAL_INDEX = "account_head__local_index";

    /**
     * Device id string in PREFS_RUBY_CLOUD, cleared by putting null.
     */
    private static final String DEVICE_ID = "device_id";

    /**
     * Two notify account strings in PREFS_D2_BOX; "" when unset or cleared.
     */
    private static final String NOTIFY_ACCOUNT_1 = "notify_account_1";

    private static final String NOTIFY_ACCOUNT_2 = "notify_account_2";

    /**
     * Assigned only in getInstance(Context) and not reset anywhere in this class, so the first
     * successful call fixes the instance for the life of the process.
     */
    private static SharedPrefManager sInstance;

    /**
     * Application context taken in the constructor. Every preference file is opened through it.
     */
    private Context mContext;

    /**
     * Singleton constructor
     */
    private SharedPrefManager(Context context) {
        // A null context fails here, before any instance is stored. sInstance stays null, so a
        // later call can retry.
        if (context == null) {
            DebugLog.logError(TAG, "SharedPrefManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }
        // Keeping the application context rather than the caller's context lets the singleton
        // outlive any Activity or Service that created it.
        mContext = context.getApplicationContext();
    }

    /**
     * Get default instance
     *
     * @return default instance
     */
    public static SharedPrefManager getInstance() {
        // The first call without a context borrows the one held by ApplicationContextHelper. After
        // that, the stored instance is returned unchanged.
        if (sInstance == null) {
            return getInstance(ApplicationContextHelper.getInstance().getContext());
        }
        return sInstance;
    }

    /**
     * Get instance with context
     *
     * @return instance
     */
    public static SharedPrefManager getInstance(Context context) {
        // Once an instance exists, the context argument is ignored.
        if (sInstance == null) {
            synchronized (SharedPrefManager.class) {
                sInstance = new SharedPrefManager(context);
            }
        }
        return sInstance;
    }

    /**
     * Like most save methods here, it returns true without checking anything. apply() updates the
     * in-memory values at once, queues the disk write, and reports no failure.
     */
    public boolean setSignUpContactKeyValid(boolean keyValid) {
        DebugLog.logDebug(TAG, "setSignUpContactKeyValid()");
        SharedPreferences.Editor editor =
                mContext.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE).edit();
        editor.putBoolean(KEY_SIGN_UP_CONTACT_KEY_VALID, keyValid).apply();
        return true;
    }

    /**
     * Reads the flag set by setSignUpContactKeyValid; false when it was never written.
     */
    public boolean isRubyCloudUserActivated() {

        DebugLog.logDebug(TAG, "isRubyCloudUserActivated()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        boolean isReg = sdf.getBoolean(KEY_SIGN_UP_CONTACT_KEY_VALID, false);

        return isReg;
    }

    /**
     * Writes false instead of removing the key; loadNonDomainBackupFinish reads false either way.
     */
    public void clearNonDomainBackupFinish() {
        DebugLog.logWarn(TAG, "clearNonDomainBackupFinish()");
        saveNonDomainBackupFinish(false);
    }

    public boolean saveNonDomainBackupFinish(boolean backupFinish) {
        DebugLog.logDebug(TAG, "saveNonDomainBackupFinish()");
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        sdf.edit().putBoolean(KEY_NON_DOMAIN_BACKUP, backupFinish).apply();
        return true;
    }

    /**
     * False until saveNonDomainBackupFinish(true) is called.
     */
    public boolean loadNonDomainBackupFinish() {

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        return sdf.getBoolean(KEY_NON_DOMAIN_BACKUP, false);
    }

    /**
     * Resets both avatar indexes to 1, the same default their getters return.
     */
    public void clearAccountHeadIndex() {
        DebugLog.logDebug(TAG, "clearAccountHeadIndex()");
        setAccountHeadIndex(1);
        setLocalAccountHeadIndex(1);
    }

    public void setAccountHeadIndex(int index) {
        DebugLog.logDebug(TAG, "setAccountHeadIndex: avatar_idx = " + index);
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_BOX,
                MODE_PRIVATE);
        sdf.edit().putInt(ACCOUNT_HEAD_INDEX, index).apply();
    }

    /**
     * Returns 1 when unset.
     */
    public int getAccountHeadIndex() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_BOX,
                MODE_PRIVATE);
        return sdf.getInt(ACCOUNT_HEAD_INDEX, 1);
    }

    public void setLocalAccountHeadIndex(int index) {
        DebugLog.logDebug(TAG, "setLocalAccountHeadIndex: avatar_idx = " + index);
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_BOX,
                MODE_PRIVATE);
        sdf.edit().putInt(ACCOUNT_HEAD_LOCAL_INDEX, index).apply();
    }

    public int getLocalAccountHeadIndex() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_BOX,
                MODE_PRIVATE);
        return sdf.getInt(ACCOUNT_HEAD_LOCAL_INDEX, 1);
    }

    /**
     * Null when never saved or after clearDeviceID.
     */
    public String loadDeviceID() {
        DebugLog.logDebug(TAG, "loadDeviceID()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        return sdf.getString(DEVICE_ID, null);
    }

    public boolean saveDeviceID(String deviceID) {
        DebugLog.logDebug(TAG, "saveDeviceID()");
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        sdf.edit().putString(DEVICE_ID, deviceID).apply();
        return true;
    }

    /**
     * Passing null to putString removes the key, so loadDeviceID returns null again.
     */
    public void clearDeviceID() {
        DebugLog.logDebug(TAG, "clearDeviceID()");
        saveDeviceID(null);
    }

    public boolean saveNotifyAccount1(String account) {
        DebugLog.logDebug(TAG, "saveNotifyAccount1() ");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putString(NOTIFY_ACCOUNT_1, account).apply();

        return true;
    }

    public boolean saveNotifyAccount2(String account) {
        DebugLog.logDebug(TAG, "saveNotifyAccount2() ");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putString(NOTIFY_ACCOUNT_2, account).apply();

        return true;
    }

    public String loadNotifyAccount1() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        return sdf.getString(NOTIFY_ACCOUNT_1, "");
    }

    public String loadNotifyAccount2() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        return sdf.getString(NOTIFY_ACCOUNT_2, "");
    }

    /**
     * Writes "" to both accounts, the value the loaders return when unset. Each put is a separate
     * apply.
     */
    public void clearNotifyAccounts() {
        mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE).edit().putString(NOTIFY_ACCOUNT_2, "").apply();
        mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE).edit().putString(NOTIFY_ACCOUNT_1, "").apply();
    }

    public boolean saveVipAccount1(String account) {
        DebugLog.logDebug(TAG, "saveVipAccount1() ");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE);
        sdf.edit().putString(VIP_ACCOUNT_1, account).apply();

        return true;
    }

    public boolean saveVipAccount2(String account) {
        DebugLog.logDebug(TAG, "saveVipAccount2() ");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE);
        sdf.edit().putString(VIP_ACCOUNT_2, account).apply();

        return true;
    }

    /**
     * Both VIP account loaders return "" when nothing is stored.
     */
    public String loadVipAccount1() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE);
        String account1 = sdf.getString(VIP_ACCOUNT_1, "");
        return account1;
    }

    public String loadVipAccount2() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE);
        String account2 = sdf.getString(VIP_ACCOUNT_2, "");

        return account2;
    }

    public boolean saveVipStringTable(String stringTable) {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE);
        sdf.edit().putString(VIP_STRING_TABLE, stringTable).apply();

        return true;
    }

    public String loadVipStringTable() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE);
        String vipStringTable = sdf.getString(VIP_STRING_TABLE, "");

        return vipStringTable;
    }

    /**
     * Five separate edits, each resetting one VIP key to the value its loader returns by default.
     */
    public void clearVip() {
        mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE).edit().putString(VIP_ACCOUNT_2, "").apply();
        mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE).edit().putString(VIP_ACCOUNT_1, "").apply();
        mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE).edit().putString(VIP_STRING_TABLE, "").apply();
        mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE).edit().putBoolean(VIP_TOKEN_NEED_TO_SAVE, false).apply();
        mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE).edit().putBoolean(VIP_PIN_HAD_SHOW, false).apply();
    }

    /**
     * Returns this device to a signed-out state by calling each clear helper in turn. Several
     * helpers write defaults instead of removing keys, so later loads of those keys match an
     * untouched install. Order matters where one clear reads another value, as with the account
     * expiry clear below.
     */
    public void clearAllData() {
        DebugLog.logInfo(TAG, "clearAllData()");

        // The sign-up contact, its token, the domain key and the activation flag are cleared
        // first.
        clearSignUpContact();
        clearSignUpContactUserToken();
        clearDomainKey();
        setSignUpContactKeyValid(false);

        clearRubyCloudInfo();
        clearRubyCloudDomainId();

        clearRubyAccessToken();

        clearRubyR2AppVersion();
        clearRubyR2ApiLevelLastCheckTime();

        clearGoogleAccountName();

        // Goes through saveAccountExpiredDate(null), which can also write the two expiry display
        // flags, depending on the stored expiry and on VipManager's oobe_vip_invite_code. It runs
        // before clearIsFakeMode, so fake mode still applies to the expiry it reads.
        clearAccountExpiredDate();

        clearKeyDeviceInfo();
        clearLastSelectedDeviceName();

        // Resets the e-badge screen id to 2 and its update time to 0.
        clearValleTroScreenAllConfigurations();

        clearPinCode();
        clearRetryTimes();
        clearFabricPinTime();
        clearIsFakeMode();
        clearFakePinCode();
        clearR2PortalPassword();
        cleanUserProfile();
        clearLastQueryMissCallFromServerTime();
        clearLastMissCallCreateTime();
        clear2faPayLoad();
        clearKeyServerOOBEData();
        clearR9SupportBlackList();
        clearMelreZaStoreList();
        cleanRecordedList();
        clearNFCRoomInfo();
        clearR2DropRoomID();

        cleanMyPairedCardList();

        clearCreditHistoryQueryStartTime();

        clearJailBreakMode();
        clearJailBreakTimeStamp();

        clearNFCEncryptText();
        clearVip();
        clearPushMessage();
        cleanMyPairedCardList();
        cleanPreloadImageFileSave();
        clearR2BoxTransactionQueryStartTime();
        clearR2BoxTicketQueryStartTime();
        clearAccountHeadIndex();
        clearTToken();
        clearHTTP_HD_MelreZaDeviceToken();
        clearMelreZaInfo();
        clearMelreZaOwner();
        clearSupportMelreZaInfo();
        clearMelreZaCurrencyRateList();
        clearCurrency();
        clearReOobeStartTime();
        clearR2BoxCommodityList();
        clearR2BoxContentList();
        clearR2BoxCommodityQueryStartTime();
        clearInfoCenterList();
        clearNotifyAccounts();
        clearInfoCenterQueryStartTime();
        // Removes the device id key.
        clearDeviceID();
        clearRR2fileActivatedBitmap();
        clearRR2fileName();
        clearRR2Role();
        clearRR2FanQrBitmap();
        clearR2BoxRR2ContentList();
        clearR2FiletBlockList();
        clearR2BackUpList();
        clearRR2TicketBitmap();
        clearRR2TicketFileName();
        clearRR2BlackList();
        clearMyV2Tree();
        clearMyV2TreeNode();
        clearMyTeamBlackList();
        clearV2DownLineSubTotal();
        clearImportBlackList();
        // clearMapFromSharedPreferences puts a null string set, which removes the key even though
        // these maps are stored as JSON strings.
        clearMapFromSharedPreferences(SharedPrefManager.PREFS_RR2_MAP, SharedPrefManager.KEY_RR2_HEAD_MAP);
        clearMapFromSharedPreferences(SharedPrefManager.PREFS_RR2_MAP, SharedPrefManager.KEY_RR2_HEAD_CONTACT_LIST_MAP);
        clearMapFromSharedPreferences(SharedPrefManager.PREFS_RR2_MAP, SharedPrefManager.KEY_RR2_TICKET_MAP);
        clearMapFromSharedPreferences(SharedPrefManager.PREFS_RR2_MAP, SharedPrefManager.KEY_RR2_TYPE_2_TICKET_MAP);

        // The string-map and string-array-map clears put null under both value types in one edit,
        // removing each key whatever it held.
        clearStringMapFromSharedPreferences(SharedPrefManager.PREFS_V2_TREE, SharedPrefManager.V2_MY_TEAM_SUBTOTAL);
        clearStringMapFromSharedPreferences(SharedPrefManager.PREFS_V2_TREE, SharedPrefManager.V2_MY_TEAM_SUBTOTAL_NODE);
        clearStringMapFromSharedPreferences(SharedPrefManager.PREFS_V2_TREE, SharedPrefManager.V2_MY_TEAM_MY_INVITED_SUBTOTAL_NODE);

        clearStringMapFromSharedPreferences(SharedPrefManager.PREFS_CONTACTS_IMPORT, SharedPrefManager.KEY_EDIT_IMPORT_LIST);
        clearStringMapFromSharedPreferences(SharedPrefManager.PREFS_CONTACTS_IMPORT, SharedPrefManager.KEY_R9_SUPPORT_IMPORT_LIST);

        clearStringMapFromSharedPreferences(SharedPrefManager.PREFS_FILE_ENTERPRISED, SharedPrefManager.KEY_FILE_ENTERPRISED_TIMESTAMP);
        clearStringMapFromSharedPreferences(SharedPrefManager.PREFS_RR2_CONTENT, SharedPrefManager.PPG_SELF_REDEEM);
        clearStringMapFromSharedPreferences(SharedPrefManager.PREFS_RR2_CONTENT, SharedPrefManager.RR2_DIRECT_CONTACT);
        clearStringMapFromSharedPreferences(SharedPrefManager.PREFS_V2_TREE, SharedPrefManager.KEY_FILE_V2_TREE_CODE_LIST);
        clearStringArrayMapFromSharedPreferences(SharedPrefManager.PREFS_X3_HASH_FILE_INFO, SharedPrefManager.KEY_FILE_X3_HASH_INFO_LIST_ALL);
        clearStringArrayMapFromSharedPreferences(SharedPrefManager.PREFS_X3_HASH_FILE_INFO, SharedPrefManager.KEY_FILE_X3_INFO_LIST);
        clearStringArrayMapFromSharedPreferences(SharedPrefManager.PREFS_X3_GROUP_INFO, SharedPrefManager.KEY_FILE_X3_GROUP_INFO_LIST);
        clearStringArrayMapFromSharedPreferences(SharedPrefManager.PREFS_X3_HASH_OWNER, SharedPrefManager.KEY_FILE_X3_HASH_OWNER_FILE_PATH_LIST);
        clearStringArrayMapFromSharedPreferences(SharedPrefManager.PREFS_X3_HASH_OWNER, SharedPrefManager.KEY_FILE_X3_HASH_OWNER_FILE_TIMESTAMP_LIST);

        // The server time and the P2P TTL are reset to 0 last.
        clearServerTime();
        clearP2PTTL();
    }

    /**
     * Returns null when nothing, or an empty string, is stored. Otherwise parsing is left to
     * DomainKeyItem.getDomainKeyItemFromJson.
     */
    public DomainKeyItem getDomainKey() {
        DebugLog.logDebug(TAG, "getDomainKey()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);
        String jsonString = sdf.getString(KEY_DOMAIN_KEY, null);
        if (TextUtils.isEmpty(jsonString)) {
            DebugLog.logWarn(TAG, "getDomainKey: jsonString should not be empty");
            return null;
        }
        return DomainKeyItem.getDomainKeyItemFromJson(jsonString);
    }

    /**
     * Calls toJsonString on the argument, so a null item raises NullPointerException. Use
     * clearDomainKey to drop the key.
     */
    public void setDomainKey(DomainKeyItem domainKeyItem) {
        DebugLog.logDebug(TAG, "setDomainKey()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);
        sdf.edit().putString(KEY_DOMAIN_KEY, domainKeyItem.toJsonString()).apply();
    }

    public void clearDomainKey() {
        DebugLog.logDebug(TAG, "clearDomainKey()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);
        sdf.edit().remove(KEY_DOMAIN_KEY).apply();
    }

    /**
     * Merges the given items into the stored general ticket set as JSON strings. The set drops an
     * item only when its JSON text exactly equals a stored one, so an item with changed fields
     * becomes a second entry. The set is written even when the input is null or empty.
     */
    public boolean addR2BoxContentList(R2BoxContent[] r2BoxContent) {
        DebugLog.logDebug(TAG, "addR2BoxContentList()");
        Set<String> r2BoxContentSet = loadR2BoxContentList();
        // A missing or empty stored set is replaced by a fresh one before adding.
        if (r2BoxContentSet == null || r2BoxContentSet.isEmpty()) {
            r2BoxContentSet = new HashSet<>();
        }

        if (r2BoxContent != null && r2BoxContent.length != 0) {
            for (int i = 0; i < r2BoxContent.length; i++) {
                r2BoxContentSet.add(
                        new Gson().toJson(r2BoxContent[i]));
            }
        }

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_BOX_TICKET_LIST, r2BoxContentSet).apply();

        return true;
    }

    /**
     * Replaces the whole ticket set. A null or empty array stores an empty set, which
     * loadR2BoxContentList then returns as empty rather than null.
     */
    public boolean saveR2BoxContentList(R2BoxContent[] r2BoxContent) {
        DebugLog.logDebug(TAG, "saveR2BoxContentList()");
        Set<String> r2BoxContentSet = new HashSet<>();

        if (r2BoxContent != null && r2BoxContent.length != 0) {
            for (int i = 0; i < r2BoxContent.length; i++) {
                r2BoxContentSet.add(
                        new Gson().toJson(r2BoxContent[i]));
            }
        }

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_BOX_TICKET_LIST, r2BoxContentSet).apply();

        return true;
    }

    /**
     * A null set removes the key, so loadR2BoxContentList returns null afterwards.
     */
    public void clearR2BoxContentList() {
        DebugLog.logDebug(TAG, "clearR2BoxContentList()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_BOX_TICKET_LIST, null).apply();
    }

    /**
     * Adds RR2 tickets, skipping an incoming item when a stored one matches it on sub_type, type
     * and rr2_uid, ignoring case. Example: with stored {type "A", sub_type "s1", rr2_uid "u1"}, an
     * incoming {type "a", sub_type "S1", rr2_uid "U1"} is skipped, while the same item with
     * rr2_uid "u2" is added. Returns false, writing nothing, only when the resulting set is empty.
     */
    public boolean addR2BoxRR2ContentList(R2BoxContent[] r2BoxContent) {
        DebugLog.logDebug(TAG, "addR2BoxRR2ContentList()");
        Set<String> r2BoxContentSet = new HashSet<>();

        Set<String> nowContactContentSet = loadR2BoxRR2ContentList();

        if (nowContactContentSet != null && !nowContactContentSet.isEmpty()) {
            // From here on, new items go into the loaded set itself, which is then written back.
            r2BoxContentSet = nowContactContentSet;

            // Existing entries are copied into an array once, so the loop compares only against
            // stored items and not against ones added earlier in this call.
            String[] nowContactContentArray =
                    nowContactContentSet.toArray(new String[nowContactContentSet.size()]);
            if (r2BoxContent != null && r2BoxContent.length != 0) {
                for (int i = 0; i < r2BoxContent.length; i++) {

                    DebugLog.logDebugFormatIfEnabled(TAG,
                            "addR2BoxRR2ContentList: new " +
                                    "list[j] rr2_store_name = %s, type = %s, sub_type = %s, rr2_uid = %s",
                            r2BoxContent[i].rr2_store_name,
                            r2BoxContent[i].type,
                            r2BoxContent[i].sub_type,
                            r2BoxContent[i].rr2_uid);

                    // Starts as "add". Any matching stored entry, or any exception while checking
                    // one, turns it off.
                    boolean needToAdd = true;
                    for (int j = 0; j < nowContactContentArray.length; j++) {
                        try {
                            if (!TextUtils.isEmpty(nowContactContentArray[j])) {
                                R2BoxContent oldArrayContact = new Gson().fromJson(
                                        nowContactContentArray[j],
                                        R2BoxContent.class);
                                // The incoming sub_type and type and the stored rr2_uid must all
                                // be non-empty. If any is empty, no match is possible and the item
                                // is added.
                                if (oldArrayContact != null &&
                                        !TextUtils.isEmpty(r2BoxContent[i].sub_type) &&
                                        !TextUtils.isEmpty(r2BoxContent[i].type) &&
                                        !TextUtils.isEmpty(oldArrayContact.rr2_uid) &&
                                        r2BoxContent[i].sub_type.equalsIgnoreCase(oldArrayContact.sub_type) &&
                                        r2BoxContent[i].type.equalsIgnoreCase(oldArrayContact.type) &&
                                        r2BoxContent[i].rr2_uid.equalsIgnoreCase(oldArrayContact.rr2_uid)) {
                                    needToAdd = false;
                                }
                            }
                        } catch (Exception e) {
                            // A stored entry that fails to parse, or an incoming item whose null
                            // rr2_uid reaches the last comparison, lands here and keeps the item
                            // out.
                            DebugLog.logError(TAG, "addR2BoxRR2ContentList exception, " + e);
                            needToAdd = false;
                        }
                    }

                    if (needToAdd) {
                        DebugLog.logDebugIfEnabled(TAG, "addR2BoxRR2ContentList: needToAdd = " +
                                new Gson().toJson(r2BoxContent[i]));
                        r2BoxContentSet.add(
                                new Gson().toJson(r2BoxContent[i]));
                    }
                }
            }
        } else {
            // With no stored list, nothing is compared and every incoming item is added.
            if (r2BoxContent != null && r2BoxContent.length != 0) {
                for (int i = 0; i < r2BoxContent.length; i++) {
                    r2BoxContentSet.add(
                            new Gson().toJson(r2BoxContent[i]));
                }
            }
        }

        // The set is empty only when nothing was stored and the input was null or empty.
        if (!r2BoxContentSet.isEmpty()) {
            SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
            sdf.edit().putStringSet(D2_BOX_RR2_TICKET_LIST, r2BoxContentSet).apply();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Adds X3 tickets keyed by email. For each incoming item with a non-empty email, stored
     * entries whose email matches (ignoring case) are taken out of the set, and then the item is
     * added, so the newest item replaces them. Items with an empty email are added without any
     * removal.
     */
    public boolean addR2BoxX3ContentList(R2BoxContent[] r2BoxContent) {
        DebugLog.logDebug(TAG, "addR2BoxX3ContentList()");
        Set<String> r2BoxContentSet = new HashSet<>();

        Set<String> nowContactContentSet = loadR2BoxX3ContentList();

        if (nowContactContentSet != null && !nowContactContentSet.isEmpty()) {
            // The loaded set is edited in place, so removals below change what gets written.
            r2BoxContentSet = nowContactContentSet;

            String[] nowContactContentArray =
                    nowContactContentSet.toArray(new String[nowContactContentSet.size()]);
            if (r2BoxContent != null && r2BoxContent.length != 0) {
                for (int i = 0; i < r2BoxContent.length; i++) {

                    DebugLog.logDebugFormatIfEnabled(TAG,
                            "addR2BoxX3ContentList: new " +
                                    "list[j] rr2_store_name = %s, type = %s, sub_type = %s, rr2_uid = %s",
                            r2BoxContent[i].rr2_store_name,
                            r2BoxContent[i].type,
                            r2BoxContent[i].sub_type,
                            r2BoxContent[i].rr2_uid);

                    boolean needToAdd = true;
                    for (int j = 0; j < nowContactContentArray.length; j++) {
                        try {
                            if (!TextUtils.isEmpty(nowContactContentArray[j])) {
                                R2BoxContent oldArrayContact = new Gson().fromJson(
                                        nowContactContentArray[j],
                                        R2BoxContent.class);
                                if (oldArrayContact != null &&
                                        !TextUtils.isEmpty(r2BoxContent[i].email) &&
                                        r2BoxContent[i].email.equalsIgnoreCase(oldArrayContact.email)) {
                                    // Removes the entry by re-serializing the parsed copy, so the
                                    // stored text must equal Gson's output for that entry to be
                                    // dropped.
                                    nowContactContentSet.remove(new Gson().toJson(oldArrayContact));
                                }
                            }
                        } catch (Exception e) {
                            // An exception while checking any stored entry keeps this incoming
                            // item out.
                            DebugLog.logError(TAG, "addR2BoxX3ContentList exception, " + e);
                            needToAdd = false;
                        }
                    }

                    if (needToAdd) {
                        DebugLog.logDebugIfEnabled(TAG, "addR2BoxX3ContentList: needToAdd = " +
                                new Gson().toJson(r2BoxContent[i]));
                        r2BoxContentSet.add(
                                new Gson().toJson(r2BoxContent[i]));
                    }
                }
            }
        } else {
            if (r2BoxContent != null && r2BoxContent.length != 0) {
                for (int i = 0; i < r2BoxContent.length; i++) {
                    r2BoxContentSet.add(
                            new Gson().toJson(r2BoxContent[i]));
                }
            }
        }

        // As with the RR2 list, false means nothing was written because the result was empty.
        if (!r2BoxContentSet.isEmpty()) {
            SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
            sdf.edit().putStringSet(D2_BOX_X3_TICKET_LIST, r2BoxContentSet).apply();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Putting null removes the key, so loadR2BoxX3ContentList returns null.
     */
    public void clearR2BoxX3ContentList() {
        DebugLog.logDebug(TAG, "clearR2BoxX3ContentList()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_BOX_X3_TICKET_LIST, null).apply();
    }

    public void clearR2BoxRR2ContentList() {
        DebugLog.logDebug(TAG, "clearR2BoxRR2ContentList()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_BOX_RR2_TICKET_LIST, null).apply();
    }

    /**
     * Removes the first stored RR2 ticket whose rr2_uid, type and sub_type equal uid, moduleCode
     * and storeCode (ignoring case), writes the set and returns true. False means no match or an
     * error.
     */
    public boolean deleteR2BoxRR2Content(String uid, String moduleCode, String storeCode) {
        DebugLog.logDebug(TAG, "deleteR2BoxRR2Content()");
        Set<String> r2BankRR2ContentSet = loadR2BoxRR2ContentList();
        if (r2BankRR2ContentSet != null && !r2BankRR2ContentSet.isEmpty()) {

            String[] b2RR2cheorArray =
                    r2BankRR2ContentSet.toArray(new String[r2BankRR2ContentSet.size()]);
            for (int i = 0; i < b2RR2cheorArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(b2RR2cheorArray[i])) {
                        R2BoxContent oldArrayContact = new Gson().fromJson(
                                b2RR2cheorArray[i],
                                R2BoxContent.class);

                        // uid, moduleCode and storeCode are dereferenced, so a null argument
                        // throws inside the try and ends the scan with false.
                        if (oldArrayContact != null &&
                                uid.equalsIgnoreCase(oldArrayContact.rr2_uid) &&
                                moduleCode.equalsIgnoreCase(oldArrayContact.type) &&
                                storeCode.equalsIgnoreCase(oldArrayContact.sub_type)) {
                            r2BankRR2ContentSet.remove(b2RR2cheorArray[i]);
                            DebugLog.logDebugIfEnabled(TAG, "deleteR2BoxRR2Content: load_data= " + b2RR2cheorArray[i]);
                            SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
                            sdf.edit().putStringSet(D2_BOX_RR2_TICKET_LIST, r2BankRR2ContentSet).apply();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "deleteR2BoxRR2Content exception, " + e);
                    // Any exception ends the scan, and the method then returns false without
                    // writing.
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Same as deleteR2BoxRR2Content, except that the first field compared is email instead of
     * rr2_uid.
     */
    public boolean deleteR2BoxX3Content(String email, String moduleCode, String storeCode) {
        DebugLog.logDebug(TAG, "deleteR2BoxX3Content()");
        Set<String> r2BankRR2ContentSet = loadR2BoxX3ContentList();
        if (r2BankRR2ContentSet != null && !r2BankRR2ContentSet.isEmpty()) {

            String[] b2RR2cheorArray =
                    r2BankRR2ContentSet.toArray(new String[r2BankRR2ContentSet.size()]);
            for (int i = 0; i < b2RR2cheorArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(b2RR2cheorArray[i])) {
                        R2BoxContent oldArrayContact = new Gson().fromJson(
                                b2RR2cheorArray[i],
                                R2BoxContent.class);

                        if (oldArrayContact != null &&
                                email.equalsIgnoreCase(oldArrayContact.email) &&
                                moduleCode.equalsIgnoreCase(oldArrayContact.type) &&
                                storeCode.equalsIgnoreCase(oldArrayContact.sub_type)) {
                            r2BankRR2ContentSet.remove(b2RR2cheorArray[i]);
                            DebugLog.logDebugIfEnabled(TAG, "deleteR2BoxX3Content: load_data= " + b2RR2cheorArray[i]);
                            SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
                            sdf.edit().putStringSet(D2_BOX_X3_TICKET_LIST, r2BankRR2ContentSet).apply();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "deleteR2BoxX3Content exception, " + e);
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Replaces the commodity set whole; null or empty input stores an empty set.
     */
    public boolean saveR2BoxCommodityList(R2BoxContent[] r2BoxContent) {
        DebugLog.logDebug(TAG, "saveR2BoxCommodityList()");
        Set<String> r2BoxCommoditySet = new HashSet<>();

        if (r2BoxContent != null && r2BoxContent.length != 0) {
            for (int i = 0; i < r2BoxContent.length; i++) {
                r2BoxCommoditySet.add(
                        new Gson().toJson(r2BoxContent[i]));
            }
        }

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_BOX_COMMODITY_LIST, r2BoxCommoditySet).apply();

        return true;
    }

    public void clearR2BoxCommodityList() {
        DebugLog.logDebug(TAG, "clearR2BoxCommodityList()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_BOX_COMMODITY_LIST, null).apply();
    }

    /**
     * Upserts one commodity keyed by commodity_list_id. The first stored entry that has a
     * picture_url and the same id is removed; if it had a non-empty small picture, that value is
     * first copied into the incoming item. The incoming item is then added whether or not a match
     * was found. Example: stored id 7 with small "s" plus incoming id 7 with an empty small leaves
     * one entry, id 7, with small "s".
     */
    public boolean saveR2BoxCommodity(R2BoxContent r2BoxContent, int commodityListID) {
        DebugLog.logDebug(TAG, "saveR2BoxCommodity()");
        Set<String> commoditySets = loadR2BoxCommodityList();
        if (commoditySets == null) {
            commoditySets = new HashSet<>();
        }

        if (!commoditySets.isEmpty()) {

            String[] commodityArray =
                    commoditySets.toArray(new String[commoditySets.size()]);
            for (int i = 0; i < commodityArray.length; i++) {
                try {
                    if (TextUtils.isEmpty(commodityArray[i])) {
                        continue;
                    }

                    R2BoxContent oldArrayR2BoxContent = new Gson().fromJson(
                            commodityArray[i],
                            R2BoxContent.class);

                    // Entries without a picture_url are never treated as matches.
                    if (oldArrayR2BoxContent == null ||
                            oldArrayR2BoxContent.picture_url == null) {
                        continue;
                    }

                    if (oldArrayR2BoxContent.commodity_list_id == commodityListID) {

                        if (oldArrayR2BoxContent.pictureUrlBitmapJson != null &&
                                !TextUtils.isEmpty(oldArrayR2BoxContent.pictureUrlBitmapJson.small)) {
                            // The stored small value overrides the incoming one whenever the
                            // stored value is non-empty. An incoming item without
                            // pictureUrlBitmapJson throws here and the method returns false.
                            r2BoxContent.pictureUrlBitmapJson.small = oldArrayR2BoxContent.pictureUrlBitmapJson.small;
                        }

                        commoditySets.remove(commodityArray[i]);
                        // Only the first match is replaced; any later entries with the same id
                        // stay.
                        break;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "saveR2BoxCommodity exception, " + e);
                    // Any exception aborts before writing, leaving the stored set as it was.
                    return false;
                }
            }
        }

        commoditySets.add(
                new Gson().toJson(r2BoxContent));

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_BOX_COMMODITY_LIST, commoditySets).apply();

        return true;
    }

    /**
     * Removes the first commodity with the given id and returns true. Returns false when none
     * matches, nothing is stored, or an entry fails to parse.
     */
    public boolean deleteR2BoxCommodity(int commodityListID) {
        DebugLog.logDebug(TAG, "deleteR2BoxCommodity()");
        Set<String> r2BankCommoditySet = loadR2BoxCommodityList();
        if (r2BankCommoditySet != null && !r2BankCommoditySet.isEmpty()) {

            String[] b2commodityArray =
                    r2BankCommoditySet.toArray(new String[r2BankCommoditySet.size()]);
            for (int i = 0; i < b2commodityArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(b2commodityArray[i])) {
                        R2BoxContent oldArrayR2BoxContent = new Gson().fromJson(
                                b2commodityArray[i],
                                R2BoxContent.class);

                        if (oldArrayR2BoxContent != null &&
                                oldArrayR2BoxContent.commodity_list_id == commodityListID) {
                            r2BankCommoditySet.remove(b2commodityArray[i]);
                            DebugLog.logDebugIfEnabled(TAG, "deleteR2BoxCommodity: load_data= " + b2commodityArray[i]);
                            SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
                            sdf.edit().putStringSet(D2_BOX_COMMODITY_LIST, r2BankCommoditySet).apply();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "deleteR2BoxCommodity exception, " + e);
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Each of these set loaders returns null when its key was never written or was removed by a
     * clear.
     */
    public Set<String> loadR2BoxContentList() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        return sdf.getStringSet(D2_BOX_TICKET_LIST, null);
    }

    public Set<String> loadR2BoxRR2ContentList() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        return sdf.getStringSet(D2_BOX_RR2_TICKET_LIST, null);
    }

    public Set<String> loadR2BoxX3ContentList() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        return sdf.getStringSet(D2_BOX_X3_TICKET_LIST, null);
    }

    public Set<String> loadR2BoxCommodityList() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        return sdf.getStringSet(D2_BOX_COMMODITY_LIST, null);
    }

    /**
     * Replaces the info center set in PREFS_D2_WALLET; null or empty input stores an empty set.
     */
    public boolean saveInfoCenterList(R2MelreZaStore[] r2MelreZaStore) {
        DebugLog.logDebug(TAG, "saveInfoCenterList()");
        Set<String> r2MelreZaStoreSets = new HashSet<>();

        if (r2MelreZaStore != null && r2MelreZaStore.length != 0) {
            for (int i = 0; i < r2MelreZaStore.length; i++) {
                r2MelreZaStoreSets.add(
                        new Gson().toJson(r2MelreZaStore[i]));
            }
        }

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putStringSet(INFO_CENTER_LIST, r2MelreZaStoreSets).apply();

        return true;
    }

    /**
     * Removes the key, so loadInfoCenterList returns null.
     */
    public void clearInfoCenterList() {
        DebugLog.logDebug(TAG, "clearInfoCenterList()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putStringSet(INFO_CENTER_LIST, null).apply();
    }

    public Set<String> loadInfoCenterList() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        return sdf.getStringSet(INFO_CENTER_LIST, null);
    }

    /**
     * The red-dot flag lives in PREFS_D2_BOX, while the info center list itself is in
     * PREFS_D2_WALLET.
     */
    public void setInfoCenterReddot(boolean isRedDot) {
        DebugLog.logDebug(TAG, "setInfoCenterReddot() " + isRedDot);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putBoolean(INFO_CENTER_REDDOT, isRedDot).apply();
    }

    public boolean isInfoCenterReddot() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        return sdf.getBoolean(INFO_CENTER_REDDOT, false);
    }

    /**
     * True until setPremiumTicketNoticeNeedToShow(false) is saved.
     */
    public boolean isPremiumTicketNoticeNeedToShow() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        return sdf.getBoolean(PREMIUM_TICKET_NOTICE_SHOW, true);
    }

    public void setPremiumTicketNoticeNeedToShow(boolean isNeed) {
        DebugLog.logDebug(TAG, "setPremiumTicketNoticeNeedToShow() " + isNeed);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putBoolean(PREMIUM_TICKET_NOTICE_SHOW, isNeed).apply();
    }

    /**
     * Stores the group-show flag, which isMyTeamGroupShow reads as true until it is set false.
     */
    public void setMyTeamGroupShow(boolean isRedDot) {
        DebugLog.logDebug(TAG, "setMyTeamGroupShow() " + isRedDot);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        sdf.edit().putBoolean(V2_MY_TEAM_GROUP_SHOW, isRedDot).apply();
    }

    public boolean isMyTeamGroupShow() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        return sdf.getBoolean(V2_MY_TEAM_GROUP_SHOW, true);
    }

    public void setV2BatchPush(boolean batchPush) {
        DebugLog.logDebug(TAG, "setV2BatchPush() " + batchPush);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        sdf.edit().putBoolean(V2_BATCH_PUSH, batchPush).apply();
    }

    public boolean isV2BatchPush() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        return sdf.getBoolean(V2_BATCH_PUSH, false);
    }

    public void setX3Support(boolean x3Support) {
        DebugLog.logDebug(TAG, "setX3Support() " + x3Support);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        sdf.edit().putBoolean(X3_SUPPORT, x3Support).apply();
    }

    public boolean isX3Support() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        return sdf.getBoolean(X3_SUPPORT, false);
    }

    /**
     * False until setPremiumAutoRedeem(true) is saved.
     */
    public boolean isPremiumAutoRedeem() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        return sdf.getBoolean(PREMIUM_AUTO_REDEEM, false);
    }

    public void setPremiumAutoRedeem(boolean redeem) {
        DebugLog.logDebug(TAG, "setPremiumAutoRedeem() " + redeem);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putBoolean(PREMIUM_AUTO_REDEEM, redeem).apply();
    }

    /**
     * clearVip resets this flag and the PIN-shown flag to false.
     */
    public void setVipTokenNeedToSave(boolean needToSave) {
        DebugLog.logDebug(TAG, "setVipTokenNeedToSave() " + needToSave);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE);
        sdf.edit().putBoolean(VIP_TOKEN_NEED_TO_SAVE, needToSave).apply();
    }

    public boolean isVipTokenNeedToSave() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE);
        return sdf.getBoolean(VIP_TOKEN_NEED_TO_SAVE, false);
    }

    public void setPinShow(boolean isShow) {
        DebugLog.logDebug(TAG, "setPinShow() " + isShow);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE);
        sdf.edit().putBoolean(VIP_PIN_HAD_SHOW, isShow).apply();
    }

    public boolean isPinHadShow() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_VIP, MODE_PRIVATE);
        return sdf.getBoolean(VIP_PIN_HAD_SHOW, false);
    }


    /**
     * The value is stored with putLong and widened to double on return, so whole numbers come back
     * exact up to 2^53.
     */
    public double getTToken() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        return sdf.getLong(PREMIUM_TTOKEN, 0);
    }

    /**
     * clearTToken stores 0, which is also the read default.
     */
    public void setTToken(long tToken) {
        DebugLog.logDebugIfEnabled(TAG, "setTToken: index = " + tToken);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_BOX, MODE_PRIVATE);
        sdf.edit().putLong(PREMIUM_TTOKEN, tToken).apply();
    }

    public void clearTToken() {
        DebugLog.logDebug(TAG, "clearTToken()");
        setTToken(0L);
    }

    public void setHTTP_HD_MelreZaDeviceToken(String melreZaDeviceToken) {
        DebugLog.logDebugIfEnabled(TAG, "setMelreZaDeviceToken(), melreZaDeviceToken = " + melreZaDeviceToken);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putString(D2_WALLET_DEVICE_TOKEN, melreZaDeviceToken).apply();
    }

    /**
     * Returns "" when unset; clearHTTP_HD_MelreZaDeviceToken writes the same value.
     */
    public String getHTTP_HD_MelreZaDeviceToken() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        return sdf.getString(D2_WALLET_DEVICE_TOKEN, "");
    }

    /**
     * Writes "", the same value getHTTP_HD_MelreZaDeviceToken returns when unset.
     */
    public void clearHTTP_HD_MelreZaDeviceToken() {
        DebugLog.logDebug(TAG, "clearHTTP_HD_MelreZaDeviceToken()");
        setHTTP_HD_MelreZaDeviceToken("");
    }

    /**
     * Gson turns a null argument into the text "null", which is stored instead of removing the
     * key. clearMelreZaInfo is what removes it.
     */
    public void setMelreZaInfo(HDWalletInfo melreZaInfo) {
        DebugLog.logDebugIfEnabled(TAG, "setMelreZaInfo(), info = " + new Gson().toJson(melreZaInfo));
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        prefs.edit().putString(D2_WALLET_HD_WALLET_INFO, new Gson().toJson(melreZaInfo)).apply();
    }

    /**
     * Returns the stored JSON text unparsed, or null when absent.
     */
    public String getMelreZaInfo() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        return sdf.getString(D2_WALLET_HD_WALLET_INFO, null);
    }

    public void clearMelreZaInfo() {
        DebugLog.logDebug(TAG, "clearMelreZaInfo()");
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        sdf.edit().putString(D2_WALLET_HD_WALLET_INFO, null).apply();
    }

    public void setMelreZaOwner(String owner) {
        DebugLog.logDebugIfEnabled(TAG, "setMelreZaOwner(), owner = " + owner);
        // An empty owner is ignored rather than stored, so an earlier owner survives.
        // clearMelreZaOwner removes it.
        if (TextUtils.isEmpty(owner)) {
            DebugLog.logDebugIfEnabled(TAG, "setMelreZaOwner: owner is empty");
            return;
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putString(D2_WALLET_HD_WALLET_OWNER, owner).apply();
    }

    /**
     * Looks up the owner with a fallback. A stored owner wins. Without one, the sign-up contact's
     * email is the default, and the result is null when there is no contact or its email is empty.
     * Example: no owner stored and contact email "a@b" returns "a@b".
     */
    public String getMelreZaOwner() {
        // Goes through getInstance(), which is this same object once it has been constructed.
        ContactShortcut contactShortcut = SharedPrefManager.getInstance().loadSignUpContact();
        if (contactShortcut == null || TextUtils.isEmpty(contactShortcut.getEmail())) {
            SharedPreferences sdf = mContext.getSharedPreferences(
                    PREFS_D2_WALLET,
                    MODE_PRIVATE);
            return sdf.getString(D2_WALLET_HD_WALLET_OWNER, null);
        }

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        return sdf.getString(D2_WALLET_HD_WALLET_OWNER, contactShortcut.getEmail());
    }

    /**
     * Removes the owner, so getMelreZaOwner falls back to the contact email again.
     */
    public void clearMelreZaOwner() {
        DebugLog.logDebug(TAG, "clearMelreZaOwner()");
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        sdf.edit().putString(D2_WALLET_HD_WALLET_OWNER, null).apply();
    }

    public void setCurrency(String currency) {
        DebugLog.logDebugIfEnabled(TAG, "setCurrency() " + currency);
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putString(D2_WALLET_CURRENCY, currency).apply();
    }

    public String getCurrency() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        return sdf.getString(D2_WALLET_CURRENCY, "TWD");
    }

    /**
     * Removing the key makes getCurrency return "TWD" again.
     */
    public void clearCurrency() {
        DebugLog.logDebug(TAG, "clearCurrency()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);

        sdf.edit().putString(D2_WALLET_CURRENCY, null).apply();
    }

    /**
     * Replaces the rate list. The given entries are stored as JSON, then a placeholder holding
     * only coin_name is added for each name in Constants.CURRENCY_NAME_LIST other than the
     * reference currency. The reference is the first entry's coin_name, or getCurrency() when the
     * input is null or empty. Example: with names A, B and C, and an input whose first coin_name
     * is B, the set holds the input entries plus placeholders for A and C.
     */
    public boolean saveMelreZaCurrencyRateList(GetCurrencyRateResp.CurrencyList[] currencyLists) {
        DebugLog.logDebug(TAG, "saveMelreZaCurrencyRateList()");
        clearMelreZaCurrencyRateList();
        Set<String> currencyRateSets = new HashSet<>();
        String currency = getCurrency();

        if (currencyLists != null && currencyLists.length != 0) {
            for (int i = 0; i < currencyLists.length; i++) {
                currencyRateSets.add(
                        new Gson().toJson(currencyLists[i]));
            }
            currency = currencyLists[0].coin_name;
        }

        // add an empty entry for every other known currency
        for (int i = 0; i < Constants.CURRENCY_NAME_LIST.length; i++) {
            String coinName = Constants.CURRENCY_NAME_LIST[i];
            // Comparison ignores case, so "b" and "B" count as the same currency and no
            // placeholder is added for it.
            if (!coinName.equalsIgnoreCase(currency)) {
                GetCurrencyRateResp.CurrencyList emptyList = new GetCurrencyRateResp.CurrencyList();
                emptyList.coin_name = coinName;
                currencyRateSets.add(new Gson().toJson(emptyList));
            }
        }

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_WALLET_CURRENCY_RATE_LIST, currencyRateSets).apply();

        return true;
    }

    /**
     * Scans every stored currency entry and returns the first ExchangeRateList whose
     * crypto_currency_name occurs inside coinName. Matching is by substring, so a coinName of
     * "XYZ-2" matches a rate named "XYZ". Set order is unspecified, so when several entries match,
     * any one may be returned. Returns null when nothing matches or no list is stored.
     */
    public ExchangeRateList loadMelreZaCurrencyRate(String coinName) {
        DebugLog.logDebugIfEnabled(TAG, "loadMelreZaCurrencyRate(), coinName = " + coinName);
        Set<String> currencyRateSets = loadMelreZaCurrencyRateList();
        if (currencyRateSets != null && !currencyRateSets.isEmpty()) {
            String[] currencyRateArray =
                    currencyRateSets.toArray(new String[currencyRateSets.size()]);
            for (int i = 0; i < currencyRateArray.length; i++) {
                GetCurrencyRateResp.CurrencyList currencyList = new Gson().fromJson(
                        currencyRateArray[i],
                        GetCurrencyRateResp.CurrencyList.class);
                if (currencyList != null) {
                    ExchangeRateList[] exchangeRateLists = currencyList.exchange_rate_list;
                    // Entries with a null or empty rate array are skipped.
                    if (exchangeRateLists != null && exchangeRateLists.length > 0) {
                        for (ExchangeRateList exchangeRateList : exchangeRateLists) {
                            if (coinName.contains(exchangeRateList.crypto_currency_name)) {
                                return exchangeRateList;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public Set<String> loadMelreZaCurrencyRateList() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        return sdf.getStringSet(D2_WALLET_CURRENCY_RATE_LIST, null);
    }

    public void clearMelreZaCurrencyRateList() {
        DebugLog.logDebug(TAG, "clearMelreZaCurrencyRateList()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_WALLET_CURRENCY_RATE_LIST, null).apply();
    }

    /**
     * Stores the string as given; getSupportMelreZaInfo returns null when it is unset or cleared.
     */
    public void setSupportMelreZaInfo(String supportMelreZaInfo) {
        DebugLog.logDebugIfEnabled(TAG, "setSupportMelreZaInfo(), info = " + supportMelreZaInfo);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putString(D2_WALLET_SUPPORT_HD_WALLET_INFO, supportMelreZaInfo).apply();

    }

    public String getSupportMelreZaInfo() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        return sdf.getString(D2_WALLET_SUPPORT_HD_WALLET_INFO, null);
    }

    public void clearSupportMelreZaInfo() {
        DebugLog.logDebug(TAG, "clearMelreZaInfo()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putString(D2_WALLET_SUPPORT_HD_WALLET_INFO, null).apply();

    }

    /**
     * Replaces the store set whole; null or empty input stores an empty set.
     */
    public boolean saveMelreZaStoreList(R2MelreZaStore[] r2MelreZaStore) {
        DebugLog.logDebug(TAG, "saveMelreZaStoreList()");
        Set<String> r2MelreZaStoreSets = new HashSet<>();

        if (r2MelreZaStore != null && r2MelreZaStore.length != 0) {
            for (int i = 0; i < r2MelreZaStore.length; i++) {
                r2MelreZaStoreSets.add(
                        new Gson().toJson(r2MelreZaStore[i]));
            }
        }

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_WALLET_STORE_LIST, r2MelreZaStoreSets).apply();

        return true;
    }

    /**
     * Updates or adds a store from a QR code, keyed by uuid (ignoring case). Every stored entry
     * with that uuid gets store_couts, store and uuid from the code, and the edited array replaces
     * the set. With no match, a new store built from the same three fields is added. Returns false
     * only when the code or its uuid is empty.
     */
    public boolean saveMelreZaStoreByQrcode(R2MelreZaQrcode r2MelreZaQrcode) {
        DebugLog.logDebug(TAG, "saveMelreZaStoreByQrcode()");
        if (r2MelreZaQrcode == null || TextUtils.isEmpty(r2MelreZaQrcode.uuid)) {
            DebugLog.logError(TAG, "saveMelreZaStoreByQrcode: r2MelreZaQrcode is wrong");
            return false;
        }

        Set<String> r2MelreZaStoreSets = new HashSet<>();
        Set<String> oldSets = loadMelreZaStoreList();

        if (oldSets != null && !oldSets.isEmpty()) {
            String[] storeArray = oldSets.toArray(new String[oldSets.size()]);

            // Any match sets this to false, and the update path below then returns early.
            boolean addNewStore = true;
            for (int i = 0; i < storeArray.length; i++) {
                R2MelreZaStore oldStore = new Gson().fromJson(
                        storeArray[i],
                        R2MelreZaStore.class);

                if (oldStore != null && oldStore.uuid.equalsIgnoreCase(r2MelreZaQrcode.uuid)) {
                    oldStore.store_couts = r2MelreZaQrcode.store_counts;
                    oldStore.store = r2MelreZaQrcode.r2d2_store;
                    oldStore.uuid = r2MelreZaQrcode.uuid;
                    storeArray[i] = new Gson().toJson(oldStore);
                    addNewStore = false;
                }
            }

            if (!addNewStore) {
                // The edited array holds the re-serialized matches plus every other entry
                // unchanged.
                r2MelreZaStoreSets.addAll(new HashSet<>(Arrays.asList(storeArray)));

                SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
                sdf.edit().putStringSet(D2_WALLET_STORE_LIST, r2MelreZaStoreSets).apply();
                return true;
            }
        }

        R2MelreZaStore newStore = new R2MelreZaStore();
        newStore.store_couts = r2MelreZaQrcode.store_counts;
        newStore.store = r2MelreZaQrcode.r2d2_store;
        newStore.uuid = r2MelreZaQrcode.uuid;

        // Also reached when the stored set is empty; a missing set is started fresh.
        if (oldSets == null) {
            oldSets = new HashSet<>();
        }
        oldSets.add(new Gson().toJson(newStore));
        r2MelreZaStoreSets = oldSets;

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_WALLET_STORE_LIST, r2MelreZaStoreSets).apply();
        return true;
    }

    public void clearMelreZaStoreList() {
        DebugLog.logDebug(TAG, "clearMelreZaStoreList()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_WALLET_STORE_LIST, null).apply();
    }

    /**
     * Matches stored entries by uuid, ignoring case. Returns false only for a null argument or an
     * empty uuid, and true otherwise, whether or not anything was removed.
     */
    public boolean deleteMelreZaStore(R2MelreZaStore r2MelreZaStoreSet) {
        DebugLog.logDebug(TAG, "deleteMelreZaStore()");
        if (r2MelreZaStoreSet == null || TextUtils.isEmpty(r2MelreZaStoreSet.uuid)) {
            DebugLog.logError(TAG, "deleteMelreZaStore: r2MelreZaQrcode is wrong");
            return false;
        } else {

            Set<String> melreZaStoreLists = loadMelreZaStoreList();
            if (melreZaStoreLists != null && !melreZaStoreLists.isEmpty()) {

                String[] melreZaStoreListArray =
                        melreZaStoreLists.toArray(new String[melreZaStoreLists.size()]);
                for (int i = 0; i < melreZaStoreListArray.length; i++) {
                    R2MelreZaStore melreZaStoreArray = new Gson().fromJson(
                            melreZaStoreListArray[i],
                            R2MelreZaStore.class);

                    if (melreZaStoreArray != null && melreZaStoreArray.uuid.equalsIgnoreCase(r2MelreZaStoreSet.uuid)) {
                        melreZaStoreListArray[i] = new Gson().toJson(r2MelreZaStoreSet);
                        melreZaStoreLists.remove(melreZaStoreListArray[i]);
                    }
                }
            }

            // An emptied set removes the key instead of storing an empty set, so
            // loadMelreZaStoreList then returns null.
            if (melreZaStoreLists != null && !melreZaStoreLists.isEmpty()) {
                SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
                sdf.edit().putStringSet(D2_WALLET_STORE_LIST, melreZaStoreLists).apply();
            } else {
                SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
                sdf.edit().putStringSet(D2_WALLET_STORE_LIST, null).apply();
            }

            return true;
        }
    }

    public Set<String> loadMelreZaStoreList() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        return sdf.getStringSet(D2_WALLET_STORE_LIST, null);
    }

    public boolean setLastSelectedDeviceName(String lastSelectedDeviceName) {
        DebugLog.logDebug(TAG, "setLastSelectedDeviceName()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_BLE, MODE_PRIVATE);
        sdf.edit().putString(KEY_LAST_SELECTED_R2_CARD_DEVICE_NAME, lastSelectedDeviceName).apply();
        return true;
    }

    public String getLastSelectedDeviceName() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_BLE, MODE_PRIVATE);
        return sdf.getString(KEY_LAST_SELECTED_R2_CARD_DEVICE_NAME, "");
    }

    /**
     * Writes "", the same value getLastSelectedDeviceName returns when unset.
     */
    public void clearLastSelectedDeviceName() {
        DebugLog.logWarn(TAG, "clearLastSelectedDeviceName()");
        setLastSelectedDeviceName("");
    }

    /**
     * A null argument puts null, which removes the key.
     */
    public boolean saveRubyCloudInfo(RubyCloudInfo rubyCloudInfo) {
        DebugLog.logDebug(TAG, "saveRubyCloudInfo()");
        mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE).edit()
                .putString(KEY_RUBY_CLOUD_INFO, (rubyCloudInfo == null) ? null : new Gson().toJson(rubyCloudInfo))
                .apply();
        return true;
    }

    public void clearRubyCloudInfo() {
        DebugLog.logDebug(TAG, "clearRubyCloudInfo()");
        saveRubyCloudInfo(null);
    }

    /**
     * Parsing goes through GsonDeserializer.fromJson2, given the stored text or null when it is
     * absent.
     */
    public RubyCloudInfo loadRubyCloudInfo() {
        DebugLog.logDebug(TAG, "loadRubyCloudInfo()");

        String rubyCloudInfoStr = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE)
                .getString(KEY_RUBY_CLOUD_INFO, null);
        RubyCloudInfo rubyCloudInfo = GsonDeserializer.fromJson2(rubyCloudInfoStr, RubyCloudInfo.class);

        return rubyCloudInfo;
    }

    public boolean isNoMelreZaShow() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        return sdf.getBoolean(D2_WALLET_NO_WALLET_SHOW, false);
    }

    public void setNoMelreZaShow(boolean noWalletShow) {
        DebugLog.logDebug(TAG, "setNoMelreZaShow(), flag = " + noWalletShow);
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        sdf.edit().putBoolean(D2_WALLET_NO_WALLET_SHOW, noWalletShow).apply();
    }

    /**
     * Read default is true, unlike the default of the V2 mode flag.
     */
    public boolean isR2WalletNotD2() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        return sdf.getBoolean(D2_WALLET_TT_MODE, true);
    }

    public boolean isV2WalletSelected(){
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        // Read default is true.
        return sdf.getBoolean(D2_WALLET_V2_SELECT, true);
    }

    public boolean isV2WalletNotD2() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        return sdf.getBoolean(D2_WALLET_V2_MODE, false);
    }

    public void setR2WalletNotD2(boolean walletTT) {
        DebugLog.logDebug(TAG, "setMelreZaTT(), flag = " + walletTT);
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        sdf.edit().putBoolean(D2_WALLET_TT_MODE, walletTT).apply();
    }

    public void setV2WalletSelected(boolean select) {
        DebugLog.logDebug(TAG, "setV2WalletSelected(), flag = " + select);
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        sdf.edit().putBoolean(D2_WALLET_V2_SELECT, select).apply();
    }

    public void setV2WalletNotD2(boolean walletTT) {
        DebugLog.logDebug(TAG, "setV2WalletNotD2(), flag = " + walletTT);
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        sdf.edit().putBoolean(D2_WALLET_V2_MODE, walletTT).apply();
    }

    public void setR2FileDomainDecryptOut(boolean r2ToMobileDecryptOut) {
        DebugLog.logDebug(TAG, "setR2FileDomainDecryptOut() " + r2ToMobileDecryptOut);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_SECURE_FILE, MODE_PRIVATE);
        sdf.edit().putBoolean(R2_FILE_BLOCK_DOMAIN_DECRYPT_OUT, r2ToMobileDecryptOut).apply();
    }

    public boolean isR2FileDomainDecryptOut() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_SECURE_FILE, MODE_PRIVATE);
        return sdf.getBoolean(R2_FILE_BLOCK_DOMAIN_DECRYPT_OUT, false);
    }

    public boolean isMelreZaHasCreatePerm() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        return sdf.getBoolean(D2_WALLET_HAS_CREATE_PERM, false);
    }

    public void setMelreZaCreatePerm(boolean createPerm) {
        DebugLog.logDebug(TAG, "setMelreZaCreatePerm(), flag = " + createPerm);
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        sdf.edit().putBoolean(D2_WALLET_HAS_CREATE_PERM, createPerm).apply();
    }

    public boolean isPremiumRole() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        return sdf.getBoolean(D2_WALLET_PREMIUM_ROLE, false);
    }

    public void setPremiumRole(boolean premiumRole) {
        DebugLog.logDebug(TAG, "setPremiumRole(), flag = " + premiumRole);
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        sdf.edit().putBoolean(D2_WALLET_PREMIUM_ROLE, premiumRole).apply();
    }

    public boolean isRR2Role() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        return sdf.getBoolean(D2_WALLET_RR2_ROLE, false);
    }

    public void setRR2Role(boolean rr2Role) {
        DebugLog.logDebug(TAG, "setRR2Role(), flag = " + rr2Role);
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        sdf.edit().putBoolean(D2_WALLET_RR2_ROLE, rr2Role).apply();
    }

    /**
     * Stored in PREFS_D2_WALLET under the public RR2_DIRECT_CONTACT name; false until set.
     */
    public boolean isRR2DirectContact() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        return sdf.getBoolean(RR2_DIRECT_CONTACT, false);
    }

    public void setRR2DirectContact(boolean directContact) {
        DebugLog.logDebug(TAG, "setRR2DirectContact(), flag = " + directContact);
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        sdf.edit().putBoolean(RR2_DIRECT_CONTACT, directContact).apply();
    }

    /**
     * Stored in PREFS_D2_WALLET under PPG_SELF_REDEEM; false until set.
     */
    public boolean isPpgSelfRedeem() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        return sdf.getBoolean(PPG_SELF_REDEEM, false);
    }

    public void setPpgSelfRedeem(boolean ppgSelfRedeem) {
        DebugLog.logDebug(TAG, "setPpgSelfRedeem(), flag = " + ppgSelfRedeem);
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        sdf.edit().putBoolean(PPG_SELF_REDEEM, ppgSelfRedeem).apply();
    }

    public boolean isMelreZaCoinShow() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        return sdf.getBoolean(D2_WALLET_COIN_SHOW_HIDE, false);
    }

    public void setMelreZaCoinShow(boolean coinShow) {
        DebugLog.logDebug(TAG, "setMelreZaCoinShow(), flag = " + coinShow);
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_D2_WALLET,
                MODE_PRIVATE);
        sdf.edit().putBoolean(D2_WALLET_COIN_SHOW_HIDE, coinShow).apply();
    }

    /**
     * Reads D2_WALLET_SHARE_MULTI_SIGN, the key that setMelreZaShareDAO writes.
     */
    public boolean isDD2WalletShareDAO() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        return sdf.getBoolean(D2_WALLET_SHARE_MULTI_SIGN, false);
    }

    public void setMelreZaShareDAO(boolean shareDAO) {
        DebugLog.logDebug(TAG, "setMelreZaShareDAO(), flag = " + shareDAO);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_D2_WALLET, MODE_PRIVATE);
        sdf.edit().putBoolean(D2_WALLET_SHARE_MULTI_SIGN, shareDAO).apply();
    }

    /**
     * A null value removes the key, and loadRubyCloudRegisterMailVid then returns null.
     */
    public boolean saveRubyCloudRegisterMailVid(String mailVid) {
        DebugLog.logDebugFormat(TAG, "saveRubyCloudRegisterMailVid(): verificationId = %s", mailVid);
        mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE).edit()
                .putString(KEY_RUBY_CLOUD_REGISTER_MAIL_VID, mailVid)
                .apply();
        return true;
    }

    public void clearRubyCloudRegisterMailVid() {
        DebugLog.logDebug(TAG, "clearRubyCloudRegisterMailVid()");
        saveRubyCloudRegisterMailVid(null);
    }

    public void clearDomainEntrance() {
        DebugLog.logDebug(TAG, "clearDomainEntrance()");
        saveRubyCloudRegisterMailVid(null);
    }

    public String loadRubyCloudRegisterMailVid() {
        return mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE)
                .getString(KEY_RUBY_CLOUD_REGISTER_MAIL_VID, null);
    }

    /**
     * Stored as Gson JSON under the PREFS_DOMAIN_ENTRANCE key inside PREFS_RUBY_CLOUD; null
     * removes it.
     */
    public boolean saveDomainEntrance(DomainEntrance domainEntrance) {
        DebugLog.logDebug(TAG, "saveDomainEntrance()");
        DebugLog.logDebugIfEnabled(TAG, "saveDomainEntrance: GSON() = " + new Gson().toJson(domainEntrance));
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        sdf.edit().putString(PREFS_DOMAIN_ENTRANCE,
                (domainEntrance == null) ? null : new Gson().toJson(domainEntrance)).apply();
        return true;
    }

    /**
     * Parsing goes through GsonDeserializer.fromJson2.
     */
    public DomainEntrance loadDomainEntrance() {
        DebugLog.logDebug(TAG, "loadDomainEntrance()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        String domainEntranceStr = sdf.getString(PREFS_DOMAIN_ENTRANCE, null);
        return (DomainEntrance) GsonDeserializer.fromJson2(domainEntranceStr, DomainEntrance.class);
    }

    /**
     * The int argument is widened and stored with putLong, which keeps it readable by
     * loadServerTime's getLong.
     */
    public void saveServerTime(int time) {
        DebugLog.logDebug(TAG, "saveServerTime()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        sdf.edit().putLong(KEY_SERVER_TIME, time).apply();
    }

    public void clearServerTime() {
        DebugLog.logDebug(TAG, "clearServerTime()");
        saveServerTime(0);
    }

    public long loadServerTime() {

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        return sdf.getLong(KEY_SERVER_TIME, 0);
    }

    /**
     * Stored with putInt; loadP2PTTL reads it back with getInt, and it is 0 when unset or cleared.
     */
    public void saveP2PTTL(int time) {
        DebugLog.logDebug(TAG, "saveP2PTTL()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        sdf.edit().putInt(P2P_TTL_TIME, time).apply();
    }

    public void clearP2PTTL() {
        DebugLog.logDebug(TAG, "clearP2PTTL()");
        saveP2PTTL(0);
    }

    public int loadP2PTTL() {

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        return sdf.getInt(P2P_TTL_TIME, 0);
    }

    /**
     * Stores the contact as Gson JSON; null removes the key. getMelreZaOwner reads it back through
     * loadSignUpContact.
     */
    public boolean saveSignUpContact(ContactShortcut shortcut) {
        DebugLog.logDebug(TAG, "saveSignUpContact()");
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        sdf.edit().putString(KEY_SIGN_UP_CONTACT, (shortcut == null) ? null : new Gson().toJson(shortcut)).apply();

        return true;
    }

    /**
     * Parsing goes through GsonDeserializer.fromJson2, given the stored text or null.
     */
    public ContactShortcut loadSignUpContact() {

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        String shortcutStr = sdf.getString(KEY_SIGN_UP_CONTACT, null);
        ContactShortcut shortcut = GsonDeserializer.fromJson2(shortcutStr, ContactShortcut.class);

        return shortcut;
    }

    public void clearSignUpContact() {
        DebugLog.logDebug(TAG, "clearSignUpContact()");
        saveSignUpContact(null);
    }

    public boolean saveSignUpContactUserToken(String userToken) {
        DebugLog.logDebug(TAG, "saveSignUpContactUserToken()");
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        sdf.edit().putString(KEY_SIGN_UP_CONTACT_USER_TOKEN, userToken).apply();

        return true;
    }

    public String loadSignUpContactUserToken() {
        DebugLog.logDebugIfEnabled(TAG, "loadSignUpContactUserToken()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        String userToken = sdf.getString(KEY_SIGN_UP_CONTACT_USER_TOKEN, null);

        return userToken;
    }

    public void clearSignUpContactUserToken() {
        DebugLog.logDebug(TAG, "clearSignUpContactUserToken()");
        saveSignUpContactUserToken(null);
    }

    /**
     * Sets the two expiry display flags before storing the new expiry, comparing it against the
     * expiry already stored. The flags are left alone while VipManager's oobe_vip_invite_code is
     * true. If the stored expire time is 0, both flags reset to 0 and then become 1 if the new
     * info is expired. If the stored expiry is already expired, both become 1 only if both still
     * read -1. Otherwise an expired new info sets both to 1.
     */
    public boolean saveAccountExpiredDate(ExpiredTimeInfo info) {
        DebugLog.logDebug(TAG, "saveAccountExpiredDate()");

        // Not null for missing data: loadAccountExpiredDate substitutes new ExpiredTimeInfo(0L)
        // when nothing is stored.
        ExpiredTimeInfo originInfo = loadAccountExpiredDate();

        if (!VipManager.getInstance().oobe_vip_invite_code && originInfo != null) {
            if (originInfo.getExpireTime() == 0) {
                DebugLog.logDebugIfEnabled(TAG, "saveAccountExpiredDate: originInfo getExpireTime = 0");
                setExpiredHightlightShow(0);
                setExpiredHintDialogShow(0);
                if (info != null && info.isExpired(true)) {
                    DebugLog.logDebugIfEnabled(TAG, "saveAccountExpiredDate: " +
                            "expiredInfo isExpired && originInfo getExpireTime = 0");

                    setExpiredHightlightShow(1);
                    setExpiredHintDialogShow(1);
                }
            } else if (originInfo.isExpired(true)) {
                // -1 is the read default, so this branch acts only when neither flag has been
                // written yet.
                if (isExpiredHighlightShow() == -1 && isExpiredHintDialogShow() == -1) {
                    DebugLog.logDebugIfEnabled(TAG, "saveAccountExpiredDate: " +
                            "originInfo isExpired & upgrade version");

                    setExpiredHightlightShow(1);
                    setExpiredHintDialogShow(1);
                }
            } else if (info != null && info.isExpired(true)) {
                // Example: a stored, non-zero expiry that has not yet expired, followed by an
                // expired new info, sets both flags to 1.
                DebugLog.logDebugIfEnabled(TAG, "saveAccountExpiredDate: " +
                        "expiredInfo isExpired && !originInfo isExpired");

                setExpiredHightlightShow(1);
                setExpiredHintDialogShow(1);
            }
        }

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);
        // A null info removes the key, after the flag logic has run.
        sdf.edit().putString(KEY_ACCOUNT_EXPIRED_TIME, (info == null) ? null : new Gson().toJson(info)).apply();
        return true;
    }

    /**
     * Returns new ExpiredTimeInfo(0L) when nothing is stored, before fake mode is checked. Fake
     * mode therefore swaps in getFakeExpired() only when a real expiry exists. Example: an empty
     * store with fake mode on returns the 0L info.
     */
    public ExpiredTimeInfo loadAccountExpiredDate() {

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);
        String expiredTimeStr = sdf.getString(KEY_ACCOUNT_EXPIRED_TIME, null);
        ExpiredTimeInfo expiredTimeInfo = (ExpiredTimeInfo) GsonDeserializer.fromJson2(expiredTimeStr, ExpiredTimeInfo.class);
        boolean fakeMode = loadIsFakeMode();

        if (expiredTimeInfo == null) {
            return new ExpiredTimeInfo(0L);
        }

        if (fakeMode) {
            expiredTimeInfo = ExpiredTimeInfo.getFakeExpired();
        }
        return expiredTimeInfo;
    }

    public void clearAccountExpiredDate() {
        DebugLog.logDebug(TAG, "clearAccountExpiredDate()");
        saveAccountExpiredDate(null);
    }

    public void setExpiredHightlightShow(int expiredShow) {
        DebugLog.logDebug(TAG, "setExpiredHightlightShow() " + expiredShow);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);
        sdf.edit().putInt(KEY_ACCOUNT_EXPIRED_HIGHT_LIGHT_SHOW, expiredShow).apply();
    }

    /**
     * -1 when never written; saveAccountExpiredDate checks for this value.
     */
    public int isExpiredHighlightShow() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);

        return sdf.getInt(KEY_ACCOUNT_EXPIRED_HIGHT_LIGHT_SHOW, -1);
    }

    public void setExpiredHintDialogShow(int expiredShow) {
        DebugLog.logDebug(TAG, "setExpiredHintDialogShow() " + expiredShow);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);
        sdf.edit().putInt(KEY_ACCOUNT_EXPIRED_HINT_DIALOG_SHOW, expiredShow).apply();
    }

    public int isExpiredHintDialogShow() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);

        return sdf.getInt(KEY_ACCOUNT_EXPIRED_HINT_DIALOG_SHOW, -1);
    }

    public boolean savePinCode(String pinCode) {
        DebugLog.logDebug(TAG, "savePinCode()");
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        sdf.edit().putString(KEY_PIN_CODE, pinCode).apply();

        return true;
    }

    /**
     * Returns "" when no PIN is stored, the same value clearPinCode writes.
     */
    public String loadPinCode() {
        DebugLog.logDebug(TAG, "loadPinCode()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        return sdf.getString(KEY_PIN_CODE, "");
    }

    public void clearPinCode() {
        DebugLog.logDebug(TAG, "clearPinCode()");
        savePinCode("");
    }

    /**
     * Adds one email to the import edit set unless it is already there (ignoring case); in that
     * case it returns false and writes nothing. The new set is the email plus every stored entry.
     * Example: with stored {"A@x"}, adding "a@X" returns false, and adding "b@x" stores {"b@x",
     * "A@x"}.
     */
    public boolean saveEditImportList(String removeEmail) {

        Set<String> stringSet = new HashSet<>();
        stringSet.add(removeEmail);

        Set<String> importListSets = loadEditImportList();

        if (importListSets != null && !importListSets.isEmpty()) {
            String[] importListArray =
                    importListSets.toArray(new String[importListSets.size()]);

            for (int i = 0; i < importListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(importListArray[i]) &&
                            importListArray[i].equalsIgnoreCase(removeEmail)) {
                        DebugLog.logWarn(TAG, "saveEditImportList: already black list");
                        return false;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "saveEditImportList exception, " + e);
                    return false;
                }
            }

            stringSet.addAll(new HashSet<>(Arrays.asList(importListArray)));
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);

        sdf.edit().putStringSet(KEY_EDIT_IMPORT_LIST, stringSet).apply();


        return true;
    }

    /**
     * Case-insensitive membership test; false when nothing is stored.
     */
    public boolean isEditImportList(String importEmail) {
        DebugLog.logDebug(TAG, "isEditImportList()");

        Set<String> importListSets = loadEditImportList();
        if (importListSets != null && !importListSets.isEmpty()) {

            String[] importListArray =
                    importListSets.toArray(new String[importListSets.size()]);
            for (int i = 0; i < importListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(importListArray[i]) &&
                            importListArray[i].equalsIgnoreCase(importEmail)) {
                        DebugLog.logWarn(TAG, "isEditImportList: already black list");
                        return true;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "isEditImportList exception, " + e);
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Writes the set back and returns true whether or not an entry matched. When nothing is
     * stored, it puts null, leaving the key absent.
     */
    public boolean deleteEditImportList(String importEmail) {
        DebugLog.logDebug(TAG, "deleteEditImportList()");
        Set<String> importListSets = loadEditImportList();
        if (importListSets != null && !importListSets.isEmpty()) {

            String[] importListArray =
                    importListSets.toArray(new String[importListSets.size()]);
            for (int i = 0; i < importListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(importListArray[i]) &&
                            importListArray[i].equalsIgnoreCase(importEmail)) {
                        DebugLog.logDebugIfEnabled(TAG, "deleteEditImportList: delete email = " + importEmail);
                        importListSets.remove(importEmail);
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "deleteEditImportList exception, " + e);
                    return false;
                }
            }
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);

        sdf.edit().putStringSet(KEY_EDIT_IMPORT_LIST, importListSets).apply();
        return true;
    }

    public Set<String> loadEditImportList() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);
        return sdf.getStringSet(KEY_EDIT_IMPORT_LIST, null);
    }

    /**
     * Putting null removes the key, so loadEditImportList returns null.
     */
    public void clearEditImportList() {
        DebugLog.logDebug(TAG, "clearEditImportList()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_CONTACTS, MODE_PRIVATE);
        sdf.edit().putStringSet(KEY_EDIT_IMPORT_LIST, null).apply();
    }

    public boolean saveRetryTimes(int retryTimes) {
        DebugLog.logDebug(TAG, "saveRetryTimes()");
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        sdf.edit().putInt(KEY_RETRY_TIMES, retryTimes).apply();

        return true;
    }

    /**
     * Returns 0 when unset or cleared.
     */
    public int loadRetryTimes() {
        DebugLog.logDebug(TAG, "loadRetryTimes()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        return sdf.getInt(KEY_RETRY_TIMES, 0);
    }

    public void clearRetryTimes() {
        DebugLog.logDebug(TAG, "clearRetryTimes()");
        saveRetryTimes(0);
    }

    /**
     * Stores the millisecond value as passed; 0 when unset or cleared.
     */
    public boolean saveFabricPinTime(long sentTime) {
        DebugLog.logDebug(TAG, "saveFabricPinTime()");
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        sdf.edit().putLong(KEY_SENT_FABRIC_PIN_EVENT_TIME, sentTime).apply();

        return true;
    }

    public long loadFabricPinTime() {
        DebugLog.logDebug(TAG, "loadFabricPinTime()");
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        return sdf.getLong(KEY_SENT_FABRIC_PIN_EVENT_TIME, 0);
    }

    public void clearFabricPinTime() {
        DebugLog.logDebug(TAG, "clearFabricPinTime()");
        saveFabricPinTime(0);
    }

    public boolean saveRubyCloudDomainId(String domainId) {
        DebugLog.logDebugFormatIfEnabled(TAG, "saveRubyCloudDomainId(): domainId = %s", domainId);
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_RUBY_CLOUD_DOMAIN_ID, domainId).apply();
        return true;
    }

    public String loadRubyCloudDomainId() {
        DebugLog.logDebug(TAG, "loadRubyCloudDomainId()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        return sdf.getString(KEY_RUBY_CLOUD_DOMAIN_ID, "0");
    }

    /**
     * Writes "0", the same string loadRubyCloudDomainId returns when unset.
     */
    public void clearRubyCloudDomainId() {
        DebugLog.logDebug(TAG, "clearRubyCloudDomainId()");
        saveRubyCloudDomainId("0");
    }

    public boolean saveRubyAccessToken(AccessToken accessToken) {
        DebugLog.logDebug(TAG, "saveRubyAccessToken()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_RUBY_CLOUD_ACCESS_TOKEN,
                (accessToken == null) ? null : new Gson().toJson(accessToken)).apply();
        return true;
    }

    /**
     * Null only when the key is absent; otherwise the stored JSON goes to AccessToken's
     * constructor for parsing.
     */
    public AccessToken loadRubyAccessToken() {
        DebugLog.logDebug(TAG, "loadRubyAccessToken()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        String accessTokenStr = sdf.getString(KEY_RUBY_CLOUD_ACCESS_TOKEN, null);
        if (accessTokenStr == null) {
            return null;
        }
        return new AccessToken(accessTokenStr);
    }

    /**
     * Calls the save method with null, which removes the key.
     */
    public void clearRubyAccessToken() {
        DebugLog.logDebug(TAG, "clearRubyAccessToken()");
        saveRubyAccessToken(null);
    }

    public boolean saveFakePinCode(String pinCode) {
        DebugLog.logDebug(TAG, "saveFakePinCode()");
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        sdf.edit().putString(KEY_FAKE_PIN_CODE, pinCode).apply();

        return true;
    }

    public String loadFakePinCode() {
        DebugLog.logDebug(TAG, "loadFakePinCode()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        return sdf.getString(KEY_FAKE_PIN_CODE, "");
    }

    public void clearFakePinCode() {
        DebugLog.logDebug(TAG, "clearFakePinCode()");
        saveFakePinCode("");
    }

    /**
     * loadAccountExpiredDate reads this flag on every call.
     */
    public boolean saveIsFakeMode(boolean enable) {
        DebugLog.logDebug(TAG, "saveIsFakeMode()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        sdf.edit().putBoolean(KEY_FAKEMODE_ENABLE, enable).apply();

        return true;
    }

    /**
     * False when unset or cleared.
     */
    public boolean loadIsFakeMode() {
        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        return sdf.getBoolean(KEY_FAKEMODE_ENABLE, false);
    }

    public void clearIsFakeMode() {
        DebugLog.logDebug(TAG, "clearIsFakeMode()");
        saveIsFakeMode(false);
    }

    /**
     * Int mode kept in PREFS_RUBY_CLOUD; 0 when unset or cleared.
     */
    public boolean saveJailBreakMode(int mode) {
        DebugLog.logDebug(TAG, "saveJailBreakMode()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        sdf.edit().putInt(PREFS_DOMAIN_ENTRANCE_JAIL_BREAK_MODE, mode).apply();

        return true;
    }

    public int loadJailBreakMode() {
        DebugLog.logDebug(TAG, "loadJailBreakMode()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        int jailBreakMode = sdf.getInt(PREFS_DOMAIN_ENTRANCE_JAIL_BREAK_MODE, 0);

        return jailBreakMode;
    }

    public void clearJailBreakMode() {
        DebugLog.logDebug(TAG, "clearJailBreakMode()");
        saveJailBreakMode(0);
    }

    /**
     * Long timestamp kept in PREFS_RUBY_CLOUD; 0 when unset or cleared.
     */
    public boolean saveJailBreakTimeStamp(long timeStamp) {
        DebugLog.logDebug(TAG, "saveJailBreakTimeStamp()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        sdf.edit().putLong(PREFS_DOMAIN_ENTRANCE_JAIL_BREAK_TIMESTAMP, timeStamp).apply();

        return true;
    }

    public long loadJailBreakTimeStamp() {
        DebugLog.logDebug(TAG, "loadJailBreakTimeStamp()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        long jailBreakTime = sdf.getLong(PREFS_DOMAIN_ENTRANCE_JAIL_BREAK_TIMESTAMP, 0);

        return jailBreakTime;
    }

    public void clearJailBreakTimeStamp() {
        DebugLog.logDebug(TAG, "clearJailBreakTimeStamp()");
        saveJailBreakTimeStamp(0);
    }

    public boolean saveR2PortalPassword(String password) {
        DebugLog.logDebug(TAG, "saveR2PortalPassword()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        sdf.edit().putString(KEY_R2_PORTAL_PIN_CODE, password).apply();

        return true;
    }

    /**
     * Returns "" when unset, the same value clearR2PortalPassword writes.
     */
    public String loadR2PortalPassword() {
        DebugLog.logDebugIfEnabled(TAG, "loadR2PortalPassword()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);
        return sdf.getString(KEY_R2_PORTAL_PIN_CODE, "");
    }

    public void clearR2PortalPassword() {
        DebugLog.logDebug(TAG, "clearR2PortalPassword()");
        saveR2PortalPassword("");
    }

    /**
     * A null value removes the room id, and loadR2DropRoomID then returns null.
     */
    public boolean saveR2DropRoomID(String r2DropRoomID) {
        DebugLog.logDebug(TAG, "clearR2DropRoomID()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_R2_DROP_SERVICE,
                MODE_PRIVATE);
        sdf.edit().putString(R2_DROP_ROOM_ID, r2DropRoomID).apply();

        return true;
    }

    public String loadR2DropRoomID() {
        DebugLog.logDebug(TAG, "loadR2DropRoomID()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_R2_DROP_SERVICE,
                MODE_PRIVATE);

        return sdf.getString(R2_DROP_ROOM_ID, null);
    }

    public void clearR2DropRoomID() {
        DebugLog.logDebug(TAG, "clearR2DropRoomID()");
        saveR2DropRoomID(null);
    }

    /**
     * Takes milliseconds but stores whole seconds. Integer division drops the remainder, so 5999
     * becomes 5. loadCreditHistoryQueryStartTime returns seconds, so callers that need
     * milliseconds must multiply by 1000.
     */
    public void saveCreditHistoryQueryStartTime(long startTime) {

        DebugLog.logDebug(TAG, "saveCreditHistoryQueryStartTime(), syncRubyCloudAllMelreZaHistory: startTime = " + startTime/1000);

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        sdf.edit().putLong(KEY_CREDIT_HISTORY_QUERY_TIME, startTime/1000).apply();
    }

    public long loadCreditHistoryQueryStartTime() {
        DebugLog.logDebug(TAG, "loadCreditHistoryQueryStartTime()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        return sdf.getLong(KEY_CREDIT_HISTORY_QUERY_TIME, 0);
    }

    public void clearCreditHistoryQueryStartTime() {
        DebugLog.logDebug(TAG, "clearCreditHistoryQueryStartTime()");
        saveCreditHistoryQueryStartTime(0);
    }

    /**
     * Same rule as the credit history time: milliseconds passed in, seconds stored.
     */
    public void saveInfoCenterQueryStartTime(long startTime) {

        DebugLog.logDebug(TAG, "saveInfoCenterQueryStartTime(), startTime = " + startTime/1000);

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        sdf.edit().putLong(KEY_INFO_CENTER_QUERY_TIME, startTime/1000).apply();
    }

    public long loadInfoCenterQueryStartTime() {
        DebugLog.logDebug(TAG, "loadInfoCenterQueryStartTime()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        return sdf.getLong(KEY_INFO_CENTER_QUERY_TIME, 0);
    }

    public void clearInfoCenterQueryStartTime() {
        DebugLog.logDebug(TAG, "clearInfoCenterQueryStartTime()");
        saveInfoCenterQueryStartTime(0);
    }

    /**
     * Stores startTime / 1000 as whole seconds; clearing passes 0.
     */
    public void saveR2BoxTransactionQueryStartTime(long startTime) {

        DebugLog.logDebug(TAG, "saveR2BoxTransactionQueryStartTime(), startTime = " + startTime/1000);

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        sdf.edit().putLong(KEY_R2_BOX_TRANSACTION_QUERY_TIME, startTime/1000).apply();
    }

    public long loadR2BoxTransactionQueryStartTime() {
        DebugLog.logDebug(TAG, "loadR2BoxTransactionQueryStartTime()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        return sdf.getLong(KEY_R2_BOX_TRANSACTION_QUERY_TIME, 0);
    }

    public void clearR2BoxTransactionQueryStartTime() {
        DebugLog.logDebug(TAG, "clearR2BoxTransactionQueryStartTime()");
        saveR2BoxTransactionQueryStartTime(0);
    }

    /**
     * Stores startTime / 1000 as whole seconds; the matching load returns seconds.
     */
    public void saveR2BoxTicketQueryStartTime(long startTime) {

        DebugLog.logDebug(TAG, "saveR2BoxTicketQueryStartTime() = " + startTime/1000);

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        sdf.edit().putLong(KEY_R2_BOX_TICKET_QUERY_TIME, startTime/1000).apply();
    }

    public long loadR2BoxTicketQueryStartTime() {
        DebugLog.logDebug(TAG, "loadR2BoxTicketQueryStartTime()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        return sdf.getLong(KEY_R2_BOX_TICKET_QUERY_TIME, 0);
    }

    public void clearR2BoxTicketQueryStartTime() {
        DebugLog.logDebug(TAG, "clearR2BoxTicketQueryStartTime()");
        saveR2BoxTicketQueryStartTime(0);
    }

    /**
     * Stores startTime / 1000 as whole seconds, like the other box query times.
     */
    public void saveR2BoxCommodityQueryStartTime(long startTime) {

        DebugLog.logDebug(TAG, "saveR2BoxCommodityQueryStartTime() = " + startTime/1000);

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        sdf.edit().putLong(KEY_R2_BOX_COMMODITY_QUERY_TIME, startTime/1000).apply();
    }

    public long loadR2BoxCommodityQueryStartTime() {
        DebugLog.logDebug(TAG, "loadR2BoxCommodityQueryStartTime()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        return sdf.getLong(KEY_R2_BOX_COMMODITY_QUERY_TIME, 0);
    }

    public void clearR2BoxCommodityQueryStartTime() {
        DebugLog.logDebug(TAG, "clearR2BoxCommodityQueryStartTime()");
        saveR2BoxCommodityQueryStartTime(0);
    }

    /**
     * Stored in seconds, like the query times.
     */
    public void saveReOobeStartTime(long startTime) {

        DebugLog.logDebug(TAG, "saveReOobeStartTime(): startTime = " + startTime/1000);

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        sdf.edit().putLong(KEY_RE_OOBE_TIME, startTime/1000).apply();
    }

    /**
     * Returns the re-OOBE time in seconds, seeding it from the credit history time when it is 0.
     * Example: with re-OOBE 0 and credit history 5, it saves 5 × 1000 ms, which stores 5, and
     * returns 5. If both are 0, the result stays 0 and the seeding repeats on the next call.
     */
    public long loadReOobeStartTime() {
        DebugLog.logDebug(TAG, "loadReOobeStartTime()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        long reOobeTime = sdf.getLong(KEY_RE_OOBE_TIME, 0);
        if (reOobeTime == 0) {
            // fall back to the credit history query time, which is stored in seconds
            saveReOobeStartTime(loadCreditHistoryQueryStartTime() * 1000);
            // Reading again right after apply() sees the new value, because apply() updates the
            // in-memory map before it returns.
            return sdf.getLong(KEY_RE_OOBE_TIME, 0);
        }
        return reOobeTime;
    }

    public void clearReOobeStartTime() {
        DebugLog.logDebug(TAG, "clearReOobeStartTime()");
        saveReOobeStartTime(0);
    }

    /**
     * Reads the string that saveRR2FanQrBitmap writes; null when unset.
     */
    public String loadRR22FanQrBitmap() {
        DebugLog.logDebugIfEnabled(TAG, "loadRR22FanQrBitmap()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_CONTACTS,
                MODE_PRIVATE);

        return sdf.getString(KEY_RR2_BITMAP_FAN_QR, null);
    }

    /**
     * Convenience form that passes "" for from and transaction.
     */
    public boolean saveNFCEncryptText(String encryptText,
                                      String aliasName,
                                      boolean join) {

        return saveNFCEncryptText(encryptText,
                aliasName,
                join,
                "",
                "");
    }

    /**
     * Upserts one NFC message and then broadcasts "nfc_update_contact_list". Every stored message
     * whose from, encryptText or transaction equals the incoming value (ignoring case) gets the
     * new userJoined and aliasName. Only when none matches is a new message added, with
     * transaction and from set only when they are non-empty. Example: stored {from "p",
     * encryptText "E1", transaction "t1"} with incoming ("E2", alias, joined, "p", "t2") updates
     * that entry through from and adds nothing.
     */
    public boolean saveNFCEncryptText(String encryptText,
                                      String aliasName,
                                      boolean userJoined,
                                      String from,
                                      String transaction) {

        DebugLog.logDebug(TAG, "saveNFCEncryptText()");

        Set<String> nfcEncryptTextSets = new HashSet<>();
        Set<String> oldSets = loadNFCEncryptText();

        if (oldSets != null && !oldSets.isEmpty()) {
            nfcEncryptTextSets = oldSets;
        }

        boolean addNewTextMessage = true;
        if (!nfcEncryptTextSets.isEmpty()) {

            String[] encryptTextArray =
                    nfcEncryptTextSets.toArray(new String[nfcEncryptTextSets.size()]);

            for (int i = 0; i < encryptTextArray.length; i++) {
                NFCEncryptMessage nfcEncryptTextArray = new Gson().fromJson(
                        encryptTextArray[i],
                        NFCEncryptMessage.class);
                // One equal field is enough for a match. With the short overload, from and
                // transaction are "", so any stored message whose from or transaction is "" also
                // matches.
                if (nfcEncryptTextArray.from.equalsIgnoreCase(from) ||
                        nfcEncryptTextArray.encryptText.equalsIgnoreCase(encryptText) ||
                        nfcEncryptTextArray.transaction.equalsIgnoreCase(transaction)) {

                    DebugLog.logDebug(TAG, "saveNFCEncryptText: sets already had !");
                    nfcEncryptTextArray.userJoined = userJoined;
                    nfcEncryptTextArray.aliasName = aliasName;
                    encryptTextArray[i] = new Gson().toJson(nfcEncryptTextArray);
                    addNewTextMessage = false;
                }
            }

            // Clearing and refilling replaces the old JSON strings with the updated ones in one
            // pass.
            nfcEncryptTextSets.clear();
            nfcEncryptTextSets.addAll(new HashSet<>(Arrays.asList(encryptTextArray)));
        }

        if (addNewTextMessage) {
            NFCEncryptMessage nfcEncryptMessage = new NFCEncryptMessage();
            nfcEncryptMessage.encryptText = encryptText;
            nfcEncryptMessage.aliasName = aliasName;
            nfcEncryptMessage.userJoined = userJoined;
            if (!TextUtils.isEmpty(transaction)) {
                nfcEncryptMessage.transaction = transaction;
            }
            if (!TextUtils.isEmpty(from)) {
                nfcEncryptMessage.from = from;
            }

            nfcEncryptTextSets.add(
                    new Gson().toJson(nfcEncryptMessage));
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_NFC, MODE_PRIVATE);

        sdf.edit().putStringSet(NFC_ENCRYPT_TEXT, nfcEncryptTextSets).apply();

        // The broadcast carries only the action and goes out after the write is applied in memory,
        // so receivers that reload see the new set.
        Intent broadcastIntent = new Intent("nfc_update_contact_list");
        mContext.sendBroadcast(broadcastIntent);

        return true;
    }

    /**
     * Drops messages whose encryptText equals encryptText or whose transaction equals txID
     * (ignoring case), then writes the set and broadcasts the same update action. Returns true
     * whenever it does not throw.
     */
    public boolean deleteNFCEncryptText(String encryptText, String txID) {
        DebugLog.logDebug(TAG, "deleteNFCEncryptText()");
        Set<String> nfcEncryptTextSets = new HashSet<>();
        Set<String> loadEncryptTextSet = loadNFCEncryptText();

        if (loadEncryptTextSet != null && !loadEncryptTextSet.isEmpty()) {
            nfcEncryptTextSets = loadEncryptTextSet;
        }

        if (!nfcEncryptTextSets.isEmpty()) {

            String[] encryptTextArray =
                    nfcEncryptTextSets.toArray(new String[nfcEncryptTextSets.size()]);

            for (int i = 0; i < encryptTextArray.length; i++) {
                NFCEncryptMessage nfcEncryptTextArray = new Gson().fromJson(
                        encryptTextArray[i],
                        NFCEncryptMessage.class);
                if (nfcEncryptTextArray.encryptText.equalsIgnoreCase(encryptText) ||
                        nfcEncryptTextArray.transaction.equalsIgnoreCase(txID)) {

                    DebugLog.logDebug(TAG, "deleteNFCEncryptText: set to delete !");
                    // Removal uses the entry as re-serialized by Gson, so it takes effect only
                    // when that text equals the stored string.
                    encryptTextArray[i] = new Gson().toJson(nfcEncryptTextArray);
                    nfcEncryptTextSets.remove(encryptTextArray[i]);
                }
            }
        }

        // An emptied set removes the key instead of storing an empty set.
        if (nfcEncryptTextSets.size() > 0) {
            SharedPreferences sdf =
                    mContext.getSharedPreferences(PREFS_NFC, MODE_PRIVATE);
            sdf.edit().putStringSet(NFC_ENCRYPT_TEXT, nfcEncryptTextSets).apply();
        } else {
            SharedPreferences sdf =
                    mContext.getSharedPreferences(PREFS_NFC, MODE_PRIVATE);
            sdf.edit().putStringSet(NFC_ENCRYPT_TEXT, null).apply();
        }

        Intent broadcastIntent = new Intent("nfc_update_contact_list");
        mContext.sendBroadcast(broadcastIntent);

        return true;
    }

    public Set<String> loadNFCEncryptText() {
        DebugLog.logDebug(TAG, "loadNFCEncryptText()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_NFC, MODE_PRIVATE);
        return sdf.getStringSet(NFC_ENCRYPT_TEXT, null);
    }

    /**
     * Also broadcasts the update action, so listeners drop their copy.
     */
    public void clearNFCEncryptText() {
        DebugLog.logDebug(TAG, "clearNFCEncryptText()");

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_NFC, MODE_PRIVATE);
        sdf.edit().putStringSet(NFC_ENCRYPT_TEXT, null).apply();

        Intent broadcastIntent = new Intent("nfc_update_contact_list");
        mContext.sendBroadcast(broadcastIntent);
    }

    /**
     * Empty or null input is stored as "NA", the read default, so a cleared version and an unset
     * one look the same.
     */
    public void setRubyR2AppVersion(String r2AppVersion) {
        DebugLog.logDebug(TAG, "setRubyR2AppVersion: r2AppVersion = " + r2AppVersion);
        if (TextUtils.isEmpty(r2AppVersion)) {
            DebugLog.logWarn(TAG, "setRubyR2AppVersion: reset r2AppVersion to " + "NA");
            r2AppVersion = "NA";
        }

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        sdf.edit().putString(KEY_RUBY_R2_APP_VERSION, r2AppVersion).apply();
    }

    public String getRubyR2AppVersion() {

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        return sdf.getString(KEY_RUBY_R2_APP_VERSION, "NA");
    }

    public void clearRubyR2AppVersion() {
        DebugLog.logDebug(TAG, "clearRubyR2AppVersion()");
        setRubyR2AppVersion("NA");
    }

    /**
     * Negative times are clamped to 0 before storing.
     */
    public void setRubyR2ApiLevelLastCheckTime(long apiLevelStartTime) {
        DebugLog.logDebug(TAG, "setRubyR2ApiLevelLastCheckTime: checkTime = " + apiLevelStartTime);
        if (apiLevelStartTime < 0) {
            DebugLog.logWarn(TAG, "setRubyR2ApiLevelLastCheckTime: reset checkTime to " + 0L);
            apiLevelStartTime = 0L;
        }

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        sdf.edit().putLong(KEY_RUBY_R2_API_LEVEL_LAST_CHECK_TIME, apiLevelStartTime).apply();
    }

    private long getRubyR2ApiLevelLastCheckTime() {

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_RUBY_CLOUD,
                MODE_PRIVATE);
        return sdf.getLong(KEY_RUBY_R2_API_LEVEL_LAST_CHECK_TIME, 0L);
    }

    private void clearRubyR2ApiLevelLastCheckTime() {
        DebugLog.logDebug(TAG, "clearRubyR2ApiLevelLastCheckTime()");
        setRubyR2ApiLevelLastCheckTime(0L);
    }

    /**
     * Compares the stored check time with now. Example: when unset, the stored time is 0, so the
     * difference is the current time and the result is true. A check one hour ago gives 3600000,
     * below the threshold, so false. A stored time ahead of the clock gives a negative difference
     * and false.
     */
    public boolean isNeedShowR2UpdateDialog() {
        long checkTime = getRubyR2ApiLevelLastCheckTime();
        long diffTime = System.currentTimeMillis() - checkTime;
        DebugLog.logDebugIfEnabled(TAG, "isNeedShowR2UpdateDialog: diffTime = " + diffTime);
        // one day in milliseconds
        return diffTime > 86400000L;
    }

    public boolean saveGoogleAccountName(String googleAccountName) {
        DebugLog.logDebug(TAG, "saveGoogleAccountName()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_GOOGLE, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_GOOGLE_ACCOUNT_NAME, googleAccountName).apply();
        return true;
    }

    public String loadGoogleAccountName() {
        DebugLog.logDebug(TAG, "loadGoogleAccountName()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_GOOGLE, Context.MODE_PRIVATE);
        return sdf.getString(KEY_GOOGLE_ACCOUNT_NAME, null);
    }

    public void clearGoogleAccountName() {
        DebugLog.logDebug(TAG, "clearGoogleAccountName()");
        saveGoogleAccountName(null);
    }

    public boolean saveKeyServerType(String keyServerType) {
        DebugLog.logDebug(TAG, "saveKeyServerType()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_KEYSERVER, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_KEYSERVER_TYPE, keyServerType).apply();
        return true;
    }

    public String loadKeyServerType() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_KEYSERVER, Context.MODE_PRIVATE);
        String keyServerType = sdf.getString(KEY_KEYSERVER_TYPE, null);
        return keyServerType;
    }

    public void clearKeyServerType() {
        DebugLog.logWarn(TAG, "clearKeyServerType()");
        saveKeyServerType(null);
    }

    /**
     * Stores the OOBE key data string as given; clearing puts null and removes it.
     */
    public boolean saveKeyServerOOBEData(String oobeKeyData) {
        DebugLog.logDebug(TAG, "saveKeyServerOOBEData()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_KEYSERVER, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_KEYSERVER_OOBE_DATA, oobeKeyData).apply();
        return true;
    }

    public String loadKeyServerOOBEData() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_KEYSERVER, Context.MODE_PRIVATE);
        String oobeKeyData = sdf.getString(KEY_KEYSERVER_OOBE_DATA, null);
        return oobeKeyData;
    }

    public void clearKeyServerOOBEData() {
        DebugLog.logWarn(TAG, "clearKeyServerOOBEData()");
        saveKeyServerOOBEData(null);
    }

    public boolean saveVoipAccount(String voipAccount) {
        DebugLog.logDebug(TAG, "saveVoipAccount()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_VOIP_SERVICE, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_VOIP_ACCOUNT, voipAccount).apply();
        return true;
    }

    public String loadVoipAccount() {
        DebugLog.logDebug(TAG, "loadVoipAccount()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_VOIP_SERVICE, Context.MODE_PRIVATE);
        return sdf.getString(KEY_VOIP_ACCOUNT, null);
    }

    public void clearVoipAccount() {
        DebugLog.logDebug(TAG, "clearVoipAccount()");
        saveVoipAccount(null);
    }

    public boolean saveVoipAccountBranch(String branch) {
        DebugLog.logDebug(TAG, "saveVoipAccountBranch()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_VOIP_SERVICE, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_VOIP_ACCOUNT_BRANCH, branch).apply();
        return true;
    }

    public String loadVoipAccountBranch() {
        DebugLog.logDebug(TAG, "loadVoipAccountBranch()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_VOIP_SERVICE, Context.MODE_PRIVATE);
        return sdf.getString(KEY_VOIP_ACCOUNT_BRANCH, null);
    }

    public void clearVoipAccountBranch() {
        DebugLog.logDebug(TAG, "clearVoipAccountBranch()");
        saveVoipAccountBranch(null);
    }

    /**
     * Null removes the key; otherwise the profile is stored as Gson JSON.
     */
    public boolean saveUserProfile(Profile userProfile) {
        DebugLog.logDebug(TAG, "savePolarisLicense()");

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_RUBY_CLOUD_USER_PROFILE, (userProfile == null) ? null : new Gson().toJson(userProfile)).apply();
        return true;
    }

    /**
     * Parsing goes through GsonDeserializer.fromJson2, and the result is null when nothing is
     * stored.
     */
    public Profile loadUserProfile() {
        DebugLog.logDebug(TAG, "loadPolarisLicense()");

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RUBY_CLOUD, Context.MODE_PRIVATE);
        String userProfileStr = sdf.getString(KEY_RUBY_CLOUD_USER_PROFILE, null);
        Profile userProfile = (Profile) GsonDeserializer.fromJson2(userProfileStr, Profile.class);

        return userProfile;
    }

    public void cleanUserProfile() {
        DebugLog.logDebug(TAG, "clearPolarisLicense()");
        saveUserProfile(null);
    }

    public boolean saveHostKeyInfo(String hostKeyInfo) {
        DebugLog.logDebug(TAG, "saveHostKeyInfo()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_BLE, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_HOST_KEY_INFO, hostKeyInfo).apply();
        return true;
    }

    public String loadHostKeyInfo() {
        DebugLog.logDebug(TAG, "loadHostKeyInfo()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_BLE, Context.MODE_PRIVATE);
        return sdf.getString(KEY_HOST_KEY_INFO, null);
    }

    public void clearHostKeyInfo() {
        DebugLog.logDebug(TAG, "clearHostKeyInfo()");
        saveHostKeyInfo(null);
    }

    /**
     * Null removes the key; otherwise the device info is stored as Gson JSON.
     */
    public boolean saveKeyDeviceInfo(KeyDeviceInfo keyDeviceInfo) {
        DebugLog.logDebug(TAG, "saveKeyDeviceInfo()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_BLE, Context.MODE_PRIVATE);

        sdf.edit().putString(KEY_KEY_DEVICE_INFO, (keyDeviceInfo == null) ? null : new Gson().toJson(keyDeviceInfo)).apply();
        return true;
    }

    public KeyDeviceInfo loadKeyDeviceInfo() {
        DebugLog.logDebug(TAG, "loadKeyDeviceInfo()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_BLE, Context.MODE_PRIVATE);
        String keyDeviceInfoStr = sdf.getString(KEY_KEY_DEVICE_INFO, null);
        return GsonDeserializer.fromJson2(keyDeviceInfoStr, KeyDeviceInfo.class);
    }

    public void clearKeyDeviceInfo() {
        DebugLog.logDebug(TAG, "clearKeyDeviceInfo()");
        saveKeyDeviceInfo(null);
    }

    public void clear2faPayLoad() {
        DebugLog.logDebug(TAG, "clear2faPayLoad()");
        save2faPayLoad(null);
    }

    /**
     * Payload string in PREFS_R2_DROP_SERVICE; null removes it.
     */
    public boolean save2faPayLoad(String payLoad) {
        DebugLog.logDebug(TAG, "save2faPayLoad()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_R2_DROP_SERVICE, Context.MODE_PRIVATE);
        sdf.edit().putString(R2_DROP_2FA_PAYLOAD, payLoad).apply();
        return true;
    }

    public String load2faPayLoad() {

        DebugLog.logDebug(TAG, "load2faPayLoad()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_R2_DROP_SERVICE, Context.MODE_PRIVATE);
        return sdf.getString(R2_DROP_2FA_PAYLOAD, null);
    }

    /**
     * Raw long in the miss-call file; 0 when unset or cleared.
     */
    public boolean saveLastQueryMissCallFromServer(long time) {
        DebugLog.logDebug(TAG, "saveLastQueryMissCallFromServer()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_VOIP_MISSCALL, MODE_PRIVATE);
        sdf.edit().putLong(KEY_LAST_QUERY_MISSCALL_FROMSERVER, time).apply();

        return true;
    }

    public long loadLastQueryMissCallFromServer() {
        DebugLog.logDebug(TAG, "loadLastQueryMissCallFromServer()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_VOIP_MISSCALL,
                MODE_PRIVATE);
        return sdf.getLong(KEY_LAST_QUERY_MISSCALL_FROMSERVER, 0);
    }

    public void clearLastQueryMissCallFromServerTime() {
        DebugLog.logDebug(TAG, "clearLastQueryMissCallFromServerTime()");
        saveLastQueryMissCallFromServer(0);
    }

    /**
     * Same storage rules as the last query time, in the same file.
     */
    public boolean saveLastMissCallCreateTime(long time) {
        DebugLog.logDebug(TAG, "saveLastMissCallCreateTime()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_VOIP_MISSCALL, MODE_PRIVATE);
        sdf.edit().putLong(KEY_LAST_MISSCALL_CREATETIME, time).apply();

        return true;
    }

    public long loadLastMissCallCreateTime() {
        DebugLog.logDebug(TAG, "loadLastMissCallCreateTime()");

        SharedPreferences sdf = mContext.getSharedPreferences(
                PREFS_VOIP_MISSCALL,
                MODE_PRIVATE);
        return sdf.getLong(KEY_LAST_MISSCALL_CREATETIME, 0);
    }

    public void clearLastMissCallCreateTime() {
        DebugLog.logDebug(TAG, "clearLastMissCallCreateTime()");
        saveLastMissCallCreateTime(0);
    }

    /**
     * Int id in the e-badge file; clearValleTroScreenId writes 2.
     */
    public boolean saveValleTroScreenId(int imageId) {

        DebugLog.logDebug(TAG, "saveValleTroScreenId(): imageId = " + imageId);

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_E_BADGE, MODE_PRIVATE);
        sdf.edit().putInt(KEY_E_BADGE_SCREE_ID, imageId).apply();

        return true;
    }

    public int loadValleTroScreenId() {

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_E_BADGE, MODE_PRIVATE);
        return sdf.getInt(KEY_E_BADGE_SCREE_ID, 2);
    }

    /**
     * Writes 2, the same default loadValleTroScreenId returns, so a cleared id reads as unset.
     */
    private void clearValleTroScreenId() {
        DebugLog.logDebug(TAG, "clearValleTroScreenId()");
        saveValleTroScreenId(2);
    }

    /**
     * Long time in the e-badge file; 0 when unset or cleared.
     */
    public boolean saveValleTroScreenLastUpdateTime(long lastUpdateTime) {

        DebugLog.logDebug(TAG, "saveValleTroScreenLastUpdateTime(): lastUpdateTime = " + lastUpdateTime);

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_E_BADGE, MODE_PRIVATE);
        sdf.edit().putLong(KEY_E_BADGE_SCREEN_LAST_UPDATE_TIME, lastUpdateTime).apply();

        return true;
    }

    public long loadValleTroScreenLastUpdateTime() {

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_E_BADGE, MODE_PRIVATE);
        return sdf.getLong(KEY_E_BADGE_SCREEN_LAST_UPDATE_TIME, 0);
    }

    private void clearValleTroScreenLastUpdateTime() {
        DebugLog.logDebug(TAG, "clearValleTroScreenLastUpdateTime()");
        saveValleTroScreenLastUpdateTime(0);
    }

    /**
     * Resets both e-badge values to their read defaults.
     */
    public void clearValleTroScreenAllConfigurations() {
        DebugLog.logDebug(TAG, "clearValleTroScreenAllConfigurations()");
        clearValleTroScreenId();
        clearValleTroScreenLastUpdateTime();
    }

    /**
     * Boolean kept in the VoIP file rather than in a file of its own; false until set.
     */
    public void saveFCMTokenUpdatedFlag(boolean updated) {
        DebugLog.logDebug(TAG, "saveFCMTokenUpdatedFlag() " + updated);

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_VOIP_SERVICE, MODE_PRIVATE);
        sdf.edit().putBoolean(KEY_FCM_TOKEN_UPDATED, updated).apply();
    }

    public boolean loadFCMTokenUpdatedFlag() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_VOIP_SERVICE, MODE_PRIVATE);
        return sdf.getBoolean(KEY_FCM_TOKEN_UPDATED, false);
    }

    public void saveWebMailUsername(String username) {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_WEBMAIL, MODE_PRIVATE);
        sdf.edit().putString(KEY_WEBMAIN_USERNAME, username).apply();
    }

    public String loadWebMailUsername() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_WEBMAIL, MODE_PRIVATE);
        return sdf.getString(KEY_WEBMAIN_USERNAME, null);
    }

    public void saveWebMailPassword(String password) {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_WEBMAIL, MODE_PRIVATE);
        sdf.edit().putString(KEY_WEBMAIN_PASSWORD, password).apply();
    }

    public String loadWebMailPassword() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_WEBMAIL, MODE_PRIVATE);
        return sdf.getString(KEY_WEBMAIN_PASSWORD, null);
    }

    /**
     * 0 is both the read default and the cleared value, so a stored 0 cannot be told apart from no
     * value.
     */
    public void setPermissionsRequestCode(int requestCode) {
        DebugLog.logDebug(TAG, "setPermissionsRequestCode: requestCode = " + requestCode);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_PERMISSION, MODE_PRIVATE);
        sdf.edit().putInt(PERMISSIONS_REQUEST_CODE, requestCode).apply();
    }

    public int getPermissionsRequestCode() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_PERMISSION, MODE_PRIVATE);
        return sdf.getInt(PERMISSIONS_REQUEST_CODE, 0);
    }

    public void clearPermissionsRequestCode() {
        DebugLog.logDebug(TAG, "clearPermissionsRequestCode()");
        setPermissionsRequestCode(0);
    }

    /**
     * Replaces the paired card set with the given cards as JSON. The array must be non-null
     * because the loop iterates it directly; an empty array stores an empty set.
     */
    public boolean updateMyPairedCardList(MyCardPairResponse.Card[] myCardPairList) {
        cleanMyPairedCardList();
        Set<String> pairedCardSets = new HashSet<>();

        for (MyCardPairResponse.Card cards : myCardPairList) {
            pairedCardSets.add(
                    new Gson().toJson(cards));
        }

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_R2_CARD, MODE_PRIVATE);
        sdf.edit().putStringSet(PAIRED_CARDS_LIST, pairedCardSets).apply();

        return true;
    }

    /**
     * Adds a card unless one with the same name (ignoring case) is already stored. On a match, the
     * stored strings are written back unchanged and the incoming card is dropped; otherwise the
     * card joins the stored set. Returns false only when a stored entry throws while being parsed
     * or compared. Example: stored "Card-A" and incoming "card-a" keeps the stored entry as it is.
     */
    public boolean saveMyPairedCard(MyCardPairResponse.Card cards) {
        DebugLog.logDebug(TAG, "saveMyPairedCard()");
        Set<String> cardList = new HashSet<>();
        Set<String> oldList = loadMyPairedCardList();

        boolean saveCardToSP = true;
        if (oldList != null && !oldList.isEmpty()) {

            String[] cardArray = oldList.toArray(new String[oldList.size()]);
            for (int i = 0; i < cardArray.length; i++) {
                try {
                    if (TextUtils.isEmpty(cardArray[i])) {
                        continue;
                    }

                    MyCardPairResponse.Card oldArrayCards = new Gson().fromJson(
                            cardArray[i],
                            MyCardPairResponse.Card.class);

                    // Stored cards with no name never count as matches.
                    if (TextUtils.isEmpty(oldArrayCards.name)) {
                        continue;
                    }

                    if (oldArrayCards.name.equalsIgnoreCase(cards.name)) {
                        DebugLog.logWarn(TAG, "saveMyPairedCard: already card list");
                        saveCardToSP = false;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "saveMyPairedCard exception, " + e);
                    return false;
                }
            }

            // On a match, the set is rebuilt from the stored strings, so the write leaves the list
            // as it was.
            if (!saveCardToSP) {
                cardList.addAll(new HashSet<>(Arrays.asList(cardArray)));
            }
        }

        if (saveCardToSP) {
            if (oldList == null) {
                cardList = new HashSet<>();
            } else {
                cardList = oldList;
            }

            cardList.add(
                    new Gson().toJson(cards));
        }

        DebugLog.logDebugIfEnabled(TAG, "saveMyPairedCard(), card = " + new Gson().toJson(cards));

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_R2_CARD, MODE_PRIVATE);
        sdf.edit().putStringSet(PAIRED_CARDS_LIST, cardList).apply();

        return true;
    }

    /**
     * Returns the first stored card whose name equals cardName (ignoring case), parsed from JSON.
     * Returns null when none matches, nothing is stored, or an entry throws.
     */
    public MyCardPairResponse.Card isMyPairedCard(String cardName) {
        DebugLog.logDebug(TAG, "isMyPairedCard()");

        Set<String> cardList = loadMyPairedCardList();
        if (cardList != null && !cardList.isEmpty()) {

            String[] cardArray =
                    cardList.toArray(new String[cardList.size()]);
            for (int i = 0; i < cardArray.length; i++) {
                try {
                    if (TextUtils.isEmpty(cardArray[i])) {
                        continue;
                    }

                    MyCardPairResponse.Card oldArrayCards = new Gson().fromJson(
                            cardArray[i],
                            MyCardPairResponse.Card.class);

                    if (!TextUtils.isEmpty(oldArrayCards.name) &&
                            oldArrayCards.name.equalsIgnoreCase(cardName)) {
                        return oldArrayCards;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "isMyPairedCard exception, " + e);
                    return null;
                }
            }
        }

        return null;
    }

    /**
     * Removes every stored card whose name matches (ignoring case), writes the set back, and
     * returns true even when nothing matched. Returns false only when an entry throws.
     */
    public boolean deleteMyPairedCard(String deleteCardName) {

        Set<String> cardList = loadMyPairedCardList();
        if (cardList != null && !cardList.isEmpty()) {

            String[] cardArray =
                    cardList.toArray(new String[cardList.size()]);
            for (int i = 0; i < cardArray.length; i++) {
                try {
                    if (TextUtils.isEmpty(cardArray[i])) {
                        continue;
                    }

                    MyCardPairResponse.Card oldArrayCards = new Gson().fromJson(
                            cardArray[i],
                            MyCardPairResponse.Card.class);

                    if (TextUtils.isEmpty(oldArrayCards.name)) {
                        continue;
                    }

                    if (oldArrayCards.name.equalsIgnoreCase(deleteCardName)) {
                        DebugLog.logDebugIfEnabled(TAG, "deleteMyPairedCard: delete card = " + oldArrayCards.name);
                        // Removal uses the stored string itself, so exactly that entry is dropped.
                        cardList.remove(cardArray[i]);
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "deleteMyPairedCard exception, " + e);
                    return false;
                }
            }
        }

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_R2_CARD, MODE_PRIVATE);
        sdf.edit().putStringSet(PAIRED_CARDS_LIST, cardList).apply();

        return true;
    }

    /**
     * Putting null removes the key, so loadMyPairedCardList returns null.
     */
    public boolean cleanMyPairedCardList() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_R2_CARD, MODE_PRIVATE);
        sdf.edit().putStringSet(PAIRED_CARDS_LIST, null).apply();

        return true;
    }

    public Set<String> loadMyPairedCardList() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_R2_CARD, MODE_PRIVATE);
        return sdf.getStringSet(PAIRED_CARDS_LIST, null);
    }

    /**
     * Resets both preload image flags to false.
     */
    public void cleanPreloadImageFileSave() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_SECURE_FILE, MODE_PRIVATE);
        sdf.edit().putBoolean(DEFAULT_SECURE_FILE_IMAGE_SAVING, false).apply();

        sdf = mContext.getSharedPreferences(PREFS_SECURE_FILE, MODE_PRIVATE);
        sdf.edit().putBoolean(DEFAULT_SECURE_FILE_IMAGE, false).apply();
    }

    /**
     * Tells whether the preload images are saved; false until set.
     */
    public boolean isPreloadImageFilesSaved() {
        DebugLog.logDebug(TAG, "isPreloadImageFilesSaved()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_SECURE_FILE, MODE_PRIVATE);
        return sdf.getBoolean(DEFAULT_SECURE_FILE_IMAGE, false);
    }

    public boolean setPreloadImageFilesSaved(boolean isSaved) {
        DebugLog.logDebug(TAG, "setPreloadImageFilesSaved()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_SECURE_FILE, MODE_PRIVATE);
        sdf.edit().putBoolean(DEFAULT_SECURE_FILE_IMAGE, isSaved).apply();

        return true;
    }

    /**
     * Separate from the saved flag; cleanPreloadImageFileSave resets both to false.
     */
    public boolean isPreloadImageFilesSaving() {
        DebugLog.logDebug(TAG, "isPreloadImageFilesSaving()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_SECURE_FILE, MODE_PRIVATE);
        return sdf.getBoolean(DEFAULT_SECURE_FILE_IMAGE_SAVING, false);
    }

    public boolean setPreloadImageFilesSaving(boolean isSaving) {
        DebugLog.logDebug(TAG, "setPreloadImageFilesSaving()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_SECURE_FILE, MODE_PRIVATE);
        sdf.edit().putBoolean(DEFAULT_SECURE_FILE_IMAGE_SAVING, isSaving).apply();

        return true;
    }

    /**
     * Stores bitmaps, as the strings returned by FileUtils.encodeBitmapToBase64, in a JSON map
     * under the given file and key. Stored keys absent from mapToSave are dropped, and every given
     * key gets its freshly encoded value, so the result holds exactly the keys of mapToSave.
     * Example: stored {a, b} with mapToSave {b, c} stores {b, c}. Null or empty input returns
     * without touching the stored map.
     */
    public void saveMapToSharedPreferences(Map<String, Bitmap> mapToSave, String spFileName, String key) {
        if (mapToSave == null || mapToSave.isEmpty()) {
            return;
        }

        Gson gson = new Gson();
        Map<String, String> map = getMapFromSharedPreferences(spFileName, key);

        if (map == null || map.isEmpty()) {
            map = new HashMap<>();
        } else {
            Set<String> validRR2fileID = mapToSave.keySet();
            Set<String> oldRR2fileID = map.keySet();
            // retainAll on the key set view removes the missing keys from the map itself.
            oldRR2fileID.retainAll(validRR2fileID);
        }

        for (Map.Entry<String, Bitmap> entry : mapToSave.entrySet()) {
            String map_key = entry.getKey();
            String map_value = FileUtils.encodeBitmapToBase64(entry.getValue());
            // Removing and then putting gives the same result as a plain put: the key ends up
            // holding the new value.
            if (map.get(map_key) != null) {
                map.remove(map_key);
                map.put(map_key, map_value);
            } else {
                map.put(map_key, map_value);
            }
        }

        String json = gson.toJson(map);

        SharedPreferences sdf = mContext.getSharedPreferences(spFileName, MODE_PRIVATE);
        sdf.edit().putString(key, json).apply();
    }

    /**
     * Merges entries into the stored JSON string map without dropping any stored key: given keys
     * are overwritten and the others are kept. Example: stored {a:1, b:2} with {b:3, c:4} stores
     * {a:1, b:3, c:4}. Null or empty input leaves the stored map alone.
     */
    public void saveStringMapToSharedPreferences(Map<String, String> mapToSave, String spFileName, String key) {
        if (mapToSave == null || mapToSave.isEmpty()) {
            return;
        }

        Gson gson = new Gson();
        Map<String, String> map = getStringMapFromSharedPreferences(spFileName, key);

        if (map == null || map.isEmpty()) {
            map = new HashMap<>();
        }

        for (Map.Entry<String, String> entry : mapToSave.entrySet()) {
            String map_key = entry.getKey();
            String map_value = entry.getValue();
            if (map.get(map_key) != null) {
                map.remove(map_key);
                map.put(map_key, map_value);
            } else {
                map.put(map_key, map_value);
            }
        }

        String gsonString = gson.toJson(map);
        DebugLog.logDebugFormatIfEnabled(TAG, "saveStringMapToSharedPreferences: %s, gson = %s ", key, gsonString);


        SharedPreferences sdf = mContext.getSharedPreferences(spFileName, MODE_PRIVATE);
        sdf.edit().putString(key, gsonString).apply();
    }

    /**
     * Like saveStringMapToSharedPreferences, except that stored keys missing from mapToSave are
     * dropped first. Example: stored {a:1, b:2} with {b:3, c:4} stores {b:3, c:4}. Because empty
     * input returns early, this method cannot empty the map; clearStringMapFromSharedPreferences
     * does that.
     */
    public void saveAndRetainAllStringMapToSharedPreferences(Map<String, String> mapToSave, String spFileName, String key) {
        if (mapToSave == null || mapToSave.isEmpty()) {
            return;
        }

        Gson gson = new Gson();
        Map<String, String> map = getStringMapFromSharedPreferences(spFileName, key);

        if (map == null || map.isEmpty()) {
            map = new HashMap<>();
        } else {
            // The key set of mapToSave is copied first, so retainAll works against a plain set
            // rather than a live view of the caller's map.
            Set<String> validRR2fileID = new HashSet<>(mapToSave.keySet());
            map.keySet().retainAll(validRR2fileID);
        }

        for (Map.Entry<String, String> entry : mapToSave.entrySet()) {
            String map_key = entry.getKey();
            String map_value = entry.getValue();
            if (map.get(map_key) != null) {
                DebugLog.logDebugFormatIfEnabled(TAG, "saveAndRetainAllStringMapToSharedPreferences: map_key = %s", map_key);
                map.remove(map_key);
                map.put(map_key, map_value);
            } else {
                map.put(map_key, map_value);
            }
        }

        String json = gson.toJson(map);
        DebugLog.logDebugFormatIfEnabled(TAG, "saveAndRetainAllStringMapToSharedPreferences: %s, gson = %s ", key, json);

        SharedPreferences sdf = mContext.getSharedPreferences(spFileName, MODE_PRIVATE);
        sdf.edit().putString(key, json).apply();
    }

    /**
     * Removes the keys of mapToSave from the stored JSON map; the values in mapToSave are ignored.
     * Example: stored {a:1, b:2, c:3} minus {b:x} stores {a:1, c:3}. With nothing stored, it
     * writes "{}".
     */
    public void deleteStringMapToSharedPreferences(Map<String, String> mapToSave, String spFileName, String key) {
        if (mapToSave == null || mapToSave.isEmpty()) {
            return;
        }

        Gson gson = new Gson();
        Map<String, String> map = getStringMapFromSharedPreferences(spFileName, key);


        if (map == null || map.isEmpty()) {
            map = new HashMap<>();
        }

        String json2 = gson.toJson(map);
        DebugLog.logDebugFormatIfEnabled(TAG, "deleteStringMapToSharedPreferences key = %s, json = %s",key, json2);

        for (Map.Entry<String, String> entry : mapToSave.entrySet()) {
            String map_key = entry.getKey();
            String map_value = entry.getValue();
            if (map.get(map_key) != null) {
                map.remove(map_key);
            }
        }

        String json = gson.toJson(map);
        DebugLog.logDebugFormatIfEnabled(TAG, "deleteStringMapToSharedPreferences key = %s, json2 = %s",key, json);

        SharedPreferences sdf = mContext.getSharedPreferences(spFileName, MODE_PRIVATE);
        sdf.edit().putString(key, json).apply();
    }

    /**
     * Parses the JSON stored under key into a String map. Gson returns null for null input, so the
     * result is null when nothing is stored and callers must handle that.
     */
    public Map<String, String> getMapFromSharedPreferences(String fileName, String key) {
        SharedPreferences sdf = mContext.getSharedPreferences(fileName, MODE_PRIVATE);
        String json = sdf.getString(key, null);
        TypeToken<Map<String, String>> typeToken = new TypeToken<Map<String, String>>() {
        };
        return new Gson().fromJson(json, typeToken.getType());
    }

    /**
     * Same parsing as getMapFromSharedPreferences, plus a debug log of the raw JSON that appears
     * only for the X3 owner file-path key.
     */
    public Map<String, String> getStringMapFromSharedPreferences(String fileName, String key) {
        SharedPreferences sdf = mContext.getSharedPreferences(fileName, MODE_PRIVATE);

        String json = sdf.getString(key, null);

        if (!TextUtils.isEmpty(json)) {
            if (key.equalsIgnoreCase(KEY_FILE_X3_HASH_OWNER_FILE_PATH_LIST)) {
                DebugLog.logDebugFormatIfEnabled(TAG, "getStringMapFromSharedPreferences: %s, String = %s ", key, json);
            }
        }
        TypeToken<Map<String, String>> typeToken = new TypeToken<Map<String, String>>() {
        };

        return new Gson().fromJson(json, typeToken.getType());
    }

    /**
     * Stores a String to String[] map as JSON, with the same keep-only-given-keys rule as
     * saveMapToSharedPreferences. Example: stored {a:[...], b:[...]} with {b:["1"], c:["2"]}
     * stores {b:["1"], c:["2"]}. Null or empty input returns before anything is read.
     */
    public void saveStringArrayMapToSharedPreferences(Map<String, String[]> mapToSave, String spFileName, String key) {
        if (mapToSave == null || mapToSave.isEmpty()) {
            return;
        }

        Gson gson2 = new Gson();
        String json2 = gson2.toJson(mapToSave);
        DebugLog.logDebugFormatIfEnabled(TAG, "saveStringArrayMapToSharedPreferences: %s, map gson = %s ", key, json2);


        Gson gson = new Gson();
        Map<String, String[]> map = getStringArrayMapFromSharedPreferences(spFileName, key);
        if (map == null || map.isEmpty()) {
            map = new HashMap<>();
        } else {
            // retainAll on the key set view drops stored keys that mapToSave lacks.
            Set<String> validRR2fileID = mapToSave.keySet();
            Set<String> oldRR2fileID = map.keySet();
            oldRR2fileID.retainAll(validRR2fileID);
        }

        for (Map.Entry<String, String[]> entry : mapToSave.entrySet()) {
            String map_key = entry.getKey();
            String[] map_value = entry.getValue();
            if (map.get(map_key) != null) {
                map.remove(map_key);
                map.put(map_key, map_value);
            } else {
                map.put(map_key, map_value);
            }
        }

        String json = gson.toJson(map);
        DebugLog.logDebugFormatIfEnabled(TAG, "saveStringArrayMapToSharedPreferences: %s, gson = %s ", key, json);

        SharedPreferences sdf = mContext.getSharedPreferences(spFileName, MODE_PRIVATE);
        sdf.edit().putString(key, json).apply();
    }

    /**
     * Removes the given keys from the stored array map and writes the rest. Values in mapToSave
     * are ignored, and an absent map is written as "{}".
     */
    public void deleteStringArrayMapToSharedPreferences(Map<String, String[]> mapToSave, String spFileName, String key) {
        if (mapToSave == null || mapToSave.isEmpty()) {
            return;
        }

        Gson gson = new Gson();
        Map<String, String[]> map = getStringArrayMapFromSharedPreferences(spFileName, key);
        if (map == null || map.isEmpty()) {
            map = new HashMap<>();
        }

        for (Map.Entry<String, String[]> entry : mapToSave.entrySet()) {
            String map_key = entry.getKey();
            String[] map_value = entry.getValue();
            if (map.get(map_key) != null) {
                map.remove(map_key);
            }
        }

        String json = gson.toJson(map);

        SharedPreferences sdf = mContext.getSharedPreferences(spFileName, MODE_PRIVATE);
        sdf.edit().putString(key, json).apply();
    }


    /**
     * Returns null when nothing is stored, as Gson does for null input. The log line fires only
     * for non-empty JSON.
     */
    public Map<String, String[]> getStringArrayMapFromSharedPreferences(String fileName, String key) {
        SharedPreferences sdf = mContext.getSharedPreferences(fileName, MODE_PRIVATE);
        String json = sdf.getString(key, null);

        if (!TextUtils.isEmpty(json)) {
            DebugLog.logDebugFormatIfEnabled(TAG, "saveStringArrayMapToSharedPreferences: %s, gson = %s ", key, json);
        }
        TypeToken<Map<String, String[]>> typeToken = new TypeToken<Map<String, String[]>>() {
        };

        return new Gson().fromJson(json, typeToken.getType());
    }

    /**
     * Putting null removes the recorded path set.
     */
    public boolean cleanRecordedList() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RECORD, MODE_PRIVATE);
        sdf.edit().putStringSet(RECORDED_LIST, null).apply();

        return true;
    }

    public Set<String> loadRecordedList() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_RECORD, MODE_PRIVATE);
        return sdf.getStringSet(RECORDED_LIST, null);
    }

    /**
     * A path that is already present (compared ignoring case) returns false with nothing written.
     */
    public boolean saveRecordedList(String filepath) {
        Set<String> recordedListSets = new HashSet<>();
        recordedListSets.add(filepath);

        Set<String> oldPathSets = loadRecordedList();

        if (oldPathSets != null && !oldPathSets.isEmpty()) {

            String[] recordedListArray =
                    oldPathSets.toArray(new String[oldPathSets.size()]);
            for (int i = 0; i < recordedListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(recordedListArray[i]) &&
                            recordedListArray[i].equalsIgnoreCase(filepath)) {
                        DebugLog.logWarn(TAG, "saveRecordedList: already filepath list");
                        return false;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "saveRecordedList exception, " + e);
                    return false;
                }
            }
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_RECORD, MODE_PRIVATE);

        sdf.edit().putStringSet(RECORDED_LIST, recordedListSets).apply();

        return true;
    }

    /**
     * Case-insensitive membership test on the recorded paths; false when none are stored.
     */
    public boolean isRecordedList(String filepath) {
        DebugLog.logDebug(TAG, "isRecordedList()");

        Set<String> pathSets = loadRecordedList();
        if (pathSets != null && !pathSets.isEmpty()) {

            String[] pathArray =
                    pathSets.toArray(new String[pathSets.size()]);
            for (int i = 0; i < pathArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(pathArray[i]) &&
                            pathArray[i].equalsIgnoreCase(filepath)) {
                        DebugLog.logWarn(TAG, "isRecordedList: already filepath list");
                        return true;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "isRecordedList exception, " + e);
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Writes the set back and returns true even when nothing matched. When no set is stored, it
     * puts null, keeping the key absent.
     */
    public boolean deleteRecordedPath(String deletePath) {
        Set<String> pathSets = loadRecordedList();
        if (pathSets != null && !pathSets.isEmpty()) {

            String[] pathArray =
                    pathSets.toArray(new String[pathSets.size()]);
            for (int i = 0; i < pathArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(pathArray[i]) &&
                            pathArray[i].equalsIgnoreCase(deletePath)) {
                        DebugLog.logDebugIfEnabled(TAG, "deleteRecordedPath: delete filepath");
                        pathSets.remove(deletePath);
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "deleteRecordedPath exception, " + e);
                    return false;
                }
            }
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_RECORD, MODE_PRIVATE);
        sdf.edit().putStringSet(RECORDED_LIST, pathSets).apply();

        return true;
    }

    public void clearNFCRoomInfo() {
        DebugLog.logDebug(TAG, "clearNFCRoomInfo()");
        saveNFCRoomInfo(null);
    }

    /**
     * Room info string in PREFS_NFC; null removes it.
     */
    public boolean saveNFCRoomInfo(String roomInfo) {
        DebugLog.logDebug(TAG, "saveNFCRoomInfo()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_NFC, MODE_PRIVATE);
        sdf.edit().putString(NFC_ROOM_IFO, roomInfo).apply();

        return true;
    }

    public String loadNFCRoomInfo() {
        DebugLog.logDebug(TAG, "loadNFCRoomInfo()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_NFC, MODE_PRIVATE);
        return sdf.getString(NFC_ROOM_IFO, null);
    }

    /**
     * Adds an email to the team blacklist in PREFS_V2_TREE, using the same union rule as
     * saveEditImportList. It returns false with no write when the email is already listed
     * (ignoring case); otherwise it stores the email plus all stored entries.
     */
    public boolean saveMyTeamBlackList(String blackListEmail) {

        Set<String> stringSet = new HashSet<>();
        stringSet.add(blackListEmail);

        Set<String> blackListSets = loadMyTeamBlackList();

        if (blackListSets != null && !blackListSets.isEmpty()) {
            String[] blackListArray =
                    blackListSets.toArray(new String[blackListSets.size()]);

            for (int i = 0; i < blackListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(blackListArray[i]) &&
                            blackListArray[i].equalsIgnoreCase(blackListEmail)) {
                        DebugLog.logWarn(TAG, "saveMyTeamBlackList: already black list");
                        return false;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "saveMyTeamBlackList exception, " + e);
                    return false;
                }

            }

            stringSet.addAll(new HashSet<>(Arrays.asList(blackListArray)));
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);

        sdf.edit().putStringSet(V2_MY_TEAM_BLACK_LIST, stringSet).apply();


        return true;
    }

    /**
     * Case-insensitive membership test; false when nothing is stored.
     */
    public boolean isMyTeamBlackList(String blackListEmail) {
        DebugLog.logDebug(TAG, "isMyTeamBlackList()");

        Set<String> blackListSets = loadMyTeamBlackList();
        if (blackListSets != null && !blackListSets.isEmpty()) {

            String[] blackListArray =
                    blackListSets.toArray(new String[blackListSets.size()]);
            for (int i = 0; i < blackListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(blackListArray[i]) &&
                            blackListArray[i].equalsIgnoreCase(blackListEmail)) {
                        DebugLog.logWarn(TAG, "isMyTeamBlackList: already black list");
                        return true;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "isMyTeamBlackList exception, " + e);
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Writes back and returns true whether or not the email matched; false only when a comparison
     * throws.
     */
    public boolean deleteMyTeamBlackList(String blackListEmail) {
        DebugLog.logDebug(TAG, "deleteMyTeamBlackList()");
        Set<String> blackListSets = loadMyTeamBlackList();
        if (blackListSets != null && !blackListSets.isEmpty()) {

            String[] blackListArray =
                    blackListSets.toArray(new String[blackListSets.size()]);
            for (int i = 0; i < blackListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(blackListArray[i]) &&
                            blackListArray[i].equalsIgnoreCase(blackListEmail)) {
                        DebugLog.logDebugIfEnabled(TAG, "deleteMyTeamBlackList: delete email = " + blackListEmail);
                        blackListSets.remove(blackListEmail);
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "deleteMyTeamBlackList exception, " + e);
                    return false;
                }
            }
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);

        sdf.edit().putStringSet(V2_MY_TEAM_BLACK_LIST, blackListSets).apply();
        return true;
    }

    public Set<String> loadMyTeamBlackList() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        return sdf.getStringSet(V2_MY_TEAM_BLACK_LIST, null);
    }

    public void clearMyTeamBlackList() {
        DebugLog.logDebug(TAG, "clearMyTeamBlackList()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);

        sdf.edit().putStringSet(V2_MY_TEAM_BLACK_LIST, null).apply();
    }

    /**
     * Same union rule for the import blacklist, also stored in PREFS_V2_TREE.
     */
    public boolean saveImportBlackList(String blackListEmail) {

        Set<String> stringSet = new HashSet<>();
        stringSet.add(blackListEmail);

        Set<String> blackListSets = loadImportBlackList();

        if (blackListSets != null && !blackListSets.isEmpty()) {
            String[] blackListArray =
                    blackListSets.toArray(new String[blackListSets.size()]);

            for (int i = 0; i < blackListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(blackListArray[i]) &&
                            blackListArray[i].equalsIgnoreCase(blackListEmail)) {
                        DebugLog.logWarn(TAG, "saveImportBlackList: already black list");
                        return false;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "saveImportBlackList exception, " + e);
                    return false;
                }
            }

            stringSet.addAll(new HashSet<>(Arrays.asList(blackListArray)));
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);

        sdf.edit().putStringSet(V2_IMPORT_BLACK_LIST, stringSet).apply();

        return true;
    }

    /**
     * Case-insensitive membership test on the import blacklist.
     */
    public boolean isImportBlackList(String blackListEmail) {
        DebugLog.logDebug(TAG, "isImportBlackList()");

        Set<String> blackListSets = loadImportBlackList();
        if (blackListSets != null && !blackListSets.isEmpty()) {

            String[] blackListArray =
                    blackListSets.toArray(new String[blackListSets.size()]);
            for (int i = 0; i < blackListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(blackListArray[i]) &&
                            blackListArray[i].equalsIgnoreCase(blackListEmail)) {
                        DebugLog.logWarn(TAG, "isImportBlackList: already black list");
                        return true;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "isImportBlackList exception, " + e);
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Writes back and returns true whether or not an email matched.
     */
    public boolean deleteImportBlackList(String blackListEmail) {
        DebugLog.logDebug(TAG, "deleteImportBlackList()");
        Set<String> blackListSets = loadImportBlackList();
        if (blackListSets != null && !blackListSets.isEmpty()) {

            String[] blackListArray =
                    blackListSets.toArray(new String[blackListSets.size()]);
            for (int i = 0; i < blackListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(blackListArray[i]) &&
                            blackListArray[i].equalsIgnoreCase(blackListEmail)) {
                        DebugLog.logDebugIfEnabled(TAG, "deleteImportBlackList: delete email = " + blackListEmail);
                        blackListSets.remove(blackListEmail);
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "deleteImportBlackList exception, " + e);
                    return false;
                }
            }
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);

        sdf.edit().putStringSet(V2_IMPORT_BLACK_LIST, blackListSets).apply();
        return true;
    }

    public Set<String> loadImportBlackList() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        return sdf.getStringSet(V2_IMPORT_BLACK_LIST, null);
    }

    public void clearImportBlackList() {
        DebugLog.logDebug(TAG, "clearImportBlackList()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        sdf.edit().putStringSet(V2_IMPORT_BLACK_LIST, null).apply();
    }

    /**
     * Adds a uid to the R9 blacklist. Unlike the other blacklist savers, a uid already present
     * (ignoring case) still returns true, after the stored strings are written back unchanged. A
     * new uid joins the stored set. False comes only from an exception while scanning.
     */
    public boolean saveR9SupportBlackList(String blackListUID) {
        Set<String> stringSets = new HashSet<>();
        Set<String> oldSet = loadR9SupportBlackList();
        boolean addNew = true;

        if (oldSet != null && !oldSet.isEmpty()) {

            String[] blackListArray =
                    oldSet.toArray(new String[oldSet.size()]);

            for (int i = 0; i < blackListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(blackListArray[i]) &&
                            blackListArray[i].equalsIgnoreCase(blackListUID)) {
                        DebugLog.logWarn(TAG, "saveR9SupportBlackList: already black list");
                        addNew = false;
                    }

                } catch (Exception e) {
                    DebugLog.logError(TAG, "saveR9SupportBlackList exception, " + e);
                    return false;
                }
            }

            if (!addNew) {
                stringSets.addAll(new HashSet<>(Arrays.asList(blackListArray)));
            }
        }

        if (!addNew) {
            SharedPreferences sdf =
                    mContext.getSharedPreferences(PREFS_R9_SUPPORT, MODE_PRIVATE);

            sdf.edit().putStringSet(R9_SUPPORT_BLACK_LIST, stringSets).apply();

            return true;
        } else {
            stringSets = (oldSet == null) ? new HashSet<>() : oldSet;
            stringSets.add(blackListUID);
            DebugLog.logDebug(TAG, "saveR9SupportBlackList: uid =" + blackListUID);
            SharedPreferences sdf =
                    mContext.getSharedPreferences(PREFS_R9_SUPPORT, MODE_PRIVATE);

            sdf.edit().putStringSet(R9_SUPPORT_BLACK_LIST, stringSets).apply();
        }

        return true;
    }

    /**
     * Case-insensitive membership test on the R9 blacklist.
     */
    public boolean isR9SupportBlackList(String blackListUID) {
        DebugLog.logDebug(TAG, "isR9SupportBlackList()");

        Set<String> blackListSets = loadR9SupportBlackList();
        if (blackListSets != null && !blackListSets.isEmpty()) {

            String[] blackListArray =
                    blackListSets.toArray(new String[blackListSets.size()]);
            for (int i = 0; i < blackListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(blackListArray[i]) &&
                            blackListArray[i].equalsIgnoreCase(blackListUID)) {
                        DebugLog.logWarn(TAG, "isR9SupportBlackList: already black list =" + blackListUID);
                        return true;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "isR9SupportBlackList exception, " + e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Writes back and returns true whether or not a uid matched.
     */
    public boolean deleteR9SupportBlackList(String blackListUID) {
        DebugLog.logDebug(TAG, "deleteR9SupportBlackList(), uid = " + blackListUID);
        Set<String> blackListSets = loadR9SupportBlackList();
        if (blackListSets != null && !blackListSets.isEmpty()) {

            String[] blackListArray =
                    blackListSets.toArray(new String[blackListSets.size()]);
            for (int i = 0; i < blackListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(blackListArray[i]) &&
                            blackListArray[i].equalsIgnoreCase(blackListUID)) {
                        DebugLog.logDebugIfEnabled(TAG, "deleteR9SupportBlackList: delete uid = " + blackListUID);
                        blackListSets.remove(blackListUID);
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "deleteR9SupportBlackList exception, " + e);
                    return false;
                }
            }
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_R9_SUPPORT, MODE_PRIVATE);

        sdf.edit().putStringSet(R9_SUPPORT_BLACK_LIST, blackListSets).apply();

        return true;
    }

    public Set<String> loadR9SupportBlackList() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_R9_SUPPORT, MODE_PRIVATE);
        return sdf.getStringSet(R9_SUPPORT_BLACK_LIST, null);
    }

    public void clearR9SupportBlackList() {
        DebugLog.logDebug(TAG, "clearR9SupportBlackList()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_R9_SUPPORT, MODE_PRIVATE);
        sdf.edit().putStringSet(R9_SUPPORT_BLACK_LIST, null).apply();
    }

    /**
     * A message whose JSON text equals a stored one (ignoring case) returns false and writes
     * nothing. The comparison is on the full toString() output, so the order of keys in the
     * JSONObject affects whether two messages match.
     */
    public boolean savePushMessage(JSONObject jsonMessage) {
        DebugLog.logDebug(TAG, "savePushMessage()");

        Set<String> stringSets = new HashSet<>();
        stringSets.add(jsonMessage.toString());

        Set<String> oldSet = loadPushMessage();

        if (oldSet != null && !oldSet.isEmpty()) {

            String[] messageArray =
                    oldSet.toArray(new String[oldSet.size()]);

            for (int i = 0; i < messageArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(messageArray[i]) &&
                            messageArray[i].equalsIgnoreCase(jsonMessage.toString())) {
                        DebugLog.logWarn(TAG, "savePushMessage: already receive push message");
                        return false;
                    }

                } catch (Exception e) {
                    DebugLog.logError(TAG, "savePushMessage exception, " + e);
                    return false;
                }
            }
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_R9_SUPPORT, MODE_PRIVATE);

        sdf.edit().putStringSet(R9_SUPPORT_PUSH_MESSAGE, stringSets).apply();

        return true;
    }

    public Set<String> loadPushMessage() {
        DebugLog.logDebug(TAG, "loadPushMessage()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_R9_SUPPORT, MODE_PRIVATE);
        return sdf.getStringSet(R9_SUPPORT_PUSH_MESSAGE, null);
    }

    /**
     * Removes the first stored message whose text equals jsonMessage.toString() (ignoring case)
     * and returns true. Returns false when none matches or nothing is stored.
     */
    public boolean deletePushMessage(JSONObject jsonMessage) {
        DebugLog.logDebug(TAG, "deletePushMessage()");
        Set<String> oldSet = loadPushMessage();

        if (oldSet != null && !oldSet.isEmpty()) {
            String[] messageArray =
                    oldSet.toArray(new String[oldSet.size()]);

            for (int i = 0; i < messageArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(messageArray[i]) &&
                            messageArray[i].equalsIgnoreCase(jsonMessage.toString())) {
                        oldSet.remove(messageArray[i]);
                        DebugLog.logDebugIfEnabled(TAG, "deletePushMessage: load_data= " + messageArray[i]);
                        SharedPreferences sdf =
                                mContext.getSharedPreferences(PREFS_R9_SUPPORT, MODE_PRIVATE);

                        sdf.edit().putStringSet(R9_SUPPORT_PUSH_MESSAGE, oldSet).apply();
                        return true;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "deletePushMessage exception, " + e);
                    return false;
                }
            }
        }

        return false;
    }

    /**
     * Putting null removes the push message set.
     */
    public void clearPushMessage() {
        DebugLog.logDebug(TAG, "clearPushMessage()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_R9_SUPPORT, MODE_PRIVATE);
        sdf.edit().putStringSet(R9_SUPPORT_PUSH_MESSAGE, null).apply();
    }

    /**
     * String stored as given; null removes it.
     */
    public boolean saveRR2FanQrBitmap(String r2FanQrBitmap) {
        DebugLog.logDebug(TAG, "saveRR2FanQrBitmap()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_RR2_BITMAP_FAN_QR, r2FanQrBitmap).apply();
        return true;
    }

    public void clearRR2FanQrBitmap() {
        DebugLog.logDebug(TAG, "clearRR2FanQrBitmap()");
        saveRR2FanQrBitmap(null);
    }

    /**
     * Head file bitmap string in PREFS_CONTACTS; null removes it.
     */
    public boolean saveRR2fileActivatedBitmap(String dropfileBitmap) {
        DebugLog.logDebug(TAG, "saveRR2fileActivatedBitmap()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_RR2_HEAD_FILE_BITMAP, dropfileBitmap).apply();
        return true;
    }

    public String loadRR2fileActivatedBitmap() {
        DebugLog.logDebugIfEnabled(TAG, "loadRR2fileActivatedBitmap()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE);
        return sdf.getString(KEY_RR2_HEAD_FILE_BITMAP, null);

    }

    public void clearRR2fileActivatedBitmap() {
        DebugLog.logDebug(TAG, "clearRR2fileActivatedBitmap()");
        saveRR2fileActivatedBitmap(null);
    }

    /**
     * Head file name string in PREFS_CONTACTS; null removes it.
     */
    public boolean saveRR2fileName(String dropfileName) {
        DebugLog.logDebug(TAG, "saveRR2fileName()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_RR2_HEAD_FILE_NAME, dropfileName).apply();
        return true;
    }

    public String loadRR2fileName() {
        DebugLog.logDebugIfEnabled(TAG, "loadRR2fileName()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_CONTACTS, Context.MODE_PRIVATE);
        return sdf.getString(KEY_RR2_HEAD_FILE_NAME, null);
    }

    public void clearRR2fileName() {
        DebugLog.logDebug(TAG, "clearRR2fileName()");
        saveRR2fileName(null);
    }

    /**
     * Removes key from the named file. A null string set means removal, which also works for keys
     * that hold JSON strings.
     */
    public void clearMapFromSharedPreferences(String preferencesTable, String key) {
        DebugLog.logDebug(TAG, "clearMapFromSharedPreferences()");
        SharedPreferences sdf = mContext.getSharedPreferences(preferencesTable, MODE_PRIVATE);
        sdf.edit().putStringSet(key, null).apply();
    }

    /**
     * Adds one backup entry unless an entry with the same account (ignoring case) is stored; in
     * that case it returns false and writes nothing. Entries with an empty account on either side
     * never match. Example: stored account "Acc" with incoming "acc" returns false, while incoming
     * "other" stores the new entry plus all stored ones.
     */
    public boolean saveR2BackUpList(R2BackUpList r2BackUpList) {
        Set<String> r2AccountSets = new HashSet<>();
        r2AccountSets.add(
                new Gson().toJson(r2BackUpList));

        Set<String> oldAccountSets = loadR2BackUpList();
        boolean addNewAccount = true;
        if (oldAccountSets != null && !oldAccountSets.isEmpty()) {

            String[] accountArray =
                    oldAccountSets.toArray(new String[oldAccountSets.size()]);
            for (int i = 0; i < accountArray.length; i++) {
                try {
                    if (TextUtils.isEmpty(accountArray[i])) {
                        continue;
                    }
                    R2BackUpList oldR2Account = new Gson().fromJson(
                            accountArray[i],
                            R2BackUpList.class);

                    if (TextUtils.isEmpty(oldR2Account.account) ||
                            TextUtils.isEmpty(r2BackUpList.account)) {
                        continue;
                    }

                    if (oldR2Account.account.equalsIgnoreCase(r2BackUpList.account)) {
                        DebugLog.logWarnIfEnabled(TAG, "saveR2BackUpList: already have account = " + oldR2Account.account);
                        addNewAccount = false;
                        // The first match decides the result; later entries are not checked.
                        break;
                    }
                } catch (Exception e) {
                    // A stored entry that fails to parse aborts with false and no write.
                    DebugLog.logError(TAG, "saveR2BackUpList exception, " + e);
                    return false;
                }
            }

            if (addNewAccount) {
                r2AccountSets.addAll(new HashSet<>(Arrays.asList(accountArray)));
            }
        }

        if (addNewAccount) {
            SharedPreferences sdf =
                    mContext.getSharedPreferences(PREFS_R2_ENTERPRISE, MODE_PRIVATE);
            sdf.edit().putStringSet(R2_ENTERPRISE_BACKUP_LIST, r2AccountSets).apply();
        } else {
            return false;
        }

        return true;
    }

    public Set<String> loadR2BackUpList() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_R2_ENTERPRISE, MODE_PRIVATE);
        return sdf.getStringSet(R2_ENTERPRISE_BACKUP_LIST, null);
    }

    public void clearR2BackUpList() {
        DebugLog.logDebug(TAG, "clearR2BackUpList()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_R2_ENTERPRISE, MODE_PRIVATE);
        sdf.edit().putStringSet(R2_ENTERPRISE_BACKUP_LIST, null).apply();
    }

    /**
     * Adds a checksum with the same union rule. It returns false with no write if the checksum is
     * already present (ignoring case); otherwise it stores the checksum plus every stored one.
     */
    public boolean saveR2FiletBlockList(String checksum) {
        DebugLog.logDebug(TAG, "saveR2FiletBlockList()");

        Set<String> checkSumString = new HashSet<>();
        checkSumString.add(checksum);

        Set<String> checkSumListSets = loadR2FiletBlockList();

        if (checkSumListSets != null && !checkSumListSets.isEmpty()) {
            String[] checkSumListArray =
                    checkSumListSets.toArray(new String[checkSumListSets.size()]);

            for (int i = 0; i < checkSumListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(checkSumListArray[i]) &&
                            checkSumListArray[i].equalsIgnoreCase(checksum)) {
                        DebugLog.logWarn(TAG, "saveR2FiletBlockList: already have checksum");
                        return false;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "saveR2FiletBlockList exception, " + e);
                    return false;
                }
            }

            checkSumString.addAll(new HashSet<>(Arrays.asList(checkSumListArray)));
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_SECURE_FILE, MODE_PRIVATE);

        sdf.edit().putStringSet(R2_FILE_BLOCK_LIST, checkSumString).apply();


        return true;
    }

    /**
     * Case-insensitive membership test on the checksum set.
     */
    public boolean isR2FiletBlockList(String checksum) {
        DebugLog.logDebug(TAG, "isR2FiletBlockList()");

        Set<String> checkSumListSets = loadR2FiletBlockList();
        if (checkSumListSets != null && !checkSumListSets.isEmpty()) {

            String[] checkSumListArray =
                    checkSumListSets.toArray(new String[checkSumListSets.size()]);
            for (int i = 0; i < checkSumListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(checkSumListArray[i]) &&
                            checkSumListArray[i].equalsIgnoreCase(checksum)) {
                        DebugLog.logWarn(TAG, "isR2FiletBlockList: already black list");
                        return true;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "isR2FiletBlockList exception, " + e);
                    return false;
                }
            }
        }

        return false;
    }

    public Set<String> loadR2FiletBlockList() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_SECURE_FILE, MODE_PRIVATE);
        return sdf.getStringSet(R2_FILE_BLOCK_LIST, null);
    }

    /**
     * Putting null removes the checksum set.
     */
    public void clearR2FiletBlockList() {
        DebugLog.logDebug(TAG, "clearR2FiletBlockList()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_SECURE_FILE, MODE_PRIVATE);
        sdf.edit().putStringSet(R2_FILE_BLOCK_LIST, null).apply();
    }

    /**
     * Adds to the RR2 blacklist in PREFS_RR2 with the same union rule: a duplicate (ignoring case)
     * returns false and is not written.
     */
    public boolean saveRR2BlackList(String blackListID) {
        DebugLog.logDebug(TAG, "saveRR2BlackList()");

        Set<String> blackListIDSet = new HashSet<>();
        blackListIDSet.add(blackListID);

        Set<String> blackListSets = loadRR2BlackList();

        if (blackListSets != null && !blackListSets.isEmpty()) {
            String[] blackListArray =
                    blackListSets.toArray(new String[blackListSets.size()]);

            for (int i = 0; i < blackListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(blackListArray[i]) &&
                            blackListArray[i].equalsIgnoreCase(blackListID)) {
                        DebugLog.logWarn(TAG, "saveRR2BlackList: already black list");
                        return false;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "saveRR2BlackList exception, " + e);
                    return false;
                }
            }

            blackListIDSet.addAll(new HashSet<>(Arrays.asList(blackListArray)));
        }

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RR2, MODE_PRIVATE);

        sdf.edit().putStringSet(RR2_BLACK_LIST, blackListIDSet).apply();

        return true;
    }

    /**
     * Case-insensitive membership test on the RR2 blacklist.
     */
    public boolean isRR2BlackList(String blackListID) {
        Set<String> blackListSets = loadRR2BlackList();
        if (blackListSets != null && !blackListSets.isEmpty()) {

            String[] blackListArray =
                    blackListSets.toArray(new String[blackListSets.size()]);
            for (int i = 0; i < blackListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(blackListArray[i]) &&
                            blackListArray[i].equalsIgnoreCase(blackListID)) {
                        DebugLog.logWarn(TAG, "isRR2BlackList: already black list");
                        return true;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "isRR2BlackList exception, " + e);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Writes back and returns true even without a match.
     */
    public boolean deleteRR2BlackList(String blackListID) {
        Set<String> blackListSets = loadRR2BlackList();
        if (blackListSets != null && !blackListSets.isEmpty()) {

            String[] blackListArray =
                    blackListSets.toArray(new String[blackListSets.size()]);
            for (int i = 0; i < blackListArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(blackListArray[i]) &&
                            blackListArray[i].equalsIgnoreCase(blackListID)) {
                        DebugLog.logDebugIfEnabled(TAG, "deleteRR2BlackList: delete uid =" + blackListID);
                        blackListSets.remove(blackListID);
                    }

                } catch (Exception e) {
                    DebugLog.logError(TAG, "deleteRR2BlackList exception, " + e);
                    return false;
                }
            }
        }

        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RR2, MODE_PRIVATE);
        sdf.edit().putStringSet(RR2_BLACK_LIST, blackListSets).apply();

        return true;
    }

    public Set<String> loadRR2BlackList() {
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RR2, MODE_PRIVATE);
        return sdf.getStringSet(RR2_BLACK_LIST, null);
    }

    public void clearRR2BlackList() {
        DebugLog.logDebug(TAG, "clearRR2BlackList()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RR2, MODE_PRIVATE);
        sdf.edit().putStringSet(RR2_BLACK_LIST, null).apply();
    }

    /**
     * Ticket bitmap string in PREFS_RR2; null removes it.
     */
    public boolean saveRR2TicketBitmap(String dropBitmap) {
        DebugLog.logDebug(TAG, "saveRR2TicketBitmap()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RR2, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_RR2_TICKET_BITMAP, dropBitmap).apply();
        return true;
    }

    public String loadRR2TicketBitmap() {
        DebugLog.logDebugIfEnabled(TAG, "loadRR2TicketBitmap()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RR2, Context.MODE_PRIVATE);
        return sdf.getString(KEY_RR2_TICKET_BITMAP, null);

    }

    public void clearRR2TicketBitmap() {
        DebugLog.logDebug(TAG, "clearRR2TicketBitmap()");
        saveRR2TicketBitmap(null);
    }

    /**
     * Verifier string in PREFS_RR2; null removes it.
     */
    public boolean saveTwitterVerifier(String twitterVerifier) {
        DebugLog.logDebug(TAG, "saveTwitterVerifier()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RR2, Context.MODE_PRIVATE);
        sdf.edit().putString(KEY_RR2_TWITTER_VERIFIER, twitterVerifier).apply();
        return true;
    }

    public String loadTwitterVerifier() {
        DebugLog.logDebugIfEnabled(TAG, "loadTwitterVerifier()");
        SharedPreferences sdf = mContext.getSharedPreferences(PREFS_RR2, Context.MODE_PRIVATE);
        return sdf.getString(KEY_RR2_TWITTER_VERIFIER, null);
    }

    public void clearTwitterVerifier() {
        DebugLog.logDebug(TAG, "clearTwitterVerifier()");
        saveTwitterVerifier(null);
    }

    /**
     * Stores the given email under KEY_RR2_EMAIL in PREFS_RR2. This is separate from the boolean
     * that setRR2Role keeps in PREFS_D2_WALLET.
     */
    public boolean restoreRR2Role(String restoreRR2Email) {
        DebugLog.logDebug(TAG, "restoreRR2Role(), rr2 = " + restoreRR2Email);
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_RR2, MODE_PRIVATE);
        sdf.edit().putString(KEY_RR2_EMAIL, restoreRR2Email).apply();
        return true;
    }

    /**
     * Returns the stored email, or null when it is unset or cleared.
     */
    public String loadRR2Role() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_RR2, MODE_PRIVATE);
        String rr2Info = sdf.getString(KEY_RR2_EMAIL, null);
        return rr2Info;
    }

    public void clearRR2Role() {
        DebugLog.logDebug(TAG, "clearRR2Role()");
        restoreRR2Role(null);
    }

    /**
     * A file name that is already present (ignoring case) returns false with nothing written.
     */
    public boolean saveRR2TicketFileName(String dropFileName) {

        Set<String> dropFileNameSet = new HashSet<>();
        dropFileNameSet.add(dropFileName);

        Set<String> dropFileNameSets = loadRR2TicketFileName();

        if (dropFileNameSets != null && !dropFileNameSets.isEmpty()) {
            String[] emailArray =
                    dropFileNameSets.toArray(new String[dropFileNameSets.size()]);

            for (int i = 0; i < emailArray.length; i++) {
                try {
                    if (!TextUtils.isEmpty(emailArray[i]) &&
                            emailArray[i].equalsIgnoreCase(dropFileName)) {
                        DebugLog.logWarn(TAG, "saveRR2TicketFileName: already black list");
                        return false;
                    }
                } catch (Exception e) {
                    DebugLog.logError(TAG, "saveRR2TicketFileName exception, " + e);
                    return false;
                }
            }
        }

        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_RR2, MODE_PRIVATE);

        sdf.edit().putStringSet(D2_BOX_RR2_TICKET_FILE_NAME_LIST, dropFileNameSet).apply();

        return true;
    }

    public Set<String> loadRR2TicketFileName() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_RR2, MODE_PRIVATE);

        return sdf.getStringSet(D2_BOX_RR2_TICKET_FILE_NAME_LIST, null);
    }

    public void clearRR2TicketFileName() {
        DebugLog.logDebug(TAG, "clearRR2TicketFileName()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_RR2, MODE_PRIVATE);
        sdf.edit().putStringSet(D2_BOX_RR2_TICKET_FILE_NAME_LIST, null).apply();
    }

    /**
     * Stores the tree as Gson JSON. A null tree becomes the text "null", whereas clearMyV2Tree
     * removes the key.
     */
    public void saveMyV2Tree(V2Tree v2Tree) {
        DebugLog.logDebugIfEnabled(TAG, "saveMyV2Tree(), V2Tree = " + new Gson().toJson(v2Tree));
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        sdf.edit().putString(V2_TREE_INFO, new Gson().toJson(v2Tree)).apply();
    }

    public void clearMyV2Tree() {
        DebugLog.logDebug(TAG, "clearMyV2Tree()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        sdf.edit().putString(V2_TREE_INFO, null).apply();
    }

    /**
     * Returns the JSON text unparsed; null when absent.
     */
    public String loadMyV2Tree() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);

        return sdf.getString(V2_TREE_INFO, null);
    }

    /**
     * Same storage rule as the tree: Gson JSON, with null turning into the text "null".
     */
    public void saveMyV2TreeNode(V2TreeNodeItem v2TreeNodeItem) {
        DebugLog.logDebugIfEnabled(TAG, "saveMyV2TreeNode(), v2TreeNodeItem = " + new Gson().toJson(v2TreeNodeItem));
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        sdf.edit().putString(V2_TREE_NODE, new Gson().toJson(v2TreeNodeItem)).apply();
    }

    public void clearMyV2TreeNode() {
        DebugLog.logDebug(TAG, "clearMyV2TreeNode()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        sdf.edit().putString(V2_TREE_NODE, null).apply();
    }

    public String loadMyV2TreeNode() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);

        return sdf.getString(V2_TREE_NODE, null);
    }

    /**
     * Int in PREFS_V2_TREE; 0 when unset or cleared.
     */
    public void saveV2DownLineSubTotal(int items) {
        DebugLog.logDebug(TAG, "saveV2DownLineSubTotal()");
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        sdf.edit().putInt(V2_MY_TEAM_SUBTOTAL, items).apply();

    }

    public int loadV2DownLineSubTotal() {
        SharedPreferences sdf =
                mContext.getSharedPreferences(PREFS_V2_TREE, MODE_PRIVATE);
        return sdf.getInt(V2_MY_TEAM_SUBTOTAL, 0);
    }

    public void clearV2DownLineSubTotal() {
        DebugLog.logDebug(TAG, "clearV2DownLineSubTotal()");
        saveV2DownLineSubTotal(0);
    }

    /**
     * Both puts carry null, and a null value of either type means removal, so the single apply
     * removes the key whatever type it holds.
     */
    public void clearStringMapFromSharedPreferences(String preferencesTable, String key) {
        DebugLog.logDebugFormatIfEnabled(TAG, "clearStringMapFromSharedPreferences: %s, String = %s ", preferencesTable, key);
        SharedPreferences sdf = mContext.getSharedPreferences(preferencesTable, MODE_PRIVATE);
        sdf.edit().putString(key, null).putStringSet(key, null).apply();
    }

    /**
     * Same removal as clearStringMapFromSharedPreferences, used for the String[] maps.
     */
    public void clearStringArrayMapFromSharedPreferences(String preferencesTable, String key) {
        DebugLog.logDebugFormatIfEnabled(TAG, "clearStringArrayMapFromSharedPreferences: %s, String = %s ", preferencesTable, key);
        SharedPreferences sdf = mContext.getSharedPreferences(preferencesTable, MODE_PRIVATE);
        sdf.edit().putString(key, null).putStringSet(key, null).apply();
    }

}
