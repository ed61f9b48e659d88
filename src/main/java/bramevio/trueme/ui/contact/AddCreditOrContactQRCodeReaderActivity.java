package bramevio.trueme.ui.contact;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.DebugLog;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.UploadQRCode;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2D2TokenReceiveByQRCodeResp;
import bramevio.trueme.cloud.ruby.model.rr2.ScanToSubscribeRR2Resp;
import bramevio.trueme.cloud.ruby.model.rr2.SubscribeRR2Qrcode;
import bramevio.trueme.model.AccountQrCodeManager;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.toolbox.QRCodeReaderActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaTransferCoinByStoreQrcodeActivity;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import util.FileUtils;

/**
 * The QR screen for adding a contact or credit. It shows a code for another phone to scan: the
 * RR2 fan code it is given (extra_rr2_qrcode, with extra_rr2_name), the activation code of a
 * team member not yet set up (extra_v2_tree_item), or else the user's own account code. It also
 * scans one through QRCodeReaderActivity and hands the value to the action asked for: the caller
 * gets it back as "QR_code_value", and with extra_qrcode_action 1010 (the main screen's, the
 * wallet's and the contacts tab's scan) an account code, an email, opens the request to add that
 * contact, a payment QR (TransferCoinByQRCodeActivity's) is received, a store's QR opens its pay
 * screen and an RR2 fan code subscribes to that RR2, which is stored as a contact and whose fan
 * page then opens.
 */
public class AddCreditOrContactQRCodeReaderActivity extends BasePinCodeActivity implements View.OnClickListener {
    static final String logTag = DebugLog.getTagPrefix() + "AddCreditOrContactQRCodeReaderActivity";

    private static final int REQUEST_SCAN = 1;
    public static final int ACTION_ADD_CREDIT_OR_CONTACT = 1010;

    /**
     * Message 18 carries the contact of an RR2 whose avatar AvatarCallback looked up: it is stored as
     * a followed RR2 contact, then its fan page opens.
     */
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 18 && msg.obj instanceof ContactShortcut && !isFinishing()) {
                final ContactShortcut contact = (ContactShortcut) msg.obj;
                SwitchboardManager.getInstance().insertOrUpdateByRR2Uid(contact, new bramevio.trueme.cloud.ruby.Callback.NormalCallback() {
                    @Override
                    public void onSucceeded() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RR2Manager.getInstance().gotoRR2ContactActivity(contact, AddCreditOrContactQRCodeReaderActivity.this);
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFail() {
                    }
                });
            }
        }
    };

    private int action;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_credit_or_contact_qr_code_reader);
        setSnackbarContainer(findViewById(R.id.base_container));
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.scan_qr_code_button).setOnClickListener(this);

        Intent intent = getIntent();
        action = intent.getIntExtra("extra_qrcode_action", 0);
        showCode(intent);

        // A caller waiting for a value, or asking for an action, gets the scanner at once.
        if (savedInstanceState == null && (getCallingActivity() != null || action != 0)) {
            startScan();
        }
    }

    private void showCode(Intent intent) {
        Bitmap code = null;
        String name = null;
        String rr2Code = intent.getStringExtra("extra_rr2_qrcode");
        String treeItem = intent.getStringExtra("extra_v2_tree_item");
        if (!TextUtils.isEmpty(rr2Code)) {
            code = AccountQrCodeManager.getInstance().getRR2FanQrCode(new Gson().fromJson(rr2Code, SubscribeRR2Qrcode.class));
            name = intent.getStringExtra("extra_rr2_name");
        } else if (!TextUtils.isEmpty(treeItem)) {
            V2TreeNodeItem node = new Gson().fromJson(treeItem, V2TreeNodeItem.class);
            code = AccountQrCodeManager.getInstance().geV2ActivationTokenQrCode(node.code);
            name = node.email;
        } else {
            code = AccountQrCodeManager.getInstance().getAccountQrCode();
            ContactShortcut self = SharedPrefManager.getInstance().loadSignUpContact();
            name = self == null ? null : self.getEmail();
        }
        if (code != null) {
            ((ImageView) findViewById(R.id.qr_code_image)).setImageBitmap(code);
        }
        ((TextView) findViewById(R.id.qr_code_name)).setText(name);
    }

    private void startScan() {
        startActivityForResult(new Intent(this, QRCodeReaderActivity.class), REQUEST_SCAN);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.scan_qr_code_button) {
            startScan();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(logTag, "onActivityResult: requestCode = %d, resultCode = %d", requestCode, resultCode);
        if (requestCode != REQUEST_SCAN) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        String value = (resultCode == RESULT_OK && data != null) ? data.getStringExtra("QR_code_value") : null;
        if (TextUtils.isEmpty(value)) {
            // Nothing scanned: a caller waiting for a value gets none; the screen stays otherwise.
            if (getCallingActivity() != null) {
                setResult(RESULT_CANCELED);
                finish();
            }
            return;
        }
        handOver(value);
    }

    /** Hands a scanned value to the action the screen was opened for, then closes. */
    void handOver(String value) {
        DebugLog.logDebugIfEnabled(logTag, "handOver: value = " + value);
        Intent result = new Intent();
        result.putExtra("QR_code_value", value);
        result.putExtra("bar_code", value);
        setResult(RESULT_OK, result);
        if (action == ACTION_ADD_CREDIT_OR_CONTACT && FileUtils.isValidEmail(value)) {
            ContactShortcut contact = new ContactShortcut(0, ContactShortcut.UNSPECIFIED_UID, "0", FileUtils.getLocalPart(value),
                    value, value, "", "", false, "android", FileUtils.getAppVersionName());
            ContactActivity.startAddRequest(this, contact);
        } else if (action == ACTION_ADD_CREDIT_OR_CONTACT && handCode(value)) {
            return;
        }
        finish();
    }

    /** Takes a code the app shows to its job; returns true while the server's answer is awaited. */
    private boolean handCode(String value) {
        JsonObject code;
        try {
            code = JsonParser.parseString(value).getAsJsonObject();
        } catch (RuntimeException e) {
            DebugLog.logError(logTag, "handCode: not a code: " + e);
            return false;
        }
        if (code.has("strData")) {
            // a payment QR: the signed transfer goes to this account
            RubyCloudApi.getInstance().r2D2TokenReceiveByQRCode(new Gson().fromJson(code, UploadQRCode.class),
                    new Callback.DefaultCallback<R2D2TokenReceiveByQRCodeResp>() {
                        @Override
                        public void onSucceeded(R2D2TokenReceiveByQRCodeResp resp) {
                            DebugLog.logDebugIfEnabled(logTag, "r2D2TokenReceiveByQRCode: transaction_id = " + resp.transaction_id);
                            finish();
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            failed(error);
                        }
                    });
            return true;
        } else if (code.has("r2d2_store")) {
            Intent pay = new Intent(this, MelreZaTransferCoinByStoreQrcodeActivity.class);
            pay.putExtra("MelreZaTransferCoinByStoreQrcodeActivity.Store", value);
            startActivity(pay);
        } else if (code.has("qrcode")) {
            SubscribeRR2Qrcode fanCode = new Gson().fromJson(code, SubscribeRR2Qrcode.class);
            RubyCloudApi.getInstance().scanToSubscribeRR2(fanCode.qrcode, "", fanCode.type,
                    new Callback.DefaultCallback<ScanToSubscribeRR2Resp>() {
                        @Override
                        public void onSucceeded(ScanToSubscribeRR2Resp resp) {
                            RubyCloudApi.getInstance().getFanAvatar(resp.rr2_uid,
                                    new AvatarCallback(AddCreditOrContactQRCodeReaderActivity.this, resp.rr2_uid, resp.rr2_email));
                        }

                        @Override
                        public void onFailed(RestfulError error) {
                            failed(error);
                        }
                    });
            return true;
        }
        return false;
    }

    private void failed(RestfulError error) {
        showMessage(error == null ? null : error.getMessage(), true);
        finish();
    }
}
