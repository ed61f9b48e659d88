package app.calllog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.widget.BaseFragment;

import app.pager.TitledFragmentPagerAdapter;
import app.util.DebugLog;

import com.fiziico.r2.R;
import com.google.android.material.tabs.TabLayout;
import com.ix.sdk.key.KeyProxyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hosts two pager tabs, people (0) and event (1). Each tab has its own action bar view, and only
 * the selected tab's bar is shown. Both bars are tinted by the key login state.
 */
public class ContactTabFragment extends BaseFragment implements OnSwitchboardListener, ViewPager.OnPageChangeListener {

    private static final String logTag = DebugLog.getTagPrefix() + "ContactFragment";

    private View peopleActionBar;
    private View eventActionBar;
    private ViewPager viewPager;
    /**
     * This is static, so the chosen tab survives the fragment being recreated. It holds -1 until
     * onViewCreated resolves it, or after resetSelectedTab().
     */
    private static int selectedTab = -1;
    boolean keyReady;

    /**
     * Used only for log text. Any id other than 0 or 1 gives an empty name.
     */
    private static String tabName(int tabId) {
        switch (tabId) {
            case 0:
                return "TAB_ID_PEOPLE";
            case 1:
                return "TAB_ID_EVENT";
            default:
                return "";
        }
    }

    private boolean hasContactHistory() {

        final SwitchboardManager manager = SwitchboardManager.getInstance(getActivity());

        // Scans a local copy of the contact list. A contact counts as history when its last-lag
        // JSON string is non-null. An empty list gives false.
        final List<ContactShortcut> list = Collections.synchronizedList(new ArrayList<ContactShortcut>());

        list.addAll(manager.getContactList());

        for (ContactShortcut s : list) {
            if (s.getLastLagItemJsonString() != null) {
                return true;
            }
        }

        DebugLog.logInfo(logTag, "hasDialogHistory() don't have any dialog");

        return false;
    }

    // -1 means no tab chosen yet: open the event tab if any contact has a dialog history
    private int resolveTab(int tabId) {

        if (-1 == tabId) {
            return hasContactHistory() ? 1:0;
        }
        return tabId;
    }

    public static void resetSelectedTab() {
        selectedTab = -1;
    }

    private void setTabActionbar(int position) {

        DebugLog.logInfoFormat(logTag, "setTabActionbar(): tab = %s",  tabName(position));

        // Only 0 and 1 are accepted. Any other position leaves selectedTab unchanged and only
        // logs.
        if (position == 0 || position == 1) {
            selectedTab = position;
            updateActionbar2();
        } else {
            DebugLog.logWarn(logTag, "tab position is invalid");
        }
    }

    /**
     * Returns before touching any view when the activity is gone or finishing. Colours are opaque
     * ARGB: red when the key is ready, grey otherwise. A selectedTab outside 0 and 1 recolours the
     * bars but keeps their visibility.
     */
    private void updateActionbar2() {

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
                break;
            case 1:
                peopleActionBar.setVisibility(View.GONE);
                eventActionBar.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * The switchboard callback carries the key-ready state. The bars are repainted at once with
     * it.
     */
    @Override
    public void onBooleanResult(Boolean result) {
        keyReady = result;
        updateActionbar2();
    }

    @Override
    public void onCreate(Bundle bundle) {

        DebugLog.logDebug(logTag, "onCreate()");
        super.onCreate(bundle);

        // Registered here and unregistered in onDestroy, so the listener lives as long as the
        // fragment, not its view.
        final SwitchboardManager manager = SwitchboardManager.getInstance(getActivity());

        manager.registerOnSwitchboardListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        Log.i(logTag, "onCreateView()");
        return inflater.inflate(R.layout.fragment_contacts, viewGroup, false);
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
        setTabActionbar(position);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i(logTag, "onResume()");
        super.onResume();
        updateActionbar2();
    }

    @Override
    public void onStart(){
        super.onStart();

        // Read in onStart so that the updateActionbar2 call in onResume sees the current login
        // state.
        keyReady = KeyProxyManager.getInstance().isActiveKeyProxyLogin();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Log.i(logTag, "onViewCreated()");
        super.onViewCreated(view, bundle);
        peopleActionBar = view.findViewById(R.id.actionbar_contact_people_view);
        eventActionBar = view.findViewById(R.id.actionbar_contact_event_view);
        // The event bar starts hidden. onResume then sets the final visibility for selectedTab.
        eventActionBar.setVisibility(View.GONE);
        final PeopleTabFragment peopleTabFragment = new PeopleTabFragment();
        peopleTabFragment.setActionbarView(peopleActionBar);
        final CallHistoryFragment eventTabFragment = new CallHistoryFragment();
        eventTabFragment.setActionbarView(eventActionBar);

        final TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getChildFragmentManager());

        adapter.addFragment(peopleTabFragment, getString(R.string.tab_name_contact));
        adapter.addFragment(eventTabFragment, getString(R.string.tab_name_event));

        // Resolved before setCurrentItem so the pager opens on the resolved tab and the stored
        // value is never -1 afterwards.
        selectedTab = resolveTab(selectedTab);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // With only two pages, this keeps both pages alive whichever one is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(selectedTab);
        viewPager.addOnPageChangeListener(this);

        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        // The first colour is for unselected tab text, the second for the selected tab.
        tabLayout.setTabTextColors(getResources().getColor(R.color.white_10), getResources().getColor(R.color.white));
    }


}
