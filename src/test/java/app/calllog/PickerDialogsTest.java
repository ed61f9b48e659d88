/*
 * Checks that each of three picker dialogs maps its first row to the listener's first callback and
 * its second row to the second callback, and closes after the tap. Each test builds one host
 * activity, then loops over rows 0 and 1. For each row it makes a fresh dialog whose listener
 * appends a label to the shared calls list, and runs it through pick. The final assertion fixes
 * both which callback each row fires and the order of the rows.
 */
package app.calllog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.os.Bundle;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.contact.actions.ContactPairListener;
import app.contact.actions.ContactToggleListener;
import app.contact.actions.GroupActionListener;

import com.fiziico.r2.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The chat's picker dialogs: each row runs its own action on the listener, then the dialog closes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the dialogs need only a host
public class PickerDialogsTest {
    /**
     * Labels appended by the listeners in tap order. JUnit makes a new instance for every test
     * method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();
    private FragmentActivity host;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // show dialogs right away.
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** Shows the dialog, taps the row and checks that the dialog closed. */
    private void pick(DialogFragment dialog, int row) {
        // A null tag is enough because each dialog object is looked up directly, not by tag.
        // Executing the pending transactions makes the dialog exist now, so getDialog() is not
        // null on the next line.
        dialog.show(host.getSupportFragmentManager(), null);
        host.getSupportFragmentManager().executePendingTransactions();
        // The list is looked up in the dialog's own window, not in the host's view tree.
        ListView list = dialog.getDialog().findViewById(R.id.picker_list);
        // getChildAt counts laid-out child views, so it matches the adapter position only while
        // the first row is at the top. With two rows both are on screen.
        list.performItemClick(list.getChildAt(row), row, list.getAdapter().getItemId(row));
        // Dismissal can be posted to the main looper. Idling it and then flushing the fragment
        // transactions lets isAdded() report the closed state.
        ShadowLooper.idleMainLooper();
        host.getSupportFragmentManager().executePendingTransactions();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void groupMenuRowsEditTheNameThenTheMembers() {
        for (int row = 0; row < 2; row++) {
            // A new dialog is built for every row because each pick dismisses the one it showed.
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
            pick(menu, row);
        }
        // Row 0 must call onEditGroupName and row 1 onEditGroupMembers, in that order.
        assertEquals(List.of("name", "members"), calls);
    }

    @Test
    public void contactMenuRowsPickR2ContactsThenShareTheWebLink() {
        for (int row = 0; row < 2; row++) {
            ContactMenuFragment menu = new ContactMenuFragment();
            menu.setListener(new ContactToggleListener() {
                @Override
                public void onConfirm() {
                    calls.add("r2 contacts");
                }

                @Override
                public void onCancel() {
                    calls.add("web link");
                }
            });
            pick(menu, row);
        }
        // Row 0 fires onConfirm (labelled "r2 contacts") and row 1 fires onCancel (labelled "web
        // link").
        assertEquals(List.of("r2 contacts", "web link"), calls);
    }

    @Test
    public void transmitPickerHandsTheMessageAndPathToTheChosenAction() {
        for (int row = 0; row < 2; row++) {
            LongPressTransmitPickerFragment picker = new LongPressTransmitPickerFragment();
            Bundle args = new Bundle();
            // The picker is expected to pass these two argument values to whichever callback its
            // row fires. The final assertion checks that both rows get "m7" and the path
            // unchanged.
            args.putString("HistoryActivity.MessageId", "m7");
            args.putString("HistoryActivity.Path", "/files/a.ixf");
            picker.setArguments(args);
            picker.setListener(new ContactPairListener() {
                @Override
                public void onAccept(String messageId, String path) {
                    calls.add("secret file " + messageId + " " + path);
                }

                @Override
                public void onReject(String messageId, String path) {
                    calls.add("decrypt to drive " + messageId + " " + path);
                }
            });
            pick(picker, row);
        }
        assertEquals(List.of("secret file m7 /files/a.ixf", "decrypt to drive m7 /files/a.ixf"), calls);
    }
}
