/*
 * Hosts two child fragments, key creation (FreeInviteCodeFragment) and key recovery
 * (FreeInviteRecoveryFragment), as tabs of a pager that can't be swiped, under an action bar whose
 * back button forwards to the activity. The starting tab comes from the static selectedTab, which
 * starts at -1 and becomes 0 when the first view is built. It reaches each tab's internal view by
 * reflection to attach a touch listener that only logs. Confirming the "page_selected_dialog"
 * moves to the recovery tab and clears the creation fragment's generated code.
 */
package app.calllog;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import app.pager.TitledFragmentPagerAdapter;
import app.util.DebugLog;
import app.util.WalletUtils;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.ui.widget.BaseFragment;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import bramevio.trueme.ui.widget.TabCustomViewPager;

import com.fiziico.r2.R;
import com.google.android.material.tabs.TabLayout;

import java.lang.reflect.Field;

public class FreeInvitesFragment extends BaseFragment implements OnSwitchboardListener, View.OnClickListener, MessageDialogFragment.DialogListener, View.OnTouchListener, ViewPager.OnPageChangeListener {
    private static final String TAG = DebugLog.getTagPrefix() + "FreeInvitesFragment";
    /**
     * Static, so the value outlives any single fragment instance; -1 means no tab has been chosen
     * yet.
     */
    private static int selectedTab = -1;
    private TabCustomViewPager viewPager;
    /**
     * Kept as a field so the dialog handler can reset the fragment's codeGenerated flag and its
     * codeInput text.
     */
    private FreeInviteCodeFragment keyCreationFragment;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        return inflater.inflate(R.layout.freemium_fragment_invites, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onViewCreated()");
        super.onViewCreated(view, savedInstanceState);

        View action_bar = view.findViewById(R.id.freemium_actionbar);
        TextView action_text = (TextView) action_bar.findViewById(R.id.title);
        action_text.setText(WalletUtils.getLocalizedString(R.string.page_title_invitation_code));
        action_text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.nfc_nianja_ss, 0, 0, 0);
        AppCompatImageView backButton = (AppCompatImageView) action_bar.findViewById(R.id.back);
        backButton.setColorFilter(view.getResources().getColor(R.color.status_bar_background_group));
        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);

        // New child fragments are created each time the view is built and are added in order, so
        // creation is page 0 and recovery is page 1.
        keyCreationFragment = new FreeInviteCodeFragment();
        FreeInviteRecoveryFragment keyRecoveryFragment = new FreeInviteRecoveryFragment();

        TitledFragmentPagerAdapter adapter = new TitledFragmentPagerAdapter(getChildFragmentManager());
        adapter.addFragment(keyCreationFragment, getString(R.string.tab_name_key_creation));
        adapter.addFragment(keyRecoveryFragment, getString(R.string.tab_name_key_recovery));

        selectedTab = (selectedTab == -1) ? 0 : selectedTab;

        viewPager = (TabCustomViewPager) view.findViewById(R.id.viewPager);
        // With only two pages, a limit of 2 keeps both child fragments alive, so each keeps its
        // state while the other tab is shown.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(selectedTab);
        // Swiping is turned off, so pages change only through the tabs or setCurrentItem.
        viewPager.setCanScroll(false);

        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // The tabs are hidden in this wallet mode but still linked to the pager below, so page
        // changes done in code keep working.
        if (SharedPrefManager.getInstance().isV2WalletNotD2()) {
            tabLayout.setVisibility(View.GONE);
        }
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabTextColors(getResources().getColor(R.color.white_10), getResources().getColor(R.color.white));

        // Each tab view is tagged with its index and gets this fragment as touch listener; onTouch
        // returns false, so the tab's own click handling still runs.
        for (int index=0; index < tabLayout.getTabCount(); index++){
            View tabView = getTabView(tabLayout, index);
            if (tabView != null) {
                tabView.setTag(index);
                tabView.setOnTouchListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onViewCreated()");
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public boolean isBackPressHandled() {
        DebugLog.logDebug(TAG, "onBackPressed()");
        // Every branch returns false, so this fragment never consumes a back press and the host
        // handles it.
        if (selectedTab == 0) {
            if (keyCreationFragment != null && keyCreationFragment.codeGenerated) {
                return false;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            case R.id.back: {
                Activity activity = getActivity();
                // The back press is skipped when the activity is gone or already finishing.
                if (activity != null && !activity.isFinishing()) {
                    activity.onBackPressed();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onClickConfirmButton(String tag) {
        onClickConfirmButton(tag, null);
    }

    @Override
    public void onClickConfirmButton(String tag, String response) {
        DebugLog.logDebug(TAG, "onClickConfirmButton()");

        switch (tag) {
            case "back_key_dialog":
                hideDialog();
                finishHostActivity();
                break;
            case "page_selected_dialog":
                hideDialog();
                // Index 1 is the recovery tab, as set by the order in which the fragments were
                // added to the adapter.
                viewPager.setCurrentItem(1);
                if (keyCreationFragment != null) {
                    // Resets the creation tab so that returning to it does not show the old code.
                    // The text is cleared only if that fragment's view field is set.
                    keyCreationFragment.codeGenerated = false;
                    TextView codeTextView = keyCreationFragment.codeInput;
                    if (codeTextView != null) {
                        codeTextView.setText("");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCancelButton(String _dialogTag) {
        DebugLog.logDebug(TAG, "onCancelButton()");
        hideDialog();
    }

    @Override
    public void onCancelDialog(String _dialogTag) {
        DebugLog.logDebug(TAG, "onCancelDialog()");
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        DebugLog.logDebug(TAG, "onTouch()");
        return false;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    // Reads the tab's private "view" field by reflection
    public View getTabView(TabLayout tabLayout, int index){
        // Returns null for an index that has no tab.
        TabLayout.Tab tab = tabLayout.getTabAt(index);
        if (tab == null){
            return null;
        }
        Class<TabLayout.Tab> tabClass = TabLayout.Tab.class;
        Field tabViewField = null;
        try {
            // Depends on the Material TabLayout.Tab class having a declared field named "view".
            tabViewField = tabClass.getDeclaredField("view");
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // The field is not public, so access must be forced before it can be read.
        tabViewField.setAccessible(true);
        View tabView = null;
        try {
            tabView = (View) tabViewField.get(tab);
            return tabView;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // Reached only when reading the field throws IllegalAccessException.
        return null;
    }
}
