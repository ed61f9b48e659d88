/*
 * Runs the encrypted-document flow end to end on the Phone harness, which is started and stopped
 * around each test with the key card GATT shadow installed. A file is picked through the document
 * chooser and must be stored in the vault without its plain text visible, then listed once. The
 * share flow goes from the share button, through the file operations screen and its confirmation
 * dialog, to the chooser. The chooser must receive a send intent whose stream reads back the
 * original bytes. fileTabList and importDocument are static so X3SharedFileTest can reuse them on
 * its own Phone.
 */
package app.filelist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.files.FileManager;
import bramevio.trueme.Phone;
import bramevio.trueme.newfile.FileModeActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import com.fiziico.r2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import r2keycard.ShadowR2KeyCardGatt;

/** The encrypted file vault: a picked document is imported encrypted with the card's key, then decrypted out and shared. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class FileVaultTest {
    /**
     * The harness for one test, created in setUp and stopped in tearDown.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /** The list of the file tab's page of the given type: the document tab's FileListFragment, the X3 tab's X3FileListFragment. */
    public static RecyclerView fileTabList(MainActivity main, Class<? extends Fragment> pageType) {
        // Searches the activity's top-level fragments for FileFragment, then its child pages, and
        // returns the recycler of the first page of the requested class. If none is found it
        // throws AssertionError, so a missing tab fails the test with a readable message.
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof FileFragment) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (pageType.isInstance(page)) {
                        return page.getView().findViewById(R.id.file_list_recycler_view);
                    }
                }
            }
        }
        throw new AssertionError("no " + pageType.getSimpleName() + " tab");
    }

    /** On the file tab: the document tab's add button imports the document picked in the chooser into the vault. */
    static File importDocument(Phone phone, MainActivity main, String name, byte[] plain) throws Exception {
        // The plain file is written to the app's external files folder so that Uri.fromFile can
        // stand in for the document the user picked.
        File picked = new File(phone.app.getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(plain);
        }
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        Phone.settle();
        main.findViewById(R.id.actionbar_file_document_view).findViewById(R.id.add_img).performClick();
        // The add button is expected to start an activity for result whose intent wraps an
        // ACTION_OPEN_DOCUMENT request in EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull(chooser);
        Intent request = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        // The chooser's intent is passed back as the request, so the result reaches the same
        // request code as if the user had picked the file.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        File vault = new File(FileManager.getDocumentsFolderPath(main));
        // The import finishes asynchronously. list() returns null while the folder does not exist
        // yet, hence the null check before the length.
        Phone.waitFor(() -> vault.list() != null && vault.list().length > 0);
        return vault;
    }

    @Test
    public void aPickedDocumentIsStoredEncryptedAndSharedDecrypted() throws Exception {
        byte[] plain = "minutes of the board meeting".getBytes(StandardCharsets.UTF_8);
        MainActivity main = phone.open(MainActivity.class, new Intent());
        main.findViewById(R.id.file).performClick();
        Phone.settle();
        File vault = importDocument(phone, main, "minutes.txt", plain);
        File[] stored = vault.listFiles();
        assertEquals(1, stored.length);
        // The stored name only has to begin with the picked name, so any suffix the vault adds is
        // allowed.
        assertTrue(stored[0].getName(), stored[0].getName().startsWith("minutes.txt"));
        byte[] kept = java.nio.file.Files.readAllBytes(stored[0].toPath());
        // ISO_8859_1 maps each byte to one character, so any bytes decode. Finding no readable
        // slice of the text shows it was not stored in clear.
        assertTrue(new String(kept, StandardCharsets.ISO_8859_1).indexOf("minutes of the board") < 0);
        RecyclerView list = fileTabList(main, FileListFragment.class);
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());

        // decrypt out and share: the share button opens the file operations screen in share mode, whose
        // confirmation hands the decrypted copy to the share sheet
        main.findViewById(R.id.actionbar_file_document_view).findViewById(R.id.button_decrypt_share).performClick();
        // Robolectric records the started intent without launching it, so the test opens the file
        // operations screen itself with that intent.
        Intent shareMode = shadowOf(main).getNextStartedActivity();
        assertEquals(FileModeActivity.class.getName(), shareMode.getComponent().getClassName());
        FileModeActivity files = phone.open(FileModeActivity.class, shareMode);
        RecyclerView rows = files.findViewById(R.id.file_list_recycler_view);
        // Tapping row 0 selects the single vault document before confirming.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Phone.settle();
        files.findViewById(R.id.confirm_button).performClick();
        Phone.settle();
        MessageDialogFragment dialog = null;
        // If more than one MessageDialogFragment is present, the last one found is used.
        for (Fragment fragment : files.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageDialogFragment) {
                dialog = (MessageDialogFragment) fragment;
            }
        }
        assertNotNull("no share dialog", dialog);
        dialog.getView().findViewById(R.id.confirm_button).performClick();
        Intent[] shared = new Intent[1];
        // Each call to getNextStartedActivity consumes one recorded intent, so intents that are
        // not choosers are skipped. shared is set only when a chooser wraps ACTION_SEND_MULTIPLE.
        Phone.waitFor(() -> {
            Intent started = shadowOf(files).getNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                Intent inner = started.getParcelableExtra(Intent.EXTRA_INTENT);
                shared[0] = Intent.ACTION_SEND_MULTIPLE.equals(inner.getAction()) ? inner : null;
            }
            return shared[0] != null;
        });
        assertNotNull("nothing shared", shared[0]);
        ArrayList<Uri> streams = shared[0].getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        // The shared uri is read through the content resolver and must give back exactly the
        // original plain bytes.
        try (InputStream in = files.getContentResolver().openInputStream(streams.get(0))) {
            assertArrayEquals(plain, in.readAllBytes());
        }
    }
}
