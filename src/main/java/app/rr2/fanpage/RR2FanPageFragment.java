/*
 * Shows one fan-page contact, passed in the fragment arguments as JSON, with its two latest
 * bulletins, a follower count, a swipe-locked pager of four head cards, and a set of wallet and QR
 * buttons. onViewCreated finds the views and parses the contact. onResume then needs both. It
 * binds the bulletins first from the arguments and again from a server refresh, and rebuilds the
 * pager. Tapping a like panel only changes local flags and views. onDestroy compares those flags
 * with the cached bulletin list and sends only the changed ones. A broadcast receiver rebinds from
 * the cached list, and the back button asks for confirmation while a shown bulletin is burned,
 * trimming that list when the user confirms.
 */
package app.rr2.fanpage;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.SetAccountAvatarIndexResp;
import bramevio.trueme.cloud.ruby.model.d2.GetMelreZaAddressCreatePermissionResp;
import bramevio.trueme.cloud.ruby.model.rr2.BulletinInfo;
import bramevio.trueme.cloud.ruby.model.rr2.GetQRCodeResp;
import bramevio.trueme.cloud.ruby.model.rr2.GetUserInfoResp;
import bramevio.trueme.cloud.ruby.model.rr2.LikeCounts;
import bramevio.trueme.cloud.ruby.model.rr2.MyLike;
import bramevio.trueme.cloud.ruby.model.rr2.SubscribeRR2Qrcode;
import bramevio.trueme.cloud.ruby.model.rr2.TwitterData;
import bramevio.trueme.cloud.ruby.model.rr2.UpdateLikesResp;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.ExpiredTimeInfo;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.rr2.RR2BulletinFullPostActivity;
import bramevio.trueme.ui.toolbox.d2box.InfoCenterTransactionActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.LockableViewPager;
import bramevio.trueme.ui.widget.MessageDialogFragment;

import app.pager.TitledFragmentStatePagerAdapter;

import app.util.WalletUtils;

import com.google.gson.Gson;

import app.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import app.progress.LostFoundDialogFragment;
import app.progress.LostFoundDialogPresenter;

import app.contact.TabHeadFragment;

import com.fiziico.r2.R;
import com.ix.sdk.key.IxKeyManager;

/**
 * Acts as its own switchboard listener, click listener for the back view, page-change listener for
 * the pager and dialog listener; the three page-change callbacks are empty, and every dialog
 * button path hides the dialog.
 */
public class RR2FanPageFragment extends BaseFragment implements OnSwitchboardListener,
                                                                View.OnClickListener,
                                                                ViewPager.OnPageChangeListener,
                                                                MessageDialogFragment.DialogListener{
    private static final String LOG_TAG = DebugLog.getTagPrefix() + "RR2FanPageFragment";

    /**
     * Parsed once in onViewCreated from the argument JSON and later updated in place with Twitter
     * data and bulletin read times; the bulletin cache, like requests, fan counts and QR request
     * are all keyed by its uid, so it stays null when the arguments carry no contact.
     */
    private ContactShortcut mRR2Contact;
    /**
     * Filled from the JSON string stored on the contact and read only while onViewCreated decides
     * which Twitter badges to show.
     */
    private TwitterData mTwitterData;

    private LinearLayout mNavigateIconContainer;
    private ImageView mNavigateIcon1;
    private ImageView mNavigateIcon2;
    private ImageView mNavigateIcon3;
    private LockableViewPager mCardViewPager;
    /**
     * Starts at 1; updatePager selects this page after every rebuild and setAvatar sends it as the
     * avatar index, and nothing in this class assigns it again, since onPageSelected is empty.
     */
    private int mAvatarIndexInViewPager = 1; // 目前頁面所選擇的 sticker index

    /**
     * Assigned in onViewCreated and used by bindBulletin for drawables and date formatting, which
     * is why binding only happens from onResume onward.
     */
    private Context mContext;

    private TextView mEmailText;
    private TextView mFollowersText;
    private ImageView mIxPortalIcon;

    private EditText mPostText1;
    private ImageView mLikeIcon1;
    private TextView mLikeCount1;
    private TextView mPostTime1;
    private TextView mFullPost1;
    private LinearLayout mLikePanel1;
    /**
     * Each flag holds the like state shown for one post slot: it is overwritten whenever a
     * bulletin with my_like is bound, flipped by the like panel, and compared with the cached list
     * in onDestroy to decide whether to send a request.
     */
    private boolean firstLiked = false;
    private boolean secondLiked = false;
    /**
     * Set by bindBulletin from burn_it for slot 0 and slot 1; the back button reads them to choose
     * between the leave dialog and finishing at once.
     */
    private boolean firstBulletinBurned = false;
    private boolean secondBulletinBurned = false;
    /**
     * The bulletins last bound from the arguments or the server refresh; their iid, id and rr2_uid
     * are what the like requests send. The broadcast rebinding does not reassign them.
     */
    private BulletinInfo bulletinInfo1;
    private BulletinInfo bulletinInfo2;

    private EditText mPostText2;
    private ImageView mLikeIcon2;
    private TextView mLikeCount2;
    private TextView mPostTime2;
    private TextView mFullPost2;
    private LinearLayout mLikePanel2;

    /**
     * Guards the receive-agent button against repeated taps: a tap clears it, and it is set again
     * on the early return and in both request callbacks.
     */
    private boolean mWalletActionEnabled = true;
    private boolean isBusy = false;

    /**
     * Receiver, switchboard listener, presenter and handler are all created here, before any view
     * exists, so updatePager and bindBulletin can be reached by a broadcast before onViewCreated
     * has run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(LOG_TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 the three-argument form takes RECEIVER_NOT_EXPORTED, which keeps
                // broadcasts sent by other apps from reaching this receiver.
                getActivity().registerReceiver(mBulletinReceiver, new IntentFilter("rr2_bulletin"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                getActivity().registerReceiver(mBulletinReceiver, new IntentFilter("rr2_bulletin"));
                // onReceive acts only on the bulletin action, so broadcasts of this second action
                // reach it without any effect.
                getActivity().registerReceiver(mBulletinReceiver, new IntentFilter("nfc_update_contact_list"));
            }
        }
        // Paired with the unregister call in onDestroy; through the listener, onBooleanResult
        // writes its value into premium.
        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);
        mLostFoundDialogPresenter = new LostFoundDialogPresenter();
        // The handler is built on the thread running onCreate, the main thread, and keeps only a
        // weak reference, so a queued UPDATE_PREMIUM_AVATAR message cannot keep the fragment
        // alive.
        mainHandler = new RR2FanPageFragment.MsgHandler(this);
        // The presenter shows its dialogs through the fragment manager set here; actionListener
        // dismisses them through the same presenter.
        mLostFoundDialogPresenter.setFragmentManager(getFragmentManager());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onCreateView()");
        return inflater.inflate(R.layout.fragment_rr2_fan_page, container, false);
    }

    @Override
    public void onDestroyView() {
        Log.i(LOG_TAG, "onViewCreated()");
        super.onDestroyView();
    }

    /**
     * Listener and receiver are removed before the like requests go out, so no later broadcast can
     * rebind views. The sends come last, after every toggle the user made on this page.
     */
    @Override
    public void onDestroy() {
        DebugLog.logDebug(LOG_TAG, "onDestroy()");
        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);
        if (getActivity() != null) {
            // Uses the same activity null check as the registration in onCreate, so registration
            // and removal happen on the same activity.
            getActivity().unregisterReceiver(mBulletinReceiver);
        }
        // Each send returns at once unless its bulletin was bound, and bulletins are only bound
        // while mRR2Contact is non-null, so the uid lookup inside has a contact to read.
        sendFirstLike();
        sendSecondLike();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.i(LOG_TAG, "onPause()");
        super.onPause();
    }

    /**
     * The pager adds this fragment as a page-change listener on each rebuild, but paging triggers
     * nothing here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Switchboard callback that overwrites premium; onStart also sets premium from the key
     * manager, so whichever of the two runs last decides the value.
     */
    @Override
    public void onBooleanResult(Boolean aBoolean) {
        premium = aBoolean;
    }

    Boolean premium = false;
    @SuppressWarnings("unchecked")
    @Override
    public void onResume() {
        Log.i(LOG_TAG, "onResume()");
        super.onResume();
        if (mRR2Contact != null) {
            // The callback is delivered without a promise of thread, so the text update is posted
            // to the UI thread, and it is skipped if the activity is gone or finishing.
            RR2Manager.getInstance().updateRR2FanCountsByFan(mRR2Contact.getUid(), new Callback.ContactShortcutCallback() {
                @Override
                public void onSucceeded(final ContactShortcut contactShortcut) {
                    Activity activity = getActivity();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mFollowersText != null) {
                                mFollowersText.setText(getString(R.string.label_text_rr2_fan_page_followers, contactShortcut.getFanCounts()));
                            }
                        }
                    });
                }

                @Override
                public void onFail() {

                }
            });

            Bundle args = getArguments();
            if (args != null) {
                // A missing key yields the empty default, and Gson returns null for empty input,
                // so that slot is simply not bound from the arguments.
                String itemJsonStr = args.getString("RR2FanPageFragment.BulletinInfo", "");
                bulletinInfo1 = new Gson().fromJson(itemJsonStr, BulletinInfo.class);
                if (bulletinInfo1 != null) {
                    // With no my_like the flag keeps its earlier value, false on first resume. Any
                    // action other than "like", compared case-insensitively, counts as not liked.
                    if (bulletinInfo1.my_like != null) {
                        if (bulletinInfo1.my_like.action.equalsIgnoreCase("like")) {
                            firstLiked = true;
                        } else {
                            firstLiked = false;
                        }
                    }
                    // After each bind the first slot is left non-activated and the second
                    // activated; the server and broadcast paths repeat the same pairing.
                    bindBulletin(0, bulletinInfo1, mPostText1, mLikeCount1, mLikeIcon1, mPostTime1, mFullPost1, mLikePanel1);
                    mPostText1.setActivated(false);
                }
                String itemJsonStr2 = args.getString("RR2FanPageFragment.BulletinInfo2", "");
                bulletinInfo2 = new Gson().fromJson(itemJsonStr2, BulletinInfo.class);
                if (bulletinInfo2 != null) {
                    if (bulletinInfo2.my_like != null) {
                        if (bulletinInfo2.my_like.action.equalsIgnoreCase("like")) {
                            secondLiked = true;
                        } else {
                            secondLiked = false;
                        }
                    }
                    bindBulletin(1, bulletinInfo2, mPostText2, mLikeCount2, mLikeIcon2, mPostTime2, mFullPost2, mLikePanel2);
                    mPostText2.setActivated(true);
                }
            }


            // The server refresh overwrites the liked flags, the two bound views and bulletinInfo1
            // and bulletinInfo2, so likes sent on destroy use the ids of the bulletins shown.
            RR2Manager.getInstance().getLastBulletinText(mRR2Contact.getUid(), new Callback.RR2BulletinCallback() {
                @Override
                public void onSucceeded(ArrayList bulletinInfoArrayList) {
                    DebugLog.logDebugIfEnabled(LOG_TAG, "getLastBulletinText: bulletinInfo = "
                            + new Gson().toJson(bulletinInfoArrayList));
                    // The answer may come after the fragment is detached, when binding has no
                    // resources to read, so a missing activity drops it.
                    if (getActivity() == null) {
                        return;
                    }

                    // An empty list, a contact with no posts, leaves the flags and views as they were.
                    if (bulletinInfoArrayList.size() > 0
                            && ((BulletinInfo) bulletinInfoArrayList.get(0)) != null && ((BulletinInfo) bulletinInfoArrayList.get(0)).my_like != null) {
                        if (((BulletinInfo) bulletinInfoArrayList.get(0)).my_like.action.equalsIgnoreCase("like")) {
                            firstLiked = true;
                        } else {
                            firstLiked = false;
                        }
                    }

                    // Slot two needs at least two items; with a one-item list, secondLiked and
                    // bulletinInfo2 keep the values taken from the arguments.
                    if (bulletinInfoArrayList.size() > 1
                            && ((BulletinInfo) bulletinInfoArrayList.get(1)) != null
                            && ((BulletinInfo) bulletinInfoArrayList.get(1)).my_like != null) {
                        if (((BulletinInfo) bulletinInfoArrayList.get(1)).my_like.action.equalsIgnoreCase("like")) {
                            secondLiked = true;
                        } else {
                            secondLiked = false;
                        }
                    }

                    // Bulletin and views are replaced together, so the like request sent on
                    // destroy targets the bulletin currently on screen. Example: a one-item list
                    // rebinds slot 0 only and leaves slot 1 showing the argument bulletin.
                    if (bulletinInfoArrayList.size() > 0) {
                        bulletinInfo1 = (BulletinInfo) bulletinInfoArrayList.get(0);
                        bindBulletin(0, ((BulletinInfo) bulletinInfoArrayList.get(0)), mPostText1, mLikeCount1, mLikeIcon1, mPostTime1, mFullPost1, mLikePanel1);
                        mPostText1.setActivated(false);
                    }
                    if (bulletinInfoArrayList.size() > 1) {
                        bulletinInfo2 = (BulletinInfo) bulletinInfoArrayList.get(1);
                        bindBulletin(1, ((BulletinInfo) bulletinInfoArrayList.get(1)),mPostText2, mLikeCount2, mLikeIcon2, mPostTime2, mFullPost2, mLikePanel2);
                        mPostText2.setActivated(true);
                    }
                }

                @Override
                public void onFail() {

                }
            });
        }

        // updateAccessState sets the lock and the visibility of the icons before updatePager
        // installs a fresh adapter. updatePager then selects page mAvatarIndexInViewPager, which
        // is 1, the same page the restored-role branch picks.
        updateAccessState();
        updatePager();
        // The request repeats on every resume until the stored create permission is true, because
        // a success that grants no permission or a failure leaves the flag unset.
        if (!SharedPrefManager.getInstance().isMelreZaHasCreatePerm()) {
            RubyCloudApi.getInstance().getMelreZaAddressCreatePermission(new Callback.DefaultCallback() {
                @Override
                public void onFailed(RestfulError restfulError) {
                    // Failures are only logged, and only when the error carries a non-empty
                    // message; no state changes, and the next resume asks again.
                    if (restfulError != null) {
                        String errorMessage = restfulError.getMessage();
                        if (!TextUtils.isEmpty(errorMessage)) {
                            DebugLog.logError(LOG_TAG, "getMelreZaAddressCreatePermission.onFailed: errorMessage = " + errorMessage);
                        }
                    }
                }

                @SuppressWarnings("unchecked")
                @Override
                public void onSucceeded(Object aResponse) {
                    handleResponse((GetMelreZaAddressCreatePermissionResp)aResponse);
                }

                @SuppressWarnings("unchecked")
                public void handleResponse(GetMelreZaAddressCreatePermissionResp response) {
                    DebugLog.logDebug(LOG_TAG, "getMelreZaAddressCreatePermission.onSucceeded()");
                    DebugLog.logDebugIfEnabled(LOG_TAG, "getMelreZaAddressCreatePermission = " + new Gson().toJson(response));

                    if (response != null) {
                        // Three response fields go to three stored roles: create_permission to the
                        // create flag, ever_month_redeem to the premium role, and is_RR2 to the
                        // RR2 role. The pager is then rebuilt on the UI thread, so its head
                        // fragments are created again after the roles change.
                        SharedPrefManager.getInstance().setMelreZaCreatePerm(response.create_permission);
                        SharedPrefManager.getInstance().setPremiumRole(response.ever_month_redeem);
                        SharedPrefManager.getInstance().setRR2Role(response.is_RR2);
                        Activity activity = getActivity();
                        if (null != activity) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    updatePager();
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Runs before onResume and sets premium from whether the key manager's active key is a proxy
     * login; a later onBooleanResult can replace it.
     */
    @Override
    public void onStart() {
        super.onStart();
        premium = IxKeyManager.getInstance().isActiveKeyProxyLogin();
    }

    /**
     * Views are looked up here because onResume binds into them. Both post items use the same
     * child ids, so each lookup is scoped to its own container view.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(LOG_TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.back).setOnClickListener(this);

        // twitter 1
        View twitterPost1 = view.findViewById(R.id.list_item_twitter_post1);
        mPostText1 = (EditText) twitterPost1.findViewById(R.id.twitter_post_edit_text);
        // LinkMovementMethod makes links inside the post text clickable. Clearing the text leaves
        // an empty post until a bulletin is bound.
        mPostText1.setMovementMethod(LinkMovementMethod.getInstance());
        mPostText1.setText("");
        mPostText1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(mPostText1);
            }
        });
        // While the post has focus the parent is told not to intercept touches, so a drag scrolls
        // the text instead of the page. A scroll action gives interception back and is consumed;
        // every other event returns false so the EditText handles it as usual.
        mPostText1.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mPostText1.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_SCROLL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                }
                return false;
            }
        });
        mLikeIcon1 = (ImageView) twitterPost1.findViewById(R.id.twitter_like);
        mLikeCount1 = (TextView) twitterPost1.findViewById(R.id.twitter_like_counts);
        mPostTime1 = (TextView) twitterPost1.findViewById(R.id.twitter_post_time);
        mFullPost1 = (TextView) twitterPost1.findViewById(R.id.twitter_full_post);
        mLikePanel1 = (LinearLayout) twitterPost1.findViewById(R.id.twitter_like_panel);

        // twitter 2
        View twitterPost2 = view.findViewById(R.id.list_item_twitter_post2);
        // The second post gets the same link, click and touch setup as the first, each listener
        // reading its own field.
        mPostText2 = (EditText) twitterPost2.findViewById(R.id.twitter_post_edit_text);
        mPostText2.setMovementMethod(LinkMovementMethod.getInstance());
        mPostText2.setText("");
        mPostText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard(mPostText2);
            }
        });
        mPostText2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mPostText2.hasFocus()) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_SCROLL:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return true;
                    }
                }
                return false;
            }
        });
        mLikeIcon2 = (ImageView) twitterPost2.findViewById(R.id.twitter_like);
        mLikeCount2 = (TextView) twitterPost2.findViewById(R.id.twitter_like_counts);
        mPostTime2 = (TextView) twitterPost2.findViewById(R.id.twitter_post_time);
        mFullPost2 = (TextView) twitterPost2.findViewById(R.id.twitter_full_post);
        mLikePanel2 = (LinearLayout) twitterPost2.findViewById(R.id.twitter_like_panel);

        mNavigateIconContainer = (LinearLayout) view.findViewById(R.id.navigate_icon_container);
        mNavigateIcon1 = (ImageView) view.findViewById(R.id.navigate_icon_1);
        mNavigateIcon2 = (ImageView) view.findViewById(R.id.navigate_icon_2);
        mNavigateIcon3 = (ImageView) view.findViewById(R.id.navigate_icon_3);
        mCardViewPager = (LockableViewPager) view.findViewById(R.id.viewPager);
        actionBar = view.findViewById(R.id.actionbar);
        // bindBulletin reads drawables and formats dates through this context, so it must be set
        // before onResume binds anything.
        mContext = getContext();

        Bundle args = getArguments();
        if (args != null) {
            // The contact only exists when the argument JSON is non-empty; the email view is
            // looked up and filled only in that case.
            String rr2ContactJsonStr = args.getString("RR2FanPageFragment.RR2Contact", "");
            if (!TextUtils.isEmpty(rr2ContactJsonStr)) {
                mRR2Contact = new Gson().fromJson(rr2ContactJsonStr, ContactShortcut.class);
                DebugLog.logDebugIfEnabled(LOG_TAG, "mRR2Contact = " + new Gson().toJson(mRR2Contact));
                mEmailText = (TextView)view.findViewById(R.id.accountEmail);
                mEmailText.setText(mRR2Contact.getUsername());
            }
            // Twitter data lives on the contact as a JSON string. The verified icon needs both a
            // non-empty username and verified, while the username label needs only the username;
            // both views just change visibility.
            if (!TextUtils.isEmpty(mRR2Contact.getTwitterData())) {
                mTwitterData = new Gson().fromJson(mRR2Contact.getTwitterData(), TwitterData.class);
                if (mTwitterData != null) {
                    if (!TextUtils.isEmpty(mTwitterData.username)) {
                        if (mTwitterData.verified) {
                            ImageView twitterVerifiedIcon = (ImageView)view.findViewById(R.id.rr2_twitter_verify_icon);
                            twitterVerifiedIcon.setVisibility(View.VISIBLE);
                        }
                        TextView twitterUserName = (TextView)view.findViewById(R.id.rr2_twitter_verify);
                        twitterUserName.setVisibility(View.VISIBLE);
                    }
                }
            }
            // Captured by the callback below, which gives the first line a click handler only once
            // the server returns a non-empty Twitter username.
            final LinearLayout firstLine = (LinearLayout) view.findViewById(R.id.first_line);
            RubyCloudApi.getInstance().getTwitterUserInfo(mRR2Contact.getUid(), new Callback.DefaultCallback() {
                @SuppressWarnings("unchecked")
                @Override
                public void onFailed(RestfulError restfulError) {
                    DebugLog.logDebug(LOG_TAG, "getTwitterUserInfo.onFailed");
                    if (restfulError != null) {
                        DebugLog.logError(LOG_TAG, "getTwitterUserInfo.onFailed: errorMessage = " + restfulError.getMessage());
                    }
                }

                @SuppressWarnings("unchecked")
                @Override
                public void onSucceeded(Object aResponse) {
                    handleResponse((GetUserInfoResp)aResponse);
                }

                @SuppressWarnings("unchecked")
                public void handleResponse(final GetUserInfoResp response) {
                    DebugLog.logDebug(LOG_TAG, "getTwitterUserInfo.onSucceeded");
                    DebugLog.logDebugIfEnabled(LOG_TAG, "getTwitterUserInfo = " + new Gson().toJson(response));

                    if (response != null) {
                        if (response.twitter != null) {
                            if (!TextUtils.isEmpty(response.twitter.username)) {
                                if (firstLine != null) {
                                    firstLine.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // The profile address is built from the username in
                                            // the response. ACTION_VIEW leaves the choice of app
                                            // to the system, and startActivity needs the fragment
                                            // to still be attached when the user taps.
                                            Intent defaultBrowserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/" + response.twitter.username));
                                            startActivity(defaultBrowserIntent);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            });

            // Shows the count stored on the contact first; the fan-count refresh in onResume
            // replaces it when it succeeds.
            mFollowersText = (TextView)view.findViewById(R.id.second_line);
            if (mRR2Contact != null) {
                mFollowersText.setText(getString(R.string.label_text_rr2_fan_page_followers, mRR2Contact.getFanCounts()));
            }
        }

        //wallet
        accountInfoText = (TextView)view.findViewById(R.id.accountInfo);
        expireDateText = (TextView)view.findViewById(R.id.expireDate);
        walletButton = (Button)view.findViewById(R.id.d2_wallet_button);
        transferCreditButton = (Button)view.findViewById(R.id.transfer_credit_button);
        transferByQrButton = (Button)view.findViewById(R.id.transfer_credit_by_qrcode_button);
        receiveAgentButton = (Button)view.findViewById(R.id.receive_agent_by_qrcode_button);
        boxButton = (Button)view.findViewById(R.id.d2_box_button);
        infoCenterIcon = (ImageView)view.findViewById(R.id.toolbox_info_center);
        infoCenterRedDot = (ImageView)view.findViewById(R.id.toolbox_info_center_red_dot);
        // Opens the transaction info screen with the context stored above instead of the activity
        // reference.
        infoCenterIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RR2FanPageFragment.this.mContext, InfoCenterTransactionActivity.class);
                mContext.startActivity(intent);
            }
        });
        mIxPortalIcon = (ImageView) view.findViewById(R.id.ix_portal);

        walletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // Opens the contact's club page through RR2Manager using the contact uid and the current
        // activity.
        transferCreditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RR2Manager.getInstance().openClubMeURL(getActivity(), mRR2Contact.getUid());
            }
        });

        transferByQrButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        receiveAgentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mWalletActionEnabled) {
                    return;
                }
                mWalletActionEnabled = false;

                Gson gson = new Gson();
                // The wallet is stored as JSON; if it already has a V2 address the button is
                // enabled again and no request is made. Absent or empty JSON parses to null and
                // goes on to the pay request.
                String walletJsonStr = SharedPrefManager.getInstance().getMelreZaInfo();
                HDWalletInfo walletInfo = gson.fromJson(walletJsonStr, HDWalletInfo.class);
                if (walletInfo != null && walletInfo.hasV2Address()) {
                    mWalletActionEnabled = true;
                    return;
                }

                RR2Manager rr2Manager = RR2Manager.getInstance();
                // Both outcomes enable the button again, so a failed request does not leave it
                // dead.
                rr2Manager.payToMelreZaQRCode(mRR2Contact, getActivity(), new Callback.NormalCallback() {
                    @Override
                    public void onFail() {
                        mWalletActionEnabled = true;
                    }

                    @Override
                    public void onSucceeded() {
                        mWalletActionEnabled = true;
                    }
                });
            }
        });

        boxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Asks for the contact's QR code of the RR2Manager type. Only the first entry is used, and
        // only when its code is non-empty: type and code are wrapped as JSON and passed with the
        // contact name to the reader screen. An empty list does nothing.
        mIxPortalIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RubyCloudApi.getInstance().getRR2QRCode(mRR2Contact.getUid(), RR2Manager.rr2QroodeType , new Callback.DefaultCallback() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onFailed(RestfulError restfulError) {
                        DebugLog.logDebug(LOG_TAG, "createRR2QRCode.onFailed");
                        if (restfulError != null) {
                            DebugLog.logError(LOG_TAG, "createRR2QRCode.onFailed: errorMessage = " + restfulError.getMessage());
                        }
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSucceeded(Object aResponse) {
                        handleResponse((GetQRCodeResp)aResponse);
                    }

                    @SuppressWarnings("unchecked")
                    public void handleResponse(GetQRCodeResp response) {
                        DebugLog.logDebug(LOG_TAG, "getRR2QRCode.onSucceeded");
                        DebugLog.logDebugIfEnabled(LOG_TAG, "getRR2QRCode = " + new Gson().toJson(response));

                        if (response != null && response.list != null && response.list.length > 0 && !TextUtils.isEmpty(response.list[0].code)) {
                            SubscribeRR2Qrcode rr2Qrcode = new SubscribeRR2Qrcode();
                            rr2Qrcode.type = response.list[0].type;
                            rr2Qrcode.qrcode = response.list[0].code;

                            Intent intent = new Intent(getContext(), AddCreditOrContactQRCodeReaderActivity.class);
                            Gson gson = new Gson();
                            intent.putExtra("extra_rr2_qrcode", gson.toJson(rr2Qrcode));
                            intent.putExtra("extra_rr2_name", mRR2Contact.getUsername());
                            // NEW_TASK is added to the intent before it is started through the
                            // fragment's startActivity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                });
            }
        });

        // A second lookup for the same uid shows the badges from fresh data; unlike the
        // stored-data check, the verified icon here does not depend on the username. The Twitter
        // object is written back onto the contact as JSON and saved through the switchboard, so
        // the next open can show badges before the request returns.
        RubyCloudApi.getInstance().getTwitterUserInfo(mRR2Contact.getUid(), new Callback.DefaultCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logDebug(LOG_TAG, "getTwitterUserInfo.onFailed");
                if (restfulError != null) {
                    DebugLog.logError(LOG_TAG, "getTwitterUserInfo.onFailed: errorMessage = " + restfulError.getMessage());
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSucceeded(Object aResponse) {
                handleResponse((GetUserInfoResp)aResponse);
            }

            @SuppressWarnings("unchecked")
            public void handleResponse(GetUserInfoResp response) {
                DebugLog.logDebug(LOG_TAG, "getTwitterUserInfo.onSucceeded");
                DebugLog.logDebugIfEnabled(LOG_TAG, "getTwitterUserInfo = " + new Gson().toJson(response));

                if (response != null) {
                    if (response.twitter != null) {
                        if (response.twitter.verified) {
                            ImageView twitterVerifiedIcon = (ImageView)view.findViewById(R.id.rr2_twitter_verify_icon);
                            twitterVerifiedIcon.setVisibility(View.VISIBLE);
                        }
                        if (!TextUtils.isEmpty(response.twitter.username)) {
                            TextView twitterUserName = (TextView)view.findViewById(R.id.rr2_twitter_verify);
                            twitterUserName.setVisibility(View.VISIBLE);
                        }
                        mRR2Contact.setTwitterData(new Gson().toJson(response.twitter));
                        SwitchboardManager.getInstance().updateContact(mRR2Contact, false);
                    }
                }
            }
        });
    }

    /**
     * Acts only on the bulletin action. It rebuilds the pager and rebinds both slots from the
     * switchboard cache, without touching the liked flags or bulletinInfo1 and bulletinInfo2.
     */
    private BroadcastReceiver mBulletinReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("rr2_bulletin")) {
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updatePager();
                        if (mRR2Contact != null) {
                            // The cache returns null when nothing is stored for this uid; each
                            // slot is then rebound only if the list is long enough for it.
                            ArrayList<BulletinInfo> bulletinInfoArrayList = SwitchboardManager.getInstance().getContactListRR2BulletinMap(mRR2Contact.getUid());
                            if (bulletinInfoArrayList != null) {
                                if (bulletinInfoArrayList.size() > 0)  {
                                    bindBulletin(0, bulletinInfoArrayList.get(0), mPostText1, mLikeCount1, mLikeIcon1, mPostTime1, mFullPost1, mLikePanel1);
                                    mPostText1.setActivated(false);
                                }
                            }
                            if (bulletinInfoArrayList != null) {
                                if (bulletinInfoArrayList.size() > 1)  {
                                    bindBulletin(1, bulletinInfoArrayList.get(1),mPostText2, mLikeCount2, mLikeIcon2, mPostTime2, mFullPost2, mLikePanel2);
                                    mPostText2.setActivated(true);
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Decides pager access. With a restored RR2 role and a saved activation bitmap, the icons are
     * hidden but keep their space (INVISIBLE) and page 1 is selected; otherwise the icons show.
     * Swiping is locked in both branches.
     */
    private void updateAccessState() {
        ExpiredTimeInfo timeInfo = SharedPrefManager.getInstance().loadAccountExpiredDate();
        if (timeInfo != null) {
            timeInfo.isExpired(true);
        }
        mNavigateIconContainer.setVisibility(View.VISIBLE);
        if (RR2Manager.getInstance().isSelfRR2RoleRestored() && !TextUtils.isEmpty(SharedPrefManager.getInstance().loadRR2fileActivatedBitmap())) {
            mNavigateIconContainer.setVisibility(View.INVISIBLE);
            mCardViewPager.setCurrentItem(1);
            mCardViewPager.setSwipeLocked(true);
        } else {
            mNavigateIconContainer.setVisibility(View.VISIBLE);
            mCardViewPager.setSwipeLocked(true);
        }
    }

    /**
     * Builds a new adapter of four TabHeadFragments on each call. Each one gets its position under
     * "extra_contact" and the contact JSON under "extra_rr2_head"; a null contact serializes as
     * "null". The child fragment manager makes the pages belong to this fragment.
     */
    private void updatePager() {
        DebugLog.logDebug(LOG_TAG, "updatePager()");

        // The receiver is registered in onCreate, so a broadcast can call this before
        // onViewCreated has found the pager.
        if (mCardViewPager == null) {
            DebugLog.logError(LOG_TAG, "mCardViewPager is null");
            return;
        }
        TitledFragmentStatePagerAdapter adapter = new TitledFragmentStatePagerAdapter(getChildFragmentManager());
        for (int i = 0; i < 4; ++i) {
            Bundle args = new Bundle();
            args.putInt("extra_contact", i);

            args.putString("extra_rr2_head", new Gson().toJson(mRR2Contact));

            TabHeadFragment fragment = new TabHeadFragment();
            fragment.setArguments(args);
            adapter.addFragment(fragment, "");
        }

        // An offscreen limit of four covers all four pages, so none of them is destroyed while
        // swiping.
        mCardViewPager.setOffscreenPageLimit(4);
        mCardViewPager.setAdapter(adapter);
        mCardViewPager.setCurrentItem(mAvatarIndexInViewPager);
        mCardViewPager.addOnPageChangeListener(this);
        mCardViewPager.setVisibility(View.VISIBLE);
    }

    /**
     * Only the back view uses this listener. When either shown bulletin is burned, the leave
     * dialog is built with the application context; otherwise the host activity finishes at once.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back) {
            if (firstBulletinBurned || secondBulletinBurned) {
                ApplicationContextHelper applicationContextHelper = ApplicationContextHelper.getInstance();
                Context context = applicationContextHelper.getContext();
                showDialogFragment(createAutoDeleteDialog(context));
            } else {
                finishHostActivity();
            }
        }
    }

    /**
     * Only a focused field is changed: the keyboard is hidden for its window and focus is cleared.
     * The result reports whether that happened, and the click listeners ignore it.
     */
    private boolean hideKeyboard(EditText editText) {
        boolean hasFocus = false;
        Context context = ApplicationContextHelper.getInstance().getContext();
        if (editText.isFocused()) {
            InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            editText.clearFocus();
            hasFocus = true;
        }
        return hasFocus;
    }

    // Shows the "full post" link only when the post is longer than five lines.
    private static boolean updateExpandState(EditText editText, TextView showMoreTextView) {
        int NUM_OF_LINE = 5;
        // getLayout is null until the first layout pass. This runs from a pre-draw listener, by
        // which time the layout exists, and the listener stays attached, so the check runs before
        // each draw and follows later text changes.
        if (editText.getLayout().getLineCount() > NUM_OF_LINE) {
            showMoreTextView.setVisibility(View.VISIBLE);
        } else {
            showMoreTextView.setVisibility(View.INVISIBLE);
        }
        // Returning true lets the pending draw go ahead.
        return true;
    }

    /**
     * Reached only through an UPDATE_PREMIUM_AVATAR message. The index is stored locally before
     * the request, so it applies even if the request fails. A success also stores the server's
     * avatar_idx and writes the local index again.
     */
    private void setAvatar() {
        final int index = mAvatarIndexInViewPager;
        SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance();
        ContactShortcut selfContact = sharedPrefManager.loadSignUpContact();
        // With no signed-up self contact, nothing is stored and no request is sent.
        if (selfContact == null) {
            DebugLog.logError(LOG_TAG, "setAvatar: selfContact is null");
            return;
        }

        SharedPrefManager.getInstance().setLocalAccountHeadIndex(index);

        RubyCloudApi.getInstance().setAccountAvatarIndex(index, new Callback.DefaultCallback() {
            @SuppressWarnings("unchecked")
            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(LOG_TAG, "setAccountAvatarIndex: onFailed()");
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onSucceeded(Object aResponse) {
                handleResponse((SetAccountAvatarIndexResp)aResponse);
            }

            @SuppressWarnings("unchecked")
            public void handleResponse(SetAccountAvatarIndexResp response) {
                DebugLog.logDebug(LOG_TAG, "setAccountAvatarIndex: onSucceeded()");
                DebugLog.logDebugIfEnabled(LOG_TAG, "setAccountAvatarIndex, res = " + new Gson().toJson(response));

                if (response != null) {
                    SharedPrefManager sharedPrefManager = SharedPrefManager.getInstance();
                    sharedPrefManager.setAccountHeadIndex(response.avatar_idx);
                    SharedPrefManager.getInstance().setLocalAccountHeadIndex(index);
                }
            }
        });
    }

    /**
     * Fills one post slot; index 0 or 1 picks which burned flag and which liked flag the like
     * panel uses, and any other index touches neither. A burned post gets the red background and
     * hides its like icon and count; any other post gets the white background and shows them.
     */
    private void bindBulletin(final int index, final BulletinInfo bulletinInfo, final EditText postText, final TextView likeCountText,
                              final ImageView likeIcon, final TextView postTimeText, final TextView fullPostText, LinearLayout likePanel) {
        if (postText != null) {
            postText.setText(bulletinInfo.content);
            // Drawing is deferred until the new text has a layout, when the line count can be
            // read.
            postText.getViewTreeObserver().addOnPreDrawListener(() -> updateExpandState(postText, fullPostText));
        }
        if (bulletinInfo.burn_it) {
            if (index == 0) {
                firstBulletinBurned = true;
            } else if (index == 1) {
                secondBulletinBurned = true;
            }
            postText.setBackground(getResources().getDrawable(R.drawable.button_casper_square_red));
            if (likeIcon != null) {
                likeIcon.setVisibility(View.GONE);
            }
            if (likeCountText != null) {
                likeCountText.setVisibility(View.GONE);
            }
        } else {
            if (index == 0) {
                firstBulletinBurned = false;
            } else if (index == 1) {
                secondBulletinBurned = false;
            }
            postText.setBackground(getResources().getDrawable(R.drawable.button_casper_square_white));
            if (likeIcon != null) {
                likeIcon.setVisibility(View.VISIBLE);
            }
            if (likeCountText != null) {
                likeCountText.setVisibility(View.VISIBLE);
            }
        }
        if (likeCountText != null) {
            // The count shows the server's like total. The star is green with the tether color
            // only when my_like says "like"; otherwise it is white with the gray color.
            LikeCounts likeCounts = bulletinInfo.like_counts;
            if (likeCounts != null) {
                likeCountText.setText(String.valueOf(likeCounts.like));
                MyLike myLike = bulletinInfo.my_like;
                if (likeIcon != null && myLike != null && myLike.action.equalsIgnoreCase("like")) {
                    likeIcon.setImageDrawable(mContext.getDrawable(R.drawable.star_green));
                    likeCountText.setTextColor(getResources().getColor(R.color.tether_color));
                } else {
                    likeIcon.setImageDrawable(mContext.getDrawable(R.drawable.star_white));
                    likeCountText.setTextColor(getResources().getColor(R.color.gray1_5));
                }
            }
        }
        if (postTimeText != null) {
            // createdAt is in seconds. The 1000L makes the product a long, so a value near the int
            // limit cannot overflow; for example 90 gives 90000 ms.
            final long createdAtMillis = bulletinInfo.createdAt * 1000L;
            postTimeText.setText(WalletUtils.formatDate(createdAtMillis, mContext) + " " + WalletUtils.formatTime(createdAtMillis));
            // Each bind marks the contact as read now and stores this post's time as its last log,
            // then saves the contact. Since slot 1 is bound after slot 0, the stored time ends up
            // as the second post's.
            mRR2Contact.setLastHistoryReadTime(System.currentTimeMillis());
            mRR2Contact.setLastLogCreated(createdAtMillis);
            SwitchboardManager.getInstance().updateContact(mRR2Contact, false);
            fullPostText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = ApplicationContextHelper.getInstance().getContext();
                    Intent intent = new Intent(context, RR2BulletinFullPostActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("bulletin_full_post", bulletinInfo.content);
                    intent.putExtra("date_time", WalletUtils.formatDate(createdAtMillis, mContext) + " " + WalletUtils.formatTime(createdAtMillis));
                    context.startActivity(intent);
                }
            });
        }
        // A tap only flips the local flag and redraws; the request is sent in onDestroy. The count
        // is based on the server total and whether the cache says the post was liked. Example with
        // a total of 10: if the cache says liked, a tap to unlike shows 9 and a tap back shows 10;
        // if not, liking shows 11 and unliking 10.
        if (likePanel != null) {
            likePanel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (index == 0) {
                        ArrayList<BulletinInfo> bulletinInfoArrayList = SwitchboardManager.getInstance().getContactListRR2BulletinMap(mRR2Contact.getUid());
                        // The baseline comes from the switchboard cache, the same source
                        // sendFirstLike compares with, so the count shown and the request sent
                        // agree on what was liked before.
                        boolean wasLiked = bulletinInfoArrayList != null && bulletinInfoArrayList.size() > 0
                                && bulletinInfoArrayList.get(0).my_like != null
                                && bulletinInfoArrayList.get(0).my_like.action.equalsIgnoreCase("like");
                        firstLiked = !firstLiked;
                        if (firstLiked) {
                            likeIcon.setImageDrawable(mContext.getDrawable(R.drawable.star_green));
                            likeCountText.setTextColor(getResources().getColor(R.color.tether_color));
                        } else {
                            likeIcon.setImageDrawable(mContext.getDrawable(R.drawable.star_white));
                            likeCountText.setTextColor(getResources().getColor(R.color.gray1_5));
                        }
                        if (wasLiked) {
                            if (firstLiked) {
                                likeCountText.setText(String.valueOf(bulletinInfo.like_counts.like));
                            } else {
                                likeCountText.setText(String.valueOf(bulletinInfo.like_counts.like - 1));
                            }
                        } else if (firstLiked) {
                            likeCountText.setText(String.valueOf(bulletinInfo.like_counts.like + 1));
                        } else {
                            likeCountText.setText(String.valueOf(bulletinInfo.like_counts.like));
                        }
                    } else if (index == 1) {
                        // Slot two repeats the first slot's logic using list item 1, secondLiked
                        // and the second post's views.
                        ArrayList<BulletinInfo> bulletinInfoArrayList = SwitchboardManager.getInstance().getContactListRR2BulletinMap(mRR2Contact.getUid());
                        boolean wasLiked = bulletinInfoArrayList != null && bulletinInfoArrayList.size() > 1
                                && bulletinInfoArrayList.get(1).my_like != null
                                && bulletinInfoArrayList.get(1).my_like.action.equalsIgnoreCase("like");
                        secondLiked = !secondLiked;
                        if (secondLiked) {
                            likeIcon.setImageDrawable(mContext.getDrawable(R.drawable.star_green));
                            likeCountText.setTextColor(getResources().getColor(R.color.tether_color));
                        } else {
                            likeIcon.setImageDrawable(mContext.getDrawable(R.drawable.star_white));
                            likeCountText.setTextColor(getResources().getColor(R.color.gray1_5));
                        }
                        if (wasLiked) {
                            if (secondLiked) {
                                likeCountText.setText(String.valueOf(bulletinInfo.like_counts.like));
                            } else {
                                likeCountText.setText(String.valueOf(bulletinInfo.like_counts.like - 1));
                            }
                        } else if (secondLiked) {
                            likeCountText.setText(String.valueOf(bulletinInfo.like_counts.like + 1));
                        } else {
                            likeCountText.setText(String.valueOf(bulletinInfo.like_counts.like));
                        }
                    }
                }
            });
        }
    }

    // Sends the like state of the first bulletin if it changed from the stored one.
    private void sendFirstLike() {
        // Returns when no first bulletin was bound, so no request is sent for an empty slot.
        if (bulletinInfo1 == null) {
            return;
        }
        ArrayList<BulletinInfo> bulletinInfoArrayList = SwitchboardManager.getInstance().getContactListRR2BulletinMap(mRR2Contact.getUid());
        boolean wasLiked = bulletinInfoArrayList != null && bulletinInfoArrayList.size() > 0
                && bulletinInfoArrayList.get(0).my_like != null
                && bulletinInfoArrayList.get(0).my_like.action.equalsIgnoreCase("like");
        // A request is sent only when the flag differs from the cached state. Example: cache says
        // liked and firstLiked is false, so updateLikes goes out with false. The response is only
        // logged and the cache is not updated.
        if (wasLiked == firstLiked) {
            return;
        }
        RubyCloudApi.getInstance().updateLikes(firstLiked, bulletinInfo1.iid, bulletinInfo1.id, bulletinInfo1.rr2_uid, new Callback.DefaultCallback() {
            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(LOG_TAG, "updateLikes: onFailed()");
            }

            @Override
            public void onSucceeded(Object aResponse) {
                handleResponse((UpdateLikesResp)aResponse);
            }

            public void handleResponse(UpdateLikesResp response) {
                DebugLog.logDebug(LOG_TAG, "updateLikes: onSucceeded()");
                DebugLog.logDebugIfEnabled(LOG_TAG, "updateLikes: res = " + new Gson().toJson(response));
            }
        });
    }

    // Sends the like state of the second bulletin if it changed from the stored one.
    private void sendSecondLike() {
        // Same as the first slot, using list item 1, so with fewer than two cached items the
        // baseline is "not liked".
        if (bulletinInfo2 == null) {
            return;
        }
        ArrayList<BulletinInfo> bulletinInfoArrayList = SwitchboardManager.getInstance().getContactListRR2BulletinMap(mRR2Contact.getUid());
        boolean wasLiked = bulletinInfoArrayList != null && bulletinInfoArrayList.size() > 1
                && bulletinInfoArrayList.get(1).my_like != null
                && bulletinInfoArrayList.get(1).my_like.action.equalsIgnoreCase("like");
        if (wasLiked == secondLiked) {
            return;
        }
        RubyCloudApi.getInstance().updateLikes(secondLiked, bulletinInfo2.iid, bulletinInfo2.id, bulletinInfo2.rr2_uid, new Callback.DefaultCallback() {
            @Override
            public void onFailed(RestfulError restfulError) {
                DebugLog.logError(LOG_TAG, "updateLikes: onFailed()");
            }

            @Override
            public void onSucceeded(Object aResponse) {
                handleResponse((UpdateLikesResp)aResponse);
            }

            public void handleResponse(UpdateLikesResp response) {
                DebugLog.logDebug(LOG_TAG, "updateLikes: onSucceeded()");
                DebugLog.logDebugIfEnabled(LOG_TAG, "updateLikes: res = " + new Gson().toJson(response));
            }
        });
    }

    /**
     * Wallet views assigned in onViewCreated; the receive-agent, transfer and QR handlers are
     * attached to them there.
     */
    private TextView accountInfoText;
    private TextView expireDateText;
    private Button walletButton;
    private Button transferCreditButton;
    private Button transferByQrButton;
    private Button receiveAgentButton;
    private Button boxButton;
    private ImageView infoCenterIcon;
    private ImageView infoCenterRedDot;
    private View actionBar;

    private LostFoundDialogPresenter mLostFoundDialogPresenter;
    /**
     * Message code that MsgHandler answers by calling setAvatar on the fragment.
     */
    private static final int UPDATE_PREMIUM_AVATAR = 6;

    /**
     * Drops a message when the fragment has been collected, when the message is null, or when the
     * fragment reports its activity as unavailable; codes other than UPDATE_PREMIUM_AVATAR are
     * logged and ignored.
     */
    private static class MsgHandler extends Handler {
        private WeakReference fragmentRef;

        MsgHandler(RR2FanPageFragment fragment) { fragmentRef = new WeakReference(fragment); }

        @Override
        public void handleMessage(Message msg) {
            RR2FanPageFragment fragment = (RR2FanPageFragment)fragmentRef.get();
            if ((fragment != null) && (msg != null)) {
                if (fragment.isActivityUnavailable()) {
                    DebugLog.logWarnFormat(LOG_TAG, "MsgHandler: activity is null or activity is finishing, msg = %d", msg.what);
                    return;
                }

                DebugLog.logDebugFormat(LOG_TAG, "MsgHandler: msg = %d", msg.what);
                int what = msg.what;
                switch (what) {
                    case UPDATE_PREMIUM_AVATAR:
                        fragment.setAvatar();
                        break;
                }
            } else {
                DebugLog.logWarn(LOG_TAG, "MsgHandler: fragment or msg is null");
            }
        }
    }

    /**
     * Delegates to the two-argument form with no text.
     */
    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String text) {
        DebugLog.logDebugFormat(LOG_TAG, "onClickConfirmButton(): tag = %s", tag);
        // Besides hiding the dialog, the expired-dialog tag resets the stored expired-hint counter
        // to 0; every other tag only hides it.
        switch (tag) {
            case "TAG_EXPIRED_DIALOG":
                hideDialog();
                SharedPrefManager.getInstance().setExpiredHintDialogShow(0);
                break;
            default:
                hideDialog();
                break;
        }
    }

    @Override
    public void onCancelButton(String tag) {
        DebugLog.logDebug(LOG_TAG, "onCancelButton()");
        hideDialog();
    }

    /**
     * Only logs here, while the leave dialog's own listener also hides the dialog on cancel.
     */
    @Override
    public void onCancelDialog(String tag) {
        DebugLog.logDebug(LOG_TAG, "onCancelDialog()");
    }

    /**
     * Returns a dialog with a description and a cancel button that reports to confirmLeaveDialog
     * rather than to this fragment. A null context yields null, which the back handler passes
     * straight to showDialogFragment.
     */
    private MessageDialogFragment createAutoDeleteDialog(Context context) {
        DebugLog.logDebug(LOG_TAG, "getAutoDeleteLogDialogFragment()");
        if (context == null) {
            DebugLog.logError(LOG_TAG, "context should not be");
            return null;
        }
        MessageDialogFragment fragment = new MessageDialogFragment();
        fragment.setListener(confirmListener);
        Bundle args = new Bundle();
        args.putBoolean("support_description", true);
        args.putBoolean("support_cancel_button", true);
        args.putString("title_text", context.getString(R.string.dialog_title_leave_chat_room_page));
        args.putString("description_text", context.getString(R.string.dialog_message_leave_chat_room_page_and_delete_some_logs));
        args.putString("confirm_button_text", context.getString(R.string.ok));
        args.putString("cancel_button_text", context.getString(R.string.cancel));

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Confirming the leave dialog drops one burned bulletin from the cached list, when a list is
     * cached, and stores its creation time in milliseconds as the self contact's auto-delete
     * timestamp. The host activity finishes whether or not the self contact exists.
     */
    private MessageDialogFragment.DialogListener confirmListener = new MessageDialogFragment.DialogListener() {
        // The cached list is edited in place and written back under the same uid; the self contact
        // is saved even when nothing was removed.
        @Override
        public void onClickConfirmButton(String tag) {
            DebugLog.logDebug(LOG_TAG, "AutoDeleteDialog: onClickConfirmButton()");
            ContactShortcut selfContact = SharedPrefManager.getInstance().loadSignUpContact();
            if (selfContact != null) {
                if (mRR2Contact != null && SwitchboardManager.getInstance().getContactListRR2BulletinMap(mRR2Contact.getUid()) != null) {
                    ArrayList<BulletinInfo> bulletinInfoArrayList = SwitchboardManager.getInstance().getContactListRR2BulletinMap(mRR2Contact.getUid());
                    DebugLog.logDebug(LOG_TAG, "AutoDeleteDialog: bulletinInfoArrayList = " + bulletinInfoArrayList.size());
                    // With exactly one cached bulletin, it is removed only if burned; otherwise
                    // the list is written back unchanged.
                    if (bulletinInfoArrayList.size() == 1) {
                        if (bulletinInfoArrayList.get(0).burn_it) {
                            DebugLog.logDebug(LOG_TAG, "AutoDeleteDialog: selfContact.setAutoDeleteMsgTimestamp = " + bulletinInfoArrayList.get(0).createdAt * 1000L);
                            selfContact.setAutoDeleteMsgTimestamp(bulletinInfoArrayList.get(0).createdAt * 1000L);
                            bulletinInfoArrayList.remove(bulletinInfoArrayList.get(0));
                        }
                    } else if (bulletinInfoArrayList.size() > 1) {
                        // When the first is burned, only the first is removed and its time is used;
                        // when only the second is burned, the second is removed.
                        if (bulletinInfoArrayList.get(0).burn_it == true) {
                            DebugLog.logDebug(LOG_TAG, "AutoDeleteDialog: selfContact.setAutoDeleteMsgTimestamp = " + bulletinInfoArrayList.get(0).createdAt * 1000L);
                            selfContact.setAutoDeleteMsgTimestamp(bulletinInfoArrayList.get(0).createdAt * 1000L);
                            bulletinInfoArrayList.remove(bulletinInfoArrayList.get(0));
                        } else if (bulletinInfoArrayList.get(1).burn_it == true) {
                            DebugLog.logDebug(LOG_TAG, "AutoDeleteDialog: selfContact.setAutoDeleteMsgTimestamp = " + bulletinInfoArrayList.get(1).createdAt * 1000L);
                            selfContact.setAutoDeleteMsgTimestamp(bulletinInfoArrayList.get(1).createdAt * 1000L);
                            bulletinInfoArrayList.remove(bulletinInfoArrayList.get(1));
                        }
                    }
                    // The size is logged again so the log shows the count before and after
                    // removal.
                    DebugLog.logDebug(LOG_TAG, "AutoDeleteDialog: bulletinInfoArrayList remove = " + bulletinInfoArrayList.size());
                    SwitchboardManager.getInstance().setContactListRR2BulletinMap(mRR2Contact.getUid(), bulletinInfoArrayList);
                }
                SharedPrefManager.getInstance().saveSignUpContact(selfContact);
            }
            finishHostActivity();
        }

        // The extra text is ignored; both confirm forms finish the host the same way.
        @Override
        public void onClickConfirmButton(String tag, String numOfDaysText) {
            onClickConfirmButton(tag);
        }

        @Override
        public void onCancelButton(String tag) {
            DebugLog.logDebug(LOG_TAG, "AutoDeleteDialog: onCancelButton()");
            hideDialog();
        }

        @Override
        public void onCancelDialog(String tag) {
            DebugLog.logDebug(LOG_TAG, "AutoDeleteDialog: onCancelDialog()");
            hideDialog();
        }
    };

    // Dismisses the lost/found dialog for dialog type 4 with status 24 to 27.
    private LostFoundDialogFragment.ActionListener actionListener = new LostFoundDialogFragment.ActionListener() {
        // Cancel and confirm behave the same way; any other dialog type or status leaves the
        // dialog shown.
        @Override
        public void onCancel(int dialogType, int status) {
            if (dialogType == 4) {
                switch (status) {
                    case 24:
                        mLostFoundDialogPresenter.dismissDialog();
                        break;
                    case 25:
                        mLostFoundDialogPresenter.dismissDialog();
                        break;
                    case 26:
                        mLostFoundDialogPresenter.dismissDialog();
                        break;
                    case 27:
                        mLostFoundDialogPresenter.dismissDialog();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onConfirm(int dialogType, int status, String numOfDaysText) {
            if (dialogType == 4) {
                switch (status) {
                    case 24:
                        mLostFoundDialogPresenter.dismissDialog();
                        break;
                    case 25:
                        mLostFoundDialogPresenter.dismissDialog();
                        break;
                    case 26:
                        mLostFoundDialogPresenter.dismissDialog();
                        break;
                    case 27:
                        mLostFoundDialogPresenter.dismissDialog();
                        break;
                    default:
                        break;
                }
            }
        }

        // Picked values are ignored.
        @Override
        public void onPick(int dialogType, int status, int value) {

        }
    };
}
