/*
 * Tests the round trip of the contact and group backup. Alice's phone adds two friends and a group
 * and backs them up as two files on the server. It then loses its local data and restores it
 * through the toolbox's picker dialog. The loss is simulated three ways: the files directory is
 * deleted, the account and group tables are cleared, and the managers' static sInstance fields are
 * set to null by reflection. After that, the next getInstance builds new managers from the emptied
 * storage. signedIn gives each test its own Phone, and stop shuts it down.
 */
package bramevio.trueme.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import app.account.GoogleDriveBackupTest;
import app.account.RechargeAndSpareCardTest;
import app.account.ToolboxTest;
import app.database.dao.AccountDao;
import app.database.dao.GroupDao;
import app.progress.LostFoundDialogFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.database.model.GroupItem;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.toolbox.ToolboxActivity;
import com.fiziico.r2.R;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import r2keycard.ShadowR2KeyCardGatt;

/** The contact and group backup to the server's file slot, and its restore on a phone that lost its data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class ContactBackupTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Phone phone;

    @Before
    public void signedIn() throws Exception {
        phone = Phone.start("alice@example.org", 30);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * Sets the static sInstance field to null so the next getInstance call builds a new manager.
     * It throws NoSuchFieldException if the class has no field of that name.
     */
    private static void forget(Class<?> manager) throws Exception {
        Field field = manager.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries.
     * listFiles returns null for a plain file, which ends the recursion there. Failed deletes are
     * not reported.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteAll(child);
        }
        file.delete();
    }

    @Test
    public void contactsAndGroupsComeBackFromTheBackupOnAPhoneThatLostThem() throws Exception {
        ContactShortcut bob = phone.addFriend("Bob");
        ContactShortcut yuki = phone.addFriend("Yuki");
        // The group's member list is a bracketed string holding bob's email.
        GroupManager.getInstance(app).addOrUpdateGroup(true, new GroupItem("g-1", "Family", "[" + bob.getEmail() + "]"), null);
        // addOrUpdateGroup finishes asynchronously, so the test waits until the group is in the
        // manager's map before backing up.
        Phone.waitFor(() -> GroupManager.getInstance(app).getGroupByIdFromMap("g-1") != null);
        // the app's start lays out the vault; then the contact screen backs up after an edit
        phone.open(MainActivity.class, new Intent());
        SwitchboardManager.getInstance().backUpContactAndGroupToS3File();
        // Waits until the server holds exactly two files for this email, then checks their names
        // in the order the server lists them.
        Phone.waitFor(() -> phone.server.state().fileNames(phone.email).size() == 2);
        assertEquals(java.util.List.of("r2_contacts_v1.txt", "r2_groups_v1.txt"), phone.server.state().fileNames(phone.email));

        // the phone loses the app's files, contacts and groups; the account and its card stay
        deleteAll(app.getFilesDir());
        new AccountDao(app).deleteAll();
        new GroupDao(app).deleteByGroupId("g-1");
        // Without clearing the singletons, the old managers would keep serving contacts cached in
        // memory, and the null checks below would not prove the data was gone.
        forget(SwitchboardManager.class);
        forget(GroupManager.class);
        // getInstance(app) now builds a new SwitchboardManager from the emptied storage.
        assertNull(SwitchboardManager.getInstance(app).getContactFromMap(bob.getUid()));
        assertNull(SwitchboardManager.getInstance(app).getContactFromMap(yuki.getUid()));

        // the app starts again, and the settings' restore, on the vendor cloud row of its dialog, downloads and opens both files
        phone.open(MainActivity.class, new Intent());
        ToolboxActivity toolbox = phone.open(ToolboxActivity.class, new Intent());
        ToolboxTest.clickRow(toolbox, 3);
        ListView targets = RechargeAndSpareCardTest.shown(toolbox, LostFoundDialogFragment.class).getView().findViewById(R.id.picker_list);
        // Picks the dialog row by its adapter id of 1, not by its position, and clicks it with
        // that id.
        for (int i = 0; i < targets.getAdapter().getCount(); i++) {
            if (targets.getAdapter().getItemId(i) == 1) targets.performItemClick(targets.getChildAt(i), i, 1);
        }
        Phone.waitFor(() -> GoogleDriveBackupTest.dialogShown(toolbox) == 12);
        assertEquals(12, GoogleDriveBackupTest.dialogShown(toolbox));
        // The restore finishes off the test thread, and both contacts and the group can arrive at
        // different times, so the test waits for all three together.
        Phone.waitFor(() -> SwitchboardManager.getInstance().getContactFromMap(bob.getUid()) != null
                && SwitchboardManager.getInstance().getContactFromMap(yuki.getUid()) != null
                && GroupManager.getInstance(app).getGroupByIdFromMap("g-1") != null);
        ContactShortcut back = SwitchboardManager.getInstance().getContactFromMap(bob.getUid());
        assertNotNull(back);
        // Matching public keys show the restored contacts carry the backed-up data, not just the
        // same uid.
        assertEquals(bob.getPublicKey(), back.getPublicKey());
        ContactShortcut second = SwitchboardManager.getInstance().getContactFromMap(yuki.getUid());
        assertNotNull(second);
        assertEquals(yuki.getPublicKey(), second.getPublicKey());
        // Both restored contacts count as valid. By the rules tested in ExpiryAndContactListTest,
        // each one needs an approved type and a non-empty key.
        assertEquals(2, SwitchboardManager.getInstance().getValidContactList().size());
        assertEquals("Family", GroupManager.getInstance(app).getGroupByIdFromMap("g-1").getGroupName());
    }
}
