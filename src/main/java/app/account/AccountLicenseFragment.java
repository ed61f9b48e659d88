/*
 * Shows the signed-in account's card screen: a swipeable pager of avatar pages with dot
 * indicators, licence and expiry labels, wallet buttons and toolbox shortcuts that each open
 * another activity. Most values are read from SharedPrefManager on each refresh. onResume, the
 * "premium_head" broadcast and several server callbacks all end in refreshLicenseInfo followed by
 * updatePager, posted to the UI thread. Swiping to a page stores it as the avatar index and
 * uploads it once the user has stopped on a page for one second. Receivers and the switchboard
 * listener registered in onCreate are removed again in onDestroy.
 */
package app.account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.contact.TabHeadFragment;
import app.contact.actions.ContactCallbacks;
import app.pager.TitledFragmentStatePagerAdapter;
import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;
import app.util.WebUrlHelper;

import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.SetAccountAvatarIndexResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressCreatePermissionResp;
import bramevio.trueme.cloud.ruby.model.v2.V2Tree;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.crop.MainCropActivity;
import bramevio.trueme.ui.toolbox.ToolboxActivity;
import bramevio.trueme.ui.toolbox.d2box.D2BoxTicketsActivity;
import bramevio.trueme.ui.toolbox.d2box.InfoCenterTransactionActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaCoinHistoryActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaCurrencyRateActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaShareAccountActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaStoreHistoryActivity;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinActivity;
import bramevio.trueme.ui.toolbox.melreza.TransferCoinByQRCodeActivity;
import bramevio.trueme.ui.toolbox.v2.V2TreeActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.LockableViewPager;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.sdk.key.KeyProxyManager;

import java.lang.ref.WeakReference;

/**
 * Acts as its own switchboard, page-change and message-dialog listener, so these callbacks all
 * update this fragment's fields directly.
 */
public class AccountLicenseFragment extends BaseFragment implements  OnSwitchboardListener, View.OnClickListener,
        ViewPager.OnPageChangeListener, MessageDialogFragment.DialogListener {

    /**
     * Debug tag built from the shared prefix, so this class's log lines can be filtered with those
     * of the rest of the app.
     */
    private static final String TAG =  DebugLog.getTagPrefix() + "AccountLicenseFragment";
    private Context context;
    private TextView accountEmailView;
    private TextView accountInfoView;
    private TextView expireDateView;
    private ImageView menuIcon;
    private Button walletButton;
    private Button transferCreditButton;
    private Button transferCreditByQrButton;
    private Button receiveAgentButton;
    private Button d2BoxButton;// Button for opening D2Box
    private ImageView infoCenterRedDot;
    private ImageView v2TreeIcon;
    private ImageView toolboxSettingsIcon;
    private ImageView ixPortalIcon;
    private ImageView photoSettingsIcon;
    private ImageView navigateIcon1;
    private ImageView navigateIcon2;
    private ImageView navigateIcon3;
    private ImageView navigateIcon4;
    private LinearLayout navigateIconContainer;
    private View actionBar;
    private LockableViewPager cardViewPager;
    private ImageView infoCenterIcon;
    /**
     * Tracks whether the D2 menu is open. The arrow is rotated 180 when closed and 0 when open,
     * and the menu callbacks set it back to closed.
     */
    private boolean menuOpen = false;
    /**
     * Index of the avatar page being shown. onResume loads it from prefs, onPageSelected changes
     * it, and updateAvatarIndex uploads it.
     */
    private int currentPage = 1;
    /**
     * Starts false and is only read by isInitialized.
     */
    private boolean initialized = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        // Receivers need a host activity, so if none is attached yet neither broadcast is
        // registered and onReceive never runs.
        if (getActivity() != null) {
            // From API 33 a context-registered receiver must state whether it is exported.
            // RECEIVER_NOT_EXPORTED limits both actions to broadcasts from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // One receiver object serves both actions, and onReceive tells them apart by the
                // intent's action string.
                getActivity().registerReceiver(premiumReceiver, new IntentFilter("premium_head"), Context.RECEIVER_NOT_EXPORTED);
                getActivity().registerReceiver(premiumReceiver, new IntentFilter("info_center_reddot"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(premiumReceiver, new IntentFilter("premium_head"));
                getActivity().registerReceiver(premiumReceiver, new IntentFilter("info_center_reddot"));
            }
        }

        // onBooleanResult receives the switchboard's boolean results into premium until onDestroy
        // unregisters this listener.
        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);

        // The handler is created here on the thread running onCreate. Delayed avatar uploads
        // posted by onPageSelected therefore run on that thread's looper.
        mainHandler = new MsgHandler(this);
        // The presenter gets this fragment's FragmentManager so that it can later dismiss the
        // lost-and-found dialog it shows.
        registrar = new LostFoundDialogPresenter();
        registrar.setFragmentManager(getFragmentManager());
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_account_license, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated()");

        super.onViewCreated(view, savedInstanceState);

        // Init Fragment level's variable(s) here
        navigateIconContainer = view.findViewById(R.id.navigate_icon_container);
        navigateIcon1 = view.findViewById(R.id.navigate_icon_1);
        navigateIcon2 = view.findViewById(R.id.navigate_icon_2);
        navigateIcon3 = view.findViewById(R.id.navigate_icon_3);
        navigateIcon4 = view.findViewById(R.id.navigate_icon_4);
        cardViewPager = view.findViewById(R.id.viewPager);
        actionBar = view.findViewById(R.id.actionbar);
        // The arrow inside the action bar shows whether the D2 menu is open.
        menuIcon = actionBar.findViewById(R.id.d2_icon_menu);

        Context appContext = ApplicationContextHelper.getInstance().getContext();
        menuIcon.setColorFilter(appContext.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
        // 180 degrees is the closed position. Every path that closes the menu resets the arrow to
        // this value.
        menuIcon.setRotation(180);
        ImageView menuButton = actionBar.findViewById(R.id.d2_icon);
        // Tapping while closed opens the menu dialog and flips the arrow to 0. Tapping while open
        // only flips the flag and arrow back and does not close a dialog.
        menuButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Toggle the D2 menu
                if (menuOpen) {
                    menuOpen = false;
                    menuIcon.setRotation(180);
                } else {
                    menuOpen = true;
                    menuIcon.setRotation(0);
                    SwitchboardManager.getInstance().showD2MenuDialog(menuListener);
                }
            }
        });

        // Kept in a field because the click listeners below and refreshLicenseInfo use it to start
        // activities and read strings.
        this.context = getContext();

        TextView textView = (TextView) view.findViewById(R.id.title);
        textView.setText(R.string.register_user);

        // account email
        accountEmailView = (TextView) view.findViewById(R.id.accountEmail);
        // The email is shown first. A non-empty edited V2 code name stored for that email replaces
        // it. With no sign-up contact the view keeps its layout text.
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact != null) {
            accountEmailView.setText(selfContact.getEmail());
            // 顯示v2code
            String accountEmail = selfContact.getEmail();
            String v2code_name = SwitchboardManager.getInstance().getV2CodeListEdited(accountEmail);
            DebugLog.logDebugFormatIfEnabled(TAG, "onCreate: account = %s , v2code = %s", accountEmail, v2code_name);
            if(!TextUtils.isEmpty(v2code_name)){
                accountEmailView.setText(v2code_name);
            }
        }

        accountInfoView = (TextView) view.findViewById(R.id.accountInfo);
        expireDateView = (TextView) view.findViewById(R.id.expireDate);

        walletButton = (Button) view.findViewById(R.id.d2_wallet_button);
        // Same wallet-label rules as refreshLicenseInfo, which runs again in onResume and may
        // replace this text with a balance.
        walletButton.setText(WalletUtils.getWalletTitleResId(true));
        //if special domain and is v2 wallet
        if (WalletUtils.isSpecialDomainAccount() && SharedPrefManager.getInstance().isV2WalletNotD2()) {
            // A fixed label used for special-domain accounts whose wallet is V2 rather than D2.
            walletButton.setText("V2 錢包");
        }

        transferCreditButton = (Button) view.findViewById(R.id.transfer_credit_button);
        transferCreditByQrButton = (Button) view.findViewById(R.id.transfer_credit_by_qrcode_button);
        receiveAgentButton = (Button) view.findViewById(R.id.receive_agent_by_qrcode_button);
        // V2Tree icon
        v2TreeIcon = (ImageView) view.findViewById(R.id.v2_tree_home);
        // Hidden here and never shown again in this class, so its click listener below only runs
        // if other code makes it visible.
        v2TreeIcon.setVisibility(View.GONE);// v2tree icon hidden
        d2BoxButton = (Button) view.findViewById(R.id.d2_box_button);
        d2BoxButton.setText(WalletUtils.getLocalizedString(R.string.button_d2_box));

        // The info-centre red dot is shown from prefs in onResume and again when the
        // "info_center_reddot" broadcast arrives.
        infoCenterIcon  = (ImageView) view.findViewById(R.id.toolbox_info_center);
        infoCenterRedDot = (ImageView) view.findViewById(R.id.toolbox_info_center_red_dot);
        infoCenterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, InfoCenterTransactionActivity.class);
                context.startActivity(intent);
            }

        });

        toolboxSettingsIcon = (ImageView) view.findViewById(R.id.toolbox_settings);
        ixPortalIcon = (ImageView) view.findViewById(R.id.ix_portal);
        // V2 tree
        V2Tree v2Tree = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2Tree(), V2Tree.class);
        if (v2Tree != null) {
            ixPortalIcon.setImageResource(R.drawable.my_team);
        }
        // V2 node
        V2TreeNodeItem v2TreeNode = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);
        if (v2TreeNode != null) {
            ixPortalIcon.setImageResource(R.drawable.my_team);
        }
        // Worked cases: a stored tree alone hides the portal icon; a stored node that is not at
        // maximum depth shows it again; with neither stored, the icon keeps its layout visibility
        // and default image.
        if (v2TreeNode != null || v2Tree != null) {
            ixPortalIcon.setVisibility(View.GONE);
        }
        if (v2TreeNode != null && !v2TreeNode.isMaxDepthChild()) {
            // show the button again for a node that can still have children
            ixPortalIcon.setVisibility(View.VISIBLE);
        }

        photoSettingsIcon = (ImageView) view.findViewById(R.id.photo_settings);
        // Shown only for a restored RR2 role outside fake mode. Otherwise the icon keeps whatever
        // visibility the layout gives it.
        if (RR2Manager.getInstance().isSelfRR2RoleRestored()) {
            if (!SharedPrefManager.getInstance().loadIsFakeMode()) {
                photoSettingsIcon.setVisibility(View.VISIBLE);
            }

        }

        // Opens the coin history activity and logs an entry event first. The label set on this
        // button is not checked.
        walletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FabricEvents.melreZaEntryEvent();
                Intent intent = new Intent(getContext(), MelreZaCoinHistoryActivity.class);
                startActivity(intent);
            }

        });

        transferCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A view-only sharer of the wallet gets an explanatory dialog instead of the
                // transfer screen.
                if(WalletUtils.isViewOnlyOwner()){
                    showDialogFragment(createGenericFailDialog(null, getString(R.string.dialog_title_sharing_wallet), getString(R.string.dialog_message_sharing_wallet_not_owner)));
                    return;
                }
                Intent intent = new Intent(context, TransferCoinActivity.class);
                context.startActivity(intent);
            }
        });

        transferCreditByQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The QR event is logged before the owner check, so it is also counted when the
                // view-only dialog blocks the action.
                FabricEvents.createQrCodeR2PointEvent();
                if(WalletUtils.isViewOnlyOwner()){
                    showDialogFragment(createGenericFailDialog(null, getString(R.string.dialog_title_sharing_wallet), getString(R.string.dialog_message_sharing_wallet_not_owner)));
                    return;
                }
                Intent intent = new Intent(context, TransferCoinByQRCodeActivity.class);
                context.startActivity(intent);
            }
        });

        receiveAgentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, MelreZaStoreHistoryActivity.class);
                context.startActivity(intent);
            }
        });

        d2BoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, D2BoxTicketsActivity.class);
                context.startActivity(intent);
            }
        });
        v2TreeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FabricEvents.trustedContactEntryEvent();
                Intent intent = new Intent(context, V2TreeActivity.class);
                context.startActivity(intent);
            }
        });


        photoSettingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, MainCropActivity.class);
                context.startActivity(intent);
            }
        });

        toolboxSettingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, ToolboxActivity.class);
                context.startActivity(intent);
            }
        });

        // The home URL is checked first, so an empty URL stops both paths, including opening the
        // V2 tree activity.
        ixPortalIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String portalUrl = WebUrlHelper.getHomeUrl();

                if (TextUtils.isEmpty(portalUrl)) {
                    DebugLog.logError(TAG, "share R2 portal PIN: share_url is null");
                    return;
                }

                // The tree JSON is read again at tap time rather than taken from onViewCreated, so
                // a tree stored since then is used.
                V2Tree v2Tree = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2Tree(), V2Tree.class);
                if (v2Tree != null) {
                    // open v2tree
                    Intent intent = new Intent(context, V2TreeActivity.class);
                    context.startActivity(intent);
                    return;
                }

                // With no stored tree, the portal URL is handed to whatever app handles
                // ACTION_VIEW for it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(portalUrl));
                startActivity(intent);

            }
        });

        // A long press shares the portal URL as plain text through the system chooser. It needs
        // both a sign-up contact and a non-empty URL.
        ixPortalIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ContactShortcut selfProfile = SharedPrefManager.getInstance().loadSignUpContact();

                if (selfProfile == null) {
                    DebugLog.logError(TAG, "share R2 portal PIN: selfContact is null");
                    return false;
                }

                String portalUrl = WebUrlHelper.getHomeUrl();
                if (TextUtils.isEmpty(portalUrl)) {
                    DebugLog.logError(TAG, "share R2 portal PIN: share_url is null");
                    return false;
                }

                // share PIN url with other apps
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, portalUrl);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TITLE, getString(R.string.r2_portol_url_share_by_other_app));
                startActivity(Intent.createChooser(sendIntent, null));

                // Returning false leaves the long press unconsumed, for both the share path and
                // the early exits.
                return false;
            }
        });
    }


    @Override
    public void onDestroyView(){
        Log.i(TAG, "onViewCreated()");
        // Nothing else is released here. Views stay referenced by fields until the fragment itself
        // is destroyed.
        super.onDestroyView();

    }

    @Override
    public void onPause() {
        super.onPause();
    }



    @Override
    public void onStart() {
        super.onStart();

        // premium is refreshed from the key proxy on every start. onBooleanResult may overwrite it
        // later.
        premium = KeyProxyManager.getInstance().isActiveKeyProxyLogin();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        // The stored index is read before the dots and pager are built, so both start on the saved
        // avatar page.
        currentPage = SharedPrefManager.getInstance().getAccountHeadIndex();
        updateNavigateIcons();

        // Guarded because the dot field is only set once onViewCreated has run.
        if (infoCenterRedDot != null) {
            if (SharedPrefManager.getInstance().isInfoCenterReddot()) {
                infoCenterRedDot.setVisibility(View.VISIBLE);
            } else {
                infoCenterRedDot.setVisibility(View.GONE);
            }
        }
        // The labels and pager are first built from cached prefs, then rebuilt when the server
        // calls below succeed.
        refreshLicenseInfo();

        updatePager();

        // The callback may run off the UI thread, so view updates are posted with runOnUiThread. A
        // null activity means the fragment is detached and the refresh is skipped.
        RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new bramevio.trueme.cloud.ruby.Callback.DefaultCallback() {
            @Override
            public void onFailed(RestfulError error) {}

            @Override
            public void onSucceeded(Object object) {
                Activity activity = getActivity();
                if(activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshLicenseInfo();
                            updatePager();
                        }
                    });
                }
            }
        });

        // Asked only while the stored create permission is false. Once a response stores true,
        // later resumes skip this request.
        if(!SharedPrefManager.getInstance().isMelreZaHasCreatePerm()) {
            RubyCloudApi.getInstance().getMelreZaAddressCreatePermission(new bramevio.trueme.cloud.ruby.Callback.DefaultCallback() {
                // Not an override. onSucceeded below casts the result and passes it here.
                public void onPermissionSucceeded(GetMelreZaAddressCreatePermissionResp res) {
                    DebugLog.logDebug(TAG, "getMelreZaAddressCreatePermission.onSucceeded()");
                    DebugLog.logDebugIfEnabled(TAG, "getMelreZaAddressCreatePermission = " + new Gson().toJson(res));

                    if(res != null) {
                        // The response fills three pref flags: create permission, premium role and
                        // RR2 role. refreshLicenseInfo reads all three.
                        SharedPrefManager.getInstance().setMelreZaCreatePerm(res.create_permission);
                        SharedPrefManager.getInstance().setPremiumRole(res.ever_month_redeem);
                        SharedPrefManager.getInstance().setRR2Role(res.is_RR2);

                        Activity activity = getActivity();
                        if(activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLicenseInfo();
                                    updatePager();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailed(RestfulError error) {
                    // Only a non-empty message is logged. Nothing is shown to the user and no
                    // retry is made until the next resume.
                    String errorMessage = null;
                    if(error != null) {
                        errorMessage = error.getMessage();

                        if(!TextUtils.isEmpty(errorMessage)) {
                            DebugLog.logError(TAG, "getMelreZaAddressCreatePermission.onFailed: errorMessage = " + errorMessage);
                        }
                    }
                }

                @Override
                public void onSucceeded(Object object) {
                    // A result of any other type would throw ClassCastException at this cast.
                    onPermissionSucceeded((GetMelreZaAddressCreatePermissionResp) object);
                }
            });
        }
    }


    /**
     * Static, and it holds the fragment through a WeakReference, so queued delayed messages do not
     * keep a destroyed fragment alive.
     */
    private static class MsgHandler extends Handler {
        private WeakReference fragmentRef;

        MsgHandler(AccountLicenseFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            final AccountLicenseFragment fragment = (AccountLicenseFragment) fragmentRef.get();
            if (fragment == null || msg == null) {
                DebugLog.logWarn(TAG, "MsgHandler: fragment or msg is null");
                return;
            }

            // Drops the message when the host activity is missing or finishing, so no avatar
            // upload starts for a closing screen.
            if (fragment.isActivityUnavailable()) {
                DebugLog.logWarnFormat(TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                return;
            }

            DebugLog.logDebugFormat(TAG, "MsgHandler: msg = %d", msg.what);
            switch (msg.what) {
                default:
                    break;
                // Message 6 is the one onPageSelected posts; it uploads the current avatar page.
                case 6: {
                    fragment.updateAvatarIndex();
                    break;
                }

            }
        }
    }

    // 動態頭像 update: uploads the selected avatar index
    private void updateAvatarIndex(){
        // The index is read when the delayed message runs, not when the page was selected, so only
        // the final page of a quick swipe run is uploaded.
        int localAccountHeadIndex = currentPage;

        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        if (selfContact == null) {
            DebugLog.logError(TAG, "setAvatar: selfContact is null");
            return;
        }
        // The local index is saved before the request, so it survives a failed upload. onResume
        // reads getAccountHeadIndex, which only changes on success.
        SharedPrefManager.getInstance().setLocalAccountHeadIndex(localAccountHeadIndex);
        RubyCloudApi.getInstance().setAccountAvatarIndex(localAccountHeadIndex, new bramevio.trueme.cloud.ruby.Callback.DefaultCallback() {
            public void handleAvatarIndexResponse(SetAccountAvatarIndexResp data) {
                DebugLog.logDebug(TAG, "setAccountAvatarIndex: onSucceeded()");
                DebugLog.logDebugIfEnabled(TAG, "setAccountAvatarIndex, res = " + new Gson().toJson(data));

                if (data != null) {
                    // The index the server returns becomes the account head index, which onResume
                    // uses to choose the starting page.
                    SharedPrefManager.getInstance().setAccountHeadIndex(data.avatar_idx);
                    SharedPrefManager.getInstance().setLocalAccountHeadIndex(localAccountHeadIndex);
                }
            }

            @Override
            public void onFailed(RestfulError error) {
                // Failures are logged only. The local index stays set and nothing is retried.
                DebugLog.logError(TAG, "setAccountAvatarIndex: onFailed()");
            }

            @Override
            public void onSucceeded(Object data) {
                handleAvatarIndexResponse((SetAccountAvatarIndexResp) data);
            }
        });
    }

    // OnSwitchboardListener Interface
    @Override
    public void onBooleanResult(Boolean result) {
        // Overwrites the value onStart read from the key proxy. Boxed, so a null result is stored
        // as null.
        this.premium = result;
    }

    private void refreshLicenseInfo() {

        // This local application context shadows the field. The field is still used below through
        // this.context.
        Context context = ApplicationContextHelper.getInstance().getContext();

        // No else branch: when either flag is false the text stays as it was, from the layout or
        // an earlier call.
        if (SharedPrefManager.getInstance().isMelreZaHasCreatePerm() && SharedPrefManager.getInstance().isPremiumRole()) {
            accountInfoView.setText(WalletUtils.getLocalizedString(R.string.label_user_license_is_pemium));
        }

        if (transferCreditButton != null) {
            // For a V2 wallet the literal currency token in the label is swapped for the
            // xcoin_name string. Otherwise the string is used unchanged.
            transferCreditButton.setText(SharedPrefManager.getInstance().isV2WalletNotD2() ? this.context.getString(R.string.button_transfer_credits).replace("USDT", this.context.getString(R.string.xcoin_name)) : this.context.getString(R.string.button_transfer_credits) );
        }

        if (transferCreditByQrButton != null) {
            transferCreditByQrButton.setText(SharedPrefManager.getInstance().isV2WalletNotD2() ? this.context.getString(R.string.button_generate_qrcode).replace("USDT", this.context.getString(R.string.xcoin_name)) : this.context.getString(R.string.button_generate_qrcode) );
        }

        if (walletButton != null) {
            // Later setText calls win. Base title, then the special-domain V2 label, then the
            // balance when one is shown, then the X Point variants.
            walletButton.setText(WalletUtils.getWalletTitleResId(true));
            //if special domain and is v2 wallet
            if (WalletUtils.isSpecialDomainAccount() && SharedPrefManager.getInstance().isV2WalletNotD2()) {
                walletButton.setText("V2 錢包");
            }
            if (SharedPrefManager.getInstance().isMelreZaCoinShow()) {
                {
                    // Worked case: a wallet with an address and a V2 wallet on a special domain
                    // ends on the combined "V2 錢包: amount (X Point)" text.
                    HDWalletInfo hdwallet = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
                    if (hdwallet != null && hdwallet.hasAddress()) {
                        walletButton.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("", hdwallet.getUSDTBalance())));
                    }
                    if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
                        walletButton.setText(getResources().getString(WalletUtils.getUsdtAmountLabelRes(), WalletUtils.formatAmountForCurrency("X Point", hdwallet.getUSDTBalance())));

                        if (WalletUtils.isSpecialDomainAccount()){
                            String buttonText = "V2 錢包: " + WalletUtils.formatAmountForCurrency("X Point", hdwallet.getUSDTBalance()) + " (X Point)";
                            walletButton.setText(buttonText);
                        }
                    }
                }
            }
        }

        // With no stored expiry info, neither label's visibility is changed here.
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();

        if (expiredTimeInfo != null) {
            // The expired message is set but both labels are hidden at once, so it is not seen
            // while they stay invisible.
            if (expiredTimeInfo.isExpired(true)) {
                expireDateView.setText(context.getString(R.string.license_expired_detail_message));
                accountInfoView.setVisibility(View.INVISIBLE);
                expireDateView.setVisibility(View.INVISIBLE);
            } else {
                String date = expiredTimeInfo.getExpireTimeInfo();
                // The formatted expiry date is inserted into the licence date string, and both
                // labels are shown again.
                expireDateView.setText(context.getString(R.string.label_user_license_date_string, date));

                accountInfoView.setVisibility(View.VISIBLE);
                expireDateView.setVisibility(View.VISIBLE);
            }
        }

        // RR2 role hides expireDateView
        if (SharedPrefManager.getInstance().isRR2Role()) {
            // Applied after the expiry branch, so an RR2 role hides the date even for a valid
            // licence.
            expireDateView.setVisibility(View.INVISIBLE);
        }

        // Fake mode hides the account info
        if (SharedPrefManager.getInstance().loadIsFakeMode()) {
            // Applied last, so fake mode hides the account info whatever the expiry branch set.
            accountInfoView.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        // No view is routed here yet, so every click falls through to the default branch and does
        // nothing.
        switch (view.getId()) {
            default: {
                break;
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The page is stored in memory only. Prefs are written when the delayed upload runs.
        currentPage = position;
        updateNavigateIcons();
        // Debounce: pages selected at 0 ms and 400 ms cancel the first message, so one upload of
        // the last page runs at 1400 ms.
        mainHandler.removeMessages(6);
        //send out the setAvatarIndex msg
        mainHandler.sendEmptyMessageDelayed(6, 1000);// one second delay to avoid continuous switching
    }

    /**
     * Builds a new adapter and new pages on every call and reapplies the current page.
     */
    private void updatePager() {

        DebugLog.logDebug(TAG, "updatePager()");

        // Guarded because the pager is only found in onViewCreated.
        if (cardViewPager == null) {
            DebugLog.logError(TAG, "mCardViewPager is null");
            return;
        }
        ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
        // Without a sign-up contact the pager keeps its previous adapter and visibility.
        if (selfContact == null) {
            DebugLog.logError(TAG, "setAvatar: selfContact is null");
            return;
        }
        // RR2
        ContactShortcut rr2Contact = SwitchboardManager.getInstance().getRR2ContactFromMap(selfContact.getUid());

        TitledFragmentStatePagerAdapter adapter = new TitledFragmentStatePagerAdapter(getChildFragmentManager());

        //check pager size
        // V2 tree

        V2Tree v2Tree = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2Tree(), V2Tree.class);
        // V2 node
        V2TreeNodeItem v2TreeNode = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);

        // Three pages when a V2 tree or node is stored, four when neither is. updateNavigateIcons
        // uses the same rule for its dots.
        int size = 3;

        if (v2TreeNode == null && v2Tree == null) {
            size = 4;
        }

        for (int i = 0; i < size; i++) {
            Bundle bundle = new Bundle();
            // Each page gets its position as "extra_contact", so page i shows avatar i.
            bundle.putInt("extra_contact", i);
            if (rr2Contact != null) {
                bundle.putString("extra_rr2_head", new Gson().toJson(rr2Contact));
                bundle.putBoolean("extra_fake_mode", SharedPrefManager.getInstance().loadIsFakeMode());
            }
            bundle.putBoolean("extra_v2org_mode", true);

            Fragment fragment = new TabHeadFragment();
            fragment.setArguments(bundle);
            adapter.addFragment(fragment, "");
        }

        // The limit equals the page count, so every page stays alive while the user swipes.
        cardViewPager.setOffscreenPageLimit(size);
        cardViewPager.setAdapter(adapter);

        // ViewPager clamps an index past the last page, for example a stored 3 when only three
        // pages exist.
        cardViewPager.setCurrentItem(currentPage);
        // Routes swipes to onPageSelected, which schedules the avatar upload.
        cardViewPager.addOnPageChangeListener(this);

        cardViewPager.setVisibility(View.VISIBLE);

    }

    /**
     * Redraws the dot row: the current page gets a white dot, tinted by role, and the others a
     * grey dot with no tint.
     */
    private void updateNavigateIcons() {
        // Load expiration info
        ExpiredTimeInfo expiredTimeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();

        if (expiredTimeInfo != null) {
            if (expiredTimeInfo.isExpired(true)) {
            }
        }

        // V2 tree

        V2Tree v2Tree = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2Tree(), V2Tree.class);
        // V2 node
        V2TreeNodeItem v2TreeNode = new Gson().fromJson(SharedPrefManager.getInstance().loadMyV2TreeNode(), V2TreeNodeItem.class);

        // Must match the page count in updatePager, or the dots and pages disagree. If
        // currentPage is outside 0..size-1, no dot is drawn as selected.
        int size = 3;

        if (v2TreeNode == null && v2Tree == null) {
            size = 4;
        }

        // Each case lists only the dots it uses and hides the unused ones so that the row matches
        // the page count.
        switch (size) {
            case 2:
                navigateIconContainer.setVisibility(View.VISIBLE);
                navigateIcon3.setVisibility(View.GONE);

                ImageView[] imageViews = {navigateIcon1, navigateIcon2};

                for(int i = 0; i < size; i++) {
                    if(i == currentPage) {
                        imageViews[i].setImageResource(R.drawable.dot_w);
                        if (!SharedPrefManager.getInstance().loadIsFakeMode()) { // In fake mode, the head bar dot is not tinted.
                            if(RR2Manager.getInstance().isSelfRR2RoleRestored()) {
                                imageViews[i].setColorFilter(context.getResources().getColor(R.color.red));
                            } else {
                                imageViews[i].setColorFilter(context.getResources().getColor(R.color.status_bar_background_group));
                            }
                        }
                    }
                    else {
                        imageViews[i].setImageResource(R.drawable.dot_g);
                        imageViews[i].setColorFilter(null);
                    }
                    imageViews[i].setVisibility(View.VISIBLE);
                }
                break;

            // Three pages, so the fourth dot is hidden.
            case 3:
                navigateIconContainer.setVisibility(View.VISIBLE);
                navigateIcon3.setVisibility(View.VISIBLE);
                navigateIcon4.setVisibility(View.GONE);

                imageViews = new ImageView[]{navigateIcon1, navigateIcon2, navigateIcon3};

                // Red tint for a restored RR2 role, otherwise the group colour. Fake mode leaves
                // the white dot untinted.
                for(int i = 0; i < size; i++) {
                    if(i == currentPage) {
                        imageViews[i].setImageResource(R.drawable.dot_w);
                        if (!SharedPrefManager.getInstance().loadIsFakeMode()) { // In fake mode, the head bar dot is not tinted.
                            // RR2 | change color
                            if(RR2Manager.getInstance().isSelfRR2RoleRestored()) {
                                imageViews[i].setColorFilter(context.getResources().getColor(R.color.red));
                            } else {
                                imageViews[i].setColorFilter(context.getResources().getColor(R.color.status_bar_background_group));
                            }
                        }
                    }
                    else {
                        // The tint is cleared as well, because a dot reused after being current
                        // would otherwise keep its colour.
                        imageViews[i].setImageResource(R.drawable.dot_g);
                        imageViews[i].setColorFilter(null);
                    }
                    imageViews[i].setVisibility(View.VISIBLE);
                }
                break;

            // Four pages, so all four dots are shown.
            case 4:
                navigateIconContainer.setVisibility(View.VISIBLE);
                navigateIcon3.setVisibility(View.VISIBLE);
                navigateIcon4.setVisibility(View.VISIBLE);

                imageViews = new ImageView[]{navigateIcon1, navigateIcon2, navigateIcon3, navigateIcon4};

                for(int i = 0; i < size; i++) {
                    if(i == currentPage) {
                        imageViews[i].setImageResource(R.drawable.dot_w);
                        if (!SharedPrefManager.getInstance().loadIsFakeMode()) { // In fake mode, the head bar dot is not tinted.
                            // RR2 | change color
                            if(RR2Manager.getInstance().isSelfRR2RoleRestored()) {
                                imageViews[i].setColorFilter(context.getResources().getColor(R.color.red));
                            } else {
                                imageViews[i].setColorFilter(context.getResources().getColor(R.color.status_bar_background_group));
                            }
                        }
                    }
                    else {
                        imageViews[i].setImageResource(R.drawable.dot_g);
                        imageViews[i].setColorFilter(null);
                    }
                    imageViews[i].setVisibility(View.VISIBLE);
                }
                break;

            default:
                navigateIconContainer.setVisibility(View.VISIBLE);
                break;
        }

        // A restored RR2 role with a stored activation bitmap pins the pager to page 1 and locks
        // swiping. Otherwise swiping is unlocked and the dots are shown.
        if(RR2Manager.getInstance().isSelfRR2RoleRestored() && !TextUtils.isEmpty(SharedPrefManager.getInstance().loadRR2fileActivatedBitmap())) {
            navigateIconContainer.setVisibility(View.INVISIBLE);
            // If the page changes, the pager reports it to onPageSelected, which then schedules
            // upload of index 1.
            cardViewPager.setCurrentItem(1);
            cardViewPager.setSwipeLocked(true);// RR2 还原后，暂时禁止切换动态头像的功能
        }
        else {
            navigateIconContainer.setVisibility(View.VISIBLE);
            cardViewPager.setSwipeLocked(false);
        }
    }

    @Override
    public void onCancelButton(String tagName) {
        DebugLog.logDebug(TAG, "onCancelButton()");

        // Any cancel button closes the shown dialog, whatever its tag.
        hideDialog();
    }

    @Override
    public void onCancelDialog(String tagName) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public void onClickConfirmButton(String tagName) {
        // The one-argument form passes a null input to the two-argument form, so both share one
        // tag switch.
        onClickConfirmButton(tagName, null);
    }

    @Override
    public void onClickConfirmButton(String tagName, String edittextInput) {
        DebugLog.logDebugFormat(TAG, "onClickConfirmButton(): tag = %s", tagName);

        switch (tagName) {
            default: {
                hideDialog();
                break;
            }

            case "TAG_EXPIRED_DIALOG": {
                hideDialog();
                // Closing the expired-licence dialog also resets its hint flag to 0.
                SharedPrefManager.getInstance().setExpiredHintDialogShow(0);// 回復提示
                break;
            }
        }
    }




    /**
     * Field initializer, so the receiver exists before onCreate registers it.
     */
    private BroadcastReceiver premiumReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // On "premium_head" the expiry is fetched again. Success refreshes labels and pager on
            // the UI thread, and failure is ignored.
            if (action.equals("premium_head")) {

                RubyCloudManager.getInstance().updateLatestExpireTimeFromServer(new bramevio.trueme.cloud.ruby.Callback.DefaultCallback() {
                    @Override
                    public void onFailed(RestfulError error) {}

                    @Override
                    public void onSucceeded(Object object) {
                        Activity activity = getActivity();
                        if(activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    refreshLicenseInfo();
                                    updatePager();
                                }
                            });
                        }
                    }
                });

            }

            // On "info_center_reddot" the dot simply mirrors the pref flag. It does not set the
            // flag itself.
            if (action.equals("info_center_reddot")) {

                if (infoCenterRedDot != null) {
                    if (SharedPrefManager.getInstance().isInfoCenterReddot()) {
                        infoCenterRedDot.setVisibility(View.VISIBLE);
                    } else {
                        infoCenterRedDot.setVisibility(View.GONE);
                    }
                }
            }

        }
    };

    /**
     * Handles the callbacks from the D2 menu dialog opened by the action-bar icon. Each path that
     * finishes resets the arrow to closed.
     */
    private ContactCallbacks menuListener = new ContactCallbacks() {

        @Override
        public void onShow() {
            // This callback only resets the flag and arrow.
            menuOpen = false;
            menuIcon.setRotation(180);
        }

        @Override
        public void onHide() {
            // Stops when no wallet info is stored or a V2 address exists. An unbound wallet gets
            // the bind dialog. Otherwise the share screen opens with the owner's address and
            // wallet id.
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);
            if (hdWalletInfo == null){
                return;
            }
            if (hdWalletInfo.hasV2Address()){
                return;
            }
            if (!hdWalletInfo.isBind()){
                showDialogFragment(createGenericFailDialog(null, getString(R.string.page_title_r2_wallet_page), getString(R.string.dialog_message_need_to_bind_d2_wallet)));
                return;
            }

            // Share the wallet account
            Intent intent = new Intent(getContext(), MelreZaShareAccountActivity.class);
            intent.putExtra("MelreZaShareAccountActivity.Address", hdWalletInfo.getOwner_USDT_Trc20_Address());
            intent.putExtra("MelreZaShareAccountActivity.Wallet.Id", hdWalletInfo.getOwner_USDT_Trc20_WalletId());
            startActivity(intent);

            menuOpen = false;
            menuIcon.setRotation(180);
        }

        @Override
        public void onDismiss() {
            HDWalletInfo hdWalletInfo = new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class);

            // Unlike onHide, a null wallet info passes both checks and goes on to open the
            // currency-rate screen.
            if (hdWalletInfo != null && hdWalletInfo.hasV2Address()){
                return;
            }
            if (hdWalletInfo != null && !hdWalletInfo.isBind()){
                showDialogFragment(createGenericFailDialog(null, getString(R.string.page_title_r2_wallet_page), getString(R.string.dialog_message_need_to_bind_d2_wallet)));
                return;
            }


            // Show currency rate!
            Intent intent = new Intent(getActivity(), MelreZaCurrencyRateActivity.class);
            // Started for a result with request code 1027.
            startActivityForResult(intent, 1027);

            menuOpen = false;
            menuIcon.setRotation(180);
        }
    };


    /**
     * Set by onStart and onBooleanResult.
     */
    Boolean premium = false;

    /**
     * Created in onCreate and used by the dialog listener below to dismiss the lost-and-found
     * dialog.
     */
    private LostFoundDialogPresenter registrar = null;
    // Hides the lost & found dialog for its prompt types
    private LostFoundDialogFragment.ActionListener dialogActionListener = new LostFoundDialogFragment.ActionListener() {
        @Override
        public void onCancel(int feature, int type) {
            if(feature != 4) {
                return;
            }

            switch (type) {
                default: {
                    return;
                }

                case 24:
                case 25:
                case 26:
                case 27: {
                    registrar.dismissDialog();
                    return;
                }
            }
        }

        @Override
        public void onConfirm(int feature, int type, String text) {
            if(feature != 4) {
                return;
            }

            switch (type) {
                default: {
                    return;
                }

                case 24:
                case 25:
                case 26:
                case 27: {
                    registrar.dismissDialog();
                    return;
                }
            }
        }

        @Override
        public void onPick(int feature, int type, int position) {

        }
    };

    @Override
    public void onDestroy(){
        DebugLog.logDebug(TAG, "onDestroy()");

        // Matches the registration in onCreate, so the switchboard stops calling a destroyed
        // fragment.
        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);

        if (getActivity() != null) {
            // Unregistered once even though it was registered for two filters, since
            // unregisterReceiver removes all of a receiver's registrations.
            getActivity().unregisterReceiver(premiumReceiver);
        }

        super.onDestroy();
    }

    public boolean isInitialized() {
        return initialized;
    }
}
