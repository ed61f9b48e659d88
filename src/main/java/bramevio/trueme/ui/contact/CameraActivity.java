package bramevio.trueme.ui.contact;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.model.Constants;
import bramevio.trueme.model.SendMessageManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.R2Callback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.VoipMessageInfo;
import bramevio.trueme.ui.widget.BasePinCodeActivity;

import com.fiziico.r2.R;

import util.AnalyticsEvents;
import app.util.BackgroundExecutor;
import app.util.DebugLog;
import app.util.JsonHelper;

import app.files.FileManager;
import crypto.FileCryptoManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import camera.CameraLauncher;

/**
 * Full-screen camera screen. It encrypts the captured photo into the media folder, sends it to the
 * contact or group given in the intent, and then closes.
 */
public class CameraActivity extends BasePinCodeActivity {

    private static final String logTag = DebugLog.getTagPrefix() + "CameraActivity";

    private Context context;

    private View decorView;

    private boolean autoDeleteMode = false;

    private ContactShortcut peerContact;
    private GroupItem peerGroup;

    private void setupCameraCallback() {
        CameraLauncher.CameraCallback cameraCallback = new CameraLauncher.CameraCallback() {
            @Override
            public void onBitmapProcessed(final Bitmap bitmap) {
                Log.i(logTag, "onBitmapProcessed dimensions" + bitmap.getWidth() + ", " + bitmap.getHeight());
                AnalyticsEvents.importImageCameraEvent();

                // JPEG compression, encryption and sending run on a background thread. This is why
                // sendSecureFile2 has to go through runOnUiThread for UI work.
                BackgroundExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // The pattern gives 17 digits down to the millisecond, plus ".jpg".
                        String photoFileName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date()) + ".jpg";
                        String photoPath = FileManager.getMediaFolderPath(context) + photoFileName;
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Quality 100. The whole JPEG is held in memory before FileCryptoManager
                        // writes it to photoPath.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                        FileCryptoManager.getInstance(context).saveStream(new ByteArrayInputStream(byteArrayOutputStream.toByteArray()), photoPath);
                        sendSecureFile2(photoPath);
                    }
                });
            }

            @Override
            public void onPhotoTaken(byte[] bytes) {
                Log.i(logTag, "onPhotoTaken data length" + bytes.length);
            }

            @Override
            public void onCameraOpened() {
                Log.i(logTag, "onCameraOpened");
            }

            @Override
            public void onCameraClosed() {
                Log.i(logTag, "onCameraClosed");
            }

            @Override
            public void onBackPressed() {
                CameraActivity.this.onBackPressed();
            }
        };
        CameraLauncher.getInstance().attach(this, R.id.container, cameraCallback);
    }

    /**
     * Runs on the background thread. Every exit, including the normal one, closes the screen
     * through onBackPressed on the UI thread.
     */
    private void sendSecureFile2(final String photoPath) {
        DebugLog.logDebug(logTag, "sendSecureFile()");

        if (TextUtils.isEmpty(photoPath)) {
            DebugLog.logError(logTag, "sendSecureFile: photoPath should not be empty");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
            return;
        }

        if (peerContact == null && peerGroup == null) {
            DebugLog.logWarn(logTag, "sendSecureFile: mPeerContact & mPeerGroup are null");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
            return;
        }

        List<ContactShortcut> targetContactList = new ArrayList<>();

        // When both a group and a contact were passed, the group wins and the contact is ignored.
        if (peerGroup == null) {
            targetContactList.add(peerContact);
        } else {
            targetContactList = peerGroup.getMemberContactList();

            // In a group send the sender's own contact goes first in the target list. If it is
            // missing, the send goes on without it.
            ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
            if (selfContact != null) {
                targetContactList.add(0, selfContact);
            } else {
                DebugLog.logError(logTag, "sendSecureFile: selfContact should not be null");
            }
        }

        VoipMessageInfo voipMessageInfo = new VoipMessageInfo();
        voipMessageInfo.autoDelete = autoDeleteMode;
        voipMessageInfo.targetContactList = targetContactList;
        voipMessageInfo.filePath = photoPath;
        voipMessageInfo.mPeerGroup = peerGroup;
        SendMessageManager.getInstance().sendSecureFileMsg(voipMessageInfo, new R2Callback.DefaultCallback() {
            @Override
            public void onFailed(Constants.FAIL_REASON fail_reason, Object err) {
                DebugLog.logError(logTag, "sendSelectedFiles: sendSecureFileMsg onFailed(), reason = " + fail_reason);
            }
            @Override
            public void onStart() {
                DebugLog.logDebug(logTag, "sendSelectedFiles: sendSecureFileMsg onStart()");
            }
            @Override
            public void onSucceeded(Object obj) {
                DebugLog.logDebug(logTag, "sendSelectedFiles: sendSecureFileMsg onSucceeded()");
            }
        });

        // The screen closes right after the send is queued, without waiting for the callback's
        // result.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onBackPressed();
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        decorView = getWindow().getDecorView();
        // Hides the navigation bar. The immersive flag keeps it hidden until the user swipes.
        int options = View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        decorView.setSystemUiVisibility(options);

        // Kept for the background runnable, which needs a Context for the media folder path and
        // for FileCryptoManager.
        context = this;
        setContentView(R.layout.activity_camera);
        
        Intent intent = getIntent();
        if (intent != null) {
            // Both extras are optional and leave their field null when absent. sendSecureFile2
            // gives up only if both are null.
            peerContact = null;
            String peerContactJson = intent.getStringExtra("extra_contact_shortcut");
            autoDeleteMode = intent.getBooleanExtra("extra_auto_delete_msg_mode", false);
            if (peerContactJson != null) {
                peerContact = JsonHelper.fromJson(peerContactJson, ContactShortcut.class);
            }
            peerGroup = null;
            String selectedGroupJson = intent.getStringExtra("extra_group_item");
            if (selectedGroupJson != null) {
                peerGroup = new GroupItem(selectedGroupJson);
            }
        }

        // The camera attaches into R.id.container, which exists only after setContentView.
        setupCameraCallback();
    }

    @Override
    public void onDestroy() {
        Log.i(logTag, "onDestroyView");
        super.onDestroy();
    }
}
