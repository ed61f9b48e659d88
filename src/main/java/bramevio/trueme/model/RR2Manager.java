/*
 * Keeps RR2 contacts in SwitchboardManager in step with the RubyCloudApi server: it downloads
 * avatars, ticket icons and bulletins, uploads the user's own bulletins and avatar choice,
 * verifies a Twitter account and fetches enterprise image files. Most public methods start an
 * asynchronous request and do their local work in its callback, often chaining a further call,
 * such as saving a contact and then fetching its info. The self contact loaded from
 * SharedPrefManager anchors most flows. SharedPrefManager also carries state between calls: the
 * restored role, avatar name and bitmap, the Twitter verifier and enterprise file timestamps.
 */
package bramevio.trueme.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import app.files.FileManager;
import util.FileUtils;
import app.contact.CurrentActivityTracker;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.WalletUtils;
import app.util.WebUrlHelper;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.DownloadCISFilesPayload;
import bramevio.trueme.cloud.ruby.model.DownloadCISFilesResp;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetStoreResponse;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2MelreZaStore;
import bramevio.trueme.cloud.ruby.model.rr2.BulletinInfo;
import bramevio.trueme.cloud.ruby.model.rr2.CreateQRCodeResp;
import bramevio.trueme.cloud.ruby.model.rr2.DownloadRR2TicketIconResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAutoSubscribeRR2ListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetClubMeURLResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetKYCStatusResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2InfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetRR2SelfPostResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedFansResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedPostsResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2ListResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetSubscribedRR2sResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetTwitterOAuth2BearerTokenPayload;
import bramevio.trueme.cloud.ruby.model.rr2.GetTwitterOAuth2BearerTokenResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetTwitterOAuth2URLResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetTwitterPublicMetricsResp;
import bramevio.trueme.cloud.ruby.model.rr2.QueryConditions;
import bramevio.trueme.cloud.ruby.model.rr2.SetAvatarResp;
import bramevio.trueme.cloud.ruby.model.rr2.SetUserInfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.SubscribeRR2Qrcode;
import bramevio.trueme.cloud.ruby.model.rr2.TwitterData;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateLikesResp;
import bramevio.trueme.cloud.ruby.model.rr2.UploadBulletinResp;
import bramevio.trueme.database.model.MelreZaStoreItem;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.ui.rr2.RR2ContactActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaTransferCoinByStoreQrcodeActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Process-wide singleton. The instance holds only the application context and the one dialog it is
 * currently showing; all other state lives in SharedPrefManager and SwitchboardManager.
 */
public class RR2Manager {

    private static final String TAG = DebugLog.getTagPrefix() + "RR2Manager";

    /**
     * QR code type that getRR2Qrcode sends when it creates a code. It is public and not final, so
     * any caller can change the type used by later calls.
     */
    public static String rr2QroodeType = "rr2fan-invitation";

    /**
     * Application context taken in the constructor, passed to RubyLogManager when bulletin logs
     * are written.
     */
    private Context mContext;

    private static RR2Manager sInstance;

    /**
     * Rejects a null context with a RuntimeException. It keeps the application context rather than
     * the given one, so the singleton does not hold on to an Activity that happened to create it.
     */
    private RR2Manager(Context context) {
        if (context == null) {
            DebugLog.logError(TAG, "VipManager(): context should not be null");
            throw new RuntimeException("context should not be null");
        }

        mContext = context.getApplicationContext();
    }

    /**
     * Creates the instance on the first call. On every later call the context argument is ignored
     * and the existing instance is returned.
     */
    public static RR2Manager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (RR2Manager.class) {
                sInstance = new RR2Manager(context);
            }
        }

        return sInstance;
    }

    /**
     * On the first creation this falls back to the context held by ApplicationContextHelper. That
     * lets callers without a context reach the singleton, including the callbacks in this class
     * that call getInstance().
     */
    public static RR2Manager getInstance() {
        if (sInstance == null) {
            return RR2Manager.getInstance(ApplicationContextHelper.getInstance().getContext());
        }

        return sInstance;
    }

    /**
     * Dialog currently shown by showDialog, or null. It is kept so that a later showDialog or a
     * button press can dismiss it.
     */
    private MessageDialogFragment mMessageDialogFragment;
    /**
     * Listener given to every dialog built by getDialogFragment. Cancel, dismiss and confirm all
     * just close the dialog; the confirm variant that takes a text argument drops that text and
     * delegates to the one-argument form.
     */
    private MessageDialogFragment.DialogListener mHideDialogListener = new MessageDialogFragment.DialogListener() {

        @Override
        public void onCancelButton(String dialogTag) {
            hideDialog();
        }

        @Override
        public void onCancelDialog(String dialogTag) {
            hideDialog();
        }

        @Override
        public void onClickConfirmButton(String dialogTag, String reviewText) {
            onClickConfirmButton(dialogTag);
        }

        @Override
        public void onClickConfirmButton(String dialogTag) {
            DebugLog.logDebug(TAG, "mHideDialogListener: onClickConfirmButton()");
            hideDialog();
        }
    };

    /**
     * Uses dismissAllowingStateLoss so the dialog can be closed even after the hosting activity
     * has saved its state. The reference is then cleared so the next showDialog starts with no
     * tracked dialog.
     */
    private void hideDialog() {
        DebugLog.logDebug(TAG, "hideDialog()");
        if (mMessageDialogFragment != null) {
            mMessageDialogFragment.dismissAllowingStateLoss();
            mMessageDialogFragment = null;
        }
    }

    /**
     * Keeps at most one tracked dialog: any dialog still tracked is dismissed before the new one
     * is shown. A null fragment, which getDialogFragment returns when no application context is
     * available, is logged and ignored.
     */
    private void showDialog(MessageDialogFragment dialogFragment) {
        DebugLog.logDebug(TAG, "showDialog()");

        if (dialogFragment == null) {
            DebugLog.logError(TAG, "showDialog: dialogFragment should not be null");
            return;
        }

        if (mMessageDialogFragment != null) {
            hideDialog();
        }

        // The dialog is attached to whatever activity CurrentActivityTracker reports, not to an
        // activity the caller holds. The cast requires that activity to be a FragmentActivity.
        Activity activity = CurrentActivityTracker.getInstance().getActivity();
        mMessageDialogFragment = dialogFragment;
        mMessageDialogFragment.show(((FragmentActivity) activity).getSupportFragmentManager(), null);
    }

    /**
     * Builds an RR2 contact for the signed-up user and saves it, then starts an asynchronous
     * refresh of its alias and fan count. The new contact is returned at once; the return is null
     * when no sign-up contact is stored.
     */
    public ContactShortcut addRR2ContactSelf() {
        DebugLog.logDebugIfEnabled(TAG, "addRR2ContactSelf()");
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logError(TAG, "addRR2ContactSelf: selfContact is null");
            return null;
        }

        final String uid = selfContact.getUid();
        final String email = selfContact.getEmail();

        // Type 11 is the same value that insertOrUpdateByRR2Uid sets through setType. The username
        // starts as WalletUtils.getLocalPart of the email and is replaced by updateRR2Info when
        // the server returns a non-empty alias.
        ContactShortcut rr2Contact = new ContactShortcut(11,
                uid,
                "0",
                WalletUtils.getLocalPart(email),
                email,
                email,
                "",
                "",
                false,
                "android",
                WalletUtils.getAppVersionName());

        // The shortcut position is the current size of the contact list. With 4 contacts the new
        // one gets position 4, the slot after the last existing index.
        rr2Contact.setShortcut(SwitchboardManager.getInstance().getContactList().size());
        rr2Contact.setAccountHeadIndex(1);

        addOrUpdateRR2ContactAndInfo(rr2Contact, true);

        return rr2Contact;
    }

    /**
     * Saves the contact through SwitchboardManager. The server's RR2 info is requested only after
     * that store reports success and only when updateInfo is true. A failed store is dropped
     * without a log, so no info request follows.
     */
    private void addOrUpdateRR2ContactAndInfo(final ContactShortcut contact, final boolean updateInfo) {
        DebugLog.logDebug(TAG, "addOrUpdateRR2ContactAndInfo()");

        if (contact == null) {
            DebugLog.logError(TAG, "addOrUpdateRR2ContactAndInfo: contact should not be null");
            return;
        }

        SwitchboardManager.getInstance().insertOrUpdateByRR2Uid(contact, new Callback.NormalCallback() {

            @Override
            public void onSucceeded() {
                DebugLog.logDebug(TAG, "addOrUpdateRR2ContactAndInfo.onSucceeded()");
                DebugLog.logDebug(TAG, "addOrUpdateRR2ContactAndInfo: updateInfo = " + updateInfo);

                if (updateInfo) {
                    updateRR2Info(contact);
                }
            }

            @Override
            public void onFail() {
            }
        });
    }

    /**
     * Upserts an RR2 contact from server list data. An existing contact for the uid is reused;
     * otherwise a new one is built. Username, fan count, type and Twitter data are then set on
     * either, and the contact is returned without waiting for the store to finish.
     */
    public ContactShortcut insertOrUpdateByRR2Uid(String uid, String email, String rr2_alias, int fan_count, boolean twitter_verified) {

        // Looks the uid up in SwitchboardManager's RR2 map. A hit keeps its position, head index
        // and avatar path, and only the fields set below change.
        ContactShortcut rr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(uid);
        if (rr2Contact == null) {
            rr2Contact = new ContactShortcut(11,
                    uid,
                    "0",
                    TextUtils.isEmpty(rr2_alias) ? WalletUtils.getLocalPart(email) : rr2_alias,
                    email,
                    email,
                    "",
                    "",
                    false,
                    "android",
                    WalletUtils.getAppVersionName());

            // A new contact goes to the end of the list order with head index 1, as in
            // addRR2ContactSelf.
            rr2Contact.setShortcut(SwitchboardManager.getInstance().getContactList().size());
            rr2Contact.setAccountHeadIndex(1);
        }

        // The stored Twitter JSON is replaced by a freshly built TwitterData that carries only the
        // verified flag from this list entry. The fuller data that getTwitterMe writes is
        // therefore not preserved by this call.
        TwitterData twitterData = new TwitterData();
        twitterData.verified = twitter_verified;
        rr2Contact.setTwitterData(new Gson().toJson(twitterData));

        // A null or empty alias falls back to WalletUtils.getLocalPart of the email, matching how
        // a new contact is named above.
        rr2Contact.setUsername(TextUtils.isEmpty(rr2_alias) ? WalletUtils.getLocalPart(email) : rr2_alias);
        rr2Contact.setFanCounts(fan_count);
        rr2Contact.setType(11);

        // Stored with a null callback, so no RR2 info fetch follows, unlike
        // addOrUpdateRR2ContactAndInfo.
        SwitchboardManager.getInstance().insertOrUpdateByRR2Uid(rr2Contact, null);

        return rr2Contact;
    }

    /**
     * The role counts as restored only when the stored RR2 role string equals the self contact's
     * email, ignoring case. kycRR2AvatarFanSubscribed is where restoreRR2Role is given that email.
     */
    public boolean isSelfRR2RoleRestored() {
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logError(TAG, "isSelfRR2RoleRestored: selfContact is null");
            return false;
        }

        final String email = selfContact.getEmail();
        return email.equalsIgnoreCase(SharedPrefManager.getInstance().loadRR2Role());
    }

    /**
     * Opens RR2ContactActivity with the contact serialised to JSON by Gson. It returns without
     * doing anything on a null contact or on a null or finishing activity. The two branches differ
     * only in the action extra: 6 for the self contact and 8 for any other.
     */
    public void gotoRR2ContactActivity(ContactShortcut contact, Activity activity) {

        if (contact == null) {
            return;
        }

        if (activity == null || activity.isFinishing()) {
            return;
        }

        if (!contact.isSelfContact()) {
            Intent intent = new Intent(activity, RR2ContactActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("bearer_token", "");
            intent.putExtra("extra_contact_shortcut", new Gson().toJson(contact));
            intent.putExtra("extra_contact_action", 8);
            activity.startActivity(intent);

        } else {
            Intent intent = new Intent(activity, RR2ContactActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("bearer_token", "");
            intent.putExtra("extra_contact_shortcut", new Gson().toJson(contact));
            intent.putExtra("extra_contact_action", 6);
            activity.startActivity(intent);
        }
    }

    /**
     * Decodes the contact's avatar file in two passes: first for bounds only, then with a sample
     * size for a 118 by 118 target. Returns null when the contact has no avatar path or when the
     * first decode yields no bitmap.
     */
    public Bitmap resizeContactListRR2FileBitmap(ContactShortcut contact) {
        if (TextUtils.isEmpty(contact.getRR2FilePath())) {
            return null;
        }

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // With inJustDecodeBounds set, BitmapFactory reads only the image size into bmOptions and
        // allocates no pixels.
        bmOptions.inJustDecodeBounds = true;

        Bitmap bitmap = BitmapFactory.decodeFile(contact.getRR2FilePath(), bmOptions);

        if (bitmap == null) {
            return null;
        }

        // FileUtils.calculateInSampleSize compares the measured size with a 118 by 118 target.
        // Bounds-only mode is then switched off so the second decode produces pixels.
        bmOptions.inSampleSize = FileUtils.calculateInSampleSize(bmOptions, 118, 118);
        bmOptions.inJustDecodeBounds = false;

        bitmap = BitmapFactory.decodeFile(contact.getRR2FilePath(), bmOptions);
        return bitmap;
    }

    /**
     * Decodes the avatar at full size. An empty path, or any exception during decoding, gives
     * null.
     */
    public Bitmap resizeRR2FileBitmap(ContactShortcut contact) {
        if (TextUtils.isEmpty(contact.getRR2FilePath())) {
            return null;
        }

        try {
            return BitmapFactory.decodeFile(contact.getRR2FilePath());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Refreshes the signed-up user's own avatar. It makes sure an RR2 contact exists, asks the
     * server for the avatar name, downloads and caches the image, then saves the contact and
     * refreshes its info. With no sign-up contact, or with no RR2 contact while
     * createContactIfMissing is false, the callback gets onFail and no request is made.
     */
    public void updateRR2Head(final boolean createContactIfMissing, final Callback.ContactShortcutCallback callback) {
        DebugLog.logDebugIfEnabled(TAG, "updateRR2Head()");
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logError(TAG, "updateRR2Head: selfContact is null");
            if (callback != null) callback.onFail();
            return;
        }

        final String rr2_uid = selfContact.getUid();

        ContactShortcut rr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(rr2_uid);
        if (rr2Contact == null) {
            if (createContactIfMissing) {
                rr2Contact = addRR2ContactSelf();
            } else {
                if (callback != null) callback.onFail();
                return;
            }
        }
        // Final copy so that the anonymous callbacks below can capture the contact that was found
        // or created above.
        final ContactShortcut rr2 = rr2Contact;

        RubyCloudApi.getInstance().getAvatar(new Callback.DefaultCallback<GetAvatarResp>() {

            @Override
            public void onSucceeded(GetAvatarResp resp) {
                DebugLog.logDebug(TAG, "getAvatar: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "getAvatar: res = " + new Gson().toJson(resp));
                if (resp != null) {
                    if (resp.avatar != null && !TextUtils.isEmpty(resp.avatar.name)) {
                        // The avatar name is saved before the download starts, so it is kept even
                        // if the download later fails.
                        SharedPrefManager.getInstance().saveRR2fileName(resp.avatar.name);

                        try {
                            // Download path for the user's own avatar. fanAutoDownloadRR2Avatar
                            // uses the fan_download path to fetch other users' avatars.
                            ShareFileServiceManager.getInstance().downloadRR2FormData(
                                    "/v1/avatar/{id}/download",
                                    resp.avatar.name,
                                    rr2_uid,
                                    new ShareFileServiceManager.DownloadCallback() {

                                        @Override
                                        public void onDownloadFinish(String file_path) {
                                            DebugLog.logDebugIfEnabled(TAG, "downloadRR2FormData: onDownloadFinish(), file_path = " + file_path);
                                            try {

                                                // The downloaded image is also cached in preferences
                                                // as a Base64 string. Any exception while decoding
                                                // or saving sends onFail instead of onSucceeded.
                                                Bitmap bitmap = BitmapFactory.decodeFile(file_path);
                                                String bitmapString = FileUtils.encodeBitmapToBase64(bitmap);
                                                SharedPrefManager.getInstance().saveRR2fileActivatedBitmap(bitmapString);

                                                rr2.setRR2FilePath(file_path);

                                                // Saving with updateInfo true chains an RR2 info
                                                // fetch after the store has finished.
                                                addOrUpdateRR2ContactAndInfo(rr2, true);
                                                SwitchboardManager.getInstance().syncContactRR2HeadImageFromUidMap(rr2);

                                                if (callback != null) callback.onSucceeded(rr2);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                if (callback != null) callback.onFail();
                                            }
                                        }

                                        // A failed download still saves the contact with its
                                        // previous file path and reports success. Callers
                                        // therefore cannot tell a stale image from a fresh one.
                                        @Override
                                        public void onDownloadFail() {
                                            DebugLog.logError(TAG, "downloadRR2FormData: onDownloadFail()");
                                            addOrUpdateRR2ContactAndInfo(rr2, true);

                                            if (callback != null) callback.onSucceeded(rr2);
                                        }

                                        @Override
                                        public void onDownloadProgress(int progress) {

                                        }
                                    });
                            // This return makes the fallback save below run only when the server
                            // gave no avatar name.
                            return;
                        } catch (Exception e) {
                            DebugLog.logError(TAG, "downloadRR2FormData: Exception = " + e.toString());
                            if (callback != null) callback.onFail();
                            return;
                        }
                    }
                }

                // Reached when the response is null or carries no avatar name. The contact is
                // saved unchanged and success is reported.
                addOrUpdateRR2ContactAndInfo(rr2, true);
                if (callback != null) callback.onSucceeded(rr2);
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "getAvatar: onFailed()");
                if (callback != null) callback.onFail();
            }
        });
    }

    /**
     * Fetches RR2 info for the signed-in account; the request names no uid. The result is written
     * only when the given contact is the self contact and the alias is non-empty. Failures are
     * only logged.
     */
    public void updateRR2Info(ContactShortcut contact) {

        RubyCloudApi.getInstance().getRR2Info(new Callback.DefaultCallback<GetRR2InfoResp>() {

            @Override
            public void onSucceeded(GetRR2InfoResp resp) {
                DebugLog.logDebug(TAG, "getRR2Info: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "getRR2Info: res = " + new Gson().toJson(resp));
                if (resp != null) {
                    if (!TextUtils.isEmpty(resp.alias) && contact.isSelfContact()) {
                        contact.setUsername(resp.alias);
                        contact.setFanCounts(resp.fan_count);
                        SwitchboardManager.getInstance().updateContact(contact, false);
                    }
                }
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "getRR2Info: onFailed()");
            }
        });
    }

    /**
     * Asks the server to create a QR code of type rr2QroodeType for the uid. It then renders the
     * code with AccountQrCodeManager and caches the bitmap in preferences as Base64. Nothing is
     * returned, so callers read the cached bitmap. A response without a code leaves the cache as
     * it was.
     */
    public void getRR2Qrcode(String rr2Uid) {
        RubyCloudApi.getInstance().createRR2QRCode(rr2Uid, "123456", rr2QroodeType,
                new Callback.DefaultCallback<CreateQRCodeResp>() {

                    @Override
                    public void onSucceeded(CreateQRCodeResp resp) {
                        DebugLog.logDebug(TAG, "createRR2QRCode.onSucceeded");
                        DebugLog.logDebugIfEnabled(TAG, "createRR2QRCode = " + new Gson().toJson(resp));
                        if (resp != null) {
                            if (resp.qrcode != null && !TextUtils.isEmpty(resp.qrcode.code)) {
                                SubscribeRR2Qrcode rr2Qrcode = new SubscribeRR2Qrcode();
                                rr2Qrcode.type = resp.qrcode.type;
                                rr2Qrcode.qrcode = resp.qrcode.code;

                                Bitmap qrBitmap = AccountQrCodeManager.getInstance().getRR2FanQrCode(rr2Qrcode);
                                SharedPrefManager.getInstance().saveRR2FanQrBitmap(
                                        FileUtils.encodeBitmapToBase64(qrBitmap));
                            }

                        }
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logDebug(TAG, "createRR2QRCode.onFailed");
                        if (restfulError != null) {
                            DebugLog.logError(TAG, "createRR2QRCode.onFailed: errorMessage = " + restfulError.getMessage());
                        }
                    }
                });
    }

    /**
     * Only logs the server's avatar list; the result is neither stored nor returned.
     */
    public void getAvatarList() {
        RubyCloudApi.getInstance().getAvatarList(new Callback.DefaultCallback<GetAvatarListResp>() {

            @Override
            public void onSucceeded(GetAvatarListResp resp) {
                DebugLog.logDebug(TAG, "getAvatarList: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "getAvatarList: res = " + new Gson().toJson(resp));
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "getAvatarList: onFailed()");
            }
        });
    }

    /**
     * Tells the server which avatar name is now active. When the server answers with an icon file,
     * the self RR2 contact takes file_path as its avatar path and is saved without an info
     * refresh. A null or empty file_path is stored as an empty string.
     */
    public void setCropAvatar(String avatar_name, String file_path) {

        RubyCloudApi.getInstance().setAvatar(avatar_name, new Callback.DefaultCallback<SetAvatarResp>() {

            @Override
            public void onSucceeded(SetAvatarResp resp) {
                DebugLog.logDebug(TAG, "setAvatar: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "setAvatar: res = " + new Gson().toJson(resp));
                if (resp != null) {
                    if (!TextUtils.isEmpty(resp.icon_file)) {

                        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                        if (selfContact == null) {
                            DebugLog.logError(TAG, "setAvatar: selfContact is null");
                            return;
                        }

                        ContactShortcut rr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(selfContact.getUid());
                        if (rr2Contact != null) {
                            if (TextUtils.isEmpty(file_path)) {
                                rr2Contact.setRR2FilePath("");
                            } else {
                                rr2Contact.setRR2FilePath(file_path);
                            }

                            addOrUpdateRR2ContactAndInfo(rr2Contact, false);
                            SwitchboardManager.getInstance().syncContactRR2HeadImageFromUidMap(rr2Contact);
                        }
                    }
                }
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "setAvatar: onFailed()");
            }
        });
    }

    /**
     * Walks page 0 of the fan's subscribed RR2 list and updates each entry that already exists
     * locally as an RR2 contact. The callback gets onSucceeded with the contact whose uid equals
     * targetUid, ignoring case. It gets onFail for each entry that is blacklisted or has no local
     * RR2 contact, and when the request fails.
     */
    public void updateRR2FanCountsByFan(final String targetUid, final Callback.ContactShortcutCallback callback) {
        DebugLog.logDebug(TAG, "updateRR2FanCountsByFan()");

        RubyCloudApi.getInstance().getSubscribedRR2List(0,
                new Callback.DefaultCallback<GetSubscribedRR2ListResp>() {

                    @Override
                    public void onSucceeded(GetSubscribedRR2ListResp resp) {
                        DebugLog.logDebug(TAG, "getSubscribedRR2List: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "getSubscribedRR2List: res = " + new Gson().toJson(resp));
                        if (resp != null) {
                            if (resp.list != null) {
                                for (GetSubscribedRR2ListResp.List data : resp.list) {
                                    ContactShortcut rr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(data.uid);
                                    if (rr2Contact != null && rr2Contact.isTypeRR2()) {
                                        if (SharedPrefManager.getInstance().isRR2BlackList(data.uid)) {
                                            if (callback != null) {
                                                callback.onFail();
                                            }
                                        } else {
                                            ContactShortcut contactShortcut = insertOrUpdateByRR2Uid(data.uid,
                                                    data.email,
                                                    data.rr2_alias,
                                                    data.fan_count,
                                                    data.tweeter_verified);

                                            // An empty targetUid means no entry can trigger
                                            // onSucceeded.
                                            if (!TextUtils.isEmpty(targetUid) && targetUid.equalsIgnoreCase(contactShortcut.getUid())) {
                                                if (callback != null) callback.onSucceeded(contactShortcut);
                                            }
                                        }
                                    } else {
                                        if (callback != null) {
                                            callback.onFail();
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logError(TAG, "getSubscribedRR2List: onFailed()");
                        if (callback != null) {
                            callback.onFail();
                        }
                    }
                });
    }

    /**
     * Refreshes the fan side from page 0 of the subscribed RR2 list. Local RR2 contacts on the
     * list are updated and get their avatar and ticket icon downloaded. Further uids are then
     * requested with getSubscribedRR2s, and bulletins are fetched for every uid gathered. Listed
     * entries without a local RR2 contact are not created here, unlike in
     * autoUpdateRR2SubscribedListByFan.
     */
    public void updateRR2SubscribedListByFan() {
        DebugLog.logDebug(TAG, "updateRR2SubscribedListByFan()");

        RubyCloudApi.getInstance().getSubscribedRR2List(0,
                new Callback.DefaultCallback<GetSubscribedRR2ListResp>() {

                    @Override
                    public void onSucceeded(GetSubscribedRR2ListResp resp) {
                        DebugLog.logDebug(TAG, "getSubscribedRR2List: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "getSubscribedRR2List: res = " + new Gson().toJson(resp));
                        ArrayList<QueryConditions> rr2ListUids = new ArrayList<>();

                        if (resp != null) {
                            if (resp.list != null) {
                                for (GetSubscribedRR2ListResp.List data : resp.list) {
                                    // Every listed uid goes into the bulletin query before the
                                    // blacklist check, so blacklisted RR2s are still queried in
                                    // getRR2Bulletins.
                                    QueryConditions queryConditions = new QueryConditions();
                                    queryConditions.rr2_uid = data.uid;
                                    rr2ListUids.add(queryConditions);

                                    ContactShortcut rr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(data.uid);
                                    if (rr2Contact != null && rr2Contact.isTypeRR2()) {
                                        if (SharedPrefManager.getInstance().isRR2BlackList(data.uid)) {
                                            continue;
                                        }

                                        ContactShortcut contactShortcut = insertOrUpdateByRR2Uid(data.uid,
                                                data.email,
                                                data.rr2_alias,
                                                data.fan_count,
                                                data.tweeter_verified);

                                        // The ticket download is passed an empty type and subType.
                                        // fanAutoDownloadRR2Ticket routes that case to the per-uid
                                        // RR2 ticket sync rather than the PPG one.
                                        fanAutoDownloadRR2Avatar(contactShortcut, null);
                                        fanAutoDownloadRR2Ticket(contactShortcut, "", "", null);
                                    }
                                }

                                // Collects the uids of local non-self RR2 contacts. Each one is
                                // sent to getSubscribedRR2s and is also appended to the bulletin
                                // query list.
                                ArrayList<String> rr2List = new ArrayList<>();
                                List<ContactShortcut> shortcutList = SwitchboardManager.getInstance().getContactList();
                                for (ContactShortcut data : shortcutList) {
                                    if (!data.isSelfContact() && data.isTypeRR2()) {
                                        if (!rr2ListUids.contains(data.getUid())) {
                                            rr2List.add(data.getUid());

                                            QueryConditions queryConditions = new QueryConditions();
                                            queryConditions.rr2_uid = data.getUid();
                                            rr2ListUids.add(queryConditions);
                                        }
                                    }
                                }

                                String[] uidArrays = rr2List.toArray(new String[rr2List.size()]);

                                // Only refreshes the avatars of contacts already in the map. No
                                // contact data from this response is stored here.
                                RubyCloudApi.getInstance().getSubscribedRR2s(uidArrays,
                                        new Callback.DefaultCallback<GetSubscribedRR2sResp>() {

                                            @Override
                                            public void onSucceeded(GetSubscribedRR2sResp resp) {
                                                DebugLog.logDebug(TAG, "getSubscribedRR2s: onSucceeded()");
                                                DebugLog.logDebugIfEnabled(TAG, "getSubscribedRR2s: res = " + new Gson().toJson(resp));
                                                if (resp != null) {
                                                    if (resp.list != null) {
                                                        for (GetSubscribedRR2sResp.List data : resp.list) {
                                                            ContactShortcut rr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(data.rr2_uid);
                                                            if (rr2Contact != null) {
                                                                fanAutoDownloadRR2Avatar(rr2Contact, null);
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailed(RestfulError restfulError) {
                                                DebugLog.logError(TAG, "getSubscribedRR2: onFailed()");

                                            }
                                        });

                                // Runs as soon as getSubscribedRR2s has been started, not after it
                                // answers. Bulletins are therefore fetched alongside the avatar
                                // refresh.
                                getRR2Bulletins(rr2ListUids);
                            }
                        }
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logError(TAG, "getSubscribedRR2List: onFailed()");

                    }
                });
    }

    /**
     * Same two-stage refresh as updateRR2SubscribedListByFan, but it starts from the
     * auto-subscribe list, requested with a null argument. Every non-blacklisted entry is upserted
     * as a contact whether or not it existed locally. The getSubscribedRR2s results are upserted
     * too, and no ticket icons are downloaded.
     */
    public void autoUpdateRR2SubscribedListByFan() {
        DebugLog.logDebug(TAG, "autoUpdateRR2SubscribedListByFan()");

        RubyCloudApi.getInstance().getAutoSubscribeRR2List(null,
                new Callback.DefaultCallback<GetAutoSubscribeRR2ListResp>() {

                    @Override
                    public void onSucceeded(GetAutoSubscribeRR2ListResp resp) {
                        DebugLog.logDebug(TAG, "getAutoSubscribeRR2List: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "getAutoSubscribeRR2List: res = " + new Gson().toJson(resp));
                        ArrayList<QueryConditions> rr2ListUids = new ArrayList<>();

                        if (resp != null) {
                            if (resp.list != null) {
                                for (GetAutoSubscribeRR2ListResp.List data : resp.list) {
                                    QueryConditions queryConditions = new QueryConditions();
                                    queryConditions.rr2_uid = data.rr2_uid;
                                    rr2ListUids.add(queryConditions);

                                    // The uid has already been added to the bulletin query, so a
                                    // blacklisted RR2 is skipped only for contact and avatar work.
                                    if (SharedPrefManager.getInstance().isRR2BlackList(data.rr2_uid)) {
                                        continue;
                                    }

                                    ContactShortcut contactShortcut = insertOrUpdateByRR2Uid(data.rr2_uid,
                                            data.rr2_email,
                                            data.rr2_alias,
                                            data.fan_count,
                                            data.verified);

                                    fanAutoDownloadRR2Avatar(contactShortcut, null);
                                }

                                ArrayList<String> rr2List = new ArrayList<>();
                                List<ContactShortcut> shortcutList = SwitchboardManager.getInstance().getContactList();
                                for (ContactShortcut data : shortcutList) {
                                    if (!data.isSelfContact() && data.isTypeRR2()) {
                                        if (!rr2ListUids.contains(data.getUid())) {
                                            rr2List.add(data.getUid());

                                            QueryConditions queryConditions = new QueryConditions();
                                            queryConditions.rr2_uid = data.getUid();
                                            rr2ListUids.add(queryConditions);
                                        }
                                    }
                                }

                                String[] uidArrays = rr2List.toArray(new String[rr2List.size()]);

                                RubyCloudApi.getInstance().getSubscribedRR2s(uidArrays,
                                        new Callback.DefaultCallback<GetSubscribedRR2sResp>() {

                                            @Override
                                            public void onSucceeded(GetSubscribedRR2sResp resp) {
                                                DebugLog.logDebug(TAG, "getSubscribedRR2s: onSucceeded()");
                                                DebugLog.logDebugIfEnabled(TAG, "getSubscribedRR2s: res = " + new Gson().toJson(resp));
                                                if (resp != null) {
                                                    if (resp.list != null) {
                                                        for (GetSubscribedRR2sResp.List data : resp.list) {
                                                            // The blacklist is applied again to the entries
                                                            // returned by getSubscribedRR2s before they become
                                                            // contacts.
                                                            if (SharedPrefManager.getInstance().isRR2BlackList(data.rr2_uid)) {
                                                                continue;
                                                            }

                                                            ContactShortcut contactShortcut = insertOrUpdateByRR2Uid(data.rr2_uid,
                                                                    data.rr2_email,
                                                                    data.rr2_alias,
                                                                    data.fan_count,
                                                                    data.verified);

                                                            fanAutoDownloadRR2Avatar(contactShortcut, null);
                                                        }
                                                    }
                                                }
                                            }

                                            @Override
                                            public void onFailed(RestfulError restfulError) {
                                                DebugLog.logError(TAG, "getSubscribedRR2: onFailed()");
                                            }
                                        });

                                getRR2Bulletins(rr2ListUids);
                            }
                        }
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logError(TAG, "getAutoSubscribeRR2List: onFailed()");
                    }
                });
    }

    /**
     * Downloads another RR2 user's avatar for the fan through the fan_download path. When the
     * server has an avatar, the path is stored on the contact, the contact is saved without an
     * info refresh, and the callback gets onSucceeded. A failed download is only logged, and the
     * callback is not called.
     */
    private void fanAutoDownloadRR2Avatar(final ContactShortcut rr2Contact, final Callback.ContactShortcutCallback callback) {
        DebugLog.logDebug(TAG, "fanAutoDownloadRR2Avatar()");
        DebugLog.logDebugIfEnabled(TAG, "fanAutoDownloadRR2Avatar = " + rr2Contact.getUid());

        // Read up front because the no-avatar branch below may build a replacement contact from
        // these values.
        final String rr2_uid = rr2Contact.getUid();
        final String email = rr2Contact.getEmail();
        final String rr2_alias = rr2Contact.getAliasName();

        RubyCloudApi.getInstance().getFanAvatar(rr2_uid, new Callback.DefaultCallback<GetAvatarResp>() {

            @Override
            public void onSucceeded(GetAvatarResp resp) {
                DebugLog.logDebug(TAG, "getFanAvatar: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "getFanAvatar: res = " + new Gson().toJson(resp));
                if (resp != null) {
                    if (resp.avatar != null && !TextUtils.isEmpty(resp.avatar.name)) {
                        try {
                            ShareFileServiceManager.getInstance().downloadRR2FormData(
                                    "/v1/avatar/{id}/fan_download",
                                    resp.avatar.name,
                                    rr2_uid,
                                    new ShareFileServiceManager.DownloadCallback() {

                                        @Override
                                        public void onDownloadFinish(String file_path) {
                                            DebugLog.logDebugIfEnabled(TAG, "downloadRR2FormData: onDownloadFinish(), file_path = " + file_path);
                                            rr2Contact.setRR2FilePath(file_path);

                                            addOrUpdateRR2ContactAndInfo(rr2Contact, false);
                                            SwitchboardManager.getInstance().syncContactRR2HeadImageFromUidMap(rr2Contact);

                                            if (callback != null) callback.onSucceeded(rr2Contact);
                                        }

                                        @Override
                                        public void onDownloadFail() {
                                            DebugLog.logError(TAG, "downloadRR2FormData: onDownloadFail()");
                                        }

                                        @Override
                                        public void onDownloadProgress(int progress) {

                                        }
                                    });
                        } catch (Exception e) {
                            DebugLog.logError(TAG, "downloadRR2FormData: Exception = " + e.toString());
                        }
                        // Returning here keeps the reset below from running whenever the server
                        // has an avatar, even if the download call threw.
                        return;
                    }
                }

                // No avatar on the server: reset the contact's avatar path
                ContactShortcut rr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(rr2_uid);
                // The contact is looked up again by uid. If the map no longer holds it, a new type
                // 11 contact is rebuilt from the values read at the start. It is named by the
                // alias, or by WalletUtils.getLocalPart of the email when the alias is empty.
                if (rr2Contact == null) {
                    DebugLog.logWarn(TAG, "fanAutoDownloadRR2Avatar: rr2Contact is null");
                    String aliasName = TextUtils.isEmpty(rr2_alias) ? WalletUtils.getLocalPart(email) : rr2_alias;
                    rr2Contact = new ContactShortcut(11,
                            rr2_uid,
                            "0",
                            aliasName,
                            email,
                            email,
                            "",
                            "",
                            false,
                            "android",
                            WalletUtils.getAppVersionName());
                }

                // The reset puts the contact at the end of the list order with head index 1 and an
                // empty avatar path, and saves it without an info refresh. The callback is not
                // called on this branch.
                rr2Contact.setShortcut(SwitchboardManager.getInstance().getContactList().size());
                rr2Contact.setAccountHeadIndex(1);
                rr2Contact.setRR2FilePath("");
                addOrUpdateRR2ContactAndInfo(rr2Contact, false);
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "getFanAvatar: onFailed()");
            }
        });
    }

    /**
     * Downloads through the fan_download path using the fixed name rr2, not a name from the
     * server, so no getFanAvatar call comes first. Only the head image sync sees the new path; the
     * contact is not saved through SwitchboardManager here, and failures are only logged.
     */
    public void fanDownloadRR2Avatar(final ContactShortcut rr2Contact, final Callback.ContactShortcutCallback callback) {
        DebugLog.logDebug(TAG, "fanDownloadRR2Avatar()");
        DebugLog.logDebugIfEnabled(TAG, "fanDownloadRR2Avatar = " + rr2Contact.getUid());

        final String rr2_uid = rr2Contact.getUid();

        try {
            ShareFileServiceManager.getInstance().downloadRR2FormData(
                    "/v1/avatar/{id}/fan_download",
                    "rr2",
                    rr2_uid,
                    new ShareFileServiceManager.DownloadCallback() {

                        @Override
                        public void onDownloadFinish(String file_path) {
                            DebugLog.logDebugIfEnabled(TAG, "downloadRR2FormData: onDownloadFinish(), file_path = " + file_path);
                            rr2Contact.setRR2FilePath(file_path);

                            SwitchboardManager.getInstance().syncContactRR2HeadImageFromUidMap(rr2Contact);

                            if (callback != null) callback.onSucceeded(rr2Contact);
                        }

                        @Override
                        public void onDownloadFail() {
                            DebugLog.logError(TAG, "downloadRR2FormData: onDownloadFail()");
                        }

                        @Override
                        public void onDownloadProgress(int progress) {

                        }
                    });
        } catch (Exception e) {
            DebugLog.logError(TAG, "downloadRR2FormData: Exception = " + e.toString());
        }
    }

    /**
     * Uploads a bulletin text as the self contact. When the server answers, the text is recorded
     * as a sent RR2 text log from self to self, and the callback fires once that log is posted.
     * With no sign-up contact, a null response or a failed upload, the callback is not called.
     */
    public void sentText(final boolean mAutoDeleteMsgEnable, final String inputString, final Callback.NormalCallback callback) {
        DebugLog.logDebug(TAG, "sentBulletinText()");

        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logError(TAG, "sentBulletinText: selfContact is null");
            return;
        }

        RubyCloudApi.getInstance().uploadBulletin(
                mAutoDeleteMsgEnable,
                inputString,
                selfContact.getUsername(),
                selfContact.getUid(),
                new Callback.DefaultCallback<UploadBulletinResp>() {

                    @Override
                    public void onSucceeded(UploadBulletinResp resp) {
                        DebugLog.logDebug(TAG, "sentBulletinText: uploadBulletin.onSucceeded");
                        DebugLog.logDebugIfEnabled(TAG, "sentBulletinText: uploadBulletin = " + new Gson().toJson(resp));
                        if (resp != null) {
                            // The log is keyed by the iid the server returned, and the auto-delete
                            // flag is passed through unchanged.
                            RubyLogManager.getInstance(mContext).addSendRR2TextLog(resp.iid,
                                    true,
                                    "",
                                    mAutoDeleteMsgEnable,
                                    selfContact,
                                    selfContact,
                                    inputString,
                                    null,
                                    true,
                                    new OnRubyLogCallback() {
                                        @Override
                                        public void onPostLog(LogItem logItem) {
                                            callback.onSucceeded();

                                            DebugLog.logDebug(TAG, "sentText: not encryptText onPostLog");
                                        }

                                        @Override
                                        public void onDeleteLog(LogItem logItem) {
                                        }

                                        @Override
                                        public void onLogList(List<LogItem> list) {
                                        }
                                    });
                        }
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logDebug(TAG, "sentBulletinText: uploadBulletin.onFailed");
                        if (restfulError != null) {
                            DebugLog.logError(TAG, "sentBulletinText: uploadBulletin.onFailed: errorMessage = " + restfulError.getMessage());
                        }
                    }
                });
    }

    /**
     * Forwards a like or unlike to the server and maps its result directly onto the callback,
     * which must not be null.
     */
    public void updateLikes(boolean like, int iid, int type, String rr_uid, final Callback.NormalCallback callback) {
        RubyCloudApi.getInstance().updateLikes(like, iid, type, rr_uid,
                new Callback.DefaultCallback<UpdateLikesResp>() {

                    @Override
                    public void onSucceeded(UpdateLikesResp resp) {
                        DebugLog.logDebug(TAG, "updateLikes: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "updateLikes: res = " + new Gson().toJson(resp));

                        callback.onSucceeded();
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logError(TAG, "updateLikes: onFailed()");
                        callback.onFail();
                    }
                });
    }

    /**
     * Loads the latest bulletins for one RR2 uid, branching on whether the uid is the user's own.
     * Each branch takes at most two regular posts and two burn posts, copies my_like from the
     * wrapper onto each bulletin and marks burn posts with burn_it. It then sorts by createdAt,
     * caches the list in SwitchboardManager and hands it to the callback. With no sign-up contact
     * nothing happens.
     */
    public void getLastBulletinText(final String rr2_uid, final Callback.RR2BulletinCallback callback) {
        DebugLog.logDebug(TAG, "getBulletinText()");

        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logError(TAG, "getBulletinText: selfContact is null");
            return;
        }

        // Own uid: posts come from getRR2SelfPost, and each kept post is also written as a sent
        // log from self to self.
        if (selfContact.getUid().equalsIgnoreCase(rr2_uid)) {
            RubyCloudApi.getInstance().getRR2SelfPost(0, 0, rr2_uid,
                    new Callback.DefaultCallback<GetRR2SelfPostResp>() {

                        @Override
                        public void onSucceeded(GetRR2SelfPostResp resp) {
                            DebugLog.logDebug(TAG, "getBulletinText: getRR2SelfPost.onSucceeded");
                            // Final so that the log callbacks below can reach it. It is filled in
                            // the order list[0], list[1], burn_list[0], burn_list[1], then sorted.
                            final ArrayList<BulletinInfo> bulletinList = new ArrayList<>();

                            if (resp != null) {
                                if (resp.list != null && resp.list.length != 0) {
                                    final GetRR2SelfPostResp.List list_one = resp.list[0];
                                    if (list_one.bulletin_info != null) {
                                        list_one.bulletin_info.my_like = list_one.my_like;
                                        bulletinList.add(list_one.bulletin_info);

                                        DebugLog.logDebugIfEnabled(TAG, "getBulletinText: getRR2SelfPost res.list[0] = " + new Gson().toJson(list_one.bulletin_info));

                                        // Regular posts are logged with the auto-delete flag
                                        // false; the burn posts further down pass true.
                                        RubyLogManager.getInstance(mContext).addSendRR2TextLog(list_one.bulletin_info.iid,
                                                true,
                                                "",
                                                false,
                                                selfContact,
                                                selfContact,
                                                list_one.bulletin_info.content,
                                                null,
                                                true,
                                                new OnRubyLogCallback() {
                                                    @Override
                                                    public void onPostLog(LogItem logItem) {

                                                        DebugLog.logDebug(TAG, "getRR2SelfPost: res.list[0]");
                                                        // createdAt is multiplied by 1000 before it becomes
                                                        // the log time; for example, 1,700 becomes
                                                        // 1,700,000. The log item is then saved again with
                                                        // updateLogItemByMessageId.
                                                        logItem.setCreatedDatetime(list_one.bulletin_info.createdAt * 1000L);
                                                        DebugLog.logDebug(TAG, "getRR2SelfPost: createAt = " + logItem.getCreatedDatetime());

                                                        DebugLog.logDebugIfEnabled(TAG, "getRR2SelfPost: res.list[0] = " + new Gson().toJson(list_one.bulletin_info));

                                                        RubyLogManager.getInstance().updateLogItemByMessageId(logItem, null);
                                                    }

                                                    @Override
                                                    public void onDeleteLog(LogItem logItem) {
                                                    }

                                                    @Override
                                                    public void onLogList(List<LogItem> list) {
                                                    }
                                                });
                                    }
                                    // A second regular post is read only when the server sent more
                                    // than one. Any post beyond the second is ignored.
                                    if (resp.list.length > 1) {
                                        final GetRR2SelfPostResp.List list_two = resp.list[1];
                                        if (list_two.bulletin_info != null) {
                                            list_two.bulletin_info.my_like = list_two.my_like;
                                            bulletinList.add(list_two.bulletin_info);

                                            DebugLog.logDebugIfEnabled(TAG, "getBulletinText: getRR2SelfPost res.list[1] = " + new Gson().toJson(list_two.bulletin_info));

                                            RubyLogManager.getInstance(mContext).addSendRR2TextLog(list_two.bulletin_info.iid,
                                                    true,
                                                    "",
                                                    false,
                                                    selfContact,
                                                    selfContact,
                                                    list_two.bulletin_info.content,
                                                    null,
                                                    true,
                                                    new OnRubyLogCallback() {
                                                        @Override
                                                        public void onPostLog(LogItem logItem) {

                                                            DebugLog.logDebug(TAG, "getRR2SelfPost: res.list[1]");
                                                            logItem.setCreatedDatetime(list_two.bulletin_info.createdAt * 1000L);
                                                            DebugLog.logDebug(TAG, "getRR2SelfPost: createAt = " + logItem.getCreatedDatetime());

                                                            DebugLog.logDebugIfEnabled(TAG, "getRR2SelfPost: res.list[1] = " + new Gson().toJson(list_two.bulletin_info));

                                                            RubyLogManager.getInstance().updateLogItemByMessageId(logItem, null);
                                                        }

                                                        @Override
                                                        public void onDeleteLog(LogItem logItem) {
                                                        }

                                                        @Override
                                                        public void onLogList(List<LogItem> list) {
                                                        }
                                                    });
                                        }
                                    }
                                }
                            }

                            // Burn posts are appended after the regular ones and are flagged with
                            // burn_it before they are logged.
                            if (resp != null) {
                                if (resp.burn_list != null && resp.burn_list.length != 0) {
                                    final GetRR2SelfPostResp.List list_one = resp.burn_list[0];
                                    if (list_one.bulletin_info != null) {
                                        list_one.bulletin_info.my_like = list_one.my_like;
                                        list_one.bulletin_info.burn_it = true;
                                        bulletinList.add(list_one.bulletin_info);

                                        DebugLog.logDebugIfEnabled(TAG, "getBulletinText: getRR2SelfPost res.burn_list[0] = " + new Gson().toJson(list_one.bulletin_info));

                                        RubyLogManager.getInstance(mContext).addSendRR2TextLog(list_one.bulletin_info.iid,
                                                true,
                                                "",
                                                true,
                                                selfContact,
                                                selfContact,
                                                list_one.bulletin_info.content,
                                                null,
                                                true,
                                                new OnRubyLogCallback() {
                                                    @Override
                                                    public void onPostLog(LogItem logItem) {

                                                        DebugLog.logDebug(TAG, "getRR2SelfPost: res.burn_list[0]");
                                                        logItem.setCreatedDatetime(list_one.bulletin_info.createdAt * 1000L);
                                                        DebugLog.logDebug(TAG, "getRR2SelfPost: burn_list[0], createAt = " + logItem.getCreatedDatetime());

                                                        DebugLog.logDebugIfEnabled(TAG, "getRR2SelfPost: res.burn_list[0] = " + new Gson().toJson(list_one.bulletin_info));

                                                        RubyLogManager.getInstance().updateLogItemByMessageId(logItem, null);
                                                    }

                                                    @Override
                                                    public void onDeleteLog(LogItem logItem) {
                                                    }

                                                    @Override
                                                    public void onLogList(List<LogItem> list) {
                                                    }
                                                });
                                    }
                                    // The second burn post is handled like the first, and its log
                                    // also carries auto-delete true.
                                    if (resp.burn_list.length > 1) {
                                        final GetRR2SelfPostResp.List list_two = resp.burn_list[1];

                                        if (list_two.bulletin_info != null) {
                                            list_two.bulletin_info.my_like = list_two.my_like;
                                            list_two.bulletin_info.burn_it = true;
                                            bulletinList.add(list_two.bulletin_info);

                                            DebugLog.logDebugIfEnabled(TAG, "getBulletinText: getRR2SelfPost res.burn_list[1] = " + new Gson().toJson(list_two.bulletin_info));
                                            RubyLogManager.getInstance(mContext).addSendRR2TextLog(list_two.bulletin_info.iid,
                                                    true,
                                                    "",
                                                    true,
                                                    selfContact,
                                                    selfContact,
                                                    list_two.bulletin_info.content,
                                                    null,
                                                    true,
                                                    new OnRubyLogCallback() {
                                                        @Override
                                                        public void onPostLog(LogItem logItem) {

                                                            DebugLog.logDebug(TAG, "getRR2SelfPost: res.burn_list[1]");
                                                            logItem.setCreatedDatetime(list_two.bulletin_info.createdAt * 1000L);
                                                            DebugLog.logDebug(TAG, "getRR2SelfPost: burn_list[1], createAt = " + logItem.getCreatedDatetime());

                                                            DebugLog.logDebugIfEnabled(TAG, "getRR2SelfPost: res.burn_list[1] = " + new Gson().toJson(list_two.bulletin_info));

                                                            RubyLogManager.getInstance().updateLogItemByMessageId(logItem, null);
                                                        }

                                                        @Override
                                                        public void onDeleteLog(LogItem logItem) {
                                                        }

                                                        @Override
                                                        public void onLogList(List<LogItem> list) {
                                                        }
                                                    });
                                        }
                                    }
                                }
                            }

                            // Sorted oldest first by createdAt: posts at 30, 10 and 20 end up in
                            // the order 10, 20, 30.
                            if (bulletinList.size() > 1) {
                                Collections.sort(bulletinList, new Comparator<BulletinInfo>() {
                                    @Override
                                    public int compare(BulletinInfo lhs, BulletinInfo rhs) {
                                        return Integer.compare(lhs.createdAt, rhs.createdAt);
                                    }
                                });
                            }

                            // Cached per uid in SwitchboardManager before the callback runs, so
                            // listeners see the same list that the map holds.
                            SwitchboardManager.getInstance().setContactListRR2BulletinMap(rr2_uid, bulletinList);

                            callback.onSucceeded(bulletinList);
                        }

                        @Override
                        public void onFailed(RestfulError restfulError) {
                            DebugLog.logDebug(TAG, "getBulletinText: getRR2SelfPost.onFailed");
                            if (restfulError != null) {
                                DebugLog.logError(TAG, "getBulletinText: getRR2SelfPost.onFailed: errorMessage = " + restfulError.getMessage());
                            }
                            // The callback is used without a null check in both branches, so
                            // callers must pass one.
                            callback.onFail();
                        }
                    });

        } else {
            // Another RR2's uid: posts come from getSubscribedPost and no logs are written. The
            // first regular post and the first burn post each set the contact's last-log marker.
            RubyCloudApi.getInstance().getSubscribedPost(0, 0, rr2_uid,
                    new Callback.DefaultCallback<GetSubscribedPostResp>() {

                        @Override
                        public void onSucceeded(GetSubscribedPostResp resp) {
                            DebugLog.logDebug(TAG, "getBulletinText: getSubscribedPost.onSucceeded");
                            DebugLog.logDebugIfEnabled(TAG, "getBulletinText: getSubscribedPost = " + new Gson().toJson(resp));
                            ArrayList<BulletinInfo> bulletinList = new ArrayList<>();

                            if (resp != null) {
                                if (resp.list != null && resp.list.length != 0) {

                                    DebugLog.logDebugIfEnabled(TAG, "getBulletinText: getSubscribedPost res.list.length = " + resp.list.length);

                                    GetSubscribedPostResp.List list_one = resp.list[0];
                                    if (list_one.bulletin_info != null) {
                                        list_one.bulletin_info.my_like = list_one.my_like;
                                        bulletinList.add(list_one.bulletin_info);

                                        // Only a target, a time and a subtype are set on this
                                        // LogItem. It is not saved here; it is only handed to
                                        // setLastLogToContact.
                                        ContactShortcut contact = SwitchboardManager.getInstance().getRR2ContactFromMap(rr2_uid);
                                        if (contact != null) {
                                            LogItem logItem = new LogItem();
                                            logItem.setTargetId(contact.getUid());
                                            logItem.setCreatedDatetime(list_one.bulletin_info.createdAt * 1000L);
                                            logItem.setSubtype("rr2_text_received");
                                            SwitchboardManager.getInstance().setLastLogToContact(logItem);
                                        }
                                    }
                                    // The second regular post is added to the list but sets no
                                    // marker.
                                    if (resp.list.length > 1) {
                                        GetSubscribedPostResp.List list_two = resp.list[1];
                                        if (list_two.bulletin_info != null) {
                                            list_two.bulletin_info.my_like = list_two.my_like;
                                            bulletinList.add(list_two.bulletin_info);
                                        }
                                    }
                                }
                            }

                            if (resp != null) {
                                if (resp.burn_list != null && resp.burn_list.length != 0) {

                                    DebugLog.logDebugIfEnabled(TAG, "getBulletinText: getSubscribedPost res.burn_list.length = " + resp.burn_list.length);
                                    DebugLog.logDebugIfEnabled(TAG, "getBulletinText: getSubscribedPost selfContact.getAutoDeleteMsgTimestamp() = " + selfContact.getAutoDeleteMsgTimestamp());
                                    // Converts the user's auto-delete timestamp from milliseconds
                                    // to seconds so it can be compared with createdAt.
                                    // Math.toIntExact throws ArithmeticException if the result
                                    // does not fit in an int.
                                    int toIntExact = Math.toIntExact(selfContact.getAutoDeleteMsgTimestamp() / 1000L);
                                    DebugLog.logDebugIfEnabled(TAG, "getBulletinText: getSubscribedPost toIntExact.getAutoDeleteMsgTimestamp() = " + toIntExact);

                                    GetSubscribedPostResp.List list_one = resp.burn_list[0];
                                    if (list_one.bulletin_info != null) {
                                        list_one.bulletin_info.my_like = list_one.my_like;
                                        list_one.bulletin_info.burn_it = true;
                                        // A burn post is listed only when an auto-delete time is
                                        // set and the post is newer. With a timestamp of 5,000,500
                                        // ms the cut-off is 5,000: a post created at 5,100 is
                                        // added and one at 4,900 is not. A zero timestamp adds
                                        // none.
                                        if (toIntExact != 0 && toIntExact < list_one.bulletin_info.createdAt) {
                                            DebugLog.logDebugIfEnabled(TAG, "getBulletinText: getSubscribedPost add res.burn_list[0]");
                                            bulletinList.add(list_one.bulletin_info);
                                        }

                                        // The last-log marker is set from the first burn post even
                                        // when that post was filtered out of the list above.
                                        ContactShortcut contact = SwitchboardManager.getInstance().getRR2ContactFromMap(rr2_uid);
                                        if (contact != null) {
                                            LogItem logItem = new LogItem();
                                            logItem.setTargetId(contact.getUid());
                                            logItem.setCreatedDatetime(list_one.bulletin_info.createdAt * 1000L);
                                            logItem.setSubtype("rr2_text_received");
                                            SwitchboardManager.getInstance().setLastLogToContact(logItem);
                                        }
                                    }
                                    // The second burn post goes through the same cut-off test and
                                    // sets no marker.
                                    if (resp.burn_list.length > 1) {
                                        GetSubscribedPostResp.List list_two = resp.burn_list[1];
                                        if (list_two.bulletin_info != null) {
                                            list_two.bulletin_info.my_like = list_two.my_like;
                                            list_two.bulletin_info.burn_it = true;
                                            if (toIntExact != 0 && toIntExact < list_two.bulletin_info.createdAt) {
                                                DebugLog.logDebugIfEnabled(TAG, "getBulletinText: getSubscribedPost add res.burn_list[1]");
                                                bulletinList.add(list_two.bulletin_info);
                                            }
                                        }
                                    }
                                }
                            }

                            if (bulletinList.size() > 1) {
                                Collections.sort(bulletinList, new Comparator<BulletinInfo>() {
                                    @Override
                                    public int compare(BulletinInfo lhs, BulletinInfo rhs) {
                                        return Integer.compare(lhs.createdAt, rhs.createdAt);
                                    }
                                });
                            }

                            SwitchboardManager.getInstance().setContactListRR2BulletinMap(rr2_uid, bulletinList);

                            callback.onSucceeded(bulletinList);
                        }

                        @Override
                        public void onFailed(RestfulError restfulError) {
                            DebugLog.logDebug(TAG, "getBulletinText: getSubscribedPost.onFailed");
                            if (restfulError != null) {
                                DebugLog.logError(TAG, "getBulletinText: getSubscribedPost.onFailed: errorMessage = " + restfulError.getMessage());
                            }
                            callback.onFail();
                        }
                    });
        }
    }

    /**
     * Fetches the uid's bulletins and, on success, stores them and sends a broadcast with the
     * rr2_bulletin action through the application context. Failures are ignored.
     */
    public void getRR2Bulletin(String rr2_uid) {
        getInstance().getLastBulletinText(rr2_uid, new Callback.RR2BulletinCallback() {

            @Override
            public void onSucceeded(ArrayList<BulletinInfo> list) {
                SwitchboardManager.getInstance().setContactListRR2BulletinMap(rr2_uid, list);

                ApplicationContextHelper.getInstance().getContext().sendBroadcast(
                        new Intent("rr2_bulletin"));
            }

            @Override
            public void onFail() {
            }
        });
    }

    /**
     * Full RR2 refresh, also called from kycRR2AvatarFanSubscribed. Head images are synced for
     * every contact. The user's own avatar and bulletins are refreshed only when the self role is
     * restored. The fan-side subscription lists are refreshed in both cases. The remote calls are
     * only started inside the lock; their callbacks run later, outside it.
     */
    public void updateRR2ContactList() {
        DebugLog.logDebug(TAG, "updateRR2ContactList()");

        List<ContactShortcut> contactList = SwitchboardManager.getInstance().getContactList();
        // Locks the list object returned by SwitchboardManager while iterating over it. This only
        // excludes other code that synchronizes on the same list.
        synchronized (contactList) {
            for (ContactShortcut data : contactList) {
                SwitchboardManager.getInstance().syncContactRR2HeadImageFromUidMap(data);
            }

            // isSelfRR2RoleRestored compares the stored role with the self email, so this branch
            // depends on kycRR2AvatarFanSubscribed having restored the role first.
            if (isSelfRR2RoleRestored()) {
                // createContactIfMissing is true here, so a user whose role was restored gets an
                // RR2 contact even if none existed.
                updateRR2Head(true, null);

                ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                if (selfContact != null) {
                    getRR2Bulletin(selfContact.getUid());
                }

                updateRR2SubscribedListByFan();
                autoUpdateRR2SubscribedListByFan();

            } else {
                // Without a matching role, the stored role is cleared and only the fan-side lists
                // are refreshed.
                SharedPrefManager.getInstance().clearRR2Role();

                updateRR2SubscribedListByFan();
                autoUpdateRR2SubscribedListByFan();
            }
        }
    }

    /**
     * Removes the user's own avatar. The cached bitmap and name are cleared first, whatever the
     * server later answers, and then the server is told to set an empty avatar name. On success
     * the self RR2 contact moves to the end of the order with head index 1 and an empty path, and
     * is saved without an info refresh.
     */
    public void clearAvatar() {
        DebugLog.logDebug(TAG, "clearAvatar()");

        SharedPrefManager.getInstance().clearRR2fileActivatedBitmap();
        SharedPrefManager.getInstance().clearRR2fileName();

        RubyCloudApi.getInstance().setAvatar("", new Callback.DefaultCallback<SetAvatarResp>() {

            @Override
            public void onSucceeded(SetAvatarResp resp) {
                DebugLog.logDebug(TAG, "setAvatar: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "setAvatar: res = " + new Gson().toJson(resp));
                if (resp != null) {

                    ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                    if (selfContact == null) {
                        DebugLog.logError(TAG, "setAvatar: selfContact is null");
                        return;
                    }

                    ContactShortcut rr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(selfContact.getUid());
                    if (rr2Contact != null) {
                        rr2Contact.setShortcut(SwitchboardManager.getInstance().getContactList().size());
                        rr2Contact.setAccountHeadIndex(1);
                        rr2Contact.setRR2FilePath("");
                        addOrUpdateRR2ContactAndInfo(rr2Contact, false);
                    }
                }
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "setAvatar: onFailed()");
            }
        });
    }

    /**
     * First step of Twitter verification. The whole server response, including the authorize URL
     * and the code_verifier, is saved to preferences before the browser opens. getTwitterSchema
     * and getTwitterBearerToken read it back after the redirect.
     */
    public void openTwitterOAuth2URL(final Activity activity) {

        RubyCloudApi.getInstance().getTwitterOAuth2URL(new Callback.DefaultCallback<GetTwitterOAuth2URLResp>() {

            @Override
            public void onSucceeded(GetTwitterOAuth2URLResp resp) {
                DebugLog.logDebug(TAG, "getTwitterOAuth2URL: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "getTwitterOAuth2URL: res = " + new Gson().toJson(resp));
                // send verifier to shared preference
                SharedPrefManager.getInstance().saveTwitterVerifier(new Gson().toJson(resp));
                if (resp != null) {
                    String url = resp.twitter_auth_url;
                    if (TextUtils.isEmpty(url)) {
                        DebugLog.logError(TAG, "url is null");
                        return;
                    }

                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "getTwitterOAuth2URL: onFailed()");
            }
        });
    }

    /**
     * Builds a URL for the given RR2 uid from the server's clubme_url with WebUrlHelper and opens
     * it in a browser. An empty result, or a null or finishing activity, stops without opening
     * anything.
     */
    public void openClubMeURL(final Activity activity, final String rr2_uid) {

        RubyCloudApi.getInstance().getClubMeURL(new Callback.DefaultCallback<GetClubMeURLResp>() {

            @Override
            public void onSucceeded(GetClubMeURLResp resp) {
                DebugLog.logDebug(TAG, "getClubMeURL: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "getClubMeURL: res = " + new Gson().toJson(resp));

                if (resp != null) {
                    String url = resp.clubme_url;
                    final String otherRR2UidUrl = WebUrlHelper.buildRr2UidUrl(url, rr2_uid);

                    if (TextUtils.isEmpty(otherRR2UidUrl)) {
                        DebugLog.logError(TAG, "url is null");
                        return;
                    }

                    if (activity == null || activity.isFinishing()) {
                        return;
                    }

                    final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(otherRR2UidUrl));
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "getClubMeURL: onFailed()");
            }
        });
    }

    /**
     * Looks up the RR2's stores and, if there is at least one, opens the coin transfer screen for
     * the first store with the amount unlocked and the RR2 contact attached as JSON. The callback
     * gets onSucceeded on any server success, even when no store came back and nothing opened. It
     * gets onFail only when the request fails.
     */
    public void payToMelreZaQRCode(final ContactShortcut rr2Contact, final Activity activity, final Callback.NormalCallback callback) {
        DebugLog.logDebug(TAG, "payToMelreZaQRCode()");

        RubyCloudApi.getInstance().getRR2R2MelreZaStores(rr2Contact.getUid(), new Callback.DefaultCallback<GetStoreResponse>() {
            @Override
            public void onSucceeded(GetStoreResponse resp) {
                DebugLog.logDebug(TAG, "payToMelreZaQRCode: getRR2R2MelreZaStores, onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "payToMelreZaQRCode: getRR2R2MelreZaStores, res = " + new Gson().toJson(resp));
                if (resp != null) {
                    if (resp.stores != null && resp.stores.length > 0) {
                        R2MelreZaStore r2d2WalletStore = resp.stores[0];
                        if (resp.stores[0] != null) {
                            MelreZaStoreItem melreZaStoreItem = new MelreZaStoreItem(resp.stores[0]);
                            // The QR payload is built from the stored item's fields plus the coin
                            // name, which is taken from the raw server store.
                            MelreZaQRCode melreZaQRCode = new MelreZaQRCode(
                                    melreZaStoreItem.uuid,
                                    melreZaStoreItem.store,
                                    melreZaStoreItem.store_couts,
                                    melreZaStoreItem.counts,
                                    r2d2WalletStore.coin_name);

                            Intent intent = new Intent(activity, MelreZaTransferCoinByStoreQrcodeActivity.class);
                            intent.putExtra("MelreZaTransferCoinByStoreQrcodeActivity.Store", new Gson().toJson(melreZaQRCode));
                            intent.putExtra("MelreZaTransferCoinByStoreQrcodeActivity.Amount.Unlock", true);
                            intent.putExtra("MelreZaTransferCoinByStoreQrcodeActivity.RR2.Contact", new Gson().toJson(rr2Contact));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    }
                }
                callback.onSucceeded();
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "payToMelreZaQRCode: getRR2R2MelreZaStores, onFailed()");
                callback.onFail();
            }
        });
    }

    /**
     * Asks the server for the KYC status. If the user is an RR2 and restore is true, the role is
     * restored from the self email before updateRR2ContactList runs, so that call already sees the
     * restored role. A failed request clears the role and refreshes only the fan-side lists.
     */
    public void kycRR2AvatarFanSubscribed(final boolean restore) {
        DebugLog.logDebug(TAG, "kycRR2AvatarFanSubscribed()");

        RubyCloudApi.getInstance().getKYCStatus(new Callback.DefaultCallback<GetKYCStatusResp>() {

            @Override
            public void onSucceeded(GetKYCStatusResp resp) {
                DebugLog.logDebug(TAG, "getKYCStatus: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "getKYCStatus: res = " + new Gson().toJson(resp));
                if (resp == null) {
                    return;
                }

                // When is_RR2 or restore is false, the role is left as stored.
                // updateRR2ContactList then decides from it and clears it if it does not match the
                // self email.
                if (resp.is_RR2) {
                    ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                    if (selfContact == null) {
                        DebugLog.logError(TAG, "getKYCStatus: selfContact is null");
                        return;
                    }

                    if (restore) {
                        SharedPrefManager.getInstance().restoreRR2Role(selfContact.getEmail());
                    }
                }

                updateRR2ContactList();
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "getKYCStatus: onFailed()");

                SharedPrefManager.getInstance().clearRR2Role();
                updateRR2SubscribedListByFan();
                autoUpdateRR2SubscribedListByFan();
            }
        });
    }

    /**
     * Exchanges the OAuth2 authorization code for a bearer token on a new thread, using the client
     * id, verifier and redirect URI saved by openTwitterOAuth2URL. The token is passed to
     * getTwitterMe, whose result is shown as a dialog on the activity's UI thread. Without a saved
     * verifier nothing happens.
     */
    public void getTwitterBearerToken(final Activity activity, final String code) {
        DebugLog.logDebug(TAG, "getTwitterBearerToken()");

        String savedVerifier = SharedPrefManager.getInstance().loadTwitterVerifier();
        // Returns without a dialog when no verifier is stored, for example after an earlier
        // exchange has cleared it.
        if (TextUtils.isEmpty(savedVerifier)) return;

        // The saved JSON is parsed back into the same response type it was written from.
        GetTwitterOAuth2URLResp verifier = new Gson().fromJson(savedVerifier, GetTwitterOAuth2URLResp.class);
        DebugLog.logDebugIfEnabled(TAG, "getTwitterBearerToken: verifier loaded");

        final GetTwitterOAuth2BearerTokenPayload payload = new GetTwitterOAuth2BearerTokenPayload();
        payload.code = code;
        payload.grant_type = "authorization_code";
        payload.client_id = verifier.twitter_client_id;
        payload.code_verifier = verifier.code_verifier;
        payload.redirect_uri = verifier.redirect_uri;

        // Runs off the main thread because execute blocks until the token endpoint answers. Any
        // exception is only printed, and no dialog is shown in that case.
        Thread t = new Thread() {

            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    MediaType mediaType = MediaType.parse("application/x-www-form-urlencoded");
                    // Form body for the authorization_code grant. It carries the code from the
                    // redirect and the values saved with the authorize URL.
                    RequestBody body = RequestBody.create(mediaType,
                            "code=" + payload.code + "&" +
                                    "grant_type=" + payload.grant_type + "&" +
                                    "client_id=" + payload.client_id + "&" +
                                    "redirect_uri=" + payload.redirect_uri + "&" +
                                    "code_verifier=" + payload.code_verifier);
                    Request request = new Request.Builder()
                            .url("https://api.twitter.com/2/oauth2/token")
                            .method("POST", body)
                            .addHeader("Content-Type", "application/x-www-form-urlencoded")
                            .build();

                    Response response = client.newCall(request).execute();
                    String bodyString = response.body().string();
                    DebugLog.logDebugIfEnabled(TAG, "getTwitterBearerToken: body length = " + bodyString.length());

                    // If the body has no access_token, getTwitterMe receives null, reports onFail
                    // and the failure dialog appears. A body that is not JSON throws instead, and
                    // the exception is only printed.
                    GetTwitterOAuth2BearerTokenResp bearerTokenResp = new Gson().fromJson(bodyString, GetTwitterOAuth2BearerTokenResp.class);
                    DebugLog.logDebugIfEnabled(TAG, "getTwitterBearerToken: bearerToken received = " + !TextUtils.isEmpty(bearerTokenResp.access_token));

                    // Cleared once any token response has been parsed, whether or not it held a
                    // token. A repeated redirect then fails the state check in
                    // isExpectedTwitterState.
                    SharedPrefManager.getInstance().clearTwitterVerifier();

                    ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                    if (selfContact == null) {
                        DebugLog.logError(TAG, "getTwitterBearerToken: selfContact is null");
                        return;
                    }
                    ContactShortcut contactShortcut = SwitchboardManager.getInstance().getRR2ContactFromMap(selfContact.getUid());
                    // Without an RR2 contact for the self uid the flow stops here, and no dialog
                    // is shown.
                    if (contactShortcut == null) {
                        return;
                    }

                    // getTwitterMe calls back from its own thread, so each dialog is posted with
                    // runOnUiThread before showDialog touches any fragment.
                    getInstance().getTwitterMe(bearerTokenResp.access_token, new Callback.NormalCallback() {

                        @Override
                        public void onSucceeded() {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        getInstance().showDialog(getDialogFragment("Twitter Verified"));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFail() {
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        getInstance().showDialog(getDialogFragment("Twitter Verified Failed"));
                                    }
                                });
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Handles the redirect back from Twitter. It reads code, state and error from the activity's
     * intent data and shows a failure dialog on an error or a state mismatch. Otherwise it passes
     * the code to getTwitterBearerToken. An intent with no data string is ignored.
     */
    public void getTwitterSchema(final Activity activity) {

        DebugLog.logDebug(TAG, "getTwitterSchema()");
        // Uses activity.getIntent(), so the redirect must be the activity's current intent when
        // this runs.
        Intent i = activity.getIntent();
        if (i != null) {
            String URI_INTENT_SCHEME = i.getDataString();
            if (TextUtils.isEmpty(URI_INTENT_SCHEME)) return;
            DebugLog.logDebugIfEnabled(TAG, "getTwitterSchema: URI_INTENT_SCHEME = " + URI_INTENT_SCHEME);


            Uri uri = Uri.parse(URI_INTENT_SCHEME);
            String modifyUserInit = uri.getQueryParameter("state");
            String code = uri.getQueryParameter("code");
            String errorCode = uri.getQueryParameter("error");

            DebugLog.logDebugIfEnabled(TAG, "getTwitterSchema: URI_INTENT_SCHEME state = " + modifyUserInit);
            DebugLog.logDebugIfEnabled(TAG, "getTwitterSchema:URI_INTENT_SCHEME code = " + code);
            DebugLog.logDebugIfEnabled(TAG, "getTwitterSchema:URI_INTENT_SCHEME error = " + errorCode);

            // A non-empty error parameter ends the flow with a failure dialog before the state is
            // even checked.
            if (!TextUtils.isEmpty(errorCode)) {
                getInstance().showDialog(getDialogFragment("Twitter Verified Failed"));
                return;
            }

            // The state must equal the one embedded in the saved authorize URL. This ties the
            // redirect to the authorization that openTwitterOAuth2URL started.
            if (!isExpectedTwitterState(modifyUserInit)) {
                DebugLog.logError(TAG, "getTwitterSchema: state does not match");
                getInstance().showDialog(getDialogFragment("Twitter Verified Failed"));
                return;
            }

            getInstance().getTwitterBearerToken(activity, code);
        }
    }

    /**
     * Reads the state query parameter from the saved authorize URL and compares it exactly, case
     * included. A missing saved verifier, a missing URL, or an empty state on either side gives
     * false. For example, a saved state of abc does not match a redirect state of ABC.
     */
    private boolean isExpectedTwitterState(String state) {
        String savedVerifier = SharedPrefManager.getInstance().loadTwitterVerifier();
        if (TextUtils.isEmpty(savedVerifier) || TextUtils.isEmpty(state)) {
            return false;
        }

        GetTwitterOAuth2URLResp verifier = new Gson().fromJson(savedVerifier, GetTwitterOAuth2URLResp.class);
        if (verifier == null || TextUtils.isEmpty(verifier.twitter_auth_url)) {
            return false;
        }

        String expectedState = Uri.parse(verifier.twitter_auth_url).getQueryParameter("state");
        return !TextUtils.isEmpty(expectedState) && expectedState.equals(state);
    }

    /**
     * Fetches the Twitter user behind the bearer token on a new thread, stores the returned data
     * as JSON on the self RR2 contact, and uploads it with saveTwitterData, whose answer decides
     * the callback. An empty token, a response without data, a missing sign-up contact or any
     * exception gives onFail.
     */
    public void getTwitterMe(final String bearerToken, final Callback.NormalCallback callback) {
        DebugLog.logDebug(TAG, "getTwitterMe()");

        if (TextUtils.isEmpty(bearerToken)) {
            callback.onFail();
            return;
        }

        Thread t = new Thread() {

            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    MediaType mediaType = MediaType.parse("text/plain");
                    RequestBody body = RequestBody.create(mediaType, "");
                    // GET request with a null body; only the bearer token is sent, in the
                    // Authorization header.
                    Request request = new Request.Builder()
                            .url("https://api.twitter.com/2/users/me")
                            .method("GET", null)
                            .addHeader("Authorization", "Bearer " + bearerToken)
                            .build();
                    // execute blocks this worker thread until the response arrives.
                    Response response = client.newCall(request).execute();
                    String bodyString = response.body().string();
                    DebugLog.logDebugIfEnabled(TAG, "getTwitterMe: body = " + bodyString);

                    // Only the data object of the response is used; a response that has no data
                    // reports onFail.
                    GetTwitterPublicMetricsResp publicMetricsResp = new Gson().fromJson(bodyString, GetTwitterPublicMetricsResp.class);
                    if (publicMetricsResp.data != null) {
                        DebugLog.logDebugIfEnabled(TAG, "getTwitterMe: verified = " + publicMetricsResp.data.verified);
                        DebugLog.logDebugIfEnabled(TAG, "getTwitterMe: publicMetricsResp = " + new Gson().toJson(publicMetricsResp));

                        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                        if (selfContact == null) {
                            DebugLog.logError(TAG, "getTwitterMe: selfContact is null");
                            callback.onFail();
                            return;
                        }
                        ContactShortcut contactShortcut = SwitchboardManager.getInstance().getRR2ContactFromMap(selfContact.getUid());
                        if (contactShortcut != null) {
                            // The contact keeps the full data object from Twitter, replacing the
                            // verified-only JSON that insertOrUpdateByRR2Uid writes.
                            TwitterData twitterData = publicMetricsResp.data;
                            contactShortcut.setTwitterData(new Gson().toJson(twitterData));
                            SwitchboardManager.getInstance().updateContact(contactShortcut, false);

                            saveTwitterData(twitterData, callback);
                        }
                    } else {
                        callback.onFail();
                    }
                } catch (Exception e) {
                    callback.onFail();
                    e.printStackTrace();
                }
            }
        };
        t.start();
    }

    /**
     * Sends the Twitter data to the server. Success is reported only when the server's answer has
     * a twitter object with verified true, so an unverified account ends in onFail even though the
     * upload itself worked.
     */
    public void saveTwitterData(TwitterData twitterData, final Callback.NormalCallback callback) {

        RubyCloudApi.getInstance().setTwitterUserInfo(
                twitterData,
                new Callback.DefaultCallback<SetUserInfoResp>() {

                    @Override
                    public void onSucceeded(SetUserInfoResp resp) {
                        DebugLog.logDebug(TAG, "setTwitterUserInfo: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "setTwitterUserInfo: res = " + new Gson().toJson(resp));
                        if (resp != null) {
                            if (resp.twitter != null && resp.twitter.verified) {
                                callback.onSucceeded();
                                return;
                            }
                        }

                        callback.onFail();
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logError(TAG, "setTwitterUserInfo: onFailed()");
                        callback.onFail();
                    }
                });
    }

    /**
     * Fetches posts for all query uids in one getSubscribedPosts call. For each uid it keeps the
     * first two bulletins of every matching entry, caches that list in SwitchboardManager and
     * writes receive logs from the RR2 to self. A null or empty response list leaves every cached
     * list unchanged.
     */
    public void getRR2Bulletins(final ArrayList<QueryConditions> queryConditions) {
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logError(TAG, "getRR2Bulletins: selfContact is null");
            return;
        }

        // The list is sent as an array in the order the caller built it.
        RubyCloudApi.getInstance().getSubscribedPosts(queryConditions.toArray(new QueryConditions[queryConditions.size()]),
                new Callback.DefaultCallback<GetSubscribedPostsResp>() {

                    @Override
                    public void onSucceeded(GetSubscribedPostsResp resp) {
                        DebugLog.logDebug(TAG, "getRR2Bulletins: getSubscribedPosts.onSucceeded");
                        DebugLog.logDebugIfEnabled(TAG, "getRR2Bulletins: getSubscribedPosts = " + new Gson().toJson(resp));

                        if (resp != null) {
                            if (resp.list != null && resp.list.length != 0) {

                                // Holds the per-uid lists between the collecting pass and the
                                // logging pass below.
                                final Map<String, ArrayList<BulletinInfo>> rr2BulletinList = new HashMap<>();

                                for (final QueryConditions query : queryConditions) {

                                    ArrayList<BulletinInfo> bulletinList = new ArrayList<>();

                                    // The whole response is scanned for each query, so N queries
                                    // over M entries cost N times M comparisons. Uids match
                                    // ignoring case.
                                    for (GetSubscribedPostsResp.List list : resp.list) {
                                        if (list.bulletins != null) {

                                            if (query.rr2_uid.equalsIgnoreCase(list.rr2_uid)) {
                                                if (list.bulletins.length > 0) {
                                                    BulletinInfo bulletin_info = list.bulletins[0].bulletin_info;
                                                    bulletinList.add(bulletin_info);
                                                }
                                                if (list.bulletins.length > 1) {
                                                    BulletinInfo bulletin_info = list.bulletins[1].bulletin_info;
                                                    bulletinList.add(bulletin_info);
                                                }
                                            }
                                        }
                                    }

                                    // A uid with no matching entry still gets an empty list
                                    // stored, both here and in SwitchboardManager.
                                    rr2BulletinList.put(query.rr2_uid, bulletinList);
                                    SwitchboardManager.getInstance().setContactListRR2BulletinMap(query.rr2_uid, bulletinList);
                                }

                                // Worked case: queries A and B, where the response holds A with
                                // three bulletins and nothing for B. A gets its first two
                                // bulletins and B an empty list, so only A's two bulletins are
                                // logged.
                                for (final QueryConditions query : queryConditions) {

                                    ArrayList<BulletinInfo> bulletinList = rr2BulletinList.get(query.rr2_uid);
                                    // The first bulletin both sets the contact's last-log marker
                                    // and is written as a received text log; the second bulletin
                                    // only gets a log.
                                    if (bulletinList.size() > 0) {
                                        BulletinInfo bulletinInfo = bulletinList.get(0);
                                        if (bulletinInfo != null) {
                                            ContactShortcut rr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(query.rr2_uid);
                                            // The marker and the log are written only for uids
                                            // that map to an RR2-type contact.
                                            if (rr2Contact != null && rr2Contact.isTypeRR2()) {
                                                LogItem logItem = new LogItem();
                                                logItem.setTargetId(rr2Contact.getUid());
                                                logItem.setCreatedDatetime(bulletinInfo.createdAt * 1000L);
                                                logItem.setSubtype("rr2_text_received");
                                                SwitchboardManager.getInstance().setLastLogToContact(logItem);
                                            }

                                            final ContactShortcut finalRr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(query.rr2_uid);
                                            if (finalRr2Contact != null && finalRr2Contact.isTypeRR2()) {
                                                RubyLogManager.getInstance(mContext).addReceiveRR2TextLog(bulletinInfo.iid,
                                                        true,
                                                        "",
                                                        false,
                                                        finalRr2Contact,
                                                        selfContact,
                                                        bulletinInfo.content,
                                                        null,
                                                        true,
                                                        new OnRubyLogCallback() {
                                                            @Override
                                                            public void onPostLog(LogItem logItem) {

                                                                DebugLog.logDebug(TAG, "getSubscribedPosts: res.list[0]");
                                                                // createdAt is multiplied by 1000 for the log time;
                                                                // for example, 42 becomes 42,000. The item is then
                                                                // saved again with that time.
                                                                logItem.setCreatedDatetime(bulletinInfo.createdAt * 1000L);
                                                                DebugLog.logDebug(TAG, "getSubscribedPosts: createAt = " + logItem.getCreatedDatetime());

                                                                RubyLogManager.getInstance().updateLogItemByMessageId(logItem, null);
                                                            }

                                                            @Override
                                                            public void onDeleteLog(LogItem logItem) {
                                                            }

                                                            @Override
                                                            public void onLogList(List<LogItem> list) {
                                                            }
                                                        });
                                            }
                                        }
                                    }

                                    if (bulletinList.size() > 1) {
                                        BulletinInfo bulletinInfo = bulletinList.get(1);
                                        if (bulletinInfo != null) {
                                            final ContactShortcut finalRr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(query.rr2_uid);
                                            if (finalRr2Contact != null && finalRr2Contact.isTypeRR2()) {
                                                RubyLogManager.getInstance(mContext).addReceiveRR2TextLog(bulletinInfo.iid,
                                                        true,
                                                        "",
                                                        false,
                                                        finalRr2Contact,
                                                        selfContact,
                                                        bulletinInfo.content,
                                                        null,
                                                        true,
                                                        new OnRubyLogCallback() {
                                                            @Override
                                                            public void onPostLog(LogItem logItem) {

                                                                DebugLog.logDebug(TAG, "getSubscribedPosts: res.list[1]");
                                                                logItem.setCreatedDatetime(bulletinInfo.createdAt * 1000L);
                                                                DebugLog.logDebug(TAG, "getSubscribedPosts: createAt = " + logItem.getCreatedDatetime());

                                                                RubyLogManager.getInstance().updateLogItemByMessageId(logItem, null);
                                                            }

                                                            @Override
                                                            public void onDeleteLog(LogItem logItem) {
                                                            }

                                                            @Override
                                                            public void onLogList(List<LogItem> list) {
                                                            }
                                                        });
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logDebug(TAG, "getRR2Bulletins: getSubscribedPosts.onFailed");
                        if (restfulError != null) {
                            DebugLog.logError(TAG, "getRR2Bulletins: getSubscribedPosts.onFailed: errorMessage = " + restfulError.getMessage());
                        }
                    }
                });
    }

    /**
     * Adds or refreshes one RR2 after a fan subscribes. The uid is looked up with
     * getSubscribedRR2s, each non-blacklisted result is upserted with fan count 0 and verified
     * false, and its avatar and ticket icon are downloaded. The callback goes to the avatar
     * download, so it hears success only after an avatar file arrives.
     */
    public void updateRR2SubscribedAutoAddContactByFan(String rr2_uid, final Callback.ContactShortcutCallback callback) {
        ArrayList<String> rr2s = new ArrayList<>();
        rr2s.add(rr2_uid);

        RubyCloudApi.getInstance().getSubscribedRR2s(rr2s.toArray(new String[rr2s.size()]),
                new Callback.DefaultCallback<GetSubscribedRR2sResp>() {

                    @Override
                    public void onSucceeded(GetSubscribedRR2sResp resp) {
                        DebugLog.logDebug(TAG, "getSubscribedRR2s: onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "getSubscribedRR2s: res = " + new Gson().toJson(resp));
                        if (resp != null) {
                            if (resp.list != null) {
                                for (GetSubscribedRR2sResp.List data : resp.list) {
                                    if (SharedPrefManager.getInstance().isRR2BlackList(data.rr2_uid)) {
                                        continue;
                                    }

                                    ContactShortcut contactShortcut = insertOrUpdateByRR2Uid(data.rr2_uid,
                                            data.rr2_email,
                                            data.rr2_alias,
                                            0,
                                            false);

                                    if (contactShortcut != null) {
                                        fanAutoDownloadRR2Avatar(contactShortcut, callback);

                                        fanAutoDownloadRR2Ticket(contactShortcut, "", "", null);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logError(TAG, "scanToSubscribeRR2: onFailed()");
                        if (callback != null) callback.onFail();
                    }
                });
    }

    /**
     * Only logs page 0 of the subscribed fans; nothing is stored.
     */
    public void updateSubscribedFanList() {
        RubyCloudApi.getInstance().getSubscribedFans(0, new Callback.DefaultCallback<GetSubscribedFansResp>() {

            @Override
            public void onSucceeded(GetSubscribedFansResp resp) {
                DebugLog.logDebug(TAG, "getSubscribedFans: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "getSubscribedFans: res = " + new Gson().toJson(resp));
            }

            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(TAG, "getSubscribedFans: onFailed()");
            }
        });
    }

    /**
     * Downloads a ticket icon for the RR2 uid with ShareFileServiceManager and routes the file
     * path by the kind requested. With both type and subType non-empty it goes to the PPG ticket
     * sync; otherwise it goes to the RR2 ticket sync keyed by uid. The callback, if given, hears
     * whether the download succeeded or failed.
     */
    public void fanAutoDownloadRR2Ticket(final ContactShortcut rr2Contact, String type, String subType, final Callback.ContactShortcutCallback callback) {
        DebugLog.logDebug(TAG, "fanAutoDownloadRR2Ticket()");
        DebugLog.logDebugFormatIfEnabled(TAG, "fanAutoDownloadRR2Ticket type = %s, subType = %s, email = %s", type, subType, rr2Contact.getEmail());

        final String rr2_uid = rr2Contact.getUid();
        rr2Contact.getEmail();
        rr2Contact.getAliasName();

        try {
            ShareFileServiceManager.getInstance().downloadRR2TicketIconV2(
                    rr2_uid,
                    type,
                    subType,
                    new ShareFileServiceManager.DownloadCallback() {

                        @Override
                        public void onDownloadFinish(String file_path) {
                            DebugLog.logDebugFormatIfEnabled(TAG, "downloadRR2TicketIconV2: onDownloadFinish(), type = %s, subType = %s, file_path = %s", type, subType, file_path);

                            // Both callers in this class pass empty strings, which selects the RR2
                            // ticket branch. One empty value together with one set value selects
                            // that branch as well.
                            if (!TextUtils.isEmpty(type) && !TextUtils.isEmpty(subType)) {
                                SwitchboardManager.getInstance().syncContactPPGTicketImageFromUidMap(file_path);
                            } else {
                                SwitchboardManager.getInstance().syncContactRR2TicketImageFromUidMap(rr2_uid, file_path);
                            }

                            if (callback != null) callback.onSucceeded(rr2Contact);
                        }

                        @Override
                        public void onDownloadFail() {
                            DebugLog.logError(TAG, "downloadRR2TicketIcon: onDownloadFail()");

                            if (callback != null) callback.onFail();
                        }

                        @Override
                        public void onDownloadProgress(int progress) {
                        }
                    });
        } catch (Exception e) {
            DebugLog.logError(TAG, "fanAutoDownloadRR2Ticket error = " + e.toString());
            if (callback != null) callback.onFail();
        }
    }

    /**
     * Clears the locally cached ticket bitmap first, whatever the server then answers, and asks
     * the server to delete the named icon. The result is only logged.
     */
    public void deleteRR2TicketIcon(final String file_name) {
        SharedPrefManager.getInstance().clearRR2TicketBitmap();

        RubyCloudApi.getInstance().deleteRR2TicketIcon(
                file_name,
                new Callback.DefaultCallback<DownloadRR2TicketIconResp>() {
                    @Override
                    public void onSucceeded(DownloadRR2TicketIconResp resp) {
                        DebugLog.logDebug(TAG, "deleteRR2TicketIcon.onSucceeded()");
                        DebugLog.logDebugIfEnabled(TAG, "deleteRR2TicketIcon = " + new Gson().toJson(resp));
                        if (resp != null) {
                            ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
                            if (selfContact == null) {
                                DebugLog.logError(TAG, "setAvatar: selfContact is null");
                                return;
                            }
                        }
                    }

                    @Override
                    public void onFailed(RestfulError restfulError) {
                        if (restfulError != null) {
                            String errorMessage = restfulError.getMessage();
                            if (!TextUtils.isEmpty(errorMessage)) {
                                DebugLog.logError(TAG, "deleteRR2TicketIcon.onFailed: errorMessage = " + errorMessage);
                            }
                        }
                    }
                });
    }

    /**
     * Builds the Twitter verify message dialog with support_cancel_button set to false; the
     * context argument becomes the description text. The dialog's buttons all close it through
     * mHideDialogListener. Returns null when ApplicationContextHelper has no context, and
     * showDialog then ignores the null.
     */
    private MessageDialogFragment getDialogFragment(String context) {
        DebugLog.logDebug(TAG, "getDialogFragment()");
        Context applicationContext = ApplicationContextHelper.getInstance().getContext();
        if (applicationContext == null) {
            DebugLog.logError(TAG, "context should not be");
            return null;
        }

        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(mHideDialogListener);

        Bundle bundle = new Bundle();
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", false);
        bundle.putString("dialog_tag", "");
        bundle.putString("title_text", "Twitter Verify");
        bundle.putString("description_text", context);
        bundle.putString("confirm_button_text", applicationContext.getString(R.string.ok));
        bundle.putString("cancel_button_text", applicationContext.getString(R.string.cancel));
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Checks the enterprise server for background, slogan and title files and downloads each kind
     * whose timestamp is newer than the one saved in preferences. The check is an asynchronous
     * check_only POST carrying the app token, uid and access token headers. Each file kind is then
     * fetched through downloadR2EnterPriseFormData.
     */
    public void downloadR2EnterPriseFile() throws Exception {
        ApplicationContextHelper.getInstance().getContext();

        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logError(TAG, "downloadR2EnterPriseFile: selfContact is null");
            return;
        }
        final String uid = selfContact.getUid();

        String url = getR2EnterpriseURL();
        url += "/v1/cis/{id}/download";

        final DownloadCISFilesPayload payload = new DownloadCISFilesPayload();
        payload.check_only = true;

        MediaType mediaType = MediaType.parse("application/json");
        // Request body with check_only true and every get flag set to the string false. The
        // file_infos in the answer drive which files are downloaded.
        RequestBody body = RequestBody.create(mediaType,
                "{\n    " +
                        "\"check_only\": true," +
                        "\n    " +
                        "\"get_background\": \"false\"," +
                        "\n    " +
                        "\"get_slogan\": \"false\"," +
                        "\n    " +
                        "\"get_title\": \"false\"" +
                        "\n" +
                        "}");

        // The {id} placeholder in the path is replaced by the self uid. When there is no access
        // token, the token header is sent empty.
        Request request = new Request.Builder()
                .url(url.replace("{id}", uid))
                .addHeader(RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN(), RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN_VALUE_R2_ENTERPRISE())
                .addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(), RubyCloudApi.getInstance().getUID())
                .addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken() == null ? "" : RubyCloudApi.getInstance().getAccessToken().token)
                .method("POST", body)
                .addHeader("Content-Type", "application/json")
                .build();

        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        call.enqueue(new com.squareup.okhttp.Callback() {

            @Override
            public void onFailure(Request request, IOException exception) {
                DebugLog.logError(TAG, "downloadR2EnterPriseFile, onFailure error, exception: " + exception.toString());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                DebugLog.logDebug(TAG, "downloadR2EnterPriseFile, onResponse");

                // A non-2xx answer is only logged, and no download is attempted.
                if (!response.isSuccessful()) {
                    DebugLog.logError(TAG, "downloadR2EnterPriseFile, onResponse error, response: " + response);
                    return;
                }

                String bodyString = response.body().string();

                // Each file kind is handled only when its name appears anywhere in the response
                // text, found by a plain substring search.
                if (bodyString.contains("background")) {
                    try {
                        DownloadCISFilesResp filesResp = new Gson().fromJson(bodyString, DownloadCISFilesResp.class);
                        JSONObject json = new JSONObject(new Gson().toJson(filesResp.file_infos));

                        // The JSON object is serialised again with Gson and searched for the key
                        // name. The timestamp check therefore runs only when file_infos mentions
                        // file_background; otherwise the download below goes ahead without it.
                        if (new Gson().toJson(json).contains("file_background")) {
                            //file_background
                            Map<String, String> map = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_file_enterprised", "key_file_enterprised_timestamp");
                            if (map == null || map.isEmpty()) {
                                map = new HashMap<>();
                            }

                            // Stored timestamps are strings in a preferences map. A missing or
                            // empty entry counts as 0, so the first server timestamp above 0
                            // passes the check.
                            int origin_timestamp = 0;
                            if (map.containsKey("file_background") && !TextUtils.isEmpty(map.get("file_background"))) {
                                origin_timestamp = Integer.valueOf(map.get("file_background"));
                            }

                            JSONObject objFile_Background = json.getJSONObject("file_background");

                            // optInt gives 0 when file_timestamp is absent, and 0 does not beat
                            // the default of 0.
                            int new_timestamp = objFile_Background.optInt("file_timestamp");
                            DebugLog.logDebugIfEnabled(TAG, "file_background, origin_timestamp = " + origin_timestamp);
                            DebugLog.logDebugIfEnabled(TAG, "file_background, new_timestamp = " + new_timestamp);

                            // With 100 saved and 100 from the server, this returns. The return
                            // leaves onResponse entirely, so the slogan and title sections after
                            // it do not run for this response. With 120 from the server, 120 is
                            // saved and the download goes ahead.
                            if (new_timestamp <= origin_timestamp) {
                                DebugLog.logDebugIfEnabled(TAG, "file_background, new_timestamp < origin_timestamp");
                                return;

                            } else {

                                String file_timestamp = String.valueOf(objFile_Background.optInt("file_timestamp"));
                                Map<String, String> recordPPGLastSubscribedUsername = new HashMap<>();
                                recordPPGLastSubscribedUsername.put("file_background", file_timestamp);
                                // A new map holding only the new timestamp is passed to
                                // saveStringMapToSharedPreferences under the same preference keys.
                                SharedPrefManager.getInstance().saveStringMapToSharedPreferences(recordPPGLastSubscribedUsername, "pref_file_enterprised", "key_file_enterprised_timestamp");

                                DebugLog.logDebugIfEnabled(TAG, "file_background, file_timestamp = " + objFile_Background.optInt("file_timestamp"));
                            }
                        }

                        // The flag triple asks for the background only. The three flags select
                        // which file downloadR2EnterPriseFormData requests and where it is
                        // written; the result is only logged.
                        RR2Manager.getInstance().downloadR2EnterPriseFormData(true, false, false, new ShareFileServiceManager.DownloadCallback() {

                            @Override
                            public void onDownloadFinish(String file_path) {
                                DebugLog.logDebugIfEnabled(TAG, "downloadR2EnterPriseFormData: onDownloadFinish(), file_path = " + file_path);
                            }

                            @Override
                            public void onDownloadFail() {
                                DebugLog.logError(TAG, "downloadR2EnterPriseFormData: onDownloadFail()");
                            }

                            @Override
                            public void onDownloadProgress(int progress) {

                            }
                        });

                    } catch (Exception e) {
                        DebugLog.logError(TAG, "downloadR2EnterPriseFormData: onDownloadFail, Exception = " + e.toString());
                    }
                }

                // Same timestamp check and download as for the background, applied to the
                // file_slogan entry.
                if (bodyString.contains("slogan")) {
                    try {
                        DownloadCISFilesResp filesResp = new Gson().fromJson(bodyString, DownloadCISFilesResp.class);
                        JSONObject json = new JSONObject(new Gson().toJson(filesResp.file_infos));

                        if (new Gson().toJson(json).contains("file_slogan")) {
                            //file_slogan
                            Map<String, String> map = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_file_enterprised", "key_file_enterprised_timestamp");
                            if (map == null || map.isEmpty()) {
                                map = new HashMap<>();
                            }

                            int origin_timestamp = 0;
                            if (map.containsKey("file_slogan") && !TextUtils.isEmpty(map.get("file_slogan"))) {
                                origin_timestamp = Integer.valueOf(map.get("file_slogan"));
                            }

                            JSONObject objFile_Slogan = json.getJSONObject("file_slogan");

                            int new_timestamp = objFile_Slogan.optInt("file_timestamp");
                            DebugLog.logDebugIfEnabled(TAG, "file_slogan, origin_timestamp = " + origin_timestamp);
                            DebugLog.logDebugIfEnabled(TAG, "file_slogan, new_timestamp = " + new_timestamp);

                            if (new_timestamp <= origin_timestamp) {
                                DebugLog.logDebugIfEnabled(TAG, "file_slogan, new_timestamp < origin_timestamp");
                                return;

                            } else {

                                String file_timestamp = String.valueOf(objFile_Slogan.optInt("file_timestamp"));
                                Map<String, String> recordPPGLastSubscribedUsername = new HashMap<>();
                                recordPPGLastSubscribedUsername.put("file_slogan", file_timestamp);
                                SharedPrefManager.getInstance().saveStringMapToSharedPreferences(recordPPGLastSubscribedUsername, "pref_file_enterprised", "key_file_enterprised_timestamp");

                                DebugLog.logDebugIfEnabled(TAG, "file_slogan, file_timestamp = " + objFile_Slogan.optInt("file_timestamp"));
                            }
                        }

                        RR2Manager.getInstance().downloadR2EnterPriseFormData(false, true, false, new ShareFileServiceManager.DownloadCallback() {

                            @Override
                            public void onDownloadFinish(String file_path) {
                                DebugLog.logDebugIfEnabled(TAG, "downloadR2EnterPriseFormData: onDownloadFinish(), file_path = " + file_path);
                            }

                            @Override
                            public void onDownloadFail() {
                                DebugLog.logError(TAG, "downloadR2EnterPriseFormData: onDownloadFail()");
                            }

                            @Override
                            public void onDownloadProgress(int progress) {

                            }
                        });

                    } catch (Exception e) {
                        DebugLog.logError(TAG, "downloadR2EnterPriseFormData: onDownloadFail, Exception = " + e.toString());
                    }
                }

                // Same timestamp check and download again, applied to the file_title entry.
                if (bodyString.contains("title")) {
                    try {
                        DownloadCISFilesResp filesResp = new Gson().fromJson(bodyString, DownloadCISFilesResp.class);
                        JSONObject json = new JSONObject(new Gson().toJson(filesResp.file_infos));

                        if (new Gson().toJson(json).contains("file_title")) {
                            //file_title
                            Map<String, String> map = SharedPrefManager.getInstance().getStringMapFromSharedPreferences("pref_file_enterprised", "key_file_enterprised_timestamp");
                            if (map == null || map.isEmpty()) {
                                map = new HashMap<>();
                            }

                            int origin_timestamp = 0;
                            if (map.containsKey("file_title") && !TextUtils.isEmpty(map.get("file_title"))) {
                                origin_timestamp = Integer.valueOf(map.get("file_title"));
                            }

                            JSONObject objFile_Title = json.getJSONObject("file_title");

                            int new_timestamp = objFile_Title.optInt("file_timestamp");
                            DebugLog.logDebugIfEnabled(TAG, "file_title, origin_timestamp = " + origin_timestamp);
                            DebugLog.logDebugIfEnabled(TAG, "file_title, new_timestamp = " + new_timestamp);

                            if (new_timestamp <= origin_timestamp) {
                                DebugLog.logDebugIfEnabled(TAG, "file_title, new_timestamp < origin_timestamp");
                                return;

                            } else {

                                String file_timestamp = String.valueOf(objFile_Title.optInt("file_timestamp"));
                                Map<String, String> recordPPGLastSubscribedUsername = new HashMap<>();
                                recordPPGLastSubscribedUsername.put("file_title", file_timestamp);
                                SharedPrefManager.getInstance().saveStringMapToSharedPreferences(recordPPGLastSubscribedUsername, "pref_file_enterprised", "key_file_enterprised_timestamp");

                                DebugLog.logDebugIfEnabled(TAG, "file_title, file_timestamp = " + objFile_Title.optInt("file_timestamp"));
                            }
                        }

                        RR2Manager.getInstance().downloadR2EnterPriseFormData(false, false, true, new ShareFileServiceManager.DownloadCallback() {

                            @Override
                            public void onDownloadFinish(String file_path) {
                                DebugLog.logDebugIfEnabled(TAG, "downloadR2EnterPriseFormData: onDownloadFinish(), file_path = " + file_path);
                            }

                            @Override
                            public void onDownloadFail() {
                                DebugLog.logError(TAG, "downloadR2EnterPriseFormData: onDownloadFail()");
                            }

                            @Override
                            public void onDownloadProgress(int progress) {

                            }
                        });

                    } catch (Exception e) {
                        DebugLog.logError(TAG, "downloadR2EnterPriseFormData: onDownloadFail, Exception = " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Downloads one enterprise image. The flags pick which file the POST body asks for: background
     * wins over slogan, slogan wins over title, and the slogan is requested when no flag is set.
     * The response bytes are copied on BackgroundExecutor into a fixed PNG file in the enterprise
     * folder, and on success the callback gets the file path.
     */
    public void downloadR2EnterPriseFormData(boolean get_background, boolean get_slogan, boolean get_title, final ShareFileServiceManager.DownloadCallback callback) throws Exception {
        DebugLog.logDebugIfEnabled(TAG, "downloadR2EnterPriseFormData()");

        Context context = ApplicationContextHelper.getInstance().getContext();

        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logError(TAG, "downloadR2EnterPriseFormData: selfContact is null");
            return;
        }
        final String uid = selfContact.getUid();

        String url = getR2EnterpriseURL();

        url += "/v1/cis/{id}/download";

        final DownloadCISFilesPayload payload = new DownloadCISFilesPayload();
        payload.get_slogan = "true";
        payload.get_background = "false";
        payload.get_title = "false";

        MediaType mediaType = MediaType.parse("application/json");

        // Slogan is requested when no flag is set
        RequestBody body = RequestBody.create(mediaType,
                "{\n    " +
                        "\"check_only\": false," +
                        "\n    " +
                        "\"get_background\": \"false\"," +
                        "\n    " +
                        "\"get_slogan\": \"true\"," +
                        "\n    " +
                        "\"get_title\": \"false\"" +
                        "\n" +
                        "}");

        // Worked cases: (true, true, false) sends the background body, (false, false, true) sends
        // the title body, and (false, false, false) keeps the slogan default.
        if (get_background) {
            body = RequestBody.create(mediaType,
                    "{\n    " +
                            "\"check_only\": false," +
                            "\n    " +
                            "\"get_background\": \"true\"," +
                            "\n    " +
                            "\"get_slogan\": \"false\"," +
                            "\n    " +
                            "\"get_title\": \"false\"" +
                            "\n" +
                            "}");

        } else {
            if (get_slogan) {
                body = RequestBody.create(mediaType,
                        "{\n    " +
                                "\"check_only\": false," +
                                "\n    " +
                                "\"get_background\": \"false\"," +
                                "\n    " +
                                "\"get_slogan\": \"true\"," +
                                "\n    " +
                                "\"get_title\": \"false\"" +
                                "\n" +
                                "}");

            } else {
                if (get_title) {
                    body = RequestBody.create(mediaType,
                            "{\n    " +
                                    "\"check_only\": false," +
                                    "\n    " +
                                    "\"get_background\": \"false\"," +
                                    "\n    " +
                                    "\"get_slogan\": \"false\"," +
                                    "\n    " +
                                    "\"get_title\": \"true\"" +
                                    "\n" +
                                    "}");
                }
            }
        }

        // Same headers and {id} replacement as in downloadR2EnterPriseFile.
        Request request = new Request.Builder()
                .url(url.replace("{id}", uid))
                .addHeader(RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN(), RubyCloudApi.getInstance().getAuthHEADER_APPTOKEN_VALUE_R2_ENTERPRISE())
                .addHeader(RubyCloudApi.getInstance().getAuthHEADER_ID(), RubyCloudApi.getInstance().getUID())
                .addHeader(RubyCloudApi.getInstance().getAuthHEADER_TOKEN(), RubyCloudApi.getInstance().getAccessToken() == null ? "" : RubyCloudApi.getInstance().getAccessToken().token)
                .method("POST", body)
                .addHeader("Content-Type", "application/json")
                .build();

        DebugLog.logDebugIfEnabled(TAG, "downloadR2EnterPriseFormData: request = " + request.toString());
        DebugLog.logDebugIfEnabled(TAG, "downloadR2EnterPriseFormData: request.method = " + request.method());

        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        // A network failure or a non-2xx response reports onDownloadFail. For a successful
        // response, the file copy runs on BackgroundExecutor rather than on the OkHttp callback
        // thread.
        call.enqueue(new com.squareup.okhttp.Callback() {

            @Override
            public void onFailure(Request request, IOException exception) {
                DebugLog.logError(TAG, "downloadR2EnterPriseFormData, onFailure error, exception: " + exception.toString());

                if (callback != null) {
                    callback.onDownloadFail();
                }
            }

            @Override
            public void onResponse(Response response) throws IOException {
                DebugLog.logDebug(TAG, "downloadR2EnterPriseFormData, onResponse");
                if (!response.isSuccessful()) {
                    DebugLog.logError(TAG, "downloadR2EnterPriseFormData, onResponse error, response: " + response);
                    if (callback != null) {
                        callback.onDownloadFail();
                    }
                    return;
                }

                try {
                    BackgroundExecutor.getInstance().execute(new Runnable() {

                        @Override
                        public void run() {
                            // FileManager supplies the enterprise folder for the application
                            // context, and a trailing slash is added before the file names.
                            String folderPath = FileManager.getEnterpriseFolderPath(context) + "/";

                            try {

                                ResponseBody responseBody = response.body();
                                String path, path_Slogan, path_Background, path_Title;
                                path_Slogan = folderPath + "r2_enterprise_slogan.png";
                                path_Background = folderPath + "r2_enterprise_background.png";
                                path_Title = folderPath + "r2_enterprise_title.png";
                                // The path follows the same priority as the request body:
                                // background if get_background is set, else slogan if get_slogan
                                // is set or no title was requested, else title. For (false, false,
                                // false) this gives the slogan file.
                                path = (get_background) ? path_Background : ((get_slogan || !get_title) ? path_Slogan : path_Title);

                                // The body's byte stream is handed to downloadParam, which closes
                                // it after copying.
                                downloadParam(folderPath, path, responseBody.byteStream(), new Callback.NormalCallback() {

                                    @Override
                                    public void onSucceeded() {

                                        // isSuccessful above admits any 2xx code, but only 200
                                        // counts as a downloaded file. A 204, for example, is
                                        // reported as a failure after downloadParam has written
                                        // the file.
                                        if (response.code() == 200) {
                                            callback.onDownloadFinish(path);

                                        } else {
                                            DebugLog.logWarn(TAG, "downloadR2EnterPriseFormData failed: not such file");
                                            callback.onDownloadFail();
                                        }
                                    }

                                    @Override
                                    public void onFail() {
                                        callback.onDownloadFail();
                                    }
                                });
                            } catch (Exception ioe) {
                                ioe.printStackTrace();
                                callback.onDownloadFail();
                            }
                        }
                    });
                } catch (Exception e) {
                    DebugLog.logError(TAG, "downloadR2EnterPriseFormData, exception: " + e.toString());
                    callback.onDownloadFail();
                } finally {
                    DebugLog.logDebug(TAG, "downloadR2EnterPriseFormData finish");
                }
            }
        });
    }

    /**
     * Returns the r2enterprise URL from the stored DomainEntrance, or a built-in default host when
     * no entrance has been saved. An entrance whose r2enterprise value is empty is returned as it
     * is.
     */
    public String getR2EnterpriseURL() {

        RubyCloudApi.getInstance().getUID();
        DomainEntrance entrance = SharedPrefManager.getInstance().loadDomainEntrance();
        String url = "";
        if (entrance != null) {
            url = entrance.getR2enterprise();
        } else {
            // Use default original domain to connect API
            DebugLog.logWarn(TAG, "getR2EnterpriseURL: entrance RR2FileURL is empty. Use default RR2FileURL");
            url = "https://enterprise-api.example";
        }

        return url;
    }

    /**
     * Writes the stream to filePath. It creates the folder if needed, deletes any existing file so
     * the new one replaces it, copies in 4096-byte chunks until read returns -1, and closes both
     * streams before reporting success. Any exception reports onFail, and a partly written file
     * stays in place.
     */
    private void downloadParam(String folderPath, String filePath, final InputStream inputStream, final Callback.NormalCallback callback) {
        try {
            final File folderFile = new File(folderPath);
            if (!folderFile.exists()) {
                folderFile.mkdirs();
            }

            final File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }

            FileOutputStream fileOutputStream = new FileOutputStream(filePath);
            int readLength = 0;
            byte[] buf = new byte[4096];
            while ((readLength = inputStream.read(buf)) != -1) {
                // Only positive read lengths are written; a read of -1 ends the loop.
                if (readLength > 0) {
                    fileOutputStream.write(buf, 0, readLength);
                }
            }

            fileOutputStream.close();
            inputStream.close();

            callback.onSucceeded();

        } catch (Exception e) {
            DebugLog.logError(TAG, "downloadR2EnterPriseFormData fail --->: " + e.toString());
            callback.onFail();
        }
    }
}
