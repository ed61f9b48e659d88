/*
 * Follows group creation from the main screen's add-group button through the contact picker to the
 * group editor. With three friends added, the button must start the picker for a result, and the
 * picker must list all three. Picking Alice and Carol and tapping send must start GroupActivity
 * for a result with group action 4 and those two emails. When the editor answers RESULT_OK, the
 * picker must finish and return RESULT_OK too.
 */
package bramevio.trueme.newfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bramevio.trueme.Phone;
import bramevio.trueme.ui.group.GroupActivity;
import bramevio.trueme.ui.main.MainActivity;
import com.fiziico.r2.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import r2keycard.ShadowR2KeyCardGatt;

/** The contact picker, as the contact tab opens it to create a group: picked friends go to the group editor. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class ContactPickerActivityTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    @Test
    public void pickedFriendsGoToTheNewGroupsEditorAndItsSaveClosesThePicker() {
        phone.addFriend("Alice");
        phone.addFriend("Bob");
        phone.addFriend("Carol");
        MainActivity main = phone.open(MainActivity.class, new Intent());
        main.findViewById(R.id.add_group_img).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ContactPickerActivity.class.getName(), request.intent.getComponent().getClassName());

        // Opens the picker with the same intent the main screen started, so its extras arrive as
        // they would in the app.
        ContactPickerActivity picker = phone.open(ContactPickerActivity.class, request.intent);
        RecyclerView rows = picker.findViewById(R.id.contact_picker_recycler_view);
        assertEquals(3, rows.getAdapter().getItemCount());
        // Rows are chosen by their shown name, not by position, so the list's order does not
        // matter; tapping every row except Bob's picks two friends.
        for (int i = 0; i < 3; i++) {
            RecyclerView.ViewHolder row = rows.findViewHolderForAdapterPosition(i);
            String name = ((TextView) row.itemView.findViewById(R.id.target_text)).getText().toString();
            if (!name.equals("Bob")) {
                row.itemView.performClick();
            }
        }
        picker.findViewById(R.id.buttonSend).performClick();

        Intent editor = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(GroupActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(4, editor.getIntExtra("extra_group_action", 0));
        String[] members = editor.getStringArrayExtra("extra_members_mail_list");
        // Sorts the emails before comparing, so the order the picker puts them in does not matter.
        Arrays.sort(members);
        assertArrayEquals(new String[]{"alice@example.org", "carol@example.org"}, members);

        // Feeds the editor's RESULT_OK back to the picker, as onActivityResult would receive it.
        shadowOf(picker).receiveResult(editor, Activity.RESULT_OK, new Intent());
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }
}
