/*
 * Hosts FileListFragment in a bare AppCompatActivity and counts its rows as encrypted-named files
 * appear in the documents folder under the app's files directory. The count must follow the
 * "action_update_file_list" broadcast while the activity runs, ignore the broadcast while it is
 * paused, and catch up on resume. After each write, broadcast, resume or the fragment being added,
 * the main looper is idled so queued work finishes before the count is read.
 */
package app.filelist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import bramevio.trueme.model.ApplicationContextHelper;
import broadcast.LocalBroadcastHelper;

import com.fiziico.r2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/** The vault's document list shows the secret documents folder and follows the app's update broadcast. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileListRefreshTest {

    /**
     * Creates any missing parent folders, then writes 2048 bytes. Only the file's presence matters
     * to the list count, not its contents.
     */
    private static void write(File file) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
    }

    @Test
    public void documentListShowsTheFolderAndReloadsOnTheUpdateBroadcast() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationContextHelper.getInstance().setContext(context);
        // The folder the list is expected to read: secretFiles/documentsFiles under getFilesDir().
        File documents = new File(context.getFilesDir(), "secretFiles/documentsFiles");
        write(new File(documents, "report.pdf.ixf"));

        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        // The app theme is applied before the fragment inflates its views.
        host.get().setTheme(R.style.AppTheme);
        FileListFragment fragment = FileListFragment.newInstance(host.get(), null);
        // commitNow adds the fragment synchronously, so getView() is available after the looper is
        // idled.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = fragment.getView().findViewById(R.id.file_list_recycler_view);
        // One file on disk gives one row.
        assertEquals(1, list.getAdapter().getItemCount());

        write(new File(documents, "notes.txt.ixf"));
        // The broadcast is sent after the second file is written, so a reload sees 2 files.
        LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("action_update_file_list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, list.getAdapter().getItemCount());

        // Paused, the list no longer listens; resumed, it reloads at once.
        host.pause();
        write(new File(documents, "plan.doc.ixf"));
        LocalBroadcastHelper.getInstance(context).sendBroadcast(new Intent("action_update_file_list"));
        shadowOf(Looper.getMainLooper()).idle();
        // While paused, the new third file is not shown and the count stays at 2.
        assertEquals(2, list.getAdapter().getItemCount());
        host.resume();
        shadowOf(Looper.getMainLooper()).idle();
        // Resuming alone is expected to reload and pick up the third file.
        assertEquals(3, list.getAdapter().getItemCount());
    }
}
