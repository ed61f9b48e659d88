/*
 * Tests delete mode for the vault's documents. importDocument writes a small plain file to the
 * cache, stores it through the file manager into the documents folder, and waits until a file of
 * the same name appears there. The test imports two documents while the main screen is open, turns
 * the file tab to its second page, taps that page's delete icon and opens the started
 * FileModeActivity with mode 11. It picks the row whose name starts with "draft", confirms,
 * confirms again in the message dialog, and checks that only that file is removed and that the
 * screen closes.
 */
package bramevio.trueme.newfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.files.FileManager;
import bramevio.trueme.Phone;
import bramevio.trueme.model.listeners.OnImportFileCallback;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import com.fiziico.r2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** File operations: the document tab's delete icon opens the delete mode, which removes the picked files after a confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class FileModeActivityTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    private File importDocument(String name) throws Exception {
        File plain = new File(phone.app.getCacheDir(), name);
        // Try-with-resources closes the stream, so the whole text is on disk before storeFiles
        // reads it.
        try (FileOutputStream out = new FileOutputStream(plain)) {
            out.write(("text of " + name).getBytes(StandardCharsets.UTF_8));
        }
        File vault = new File(FileManager.getDocumentsFolderPath(phone.app)); // laid out by the start
        // storeFiles gets the source path and the folder path with a "/" added, and stores the
        // file under its own name. The callbacks are left empty because the test waits on the file
        // itself.
        FileManager.getInstance(phone.app).storeFiles(Arrays.asList(plain.getPath()), vault.getPath() + "/",
                new OnImportFileCallback() {
                    @Override
                    public void onEncryptedFile(String path) {
                    }

                    @Override
                    public void onFileOverSize(String fileName) {
                    }

                    @Override
                    public void onTotalOverSize(int count) {
                    }
                });
        File stored = new File(vault, name);
        // Storing finishes later, so the test polls until the file exists; the assertion fails the
        // test if the wait ended without it.
        Phone.waitFor(stored::exists);
        assertTrue(stored.exists());
        return stored;
    }

    @Test
    public void thePickedDocumentIsDeletedAfterTheConfirmAndTheOtherStays() throws Exception {
        MainActivity main = phone.open(MainActivity.class, new Intent());
        File kept = importDocument("agenda.txt");
        File deleted = importDocument("draft.txt");
        // Opening the file tab and moving its pager to page 1 shows the document list; each settle
        // lets the views update before the next lookup.
        main.findViewById(R.id.file).performClick();
        Phone.settle();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        Phone.settle();
        // The delete icon is looked up inside the document page's action bar view.
        main.findViewById(R.id.actionbar_file_document_view).findViewById(R.id.delete_file_img).performClick();
        Intent deleteMode = shadowOf(main).getNextStartedActivity();
        // The delete icon must start the file screen with mode 11.
        assertEquals(11, deleteMode.getIntExtra("extra_file_mode", 0));

        FileModeActivity files = phone.open(FileModeActivity.class, deleteMode);
        RecyclerView rows = files.findViewById(R.id.file_list_recycler_view);
        assertEquals(2, rows.getAdapter().getItemCount());
        View draft = null;
        // Two imported documents give two rows; the draft row is found by its shown name, which
        // starts with "draft".
        for (int i = 0; i < 2; i++) {
            View row = rows.findViewHolderForAdapterPosition(i).itemView;
            if (((TextView) row.findViewById(R.id.fileNameText)).getText().toString().startsWith("draft")) {
                draft = row;
            }
        }
        assertNotNull(draft);
        draft.performClick();
        Phone.settle();
        // The first confirm only opens a MessageDialogFragment. The last such fragment found is
        // kept, and its own confirm button runs the delete.
        files.findViewById(R.id.confirm_button).performClick();
        Phone.settle();
        MessageDialogFragment dialog = null;
        for (Fragment fragment : files.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageDialogFragment) {
                dialog = (MessageDialogFragment) fragment;
            }
        }
        assertNotNull("no delete dialog", dialog);
        dialog.getView().findViewById(R.id.confirm_button).performClick();
        // The delete finishes later, so the test waits for the draft to disappear before checking
        // that the agenda remains and the screen is finishing.
        Phone.waitFor(() -> !deleted.exists());
        assertTrue(kept.exists());
        assertFalse(deleted.exists());
        assertTrue(files.isFinishing());
    }
}
