package app.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import app.contact.actions.GroupActionListener;

import com.fiziico.r2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // App does not compile yet; the menu needs only its host
public class HistoryGroupMenuFragmentTest {
    private final List<String> calls = new ArrayList<>();

    private HistoryGroupMenuFragment show(FragmentActivity host) {
        HistoryGroupMenuFragment menu = new HistoryGroupMenuFragment();
        menu.setListener(new GroupActionListener() {
            @Override
            public void onEditGroupName() {
                calls.add("name");
            }

            @Override
            public void onEditGroupMembers() {
                calls.add("members");
            }
        });
        menu.show(host.getSupportFragmentManager(), null);
        host.getSupportFragmentManager().executePendingTransactions();
        return menu;
    }

    @Test
    public void eachRowRunsItsGroupActionAndClosesTheMenu() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        for (int row = 0; row < 2; row++) {
            HistoryGroupMenuFragment menu = show(host);
            ListView list = menu.getDialog().findViewById(R.id.picker_list);
            assertEquals(2, list.getAdapter().getCount());
            list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
            ShadowLooper.idleMainLooper();
            host.getSupportFragmentManager().executePendingTransactions();
            assertFalse(menu.isAdded());
        }
        assertEquals(List.of("name", "members"), calls);
    }
}
