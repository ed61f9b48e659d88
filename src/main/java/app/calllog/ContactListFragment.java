package app.calllog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import bramevio.trueme.example.NFCExampleActivity;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.contact.FreemiumActivity;
import bramevio.trueme.ui.contact.R2DropActivity;
import bramevio.trueme.ui.toolbox.v2.V2TreeActivity;
import bramevio.trueme.ui.widget.BaseFragment;

import app.contact.actions.ContactActionListener;
import app.filelist.FileFragment;
import app.pager.TitledFragmentPagerAdapter;
import app.util.DebugLog;
import app.util.FabricEvents;
import app.util.WalletUtils;
import calllog.ContactListTabFragment;

import com.fiziico.r2.R;
import com.ix.sdk.key.KeyProxyManager;

/**
 * Single-page contact list with the same key-state action bar logic as ContactTabFragment. Tab 0
 * also shows the custom tab icon. The file, add-group and icon views share one click handler.
 */
public class ContactListFragment extends BaseFragment implements OnSwitchboardListener, ViewPager.OnPageChangeListener {

    private static final String logTag = DebugLog.getTagPrefix() + "ContactFragment";

    private View peopleActionBar;
    private View eventActionBar;
    private View customTabIcon;
    private ViewPager viewPager;
    /**
     * Static, but onViewCreated always resets it to 0, so a stored value never changes the start
     * page.
     */
    private static int selectedTab = -1;
    boolean keyReady;
    private ImageView iconView;

    private static String tabName(int tabId) {
        switch (tabId) {
            case 0:
                return "TAB_ID_CONTACT_LIST";
            case 1:
                return "TAB_ID_GROUP";
            default:
                return "";
        }
    }

    /**
     * One listener for several views, dispatched by view id. Ids not listed are ignored.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int viewId = v.getId();
            switch (viewId) {
                case R.id.add_group_img:
                    DebugLog.logDebug(logTag, "onClick: add_group_img");

                    final Context context = ContactListFragment.this.getContext();

                    // The sign-up contact may be null. In that case an empty my_email extra is
                    // sent.
                    ContactShortcut myJoinedContact = SharedPrefManager.getInstance(getActivity()).loadSignUpContact();

                    Intent newIntent = new Intent(context, ContactPickerActivity.class);
                    newIntent.putExtra("extra_create_group", true);
                    newIntent.putExtra("extra_multi_mode", true);

                    newIntent.putExtra("my_email", myJoinedContact!=null ? myJoinedContact.getEmail() : "");

                    // The picker's result comes back with request code 1002.
                    startActivityForResult(newIntent, 1002);

                    break;
                case R.id.file:
                    DebugLog.logDebug(logTag, "onClick: file tab");
                    // The file screen opens only when getCallingState() returns 0. Any other state
                    // writes a log line and nothing else.
                    if(SwitchboardManager.getInstance().getCallingState() == 0)
                        setCurrentFragment(new FileFragment(), false);
                    else DebugLog.logInfo(logTag, "onClick: Casper is calling");
                    break;
                // A click on the icon only logs.
                case R.id.icon:
                    DebugLog.logDebug(logTag, "onClick: R2Drop icon");
                    break;
            }
        }
    };

    /**
     * Each callback starts one activity, only while the host activity exists and is not finishing.
     * onStart does nothing. The analytics events are sent only when the activity is actually
     * started.
     */
    private ContactActionListener menuListener = new ContactActionListener() {

        @Override
        public void onResume(){

            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.startActivity(new Intent(activity, V2TreeActivity.class));
            } else {
                DebugLog.logWarn(logTag, "onClick: activity is null or finishing");
                return;
            }

        }

        @Override
        public void onStop() {
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                FabricEvents.nfcCallEntryEvent();
                activity.startActivity(new Intent(getActivity(), NFCExampleActivity.class));
            } else {
                DebugLog.logWarn(logTag, "onClick: activity is null or finishing");
                return;
            }
        }

        @Override
        public void onPause(){
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.startActivity(new Intent(getActivity(), FreemiumActivity.class));
            } else {
                DebugLog.logWarn(logTag, "onClick: activity is null or finishing");
                return;
            }
        }

        @Override
        public void onDestroy(){

                final Activity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    FabricEvents.r2dropEnterEvent();
                    activity.startActivity(new Intent(getActivity(), R2DropActivity.class));
                } else {
                    DebugLog.logWarn(logTag, "onClick: activity is null or finishing");
                    return;
                }

        }

        @Override
        public void onStart() {
        }

    };

    /**
     * Does nothing once the activity is unavailable. Any exception from the transaction is logged
     * and not rethrown. bAddBackStack adds one extra step to the transaction before it is
     * finished.
     */
    private void setCurrentFragment(Fragment fragment, boolean bAddBackStack) {

        if (isActivityUnavailable()) {
            DebugLog.logWarn(logTag, "setCurrentAndContentFragment(): activity is finishing");
            return;
        }

        try {
            final FragmentManager fm = getActivity().getSupportFragmentManager();
            final FragmentTransaction txn = fm.beginTransaction();
            txn.replace(R.id.content, fragment);

            if (bAddBackStack) {
                txn.addToBackStack(null);
            }

            txn.commit();
        } catch (Exception e) {
            DebugLog.logError(logTag, "setCurrentAndContentFragment(): Exception");
            e.printStackTrace();
        }
    }

    private void selectTab(int position) {


        // Only 0 and 1 are accepted. Other positions leave selectedTab unchanged and only log.
        if (position == 0 || position == 1) {
            selectedTab = position;
            updateActionbar3();
        } else {
            DebugLog.logWarn(logTag, "tab position is invalid");
        }
    }

    /**
     * Returns early when the activity is gone or finishing. Bars are red when the key is ready and
     * grey otherwise. The custom tab icon is only ever made visible here. Tab 1 leaves it as it
     * was.
     */
    private void updateActionbar3() {

        DebugLog.logDebugFormat(logTag, "updateActionbar(): Tab = %s",  tabName(selectedTab));

        Activity activity = getActivity();

        if (null == activity || activity.isFinishing()) {
            DebugLog.logError(logTag, "activity is null or finishing");
            return;
        }

        if(keyReady){
            Log.i(logTag, "KeyReady=true, set ActionBar to RED");
            peopleActionBar.setBackgroundColor(0xFFFF0000);
            eventActionBar.setBackgroundColor(0xFFFF0000);
        }else{
            Log.i(logTag, "KeyReady=false, set ActionBar to GRAY");
            peopleActionBar.setBackgroundColor(0xFF666666);
            eventActionBar.setBackgroundColor(0xFF666666);
        }
        switch (selectedTab) {
            case 0:
                peopleActionBar.setVisibility(View.VISIBLE);
                eventActionBar.setVisibility(View.GONE);
                customTabIcon.setVisibility(View.VISIBLE);
                break;
            case 1:
                peopleActionBar.setVisibility(View.GONE);
                eventActionBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onBooleanResult(Boolean result) {
        // Switchboard callback with the key-ready state. The bars are repainted immediately.
        keyReady = result;
        updateActionbar3();
    }

    @Override
    public void onCreate(Bundle bundle) {

        DebugLog.logDebug(logTag, "onCreate()");
        super.onCreate(bundle);

        // Paired with the unregister call in onDestroy, so the listener lifetime matches the
        // fragment.
        final SwitchboardManager manager = SwitchboardManager.getInstance(getActivity());

        manager.registerOnSwitchboardListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        Log.i(logTag, "onCreateView()");
        return inflater.inflate(R.layout.fragment_contact_list, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(logTag, "onDestroy()");

        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);

        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.i(logTag, "onViewCreated()");
        viewPager.removeOnPageChangeListener(this);

        super.onDestroyView();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {}

    @Override
    public void onPageScrollStateChanged(int i) {}

    @Override
    public void onPageSelected(int position) {
        DebugLog.logDebugFormat(logTag, "onPageSelected(): position = %d", position);
        selectTab(position);
    }

    @Override
    public void onPause() {
        Log.i(logTag, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i(logTag, "onResume()");
        super.onResume();
        updateActionbar3();
    }

    @Override
    public void onStart(){
        super.onStart();

        // Refreshed on every start so that onResume paints the bars with the current login state.
        keyReady = KeyProxyManager.getInstance().isActiveKeyProxyLogin();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Log.i(logTag, "onViewCreated()");
        super.onViewCreated(view, bundle);
        peopleActionBar = view.findViewById(R.id.actionbar_contact_people_view);
        eventActionBar = view.findViewById(R.id.actionbar_contact_event_view);
        customTabIcon = view.findViewById(R.id.set_customtab_icon);
        eventActionBar.setVisibility(View.GONE);
        final ContactListTabFragment contactFragment = new ContactListTabFragment();
        contactFragment.setActionBarView(peopleActionBar);
        // The logo is shown only for special-domain accounts. Otherwise the layout's visibility is
        // kept.
        if(WalletUtils.isSpecialDomainAccount()){
            View btn = view.findViewById(R.id.x_logo);
            btn.setVisibility(View.VISIBLE);
        }
        final TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getChildFragmentManager());

        adapter.addFragment(contactFragment, getString(R.string.tab_name_contact));

        // Always starts on tab 0, since the adapter holds just one page.
        selectedTab = 0;

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(selectedTab);
        viewPager.addOnPageChangeListener(this);

        iconView = (ImageView)view.findViewById(R.id.icon);
        iconView.setOnClickListener(tabClickListener);

        view.findViewById(R.id.file).setOnClickListener(tabClickListener);
        view.findViewById(R.id.add_group_img).setOnClickListener(tabClickListener);
    }


}
