/*
 * Drives a setup screen that connects a shared Google API client through GoogleDriveHelper and
 * shows whether cloud storage is ready. Connection callbacks never change state directly: they
 * post message codes to StorageHandler, which calls back into the fragment to change mode and
 * refresh the views. A first connect is flagged as reconnecting, so its onConnected triggers a
 * clear-and-reconnect pass, and only the next onConnected reports success. Resolvable failures
 * launch a resolution screen whose outcome returns through onActivityResult. Failures are reported
 * to the FailureListener, and the action button forwards to it only once the mode is enabled.
 */
package app.keydevice;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fiziico.r2.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;

import app.filelist.GoogleDriveHelper;
import app.util.DebugLog;
import bramevio.trueme.ui.widget.BaseFragment;
import listener.FailureListener;

public class RubyCloudStorageFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = DebugLog.getTagPrefix() + "RubyCloudStorageFragment";
    /**
     * Request code passed to startResolutionForResult. onActivityResult acts only on results
     * carrying this code and hands any other code to the superclass.
     */
    private static final int GOOGLE_API_CONNECT_REQUEST = 1001;

    /**
     * Message codes posted to StorageHandler; each maps to one fragment method in handleMessage.
     */
    private static final int WHAT_CLOUD_STORAGE_SUCCESS = 1;
    private static final int WHAT_CLOUD_STORAGE_FAIL = 2;
    private static final int WHAT_CLOUD_CLEAR_RECONNECT = 3;

    /**
     * Values of mode. updateUi shows the enabled layout only for VERIFY_MODE_ENABLED and treats
     * the other two values alike.
     */
    private static final int VERIFY_MODE_NOT_STARTED = 0;
    private static final int VERIFY_MODE_STARTED = 1;
    private static final int VERIFY_MODE_ENABLED = 2;

    private int mode = VERIFY_MODE_NOT_STARTED;
    /**
     * True while a connect attempt is outstanding. onActivityResult ignores a resolution result
     * unless this is set, and clears it before acting.
     */
    private boolean handlingActivityResult = false;
    /**
     * Set by requestGoogleApiConnect so that the next onConnected posts a clear-and-reconnect
     * instead of success. It is cleared by that onConnected or by onActivityResult.
     */
    private boolean reconnecting = false;

    private StorageHandler handler;

    private ImageView imageView;
    private TextView descriptionView;
    private Button actionButton;

    private FailureListener listener = null;

    /**
     * Holds the fragment only weakly, so queued messages don't keep a destroyed fragment alive.
     * Messages are dropped when the fragment is gone or its activity is unavailable.
     */
    private static class StorageHandler extends Handler {
        private WeakReference fragmentRef;

        StorageHandler(RubyCloudStorageFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            RubyCloudStorageFragment fragment = (RubyCloudStorageFragment)fragmentRef.get();
            if (fragment == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: fragment or msg is null");
                return;
            }
            if (fragment.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }

            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what)
	    {
                case WHAT_CLOUD_STORAGE_SUCCESS:
                    fragment.handleStorageSuccess();
		    break;
                case WHAT_CLOUD_STORAGE_FAIL:
                    fragment.handleStorageFailure();
		    break;
                case WHAT_CLOUD_CLEAR_RECONNECT:
                    fragment.clearAndReconnect();
		    break;
            }
        }
    }

    /**
     * Posts to the handler rather than acting here, so every state change passes the handler's
     * activity check. With reconnecting set, as right after requestGoogleApiConnect, one connect
     * yields clear-and-reconnect and the following connect yields success.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks = new GoogleApiClient.ConnectionCallbacks()
    {
        @Override
        public void onConnected(Bundle connectionHint)
        {
            DebugLog.logDebugFormat(TAG, "GoogleApiClient: onConnected(): mbHandleActivityResult = %b", handlingActivityResult);
            // Reset before posting, so the connect issued by clearAndReconnect lands in the
            // success branch.
            if (reconnecting) {
                reconnecting = false;
                DebugLog.logInfo(TAG, "Google Api Client is connected. Clear and reconnect");
                handler.sendEmptyMessage(WHAT_CLOUD_CLEAR_RECONNECT);
            } else {
                DebugLog.logInfo(TAG, "Google Api Client is connected");
                handler.sendEmptyMessage(WHAT_CLOUD_STORAGE_SUCCESS);
            }
        }

        @Override
        public void onConnectionSuspended(int cause)
        {
            DebugLog.logWarnFormat(TAG, "GoogleApiClient: onConnectionSuspended(): %d", cause);
            // A suspension counts as a failure: the mode returns to not started and the listener
            // is notified.
            handler.sendEmptyMessage(WHAT_CLOUD_STORAGE_FAIL);
        }
    };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener = new GoogleApiClient.OnConnectionFailedListener()
    {
        @Override
        public void onConnectionFailed(ConnectionResult result)
        {
            DebugLog.logDebugFormat(TAG, "GoogleApiClient: onConnectionFailed(): result = %s", result.toString());
            final Activity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                DebugLog.logWarn(TAG, "activitySetup is null or finishing");
                return;
            }


            // With a resolution, the user is sent to a resolution screen and the outcome arrives
            // in onActivityResult under GOOGLE_API_CONNECT_REQUEST. A failure is posted on this
            // path only if launching that screen throws.
            if (result.hasResolution()) {
                // This problem can be fixed. So let's try to fix it.
                DebugLog.logDebug(TAG, "GoogleApiClient: onConnectionFailed(): result has resolution");
                try {
                    DebugLog.logDebug(TAG, "startResolutionForResult()");
                    result.startResolutionForResult(activity, GOOGLE_API_CONNECT_REQUEST);
                }
		   catch (IntentSender.SendIntentException e) {
                    DebugLog.logError(TAG, "startResolutionForResult(): exception");
                    handler.sendEmptyMessage(WHAT_CLOUD_STORAGE_FAIL);
                }
            }
	    else {
                // A problem occurred and it can't be resolved
                DebugLog.logWarn(TAG, "GoogleApiClient: onConnectionFailed(): No resolution");
                int errorCode = result.getErrorCode();
                // Shows the Play services error dialog with request code 0, which onActivityResult
                // does not treat as a connect result.
                GooglePlayServicesUtil.getErrorDialog(errorCode, activity, 0 /* requestCode */).show();
                DebugLog.logError(TAG, "get error from Google Play Service");
                handler.sendEmptyMessage(WHAT_CLOUD_STORAGE_FAIL);
            }
        }
    };

    /**
     * Sets both flags before connecting, so the eventual onConnected takes the clear-and-reconnect
     * branch and any resolution result is handled. When the client is already connected, only the
     * mode changes and no message is posted.
     */
    private void requestGoogleApiConnect() {
        DebugLog.logDebugIfEnabled(TAG, "requestGoogleApiConnect()");
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }
        setMode(VERIFY_MODE_STARTED);

        boolean connected = GoogleDriveHelper.getInstance(activity).getClient().isConnected();
        if (!connected) {
            DebugLog.logInfo(TAG, "Google Api Client call connect");
            handlingActivityResult = true;
            reconnecting = true;
            GoogleDriveHelper.getInstance(activity).clientConnect(connectionCallbacks, connectionFailedListener);
        } else {
            DebugLog.logInfo(TAG, "Google Api Client is connected");
        }
    }

    private void clearAndReconnect() {
        DebugLog.logDebug(TAG, "onRubyCloudClearAndReconnect()");
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logWarn(TAG, "activity is null or finishing");
            return;
        }
        setMode(VERIFY_MODE_STARTED);

        // The callback ignores the status value and connects again. reconnecting is false by this
        // point, so the resulting onConnected posts success.
        GoogleDriveHelper.getInstance(activity).clientClearAndReconnect(new ResultCallback()
        {
            @Override
            public void onResult(Result result)
            {
                this.onStatusResult((Status)result);
            }

            public void onStatusResult(Status status)
            {
                DebugLog.logInfo(TAG, "clientClearAndReconnect success. connect again");
                handlingActivityResult = true;
                GoogleDriveHelper.getInstance(activity).clientConnect(RubyCloudStorageFragment.this.connectionCallbacks, RubyCloudStorageFragment.this.connectionFailedListener);
            }
        });
    }

    private void showGoogleAccountDialog() {
        DebugLog.logDebug(TAG, "showGoogleAccountDialog()");
        requestGoogleApiConnect();
    }

    private void handleStorageSuccess() {
        DebugLog.logDebug(TAG, "onRubyCloudStorageSuccess()");
        setMode(VERIFY_MODE_ENABLED);
    }

    /**
     * Drops back to the setup layout and reports to the listener with two zero arguments.
     */
    private void handleStorageFailure() {
        DebugLog.logDebug(TAG, "onRubyCloudStorageFail()");
        setMode(VERIFY_MODE_NOT_STARTED);
        if (this.listener != null) {
            this.listener.onStorageError(0, 0);
        }
    }

    private void setMode(int mode) {
        setModeAndUpdateUi(mode, true);
    }

    /**
     * Only setMode calls this, always with bUpdateUI true, so every mode change refreshes the
     * views.
     */
    private void setModeAndUpdateUi(int mode, boolean bUpdateUI) {
        DebugLog.logDebugFormat(TAG, "setMode(): mode = %d, bUpdateUI = %b", Integer.valueOf(mode), Boolean.valueOf(bUpdateUI));
        this.mode = mode;
        if (bUpdateUI) {
            updateUi();
        }
    }

    /**
     * Expects onCreateView to have already bound the three views.
     */
    private void updateUi() {
        DebugLog.logDebugFormat(TAG, "updateUI(): VerifyMode = %d", Integer.valueOf(this.mode));

        switch (this.mode)
	{
        case VERIFY_MODE_ENABLED:
            this.descriptionView.setText(R.string.oobe_ruby_cloud_storage_enabled_description);
            this.imageView.setVisibility(View.VISIBLE);
            this.actionButton.setVisibility(View.VISIBLE);
            break;
	case VERIFY_MODE_STARTED:
	case VERIFY_MODE_NOT_STARTED:
            this.descriptionView.setText(R.string.oobe_ruby_cloud_storage_set_up_description);
            this.imageView.setVisibility(View.INVISIBLE);
            this.actionButton.setVisibility(View.GONE);
            break;
        }

        // Centres the description when it fits on one line and start-aligns it otherwise.
        // getLineCount can be 0 before the view is laid out, which falls to START.
        this.descriptionView.setGravity(this.descriptionView.getLineCount() == 1 ? Gravity.CENTER : Gravity.START);
    }

    /**
     * Lets the host learn whether a Google connect attempt is still awaiting its result.
     */
    public boolean isHandlingActivityResult() {
        return this.handlingActivityResult;
    }

    public void setListener(FailureListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLog.logDebugFormat(TAG, "onActivityResult(): requestCode = %d, resultCode = %d", Integer.valueOf(requestCode), Integer.valueOf(resultCode));
        if (requestCode == GOOGLE_API_CONNECT_REQUEST) {
            DebugLog.logDebugFormat(TAG, "Google API Connect: result code = %d", Integer.valueOf(resultCode));
            // A result that arrives with no outstanding attempt is ignored.
            if (!this.handlingActivityResult) {
                DebugLog.logWarn(TAG, "Google API Connect: no need handle");
                return;
            }

            // Clearing reconnecting here means a connect started below reports success on
            // onConnected rather than another clear-and-reconnect.
            this.handlingActivityResult = false;
            this.reconnecting = false;

            if (resultCode == Activity.RESULT_OK) {
                final Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) {
                    DebugLog.logWarn(TAG, "activity is null or finishing");
                    return;
                }
                // RESULT_OK means the resolution finished, but the client may still be
                // disconnected. It is checked and connected again if needed, with the flag set
                // again so that a further resolution result is handled.
                boolean connected = GoogleDriveHelper.getInstance(activity).getClient().isConnected();
                if (connected) {
                    DebugLog.logDebug(TAG, "Google API is connected");
                    handler.sendEmptyMessage(WHAT_CLOUD_STORAGE_SUCCESS);
                } else {
                    DebugLog.logInfo(TAG, "Google Api Client is connecting again.");
                    this.handlingActivityResult = true;
                    GoogleDriveHelper.getInstance(activity).clientConnect(this.connectionCallbacks, this.connectionFailedListener);
                }
            } else {
                // Any other result code, such as a cancelled resolution, counts as a failure.
                handler.sendEmptyMessage(WHAT_CLOUD_STORAGE_FAIL);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.action_button) {
            DebugLog.logInfo(TAG, "Click action button");
            // The button is visible only in enabled mode, but the mode is checked again before
            // confirming.
            if (this.mode != VERIFY_MODE_ENABLED) {
                DebugLog.logError(TAG, "mode is not enabled");
            } else if (this.listener != null) {
                this.listener.onActionConfirmed();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // The handler is created here, before onStart starts any connect, so the callbacks find it
        // in place.
        this.handler = new StorageHandler(this);
        this.mode = VERIFY_MODE_NOT_STARTED;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ruby_cloud_storage, viewGroup, false);
        this.imageView = (ImageView) view.findViewById(R.id.image_view);
        this.descriptionView = (TextView) view.findViewById(R.id.description);
        this.actionButton = (Button) view.findViewById(R.id.action_button);
        this.actionButton.setOnClickListener(this);
        return view;
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        // Drops pending messages so that none reaches the fragment after destruction.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(TAG, "onStart()");
        super.onStart();
        // Refreshes the views for the current mode, then starts the connect flow again on every
        // start.
        updateUi();
        showGoogleAccountDialog();
    }

    @Override
    public void onStop() {
        DebugLog.logDebug(TAG, "onStop()");
        super.onStop();
    }
}
