/*
 * Shows a premium item as a two-tab pager (an exchange tab and a share tab) and picks which pair
 * of child fragments fills those tabs from JSON passed in the fragment arguments. onViewCreated
 * parses that JSON into an R2BoxContent. It copies the swap flags into one bundle given to all six
 * children, and wires the action-bar buy and QR-code buttons to a browser link, the RR2Manager
 * club page or a RubyCloudApi request. It then sets up the pager and the tabs. Page changes store
 * the position in a static field and reset the child on the newly shown page. Tab touches are
 * swallowed once the exchange child reports redeemDone. The fragment registers with
 * SwitchboardManager in onCreate and unregisters in onDestroy.
 */
package app.premium.exchange;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.BuyR2DaddyTicketsResp;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.CreateCommodityQRCodeResp;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.ui.toolbox.d2box.D2BoxCommodityExchangeFragment;
import bramevio.trueme.ui.toolbox.d2box.D2BoxCommodityShareFragment;
import bramevio.trueme.ui.toolbox.d2box.D2BoxCreateQRCodeActivity;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import bramevio.trueme.ui.widget.TabCustomViewPager;

import app.pager.TitledFragmentPagerAdapter;
import app.util.DebugLog;
import app.util.WebUrlHelper;

import com.fiziico.r2.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import java.lang.reflect.Field;

/**
 * Acts as its own listener for the action-bar clicks, the message-dialog buttons, tab touches and
 * pager page changes, so all of those callbacks land in this class.
 */
public class PremiumFragment extends BaseFragment implements OnSwitchboardListener, View.OnClickListener, MessageDialogFragment.DialogListener, View.OnTouchListener, ViewPager.OnPageChangeListener {
    private static final String tag = DebugLog.getTagPrefix() + "PremiumFragment";

    /**
     * Static, so the value is shared by every instance and survives recreating the fragment within
     * the same process. -1 means not yet set; onViewCreated turns it into 0 and onPageSelected
     * overwrites it.
     */
    private static int selectedTabPosition = -1;

    private PremiumExchangeFragment exchangeDialogFragment;
    private PremiumShareFragment shareDialogFragment;
    private RR2TicketExchangeFragment exchangeCreditsFragment;
    private RR2TicketShareFragment shareCreditsFragment;
    private TabCustomViewPager viewPager;
    /**
     * Parsed from the "PremiumActivity.R2BoxContent" argument in onViewCreated. It stays null when
     * the fragment has no arguments.
     */
    private R2BoxContent r2box;
    /**
     * Set from the "PremiumActivity.R2Swap" argument. When true, the tabs are hidden and the pager
     * is locked on the share page.
     */
    private boolean isSwap = false;
    private boolean isSwapTokenB = false;

    /**
     * The commodity children are only added to the pager when the parsed content has a non-empty
     * premium_type.
     */
    private D2BoxCommodityExchangeFragment boxExchangeFragment;
    private D2BoxCommodityShareFragment boxShareFragment;

    @Override
    public void onClickConfirmButton(String dialogTag) {
        // The one-argument form delegates with a null input text so both confirm paths share one
        // switch.
        onClickConfirmButton(dialogTag, null);
    }

    @Override
    public void onClickConfirmButton(String dialogTag, String inputText) {
        DebugLog.logDebug(tag, "onClickConfirmButton()");
        // Only "back_key_dialog" acts on confirm, by closing the dialog and the host activity. The
        // failure dialogs built below use "page_selected_dialog", which falls to the default and
        // does nothing.
        switch (dialogTag) {
            case "back_key_dialog":
                hideDialog();
                finishHostActivity();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancelButton(String dialogTag) {
        DebugLog.logDebug(tag, "onCancelButton()");
        // Cancel only closes the dialog; the screen stays open.
        hideDialog();
    }

    @Override
    public void onCancelDialog(String dialogTag) {
        DebugLog.logDebug(tag, "onCancelDialog()");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugLog.logDebug(tag, "onCreate()");
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy so the switchboard manager does not keep
        // calling a destroyed fragment.
        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(getActivity());
        switchboardManager.registerOnSwitchboardListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(tag, "onCreateView()");
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.premium_fragment, container, false);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(tag, "onDestroy()");
        SwitchboardManager switchboardManager = SwitchboardManager.getInstance(getActivity());
        switchboardManager.unregisterOnSwitchboardListener(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back arrow and the title text share one handler, so tapping either behaves like
            // the system back key.
            case R.id.back:
            case R.id.title:
                Activity activity = getActivity();
                // Skips the back press when the fragment is detached (null activity) or the
                // activity is already finishing.
                if (activity != null && !activity.isFinishing()) {
                    activity.onBackPressed();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a dialog with both OK and Cancel buttons for a failed ticket purchase. The error code
     * from the RestfulError is formatted into the description string. The dialog reports its
     * buttons back to this fragment.
     */
    private MessageDialogFragment createBuyTicketsFailDialog(Context context, RestfulError restfulError) {
        DebugLog.logDebug(tag, "getBuyR2DaddyTicketsFailFragment()");
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "page_selected_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_commodity_buy_start_fail));
        bundle.putString("description_text", context.getString(R.string.dialog_message_commodity_buy_start_fail, restfulError.getErrorCode()));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    /**
     * Same layout as the purchase failure dialog, but with the QR-code creation title and message.
     * Its tag also makes confirm a no-op.
     */
    private MessageDialogFragment createQRCodeFailDialog(Context context, RestfulError restfulError) {
        DebugLog.logDebug(tag, "getCreateCommodityQRCodeFailFragment()");
        MessageDialogFragment dialogFragment = new MessageDialogFragment();
        dialogFragment.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putString("dialog_tag", "page_selected_dialog");
        bundle.putBoolean("support_description", true);
        bundle.putBoolean("support_cancel_button", true);
        bundle.putString("title_text", context.getString(R.string.dialog_title_commodity_create_qrcode_fail));
        bundle.putString("description_text", context.getString(R.string.dialog_message_commodity_create_qrcode_fail, restfulError.getErrorCode()));
        bundle.putString("confirm_button_text", context.getString(R.string.ok));
        bundle.putString("cancel_button_text", context.getString(R.string.cancel));
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onDestroyView() {
        Log.i(tag, "onViewCreated()");
        // Detaches this fragment from the pager before its view goes away; it was attached in
        // onViewCreated.
        viewPager.removeOnPageChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        Log.i(tag, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i(tag, "onResume()");
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Sets up the action bar, the tabs and the pager from the fragment arguments.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.i(tag, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);
        View actionBar = view.findViewById(R.id.actionbar);
        TextView titleView = actionBar.findViewById(R.id.title);
        titleView.setText(R.string.list_item_text_d2_box_r2_premium_product_name);
        view.findViewById(R.id.title).setOnClickListener(this);
        AppCompatImageView backButton = actionBar.findViewById(R.id.back);
        backButton.setColorFilter(view.getResources().getColor(R.color.status_bar_background_group));
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);

        // 0 keeps the tabs visible and scrollable. 1 is set when a share receiver is passed in,
        // and hides the tabs and locks the pager on the share page.
        int hideTabMode = 0;
        // All six children are created on every view creation, but only two of them are added to
        // the adapter, chosen by the branch below.
        exchangeDialogFragment = new PremiumExchangeFragment();
        shareDialogFragment = new PremiumShareFragment();
        exchangeCreditsFragment = new RR2TicketExchangeFragment();
        shareCreditsFragment = new RR2TicketShareFragment();
        boxExchangeFragment = new D2BoxCommodityExchangeFragment();
        boxShareFragment = new D2BoxCommodityShareFragment();

        final TitledFragmentPagerAdapter tabItems = new TitledFragmentPagerAdapter(getChildFragmentManager());
        BaseBundle bundle = getArguments();
        if (bundle != null) {
            // One bundle is built and passed to every child. The share receiver key is put into it
            // only after those setArguments calls, further down.
            Bundle arg = new Bundle();
            String r2BoxString = bundle.getString("PremiumActivity.R2BoxContent");
            String autoOpen = bundle.getString("PremiumActivity.R2Box.Share.Contact");
            isSwap = bundle.getBoolean("PremiumActivity.R2Swap");
            // In swap mode the flag is forwarded to the children and the buy button is hidden.
            if (isSwap) {
                arg.putBoolean("PremiumActivity.R2Swap", true);
                View buyCredits = actionBar.findViewById(R.id.buy_credits);
                buyCredits.setVisibility(View.GONE);
            }
            isSwapTokenB = bundle.getBoolean("PremiumActivity.R2Swap.TokenB");
            if (isSwapTokenB) {
                arg.putBoolean("PremiumActivity.R2Swap.TokenB", true);
            }

            arg.putString("PremiumActivity.R2BoxContent", r2BoxString);
            exchangeDialogFragment.setArguments(arg);
            shareDialogFragment.setArguments(arg);
            exchangeCreditsFragment.setArguments(arg);
            shareCreditsFragment.setArguments(arg);
            boxExchangeFragment.setArguments(arg);
            boxShareFragment.setArguments(arg);

            Gson gson = new Gson();
            // Gson returns null for a null JSON string, so r2box can be null here. For example,
            // {"type":"X"} yields an object with type "X" and an empty premium_type.
            r2box = gson.fromJson(r2BoxString, R2BoxContent.class);
            DebugLog.logDebug(tag, "r2box = " + r2BoxString);
            // An empty premium_type selects the credit or premium-dialog tabs. A non-empty one
            // selects the commodity tabs with the buy and QR-code buttons.
            if (r2box == null || TextUtils.isEmpty(r2box.premium_type)) {
                titleView.setText(R.string.list_item_text_d2_box_r2_premium_product_name);
                // A non-empty type means ticket credits: the ticket exchange and share children
                // are used and the buy button is hidden. Otherwise the premium exchange and share
                // children are used.
                if (!TextUtils.isEmpty(r2box.type)) {
                    tabItems.addFragment(exchangeCreditsFragment, getString(R.string.tab_name_r2_premium_exchange));
                    tabItems.addFragment(shareCreditsFragment, getString(R.string.tab_name_r2_premium_share));
                    View buyCredits = actionBar.findViewById(R.id.buy_credits);
                    buyCredits.setVisibility(View.GONE);
                } else {
                    tabItems.addFragment(exchangeDialogFragment, getString(R.string.tab_name_r2_premium_exchange));
                    tabItems.addFragment(shareDialogFragment, getString(R.string.tab_name_r2_premium_share));
                }
                Button buyCredits = actionBar.findViewById(R.id.buy_credits);
                // If either rr2_store_name or type is empty, the buy button opens the ticket login
                // URL in a browser. If both are set, it opens the club page through RR2Manager
                // using rr2_uid.
                if (TextUtils.isEmpty(r2box.rr2_store_name) || TextUtils.isEmpty(r2box.type)) {
                    buyCredits.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String buyUrl = WebUrlHelper.getTicketLoginUrl();
                            // An empty URL is only logged; the tap then does nothing.
                            if (TextUtils.isEmpty(buyUrl)) {
                                DebugLog.logError(tag, "buy R2 ticket: buy_url is null");
                                return;
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buyUrl));
                            startActivity(intent);
                        }
                    });
                } else {
                    buyCredits.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            RR2Manager.getInstance().openClubMeURL(getActivity(), r2box.rr2_uid);
                        }
                    });
                }
            } else {
                // The title joins category and type with a space, e.g. category "Gold" and type
                // "Box" give "Gold Box".
                titleView.setText(r2box.category + " " + r2box.type);
                tabItems.addFragment(boxExchangeFragment, getString(R.string.tab_name_r2_premium_exchange));
                tabItems.addFragment(boxShareFragment, getString(R.string.tab_name_r2_premium_share));
                final Button buyCredits = actionBar.findViewById(R.id.buy_credits);
                buyCredits.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The generic onSucceeded casts the result to BuyR2DaddyTicketsResp and
                        // forwards it. The response url is then opened with ACTION_VIEW. A failure
                        // shows the purchase failure dialog carrying the error code.
                        Callback.DefaultCallback cb = new Callback.DefaultCallback() {
                            public void onBuyTicketsSucceeded(BuyR2DaddyTicketsResp res) {
                                DebugLog.logDebug(tag, "BuyR2DaddyTicketsResp: onSucceeded()");
                                DebugLog.logVerbose(tag, "BuyR2DaddyTicketsResp: res = " + (new Gson()).toJson(res));
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(res.url));
                                startActivity(intent);
                            }

                            @Override
                            public void onFailed(RestfulError restfulError) {
                                DebugLog.logError(tag, "BuyR2DaddyTicketsResp: onFailed()");
                                showDialogFragment(createBuyTicketsFailDialog(getContext(), restfulError));
                            }

                            @Override
                            public void onSucceeded(Object result) {
                                onBuyTicketsSucceeded((BuyR2DaddyTicketsResp) result);
                            }
                        };
                        // The purchase request is keyed by the commodity_list_id of the parsed
                        // content.
                        RubyCloudApi.getInstance().buyR2DaddyTickets(r2box.commodity_list_id, cb);
                    }
                });
                final Button qrcode = actionBar.findViewById(R.id.commodity_qrcode);
                qrcode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (r2box != null) {
                            // The request is only sent while r2box is set. Success and failure are
                            // routed the same way as for the purchase callback above.
                            Callback.DefaultCallback cb = new Callback.DefaultCallback() {

                                public void onQrcodeSucceeded(CreateCommodityQRCodeResp res) {
                                    DebugLog.logDebug(tag, "createCommodityQRCode: onSucceeded()");
                                    DebugLog.logVerbose(tag, "createCommodityQRCode: res = " + (new Gson()).toJson(res));
                                    // The QR-code screen opens only when the response carries a
                                    // qrcode object. Otherwise the tap ends without any visible
                                    // result.
                                    if (res != null && res.qrcode != null) {
                                        Intent qrCodeActivity = new Intent(getContext(), D2BoxCreateQRCodeActivity.class);
                                        // The qrcode object is passed as JSON text, and the
                                        // commodity name is built the same way as the title.
                                        qrCodeActivity.putExtra("D2BoxCreateQRCodeActivity.Store", (new Gson()).toJson(res.qrcode));
                                        qrCodeActivity.putExtra("D2BoxCreateQRCodeActivity.Commodity.Name", r2box.category + " " + r2box.type);
                                        // FLAG_ACTIVITY_NEW_TASK lets the screen start even if
                                        // getContext() is not an Activity context.
                                        qrCodeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(qrCodeActivity);
                                    }
                                }

                                @Override
                                public void onFailed(RestfulError restfulError) {
                                    DebugLog.logError(tag, "createCommodityQRCode: onFailed()");
                                    showDialogFragment(createQRCodeFailDialog(getContext(), restfulError));
                                }

                                @Override
                                public void onSucceeded(Object result) {
                                    onQrcodeSucceeded((CreateCommodityQRCodeResp) result);
                                }

                            };
                            // The request is keyed by commodity_list_id, the same key the purchase
                            // call uses.
                            RubyCloudApi.getInstance().createCommodityQRCode(r2box.commodity_list_id, 1, cb);
                        }
                    }
                });
                // The QR-code button is made visible only in the commodity branch.
                qrcode.setVisibility(View.VISIBLE);
            }
            // A non-empty share-contact argument is stored as the share receiver for the children.
            // It also sets hideTabMode to 1 and hides both action-bar buttons, so the screen shows
            // only the share flow.
            if (!TextUtils.isEmpty(autoOpen)) {
                arg.putString("PremiumShareFragment.R2Box.Receiver", autoOpen);
                hideTabMode = 1;
                View buyCredits = view.findViewById(R.id.buy_credits);
                buyCredits.setVisibility(View.GONE);
                View qrCode = view.findViewById(R.id.commodity_qrcode);
                qrCode.setVisibility(View.GONE);
            }
        }

        // Sets a starting position of 0 only on first use; a value kept from an earlier instance
        // is left as it is.
        if (selectedTabPosition == -1) {
            selectedTabPosition = 0;
        }
        viewPager = view.findViewById(R.id.viewPager);
        // With only two pages, a limit of 2 keeps both children alive while switching between
        // them.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(tabItems);
        // The pager always opens on page 1, the share tab, whatever selectedTabPosition holds.
        viewPager.setCurrentItem(1);
        viewPager.setCanScroll(true);
        viewPager.addOnPageChangeListener(this);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // Tab titles come from the names passed to addFragment on the adapter.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabTextColors(getResources().getColor(R.color.white_10), getResources().getColor(R.color.white));
        // Receiver mode and swap mode below apply the same lock: share page shown, tabs hidden,
        // swiping disabled.
        if (hideTabMode == 1) {
            viewPager.setCurrentItem(1);
            tabLayout.setVisibility(View.GONE);
            viewPager.setCanScroll(false);
        }
        if (isSwap) {
            viewPager.setCurrentItem(1);
            tabLayout.setVisibility(View.GONE);
            viewPager.setCanScroll(false);
        }

        // Each tab view is tagged with its index and routed to onTouch, so touches on the tabs can
        // be swallowed.
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View tabView = getTabView(tabLayout, i);
            if (tabView != null) {
                tabView.setTag(i);
                tabView.setOnTouchListener(this);
            }
        }
    }

    /**
     * Returns the view behind the tab at the given position, or null when TabLayout has no tab
     * there. The view is read from the Tab's private "view" field.
     */
    public View getTabView(TabLayout tabLayout, int position) {
        TabLayout.Tab tab = tabLayout.getTabAt(position);
        if (tab == null) {
            return null;
        }
        View tabView = null;
        Field field = null;

        // The tab's view is not exposed, so it is read through reflection
        try {
            field = TabLayout.Tab.class.getDeclaredField("view");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        field.setAccessible(true);

        try {
            // The field value is cast to View. If access is refused, the exception is printed and
            // null is returned.
            tabView = (View) field.get(tab);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return tabView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // The position is kept in the static field and is also read by isBackPressHandled.
        selectedTabPosition = position;
        // A non-empty type means the ticket credit children are in the pager, so those are reset.
        // Otherwise the premium dialog children are reset. Page 0 clears the exchange inputs and
        // page 1 clears the share redeem state. The commodity children are never reset here.
        if (!TextUtils.isEmpty(r2box.type)) {
            if (selectedTabPosition == 0) {
                if (exchangeCreditsFragment != null) {
                    exchangeCreditsFragment.resetInput();
                }
            }
            if (selectedTabPosition == 1) {
                if (shareCreditsFragment != null) {
                    shareCreditsFragment.resetRedeemState();
                }
            }
        } else {
            if (selectedTabPosition == 0) {
                if (exchangeDialogFragment != null) {
                    exchangeDialogFragment.resetInputs();
                }
            }
            if (selectedTabPosition == 1) {
                if (shareDialogFragment != null) {
                    shareDialogFragment.resetRedeemState();
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean isBackPressHandled() {
        DebugLog.logDebug(tag, "onBackPressed()");
        // Only page 0 reads the exchange child's redeemDone flag; both outcomes lead to returning
        // false.
        if (selectedTabPosition == 0) {
            if (exchangeDialogFragment != null) {
                boolean apiReady = exchangeDialogFragment.redeemDone;
                if (apiReady) {
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        DebugLog.logDebug(tag, "onTouch()");
        if (exchangeDialogFragment != null) {
            boolean apiReady = exchangeDialogFragment.redeemDone;
            if (apiReady) {
                DebugLog.logDebug(tag, "onTouch: apiReady");
                return true;
            }
        }
        return false;
    }

}
