/*
 * Hosts the file browser's tabbed pager. It always has media and document tabs, and adds an X3
 * folder tab when a sign-up contact exists and X3Manager allows it; each list fragment gets its
 * own action bar view. The chosen tab is kept in a static field shared by all instances, so it
 * survives recreation of the fragment and is readable through the static queries. Key readiness
 * comes from KeyProxyManager in onStart and from switchboard callbacks. updateActionBar uses it to
 * color all three bars and shows only the selected tab's bar.
 */
package app.filelist;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.X3Manager;
import bramevio.trueme.model.listeners.OnSwitchboardListener;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.widget.BaseFragment;

import com.fiziico.r2.R;
import com.google.android.material.tabs.TabLayout;
import com.ix.sdk.key.KeyProxyManager;

import util.FileUtils;
import app.pager.TitledFragmentPagerAdapter;
import app.util.DebugLog;

public class FileFragment extends BaseFragment implements OnSwitchboardListener, ViewPager.OnPageChangeListener {
    private static final String TAG = DebugLog.getTagPrefix() + "FileFragment";
    /**
     * Tab index 0 is media, 1 is document and 2 is X3, matching the order fragments are added to
     * the pager. -1 means no tab has been chosen yet and becomes 0 when the view is built.
     */
    private static int selectedTab = -1;
    Boolean keyReady = false;
    private View documentActionBar;
    private View mediaActionBar;
    private View x3ActionBar;
    private ViewPager viewPager;

    /**
     * Maps a tab index to a name for log output only; any index outside 0 to 2 gives an empty
     * string.
     */
    private static String tabIdName(int i) {
        return i != 0 ? i != 1 ? i != 2 ? "" : "TAB_ID_X3" : "TAB_ID_DOCUMENT" : "TAB_ID_MEDIA";
    }

    public static boolean isDocumentTabSelected() {
        return selectedTab == 1;
    }

    public static boolean isX3TabSelected() {
        return selectedTab == 2;
    }

    public static void resetSelectedTab() {
        selectedTab = -1;
    }

    private void setTabActionbar(int i) {
        DebugLog.logInfoFormat(TAG, "setTabActionbar(): tab = %s", tabIdName(i));
        // Positions outside 0 to 2 are logged and ignored, leaving selectedTab and the bars
        // unchanged.
        if (i == 0 || i == 1 || i == 2) {
            selectedTab = i;
            updateActionBar();
            return;
        }
        DebugLog.logWarn(TAG, "tab position is invalid");
    }

    /**
     * This needs the three bar views found in onViewCreated; a null or finishing activity returns
     * before any bar is touched.
     */
    private void updateActionBar() {
        DebugLog.logDebugFormat(TAG, "updateActionbar(): Tab = %s", tabIdName(selectedTab));
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            DebugLog.logError(TAG, "activity is null or finishing");
            return;
        }
        // The colors are packed ARGB ints: -65536 is the opaque red and -10066330 the opaque gray
        // that the log lines name.
        if (this.keyReady.booleanValue()) {
            Log.i(TAG, "KeyReady=true, set ActionBar to RED");
            this.x3ActionBar.setBackgroundColor(-65536);
            this.documentActionBar.setBackgroundColor(-65536);
            this.mediaActionBar.setBackgroundColor(-65536);
        } else {
            Log.i(TAG, "KeyReady=false, set ActionBar to GRAY");
            this.x3ActionBar.setBackgroundColor(-10066330);
            this.documentActionBar.setBackgroundColor(-10066330);
            this.mediaActionBar.setBackgroundColor(-10066330);
        }
        // Only the selected bar becomes visible and the other two are hidden; with selectedTab at
        // -1 no branch matches and visibility stays as it was.
        int i = selectedTab;
        if (i != 0) {
            if (i != 1) {
                if (i == 2) {
                    this.x3ActionBar.setVisibility(View.VISIBLE);
                    this.documentActionBar.setVisibility(View.GONE);
                    this.mediaActionBar.setVisibility(View.GONE);
                }
            } else {
                this.x3ActionBar.setVisibility(View.GONE);
                this.documentActionBar.setVisibility(View.VISIBLE);
                this.mediaActionBar.setVisibility(View.GONE);
            }
        } else {
            this.x3ActionBar.setVisibility(View.GONE);
            this.documentActionBar.setVisibility(View.GONE);
            this.mediaActionBar.setVisibility(View.VISIBLE);
        }
    }

    @Override // bramevio.trueme.model.listeners.OnSwitchboardListener
    public void onBooleanResult(Boolean bool) {
        this.keyReady = bool;
        updateActionBar();
    }

    @Override
    public void onCreate(Bundle bundle) {
        DebugLog.logDebug(TAG, "onCreate()");
        super.onCreate(bundle);
        // Registered here and unregistered in onDestroy, so switchboard results arrive for the
        // fragment's whole life, not only while its view exists.
        SwitchboardManager.getInstance(getActivity()).registerOnSwitchboardListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log.i(TAG, "onCreateView()");
        return layoutInflater.inflate(R.layout.fragment_file, viewGroup, false);
    }

    @Override
    public void onDestroy() {
        DebugLog.logDebug(TAG, "onDestroy()");
        SwitchboardManager.getInstance(getActivity()).unregisterOnSwitchboardListener(this);
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        Log.i(TAG, "onViewCreated()");
        // Detaching stops the pager from reporting page changes to this fragment after its view is
        // gone.
        this.viewPager.removeOnPageChangeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        DebugLog.logDebugFormat(TAG, "onPageSelected(): position = %d", Integer.valueOf(position));
        setTabActionbar(position);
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
        // onStart reads the key state without redrawing, so this applies that state and the tab
        // restored in onViewCreated.
        updateActionBar();
    }

    @Override
    public void onStart() {
        super.onStart();
        this.keyReady = KeyProxyManager.getInstance().isActiveKeyProxyLogin();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Log.i(TAG, "onViewCreated()");
        super.onViewCreated(view, bundle);
        this.x3ActionBar = view.findViewById(R.id.actionbar_x3_document_view);
        this.documentActionBar = view.findViewById(R.id.actionbar_file_document_view);
        this.mediaActionBar = view.findViewById(R.id.actionbar_file_media_view);
        this.mediaActionBar.setVisibility(View.GONE);
        FileListFragment documentFragment = FileListFragment.newInstance(getActivity(), null);
        documentFragment.setActionBarView(this.documentActionBar);
        FileGridFragment mediaFragment = FileGridFragment.newInstance(getActivity(), null);
        mediaFragment.setActionBarView(this.mediaActionBar);
        TitledFragmentPagerAdapter titledFragmentPagerAdapter = new TitledFragmentPagerAdapter(getChildFragmentManager());
        titledFragmentPagerAdapter.addFragment(mediaFragment, getString(R.string.tab_name_media));
        titledFragmentPagerAdapter.addFragment(documentFragment, getString(R.string.tab_name_document));
        ContactShortcut loadSignUpContact = SharedPrefManager.getInstance().loadSignUpContact();
        // The X3 tab needs the sign-up contact's uid to find its folder. Without the contact, or
        // when showX3 returns false, the pager has only two pages.
        if (loadSignUpContact != null) {
            String x3FolderPath = FileUtils.getUserFolderPath(getContext(), loadSignUpContact.getUid(), "x3Files");
            X3FileListFragment x3Fragment = X3FileListFragment.newInstance(getActivity(), x3FolderPath);
            x3Fragment.setActionBarView(this.x3ActionBar);
            if (X3Manager.getInstance().showX3(true)) {
                titledFragmentPagerAdapter.addFragment(x3Fragment, "X3");
            }
        }
        // Reuses the tab remembered from an earlier instance, for example 1 if the user left on
        // the document tab; -1 falls back to the media tab.
        int i = selectedTab;
        if (i == -1) {
            i = 0;
        }
        selectedTab = i;
        this.viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        // With at most three pages, a limit of 3 keeps every page's fragment alive while the user
        // swipes.
        this.viewPager.setOffscreenPageLimit(3);
        this.viewPager.setAdapter(titledFragmentPagerAdapter);
        // The current item is set before this fragment becomes a page listener, so the restored
        // tab skips onPageSelected and onResume draws its bar instead.
        this.viewPager.setCurrentItem(selectedTab);
        this.viewPager.addOnPageChangeListener(this);
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        // Creates one tab per pager page, titled from the names given to addFragment; the two
        // colors are for unselected and selected tab text.
        tabLayout.setupWithViewPager(this.viewPager);
        tabLayout.setTabTextColors(getResources().getColor(R.color.white_10), getResources().getColor(R.color.white));
    }
}
