/*
 * Shows an enterprise-user step that either syncs all domain contacts from the cloud or skips. A
 * click on sync starts the cloud request and arms a 60-second timeout message. The cloud callback,
 * the timeout and the skip button all become numbered messages on one Handler. The Handler turns
 * each message into a mode change plus a call to the optional ContactSyncListener. The mode field
 * alone decides what updateUI shows. onCreate must create the handler and cloud manager, and
 * onCreateView must bind the views, before any click or updateUI call can work.
 */
package app.keydevice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.listeners.OnRubyCloudCallback;
import bramevio.trueme.ui.widget.BaseFragment;

import app.util.DebugLog;

import com.fiziico.r2.R;

import listener.ContactSyncListener;

import java.lang.ref.WeakReference;

public class EnterpriseUserFragment extends BaseFragment implements View.OnClickListener{
    private static final String logTag = DebugLog.getTagPrefix() + "EnterpriseUserFragment";

    /**
     * Created in onCreate on the fragment's thread, so every message it receives is handled on
     * that thread's looper, where touching views is allowed.
     */
    private MessageHandler 		handler;
    private ContactSyncListener listener = null;

    // Message ids: 1 = contact sync success, 2 = contact sync fail, 3 = contact sync timeout
    private static class MessageHandler extends Handler {
        /**
         * Weak so that a pending delayed timeout message, which can wait up to 60 seconds, does
         * not keep a destroyed fragment reachable; get() then returns null and the message is
         * dropped.
         */
        private WeakReference fragment;
        MessageHandler(EnterpriseUserFragment fragment) {
            super();
            this.fragment = new WeakReference(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            EnterpriseUserFragment enterpriseUserFragment = (EnterpriseUserFragment) fragment.get();
            if (null == enterpriseUserFragment || null == msg) {
                DebugLog.logWarn(logTag, "MsgHandler: fragment or msg is null");
                return;
            }

            // The handle methods change views and call the listener, so messages arriving after
            // the activity is gone or finishing are discarded instead of acted on.
            if (enterpriseUserFragment.isActivityUnavailable()) {
                DebugLog.logWarnFormat(logTag, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }
            DebugLog.logDebugFormat(logTag, "MsgHandler: msg = %d", msg.what);

            // Ids other than 1, 2 and 3 fall through with no effect.
            switch (msg.what) {
                case 1: {
                    enterpriseUserFragment.handleSyncSuccess();
                }
                break;
                case 2: {
                    enterpriseUserFragment.handleSyncFail();
                }
                break;
                case 3: {
                    enterpriseUserFragment.handleSyncTimeout();
                }
                break;
            }
        }
    }

    private void handleSyncFail()
    {
        DebugLog.logDebug(logTag,"onContactSyncFail()");
        // Cancels any still-pending timeout so that a late message 3 cannot move the screen back
        // to idle after an outcome has been handled.
        handler.removeMessages(3);
        switchMode(MODE_IDLE);

        if (listener != null) {
            // Failure is reported with zero for both arguments, since no error detail reaches this
            // method.
            listener.onContactSyncFailed(0, 0);
        }
    }

    private void handleSyncSuccess()
    {
        DebugLog.logDebug(logTag,"onContactSyncSuccess()");
        handler.removeMessages(3);
        // Success records MODE_ENABLED without redrawing, so the views change only at the next
        // updateUI call, such as the one in onStart.
        setMode(MODE_ENABLED, false);

        if (listener != null) {
            listener.onContactSyncSucceeded();
        }
    }

    private void handleSyncTimeout()
    {
        DebugLog.logDebug(logTag,"onContactSyncTimeout()");
        handler.removeMessages(3);
        switchMode(MODE_IDLE);

        if (listener != null) {
            // A timeout reaches the listener exactly like a failure, through
            // onContactSyncFailed(0, 0).
            listener.onContactSyncFailed(0, 0);
        }
    }

    /**
     * Shorthand for a mode change that redraws immediately; only the success path uses setMode
     * without a redraw.
     */
    private void switchMode(int mode) {
        setMode(mode, true);
    }

    private RubyCloudManager cloudManager;

    private TextView description;
    private Button skipButton;
    private Button syncButton;
    private ProgressBar progressBar;

    /**
     * Always one of the three MODE constants; only updateUI maps it to views.
     */
    private int mode = MODE_IDLE;
    private final static int MODE_IDLE = 0;
    private final static int MODE_ENABLING = 1;
    private final static int MODE_ENABLED = 2;

    private void setMode(int mode, boolean bUpdate)
    {
        DebugLog.logDebugFormat( logTag,"setMode(): mode = %d, bUpdateUI = %b", mode, bUpdate);
        this.mode = mode;

        if (bUpdate) {
            updateUI();
        }
    }

    // Update UI
    private void updateUI()
    {
        DebugLog.logDebugFormat(logTag, "updateUI(): VerifyMode = %d", mode);

        // IDLE and ENABLED show the same buttons and differ only in the description text; ENABLING
        // hides sync, disables skip and shows the spinner.
        switch (mode) {
            case MODE_IDLE:
                description.setText(R.string.oobe_enterprise_user_idle_description);
                skipButton.setEnabled(true);
                syncButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
            case MODE_ENABLING:
                description.setText(R.string.oobe_enterprise_user_import_description);
                skipButton.setEnabled(false);
                syncButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                break;
            case MODE_ENABLED:
                description.setText(R.string.oobe_enterprise_user_import_description);
                skipButton.setEnabled(true);
                syncButton.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                break;
        }
    }

    public void setListener(ContactSyncListener mListener)
    {
        this.listener = mListener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.skip_button:
                DebugLog.logInfo(logTag,"onClick: skip button");
                // Skip is delivered through the same message as a finished sync, so the listener
                // hears onContactSyncSucceeded.
                handler.sendEmptyMessage(1);
                break;
            case R.id.sync_button:
                DebugLog.logInfo(logTag,"onClick: sync button");

                // For a non-enterprise account the click only logs; mode and views stay as they
                // are.
                if (! RubyCloudManager.getInstance(getActivity()).isEnterpriseUser()) {
                    DebugLog.logWarn(logTag, "Only enterprise user could sync all contacts and web pages");
                    return;
                }
                else if (mode == MODE_ENABLING) {
                    DebugLog.logError(logTag,"Already click sync button");
                    return;
                }

                switchMode(MODE_ENABLING);

                // Sync times out after 60 seconds
                handler.removeMessages(3);
                handler.sendEmptyMessageDelayed(3, 60000L);
                // The result arrives through contactCallback, which turns it into a handler
                // message rather than touching the UI directly.
                cloudManager.syncRubyCloudAllDomainContacts(null, true, contactCallback);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug( logTag,"onCreate()");
        super.onCreate(savedInstanceState);

        // The handler exists before onCreateView attaches click listeners, so onClick can always
        // post to it.
        handler = new MessageHandler(this);
        // Each new instance starts idle regardless of any earlier sync.
        mode = MODE_IDLE;
        cloudManager = RubyCloudManager.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_enterprise_user, container, false);

        description = (TextView)view.findViewById(R.id.sync_description);

        skipButton = (Button)view.findViewById(R.id.skip_button);
        skipButton.setOnClickListener(this);

        syncButton= (Button)view.findViewById(R.id.sync_button);
        syncButton.setOnClickListener(this);

        progressBar = (ProgressBar)view.findViewById(R.id.progress);
        // Tints the indeterminate spinner with the given colour using SRC_IN, which keeps the
        // drawable's shape and replaces its colours.
        progressBar.getIndeterminateDrawable().setColorFilter(0xFFFF0000, android.graphics.PorterDuff.Mode.SRC_IN);
        return view;
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(logTag,"onDestroy()");
        // Drops every queued message, including a pending timeout, so nothing reaches the handle
        // methods after destruction.
        handler.removeCallbacksAndMessages(null);
        cancelToast();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        DebugLog.logDebug(logTag,"onStart()");
        super.onStart();
        // Redraws from the stored mode; this is where a MODE_ENABLED set silently by
        // handleSyncSuccess becomes visible.
        updateUI();
    }

    @Override
    public void onStop()
    {
        DebugLog.logDebug(logTag,"onStop()");
        super.onStop();
    }

    private OnRubyCloudCallback contactCallback = new OnRubyCloudCallback() {
        @Override
        public void onSucceeded()
        {
            DebugLog.logInfo(logTag, "OnRubyCloudContactsCallback: onSucceeded()");
            // Removes the timeout before posting so that, of the two, only the outcome message is
            // handled.
            handler.removeMessages(3);
            handler.sendEmptyMessage(1);
        }

        @Override
        public void onFailed(RestfulError restfulError)
        {
            DebugLog.logError(logTag, "OnRubyCloudContactsCallback: ");
            handler.removeMessages(3);
            handler.sendEmptyMessage(1);
        }
    };

    private OnRubyCloudCallback weblistsCallback = new OnRubyCloudCallback() {
        @Override
        public void onSucceeded()
        {
            DebugLog.logInfo(logTag, "OnRubyCloudWeblistsCallback: onSucceeded()");
        }

        @Override
        public void onFailed(RestfulError restfulError)
        {
            DebugLog.logError(logTag, "OnRubyCloudWeblistsCallback: ");
        }
    };
}
