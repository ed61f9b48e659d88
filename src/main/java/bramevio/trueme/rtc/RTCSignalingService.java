/*
 * Sends and receives call signaling messages over a REST push service and matches replies to the
 * handlers that are waiting for them. Outgoing messages go through sendTo. It strips the plain
 * input text, posts the message through push or pushR2Drop, and then sends p2pbackup copies, each
 * encrypted for one backup account, through sendP2PBackUpPush. Each push files the caller's
 * ISignalMessageHandler in callbackMaps under the message id. Whichever of an incoming resp, a
 * timeout, an expiry notice, a bad-token error or a network failure removes the handler first is
 * the only outcome delivered, and it runs on the constructor thread's Handler. Incoming req
 * messages go straight to the IOnSignal dispatcher, and the class also acts as the OkHttp
 * interceptor that logs every signaling call and sends device token updates.
 */
package bramevio.trueme.rtc;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import bramevio.trueme.cloud.ruby.Callback.NormalCallback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.enterprise.R2BackUpList;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.P2PBackUpManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.DomainEntrance;
import bramevio.trueme.rtc.signal.EventCode;
import bramevio.trueme.rtc.signal.ISignalMessageHandler;
import bramevio.trueme.rtc.signal.PushServerResponse;
import bramevio.trueme.rtc.signal.SignalMessage;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.util.DataUtil;

import util.AppLogger;
import app.util.WalletUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import crypto.FileCryptoManager;

import callback.EncryptCallback3;

import okhttp3.CertificatePinner;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import okio.Buffer;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Is added as the interceptor on every OkHttp client it builds, so intercept sees each request
 * sent through pushSignalService and pushSignalServiceR2Drop.
 */
public class RTCSignalingService implements IRtcVoipSignalingService, Interceptor {

    private static final String TAG = "#_RtcSigService";
    /**
     * Retrofit client for regular pushes and device token updates; it is null when no
     * DomainEntrance was stored when this object was constructed.
     */
    private PushSignalService pushSignalService;
    /**
     * Built the same way as pushSignalService, but used only by pushR2Drop.
     */
    private PushSignalService pushSignalServiceR2Drop;
    /**
     * Handlers waiting for a reply, keyed by the message id's toString; it is written from network
     * callbacks and read on the handler thread. A handler leaves the map on its first remove, and
     * that remove decides which outcome it receives.
     */
    private ConcurrentHashMap<String, ISignalMessageHandler> callbackMaps;
    /**
     * Receives every incoming message of type req, called directly on the thread that calls
     * signalMessageHandler.
     */
    private final IOnSignal signalDispatch;
    /**
     * Bound to the constructing thread's Looper; all handler deliveries, timeouts and error
     * notices run on that thread.
     */
    private Handler handler;
    private Context ctx;
    /**
     * Builds the JSON bodies for the device token updates.
     */
    private final ObjectMapper mapper = new ObjectMapper();


    public interface IOnSignal {
        void dispatch(SignalMessage message);
    }

    /**
     * Must be called on a thread that has a Looper, because new Handler() with no arguments binds
     * to the current thread's Looper and throws if there is none.
     */
    public RTCSignalingService(IOnSignal signalDispatch, Context context) {
        this.ctx = context;
        handler = new Handler();
        callbackMaps = new ConcurrentHashMap<>(10);
        this.signalDispatch = signalDispatch;
        // The stored DomainEntrance is read only here, so a later change to it does not reach
        // either client.
        pushSignalService = initPushSignalServiceByDomainEntrance();
        pushSignalServiceR2Drop = initPushSignalServiceByDomainEntrance();
    }

    /**
     * Sends msg through the regular signaling endpoint, authenticated with the app token, the VoIP
     * account and the stored mail vid; the outcome reaches msgHandler only through the enqueued
     * callback.
     */
    private boolean push(final SignalMessage msg, final ISignalMessageHandler msgHandler, final long time_out_ms) {
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(ctx);
        String mailVid = sharedPrefManager.loadRubyCloudRegisterMailVid();
        pushSignalService.pushSignalMessage(RubyCloudApi.getAuthHEADER_APPTOKEN_VALUE(), getMyAccount(), mailVid, msg).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // The handler is filed only once the HTTP call has answered and only when
                // time_out_ms is positive. For example, with 5000 it is filed on the response, and
                // 5 s later it receives error "timeout-<id>" unless a resp has removed it first. A
                // resp that arrives before this point finds no handler.
                if (time_out_ms > 0 && msg != null) {
                    callbackMaps.put(msg.id().toString(), msgHandler);
                    AppLogger.logDebugIfEnabled(TAG, "[push]put callback, msg:" + msg.id() + ", time:" + time_out_ms);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ISignalMessageHandler preHandler = callbackMaps.remove(msg.id().toString());
                            if (preHandler != null) {
                                preHandler.handle(new SignalMessage(EventCode.error, "timeout-" + msg.id()));
                            }
                        }
                    }, time_out_ms);
                }
                String responseBody = response.body();
                // The body is parsed for an expiry flag whatever the HTTP status was; when psr is
                // null, no expiry notice is sent.
                final PushServerResponse psr = PushServerResponse.getPushServerResponsefromJson(responseBody);

                if (psr != null && psr.isExpired()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ISignalMessageHandler preHandler = callbackMaps.remove(msg.id().toString());
                            if (preHandler != null) {
                                // The receiver-expired case gets its own event code, and either
                                // way the raw body is passed on as the message data.
                                preHandler.handle(psr.isReceiverExpired() ? new SignalMessage(EventCode.account_expired_receiver, responseBody) :
                                        new SignalMessage(EventCode.account_expired, responseBody));
                            }
                        }
                    });
                }

                // logic facing token bad restful case
                String errorBody;
                try {
                    errorBody = response.errorBody().string();
                    // Only a 500 whose error body contains BadDeviceToken is turned into an error
                    // for the handler; reading the error body may throw, and that is only logged.
                    if (response.code() == 500 && errorBody.contains("BadDeviceToken")) {
                        AppLogger.logWarn(TAG, "[push] response body:" + responseBody + ", errorBody:" + errorBody);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ISignalMessageHandler preHandler = callbackMaps.remove(msg.id().toString());
                                if (preHandler != null) {
                                    preHandler.handle(new SignalMessage(EventCode.error, "BadDeviceToken"));
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    AppLogger.logError(TAG, "[push] errorBody exception = " + e.toString());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Transport failures, where no HTTP response arrived, end here; time_out_ms plays
                // no part in this path.
                AppLogger.logWarn(TAG, "push msg failed, msg:" + msg + ", t:" + Log.getStackTraceString(t));

                if (msg != null && msgHandler != null) {
                    // The handler is filed and then removed again by a posted task, so the
                    // remove-first rule still holds: if something else has already taken the
                    // handler, "networkerror-<id>" is not delivered.
                    callbackMaps.put(msg.id().toString(), msgHandler);
                    AppLogger.logDebugIfEnabled(TAG, "[push]put callback, msg:" + msg.id());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ISignalMessageHandler preHandler = callbackMaps.remove(msg.id().toString());
                            if (preHandler != null) {
                                preHandler.handle(new SignalMessage(EventCode.error, "networkerror-" + msg.id()));
                            }
                        }
                    });
                }
            }
        });
        // Always returns false, whatever the send result; callers learn the outcome only through
        // msgHandler.
        return false;
    }

    /**
     * Works like push, with the same timeout, expiry, bad-token and failure handling, but sends
     * through pushSignalServiceR2Drop with an explicit header map.
     */
    private boolean pushR2Drop(final SignalMessage msg, final ISignalMessageHandler msgHandler, final long time_out_ms) {
        // Headers are sent per call: the app token, x-direct set to R2Drop, and a JSON content
        // type.
        Map<String, String> header = new HashMap<>();
        header.put("X-Ruby-App-Token", RubyCloudApi.getAuthHEADER_APPTOKEN_VALUE());
        header.put("x-direct", "R2Drop");
        header.put("content-type", "application/json");
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(ctx);
        String mailVid = sharedPrefManager.loadRubyCloudRegisterMailVid();
        pushSignalServiceR2Drop.pushR2DropSignalMessage(header, getMyAccount(), mailVid,
                msg).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                if (time_out_ms > 0 && msg != null) {
                    callbackMaps.put(msg.id().toString(), msgHandler);
                    AppLogger.logDebugIfEnabled(TAG, "[R2 Drop push] put callback, msg:" + msg.id() + ", time:" + time_out_ms);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ISignalMessageHandler preHandler = callbackMaps.remove(msg.id().toString());
                            if (preHandler != null) {
                                preHandler.handle(new SignalMessage(EventCode.error, "timeout-" + msg.id()));
                            }
                        }
                    }, time_out_ms);
                }
                // response.body() is read again in each use below instead of being kept in a local
                // variable as push does.
                final PushServerResponse psr = PushServerResponse.getPushServerResponsefromJson(response.body());

                if (psr != null && psr.isExpired()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ISignalMessageHandler preHandler = callbackMaps.remove(msg.id().toString());
                            if (preHandler != null) {
                                preHandler.handle(psr.isReceiverExpired() ? new SignalMessage(EventCode.account_expired_receiver, response.body()) :
                                        new SignalMessage(EventCode.account_expired, response.body()));
                            }
                        }
                    });
                }

                // logic facing token bad restful case
                String errorBody;
                try {
                    errorBody = response.errorBody().string();
                    if (response.code() == 500 && errorBody.contains("BadDeviceToken")) {
                        AppLogger.logWarn(TAG, "[push] response body:" + response.body() + ", errorBody:" + errorBody);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                ISignalMessageHandler preHandler = callbackMaps.remove(msg.id().toString());
                                if (preHandler != null) {
                                    preHandler.handle(new SignalMessage(EventCode.error, "BadDeviceToken"));
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    AppLogger.logError(TAG, "[push] errorBody exception = " + e.toString());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                AppLogger.logWarn(TAG, "[R2 Drop push] push msg failed, msg:" + msg + ", t:" + Log.getStackTraceString(t));

                if (msg != null && msgHandler != null) {
                    callbackMaps.put(msg.id().toString(), msgHandler);
                    AppLogger.logDebugIfEnabled(TAG, "[[R2 Drop push] put callback, msg:" + msg.id());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ISignalMessageHandler preHandler = callbackMaps.remove(msg.id().toString());
                            if (preHandler != null) {
                                preHandler.handle(new SignalMessage(EventCode.error, "networkerror-" + msg.id()));
                            }
                        }
                    });
                }
            }
        });

        return false;
    }

    /**
     * Copies the request body into an okio Buffer and reads it back as UTF-8 text, so intercept
     * can log it.
     */
    public static String requestBodyToString(final RequestBody request) throws IOException {
        final Buffer buffer = new Buffer();
        request.writeTo(buffer);
        return buffer.readUtf8();
    }

    // sends the message as a p2pbackup push, once per permitted account of the sender and receiver domains,
    // or only to the given account when one is given (a copy encrypted for that backup account)
    private void sendP2PBackUpPush(SignalMessage msg, String account, ISignalMessageHandler msgHandler, long time_out_ms) {

        // A set, so an account that appears in both the sender and the receiver permission lists
        // gets only one push.
        Set<String> sets = new HashSet<>();
        // Permission accounts are looked up by the domain part of each address.
        Set<String> fromAccList = P2PBackUpManager.getInstance().getDomainPermissionsAccount(WalletUtils.getDomainFromEmail(msg.from()));
        Set<String> toAccList = P2PBackUpManager.getInstance().getDomainPermissionsAccount(WalletUtils.getDomainFromEmail(msg.to()));

        // dose not have permission on receive backup and send device
        if (fromAccList.isEmpty() || toAccList.isEmpty()) {
            // If either domain has no cached permissions, they are fetched for msg.to() first, and
            // the whole send then happens in onSucceeded.
            P2PBackUpManager.getInstance().getPermissions(msg.to(), new NormalCallback() {
                @Override
                public void onSucceeded() {
                    Set<String> fromAccList = P2PBackUpManager.getInstance().getDomainPermissionsAccount(WalletUtils.getDomainFromEmail(msg.from()));
                    Set<String> toAccList = P2PBackUpManager.getInstance().getDomainPermissionsAccount(WalletUtils.getDomainFromEmail(msg.to()));
                    // When both addresses share a domain, compared case-insensitively, only the
                    // sender domain's accounts are used; otherwise the two lists are merged.
                    if (WalletUtils.getDomainFromEmail(msg.from()).equalsIgnoreCase(WalletUtils.getDomainFromEmail(msg.to()))) {
                        sets.addAll(fromAccList);
                    } else {
                        sets.addAll(fromAccList);
                        sets.addAll(toAccList);
                    }
                    // HashSet order is unspecified, so the account reached first, and the only one
                    // for the single-target commands below, is not fixed.
                    String[] mAccountArray = sets.toArray(new String[sets.size()]);
                    // One push per non-empty account (the given one only, if any). A missing "cmd" makes getString throw, so
                    // every iteration is skipped and only logged.
                    for (int i = 0; i < mAccountArray.length; i++) {
                        try {
                            if (TextUtils.isEmpty(mAccountArray[i]) || (account != null && !account.equals(mAccountArray[i]))) continue;
                            String mExtraData = msg.data();
                            JSONObject jObject = new JSONObject(mExtraData);
                            String mCmd = jObject.getString("cmd");
                            String mMessageID = jObject.optString("messageId", "");
                            String mGroupName = jObject.optString("groupName", "");
                            if (TextUtils.isEmpty(mCmd) || TextUtils.isEmpty(mMessageID)) {
                                continue;
                            }
                            // The inner message keeps everything from msg but sets its recipient
                            // to the backup account. The outer constructor adds the cmd, the
                            // "p2pbackup" label, the messageId, the groupName and the batch
                            // fields. For example, data {"cmd":"c","messageId":"m1"} sent to
                            // accounts {p,q} yields two pushes, one addressed to p and one to q.
                            SignalMessage msg2 = new SignalMessage(new SignalMessage(msg.type(), msg.from(), mAccountArray[i], msg.code(), mExtraData, msg.id()), mCmd, "p2pbackup", mMessageID, mGroupName, msg.messageDataCat2, msg.messageDataBatchId);
                            push(msg2, msgHandler, time_out_ms);
                            // text msg and shared_file only for one target account
                            if (mCmd.equalsIgnoreCase("ext_send_decrypted_text")) {
                                break;
                            } else if (mCmd.equalsIgnoreCase("shared_file_download")) {
                                break;
                            }
                        } catch (Exception e) {
                            AppLogger.logError(TAG, "sendTo: getPermissions exception, " + e);
                        }
                    }
                }

                // On a failed permission fetch, nothing is sent and nothing is logged.
                @Override
                public void onFail() {
                }
            });
            // Returns at once; any pushes happen later, from onSucceeded.
            return;
        }

        // Same choice as in onSucceeded. For example, from a@x and to b@y with x holding {p} and y
        // holding {q,r} gives {p,q,r}, while from a@x and to b@X gives only x's accounts.
        if (WalletUtils.getDomainFromEmail(msg.from()).equalsIgnoreCase(WalletUtils.getDomainFromEmail(msg.to()))) {
            sets.addAll(fromAccList);
        } else {
            sets.addAll(fromAccList);
            sets.addAll(toAccList);
        }
        String[] mAccountArray = sets.toArray(new String[sets.size()]);
        for (int i = 0; i < mAccountArray.length; i++) {
            try {
                // Empty accounts are skipped, and when an account is given, every other account is
                // skipped.
                if (TextUtils.isEmpty(mAccountArray[i]) || (account != null && !account.equals(mAccountArray[i]))) continue;
                String mExtraData = msg.data();
                JSONObject jObject = new JSONObject(mExtraData);
                // getString throws when "cmd" is absent, so the catch below logs the error and the
                // loop moves on to the next account.
                String mCmd = jObject.getString("cmd");
                String mMessageID = jObject.optString("messageId", "");
                String mGroupName = jObject.optString("groupName", "");
                // Both cmd and messageId must be non-empty; optString returns "" when the key is
                // missing, so a missing messageId skips the account.
                if (TextUtils.isEmpty(mCmd) || TextUtils.isEmpty(mMessageID)) {
                    continue;
                }
                SignalMessage msg2 = new SignalMessage(new SignalMessage(msg.type(), msg.from(), mAccountArray[i], msg.code(), mExtraData, msg.id()), mCmd, "p2pbackup", mMessageID, mGroupName, msg.messageDataCat2, msg.messageDataBatchId);
                push(msg2, msgHandler, time_out_ms);
                // text msg and shared_file only for one target account
                if (mCmd.equalsIgnoreCase("ext_send_decrypted_text")) {
                    break;
                } else if (mCmd.equalsIgnoreCase("shared_file_download")) {
                    break;
                }
            } catch (Exception e) {
                AppLogger.logError(TAG, "sendTo: r2BackUpList exception, " + e);
            }
        }
    }

    /**
     * Reads the VoIP account from shared preferences on every call, so each push uses the account
     * stored at the time it is sent.
     */
    String getMyAccount() {
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(ctx);
        return sharedPrefManager.loadVoipAccount();
    }

    /**
     * Builds a Retrofit client from the stored DomainEntrance, or returns null when there is no
     * entrance or no application context.
     */
    public PushSignalService initPushSignalServiceByDomainEntrance() {
        AppLogger.logInfoIfEnabled(TAG, "initPushSignalServiceByDomainEntrance()");

        // Uses the application-wide context, not the ctx field that this local variable hides.
        Context ctx = ApplicationContextHelper.getInstance().getContext();
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(ctx);
        DomainEntrance domainEntrance = sharedPrefManager.loadDomainEntrance();

        if (domainEntrance == null || ctx == null) {
            return null;
        }

        String signaling_restful = domainEntrance.getEntranceSignaling();

        // Falls back to a fixed default base URL when the entrance has no signaling address.
        if (TextUtils.isEmpty(signaling_restful)) {
            signaling_restful = "https://push.vendor.example";
        }

        AppLogger.logDebugIfEnabled(TAG, "initPushSignalServiceByDomainEntrance: signaling_restful: " + signaling_restful);

        // OkHttp applies a pin only to the host name it is registered for; connections to other
        // host names go through normal certificate checks only.
        CertificatePinner certificatePinner =
                new CertificatePinner.Builder().add("api.vendor.example",
                        "sha256/Oi9u+QibvVJpN0haoE1OVBWcJXU5fz6DFMxoY5OlMao=").build();

        // Adds this object as the application interceptor, so requests are logged before they are
        // sent and responses after they arrive.
        OkHttpClient okHttpClient = new OkHttpClient.Builder().certificatePinner(certificatePinner).addInterceptor(this).build();

        // The scalars converter comes first, so String bodies are sent and read as plain text;
        // Jackson then handles the ObjectNode token bodies. baseUrl throws if the address is not a
        // valid HTTP URL.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(signaling_restful)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create())
                .client(okHttpClient)
                .build();
        return retrofit.create(PushSignalService.class);
    }

    /**
     * Same client setup as initPushSignalServiceByDomainEntrance, but the caller supplies the base
     * URL and no stored entrance is read.
     */
    public PushSignalService initPushSignalServiceByURL(String signaling_restful) {
        AppLogger.logInfoIfEnabled(TAG, "getPushSignalService()");

        CertificatePinner certificatePinner =
                new CertificatePinner.Builder().add("api.vendor.example",
                        "sha256/Oi9u+QibvVJpN0haoE1OVBWcJXU5fz6DFMxoY5OlMao=").build();

        OkHttpClient okHttpClient = new OkHttpClient.Builder().certificatePinner(certificatePinner).addInterceptor(this).build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(signaling_restful)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create())
                .client(okHttpClient)
                .build();
        return retrofit.create(PushSignalService.class);
    }

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        AppLogger.logDebugIfEnabled(TAG, "request = " + request.toString());
        AppLogger.logDebugIfEnabled(TAG, "request.method = " + request.method());
        // only header names, the values carry the app token
        AppLogger.logDebugIfEnabled(TAG, "request.headers = " + request.headers().names());
        if (request.body() != null)
            AppLogger.logDebugIfEnabled(TAG, "request.body = " + requestBodyToString(request.body()));
        okhttp3.Response response = chain.proceed(request);
        AppLogger.logDebugIfEnabled(TAG, "response.code = " + response.code());
        if (response.code() != 200) {
            AppLogger.logDebugIfEnabled(TAG, "response = " + response.toString());
        }
        return response;
    }

    /**
     * Sends the main message without its "inputString" field and then, when that field held text,
     * sends p2pbackup copies that carry the text. The plain text goes only to the backup accounts:
     * encrypted for each one, or sent as it is for backup_nfc data.
     */
    @Override
    public void sendTo(final boolean is_r2Drop, final SignalMessage msg, final ISignalMessageHandler msgHandler,
                       final long time_out_ms) {
        try {
            // Any parse or send error aborts the whole method and is only logged; if msg.data() is
            // not JSON, nothing is sent at all.
            JSONObject jsonObject = new JSONObject(msg.data());
            String inputString = jsonObject.optString("inputString");
            String messageDataCat2 = jsonObject.optString("messageDataCat2");
            String messageDataBatchId = jsonObject.optString("messageDataBatchId");
            // For example, data {"cmd":"c","messageId":"m1","inputString":"hi","text":"t"} is sent
            // as {"cmd":"c","messageId":"m1","text":"t"}.
            jsonObject.remove("inputString");
            SignalMessage msg2 = new SignalMessage(msg.type(), msg.from(), msg.to(), msg.code(), jsonObject.toString(), msg.id());
            AppLogger.logDebugIfEnabled(TAG, "sendTo: jsonObject remove inputString msg2 = " + new Gson().toJson(msg2));
            // is_r2Drop selects the endpoint only for the main message; the backup copies always
            // go through push.
            if (is_r2Drop) {
                pushR2Drop(msg2, msgHandler, time_out_ms);
            } else {
                push(msg2, msgHandler, time_out_ms);
            }
            AppLogger.logDebugIfEnabled(TAG, "sendTo: msg = " + new Gson().toJson(msg));
            AppLogger.logDebugIfEnabled(TAG, "sendTo: inputString = " + inputString);
            if (!TextUtils.isEmpty(inputString)) {
                // Drops the original text, so each backup copy carries only the text set further
                // down.
                jsonObject.remove("text");
                ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
                // With no signed-up contact stored, no backup copies are sent.
                if (self != null) {
                    List<byte[]> list_keys = new ArrayList<>();
                    List<String> list_ids = new ArrayList<>();
                    List<String> backUpList = P2PBackUpManager.getInstance().getP2PR2BackUpList(msg.from(), msg.to());

                    for (String str : backUpList) {
                        // Each entry is a JSON string holding at least the public key, the account
                        // id and the account of one backup target.
                        R2BackUpList r2List = new Gson().fromJson(str, R2BackUpList.class);
                        list_keys.clear();
                        // The keys are the signer's own public key and then the backup account's,
                        // and the ids follow the same order, so the text is encrypted for both
                        // parties.
                        list_keys.add(DataUtil.hexStringToBytes(self.getPublicKey()));
                        list_keys.add(DataUtil.hexStringToBytes(r2List.public_key));
                        list_ids.clear();
                        list_ids.add(self.getUid());
                        list_ids.add(r2List.account_id);
                        AppLogger.logDebugFormatIfEnabled(TAG, "sendTo: self = %s, to_key = %s, to = %s", self.getPublicKey(), str, msg.to());
                        // A match anywhere in the JSON text sends the plain inputString as "text"
                        // to every permitted account in one call, with no account filter, and then
                        // ends the loop.
                        if (jsonObject.toString().contains("backup_nfc")) {
                            jsonObject.remove("inputString");
                            jsonObject.put("text", inputString);
                            msg2 = new SignalMessage(msg.type(), msg.from(), msg.to(), msg.code(), jsonObject.toString(), msg.id());
                            // The batch fields are copied onto the outgoing message only when V2
                            // batch push is enabled.
                            if (SharedPrefManager.getInstance().isV2BatchPush()) {
                                msg2.messageDataCat2 = messageDataCat2;
                                msg2.messageDataBatchId = messageDataBatchId;
                            }
                            AppLogger.logDebugIfEnabled(TAG, "sendTo: not encrypted text replace text msg3 = " + new Gson().toJson(msg2));
                            sendP2PBackUpPush(msg2, null, msgHandler, time_out_ms);
                            break;
                        }

                        // Runs once per backup entry. Each success sends its own p2pbackup push to
                        // that entry's account; a failure is only logged.
                        FileCryptoManager.getInstance().encryptTextWithKeys(inputString, list_ids, list_keys, new EncryptCallback3() {
                            @Override
                            public void onFailed(int errCode, String errString) {
                                Log.w(TAG, "onFailed: error = " + errCode + ", reason = " + errString);
                            }

                            @Override
                            public void onTextEncrypted(String cipher, String input_text, String send_time_stamp, String SERVER_TIME) {
                                try {
                                    // Every callback writes into the same jsonObject, but it
                                    // builds its message right away, so each copy carries its own
                                    // cipher as "text". For example, cipher C produces
                                    // {"cmd":"c","messageId":"m1","text":"C"}.
                                    jsonObject.remove("inputString");
                                    jsonObject.put("text", cipher);
                                    SignalMessage msg2 = new SignalMessage(msg.type(), msg.from(), msg.to(), msg.code(), jsonObject.toString(), msg.id());
                                    if (SharedPrefManager.getInstance().isV2BatchPush()) {
                                        msg2.messageDataCat2 = messageDataCat2;
                                        msg2.messageDataBatchId = messageDataBatchId;
                                    }
                                    AppLogger.logDebugIfEnabled(TAG, "sendTo: jsonObject replace text msg2 = " + new Gson().toJson(msg2));
                                    // Passes this entry's account as the filter, so the copy goes
                                    // only to the account whose key encrypted it.
                                    sendP2PBackUpPush(msg2, r2List.account, msgHandler, time_out_ms);
                                } catch (Exception e) {
                                    AppLogger.logError(TAG, "sendTo: onTextEncrypted exception, " + e);
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            AppLogger.logError(TAG, "sendTo: inputString exception, " + e);
        }
    }

    /**
     * Routes an incoming message by its type: a req goes to the dispatcher, a resp goes to the
     * handler filed under its id, and any other type is ignored.
     */
    public void signalMessageHandler(final SignalMessage message) {
        AppLogger.logDebug(TAG, "signalMessageHandler(): message.type = " + message.type());
        switch (message.type()) {
            case req:
                signalDispatch.dispatch(message);
                break;
            case resp:
                // Removing the handler here means a pending timeout or error task later finds
                // nothing, so the handler receives only this reply.
                ISignalMessageHandler msgHandler = callbackMaps.remove(message.id().toString());
                if (msgHandler != null) {
                    // The reply is handed on through the Handler, so msgHandler runs on the
                    // constructor thread whatever thread received it.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            msgHandler.handle(message);
                        }
                    });
                } else {
                    AppLogger.logWarnIfEnabled(TAG, "signalMessageHandler: cannot find associated handler, msg id:" + message.id());
                }
                break;
        }
    }

    /**
     * Sends {"device_token": ...} plus "timestamp" when a server time is known, and records
     * whether the sync succeeded.
     */
    @Override
    public void updateDeviceToken(String accountId, String deviceToken, final Callback<String> cb) {
        ObjectNode node = mapper.createObjectNode();
        node.put("device_token", deviceToken);

        // A stored server time of 0 means it is unknown, and the timestamp field is then left out.
        if (SharedPrefManager.getInstance().loadServerTime() != 0) {
            node.put("timestamp", SharedPrefManager.getInstance().loadServerTime());
            AppLogger.logDebugIfEnabled(TAG, "updateDeviceToken: timestamp = " + SharedPrefManager.getInstance().loadServerTime());
        }
        AppLogger.logDebugIfEnabled(TAG, "device_token = " + deviceToken);
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(ctx);
        String mailVid = sharedPrefManager.loadRubyCloudRegisterMailVid();
        // The flag is cleared before the call, so a failure or an interrupted sync leaves it
        // false.
        sharedPrefManager.saveFCMTokenUpdatedFlag(false);
        Log.i(TAG, "start sync fcm token to server");
        pushSignalService.updateDeviceToken(RubyCloudApi.getAuthHEADER_APPTOKEN_VALUE(), accountId, mailVid, node).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                Log.i(TAG, "fcm device token synced");
                // Retrofit calls onResponse for any HTTP status, so the flag turns true even for
                // an error status.
                sharedPrefManager.saveFCMTokenUpdatedFlag(true);
                if (cb != null) {
                    cb.onResponse(call, response);
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                Log.w(TAG, "device token sync failed");
                if (cb != null) {
                    cb.onFailure(call, t);
                }
            }
        });
    }

    /**
     * Builds the same body as updateDeviceToken and sends it to the fake mode endpoint; it does
     * not touch the FCM updated flag.
     */
    @Override
    public void updateFakeModeDeviceToken(String accountId, String deviceToken, final Callback<String> cb) {
        ObjectNode node = mapper.createObjectNode();
        node.put("device_token", deviceToken);

        if (SharedPrefManager.getInstance().loadServerTime() != 0) {
            node.put("timestamp", SharedPrefManager.getInstance().loadServerTime());
            AppLogger.logDebugIfEnabled(TAG, "updateFakeModeDeviceToken: timestamp = " + SharedPrefManager.getInstance().loadServerTime());
        }
        AppLogger.logDebugIfEnabled(TAG, "updateFakeModeDeviceToken: device_token = " + deviceToken);
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance(ctx);
        String mailVid = sharedPrefManager.loadRubyCloudRegisterMailVid();
        Log.i(TAG, "start sync fcm token to server");
        pushSignalService.updateFakeModeDeviceToken(RubyCloudApi.getAuthHEADER_APPTOKEN_VALUE(), accountId, mailVid, node).enqueue(new Callback<String>() {
            @Override
            public void onFailure(Call<String> call, Throwable t) {
                AppLogger.logWarnIfEnabled(TAG, "fake mode device token sync failed");
                if (cb != null) {
                    cb.onFailure(call, t);
                }
            }

            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                AppLogger.logDebugIfEnabled(TAG, "fcm fake mode device token synced");
                if (cb != null) {
                    cb.onResponse(call, response);
                }
            }
        });
    }


    /**
     * May return null; see the constructor.
     */
    public PushSignalService getPushSignalService() {
        return pushSignalService;
    }

    public PushSignalService getPushSignalServiceR2Drop() {
        return pushSignalServiceR2Drop;
    }
}
