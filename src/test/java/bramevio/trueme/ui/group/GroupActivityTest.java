/*
 * Creates a group through GroupActivity with the extras the contact picker passes, using two
 * friends added on a signed-in Phone. The stored group is then read back from GroupManager by its
 * name. The members must come back in the order their e-mails were passed in.
 */
package bramevio.trueme.ui.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import bramevio.trueme.Phone;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.model.GroupManager;
import bramevio.trueme.model.models.ContactShortcut;

import com.fiziico.r2.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class GroupActivityTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** The members picked in the contact picker and a typed name make a new group that the group list holds. */
    @Test
    public void pickedMembersAndANameMakeANewGroup() throws Exception {
        phone = Phone.start("me@example.org", 30);
        ContactShortcut ann = phone.addFriend("Ann");
        ContactShortcut bob = phone.addFriend("Bob");
        // as ContactPickerActivity opens the group editor for the picked members
        Intent create = new Intent(phone.app, GroupActivity.class)
                .putExtra("extra_group_action", 4)
                .putExtra("extra_members_mail_list", new String[]{ann.getEmail(), bob.getEmail()});
        // setup() runs the activity through create, start and resume, so the name field and the
        // save button can be used.
        GroupActivity editor = Robolectric.buildActivity(GroupActivity.class, create).setup().get();

        ((EditText) editor.findViewById(R.id.name)).setText("Team");
        editor.findViewById(R.id.save_button).performClick();
        // Phone.settle runs pending work, so the save has reached GroupManager before the lookup
        // below.
        Phone.settle();

        GroupItem team = GroupManager.getInstance(phone.app).getGroupByNameFromMap("Team");
        assertNotNull(team);
        // Comparing as lists checks both the members and their order: Ann, then Bob, as they were
        // passed in the extra.
        assertEquals(Arrays.asList(ann.getEmail(), bob.getEmail()), Arrays.asList(team.getAllMemberStringArray()));
        // A successful save also closes the editor.
        assertTrue(editor.isFinishing());
    }
}
