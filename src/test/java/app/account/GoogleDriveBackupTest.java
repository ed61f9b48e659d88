/*
 * Runs a Google Drive backup and restore end to end through the settings screen. setUp registers
 * the Google account with the AccountManager and saves its name, which the settings need before
 * they offer Drive. driveScreen taps a settings row, picks the first target in the picker dialog,
 * opens the GoogleActivity the settings asked for and feeds it a successful sign-in for that
 * account. The tests then poll the status carried by the screen's LostFoundDialogFragment. The
 * backup test keeps the local files' bytes, deletes the files and expects the restore to write the
 * same bytes back.
 */
package app.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.files.FileManager;
import app.progress.LostFoundDialogFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.PlayServices;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.toolbox.GoogleActivity;
import bramevio.trueme.ui.toolbox.ToolboxActivity;
import com.fiziico.r2.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import gmscore.ShadowGooglePlayServicesUtilLight;
import gmscore.SignInHub;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import r2keycard.ShadowR2KeyCardGatt;

/** Google Drive backup and restore of the contact and group files, through Google's stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowR2KeyCardGatt.class, ShadowGooglePlayServicesUtilLight.class})
public class GoogleDriveBackupTest {
    // The same name is used for the device account, the saved preference and the sign-in result.
    private static final String GOOGLE = "owner.drive@gmail.example";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
        PlayServices.install();
        shadowOf(AccountManager.get(phone.app)).addAccount(new Account(GOOGLE, "com.google"));
        // a phone that backed up to Drive before: the settings offer Drive only with a saved Google account
        SharedPrefManager.getInstance().saveGoogleAccountName(GOOGLE);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /** The status of the backup dialog the screen shows, 0 for none. */
    public static int dialogShown(FragmentActivity screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LostFoundDialogFragment && fragment.isAdded()) {
                return fragment.getArguments().getInt("extra_dialog_status");
            }
        }
        // 0 means no LostFoundDialogFragment is currently added.
        return 0;
    }

    /** Taps a settings row, picks Drive in its dialog, and signs in to the Google account on the screen it opens. */
    private GoogleActivity driveScreen(ToolboxActivity toolbox, int row) {
        ToolboxTest.clickRow(toolbox, row);
        // Every LostFoundDialogFragment present gets its first picker entry clicked, which is
        // where Drive is chosen.
        for (Fragment fragment : toolbox.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LostFoundDialogFragment) {
                ListView targets = fragment.getView().findViewById(R.id.picker_list);
                targets.performItemClick(targets.getChildAt(0), 0, 0);
            }
        }
        Phone.settle();
        // The settings start GoogleActivity for a result; opening it with that exact intent gives
        // the screen the same extras.
        ShadowActivity.IntentForResult started = shadowOf(toolbox).getNextStartedActivityForResult();
        GoogleActivity screen = phone.open(GoogleActivity.class, started.intent);
        screen.findViewById(R.id.action_button).performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(screen).getNextStartedActivityForResult();
        // Answers the sign-in request with RESULT_OK and the GOOGLE account, so no sign-in UI is
        // involved.
        shadowOf(screen).receiveResult(signIn.intent, Activity.RESULT_OK, SignInHub.pick(phone.app, GOOGLE));
        return screen;
    }

    @Test
    public void theContactFilesGoUpToDriveAndComeBackByteForByte() throws Exception {
        // The friend gives the contact file some content to back up.
        phone.addFriend("Bob");
        // the app's start lays out the vault, then the settings open from the account tab
        phone.open(MainActivity.class, new Intent());
        ToolboxActivity toolbox = phone.open(ToolboxActivity.class, new Intent());
        GoogleActivity backup = driveScreen(toolbox, 2);
        // Row 2 is the backup row; once the dialog reaches status 9, the server's Drive is
        // expected to hold three names in the listed order.
        Phone.waitFor(() -> dialogShown(backup) == 9);
        assertEquals(9, dialogShown(backup));
        assertEquals(List.of("IX_R2", "accounts.txt", "groups.txt"), phone.server.state().driveNames());

        File contacts = new File(FileManager.getAccountsFilePath(phone.app));
        File groups = new File(FileManager.getGroupsFilePath(phone.app));
        // Read before deleting so the restore can be compared byte for byte; the && in the
        // assertion also checks that both deletions succeeded.
        byte[] contactBytes = Files.readAllBytes(contacts.toPath());
        byte[] groupBytes = Files.readAllBytes(groups.toPath());
        assertTrue(contacts.delete() && groups.delete());

        // Row 3 is the restore row, opened from the same settings screen.
        GoogleActivity restore = driveScreen(toolbox, 3);
        Phone.waitFor(() -> dialogShown(restore) == 12);
        assertEquals(12, dialogShown(restore));
        assertArrayEquals(contactBytes, Files.readAllBytes(contacts.toPath()));
        assertArrayEquals(groupBytes, Files.readAllBytes(groups.toPath()));
    }

    @Test
    public void aRestoreWithNoBackupOnDriveSaysSoAndKeepsTheScreenOpen() {
        phone.open(MainActivity.class, new Intent());
        ToolboxActivity toolbox = phone.open(ToolboxActivity.class, new Intent());
        GoogleActivity restore = driveScreen(toolbox, 3);
        // With nothing uploaded, the restore reaches status 20; the Drive stays empty, no contact
        // file is written and GoogleActivity does not finish.
        Phone.waitFor(() -> dialogShown(restore) == 20);
        assertEquals(20, dialogShown(restore));
        assertTrue(phone.server.state().driveNames().isEmpty());
        assertFalse(new File(FileManager.getAccountsFilePath(phone.app)).exists());
        assertFalse(restore.isFinishing());
    }
}
