/*
 * Drives the X3 cloud file features on the Phone harness against its in-test server. A second
 * account signs up and posts multipart uploads straight to the server's upload endpoint for a
 * chosen recipient. The tests check several paths: the main screen's third tab must list the file
 * and open its info screen; a chat's X3 list must batch-download a colleague's file and delete an
 * own file; an own upload must appear in the X3 tab; and sharing from the chat's file picker must
 * push a notice to the colleague. chatX3List and uploadToX3 hold the shared steps and reuse
 * FileVaultTest's helpers.
 */
package app.filelist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.calllog.HistoryPickerFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.newfile.FileModeActivity;
import bramevio.trueme.ui.contact.HistoryActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.toolbox.AboutX3FileInfoActivity;
import com.fiziico.r2.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;
import util.FileUtils;

/** Shared cloud documents: a file a colleague put in X3 for the account, or the account's own upload, shows in the X3 tab; a chat's X3 list batch-downloads and deletes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class X3SharedFileTest {
    /**
     * The harness for one test, started and stopped around it.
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

    /** The colleague's phone uploads a file to X3 for {@code to}, as the X3 upload form sends it. */
    private void colleagueUploads(String from, String to, String name, byte[] bytes) throws Exception {
        // The multipart body is built by hand: an email_list[] field with the recipient, a files
        // part with the filename and raw bytes, then the closing boundary. The fixed boundary must
        // not occur in the uploaded bytes, which holds for the short texts these tests send.
        String boundary = "x3boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"email_list[]\"\r\n\r\n" + to + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"" + name + "\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(bytes);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The sender's email goes in the path and the recipient goes in the form field.
        HttpURLConnection http = (HttpURLConnection) new URL(phone.server.baseUrl() + "v1/s3p2p/" + from + "/upload").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toByteArray());
        }
        // getResponseCode sends the request and waits for the status, which must be 200.
        assertEquals(200, http.getResponseCode());
    }

    @Test
    public void aFileSharedInX3IsListedAndItsInfoShown() throws Exception {
        // The colleague's account is created on the server before anything is uploaded from it.
        phone.otherPhoneSignsUp("colleague@example.org");
        colleagueUploads("colleague@example.org", "owner@example.org", "budget.pdf",
                "budget for the next quarter".getBytes(StandardCharsets.UTF_8));

        MainActivity main = phone.open(MainActivity.class, new Intent());
        main.findViewById(R.id.file).performClick();
        Phone.settle();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // The pager is expected to have three pages, and index 2 is the one holding
        // X3FileListFragment.
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        RecyclerView list = FileVaultTest.fileTabList(main, X3FileListFragment.class);
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        // Settling lets the row be laid out and bound. findViewHolderForAdapterPosition returns
        // null for a row that has not been laid out.
        Phone.settle();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("budget.pdf", ((TextView) row.itemView.findViewById(R.id.fileNameText)).getText().toString());

        // The click goes to the text container inside the row, and that is expected to start
        // AboutX3FileInfoActivity.
        row.itemView.findViewById(R.id.file_item_text_container).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertNotNull("no info screen", info);
        assertEquals(AboutX3FileInfoActivity.class.getName(), info.getComponent().getClassName());
    }

    /** The chat's X3 list with the contact (its X3 button), opened once the main screen's file tab has {@code listed}. */
    private FileModeActivity chatX3List(ContactShortcut contact, int files, BooleanSupplier listed) {
        // The main screen's file tab is opened first. listed is waited on so the data the chat's
        // X3 list depends on is loaded before the chat opens.
        MainActivity main = phone.open(MainActivity.class, new Intent());
        main.findViewById(R.id.file).performClick();
        Phone.waitFor(listed);

        HistoryActivity chat = phone.open(HistoryActivity.class, phone.chatWith(contact));
        chat.findViewById(R.id.buttonGroupX3).performClick();
        // The chat's X3 button must start FileModeActivity with extra_file_mode 25.
        Intent groupList = Phone.waitForStart(FileModeActivity.class);
        assertEquals(25, groupList.getIntExtra("extra_file_mode", 0));
        FileModeActivity list = phone.open(FileModeActivity.class, groupList);
        RecyclerView rows = list.findViewById(R.id.file_list_recycler_view);
        // The list fills asynchronously. The test waits for the expected count, then asserts it so
        // a timeout reports the mismatch.
        Phone.waitFor(() -> rows.getAdapter().getItemCount() == files);
        assertEquals(files, rows.getAdapter().getItemCount());
        return list;
    }

    @Test
    public void aColleaguesSharedFilesAreBatchDownloadedFromTheChatsX3List() throws Exception {
        phone.otherPhoneSignsUp("colleague@example.org");
        ContactShortcut colleague = phone.addFriend("Colleague");
        byte[] plain = "budget for the next quarter".getBytes(StandardCharsets.UTF_8);
        colleagueUploads("colleague@example.org", "owner@example.org", "budget.pdf", plain);

        // Ready once SwitchboardManager reports the colleague's email as holding a shared X3 hash.
        FileModeActivity list = chatX3List(colleague, 1, () -> SwitchboardManager.getInstance().isContainSharedHashX3Group(colleague.getEmail()));
        View batch = list.findViewById(R.id.batch_download_x3_group);
        // The batch download button must be visible when the colleague has shared a file.
        assertEquals(View.VISIBLE, batch.getVisibility());
        batch.performClick();
        // downloaded into the account's own folder for its type
        File downloaded = new File(FileUtils.getS3FolderPath("budget.pdf"), "budget.pdf");
        Phone.waitFor(() -> downloaded.length() == plain.length);
        assertArrayEquals(plain, Files.readAllBytes(downloaded.toPath()));
    }

    @Test
    public void anOwnFileSharedWithAColleagueIsDeletedFromTheChatsX3List() throws Exception {
        phone.otherPhoneSignsUp("colleague@example.org");
        ContactShortcut colleague = phone.addFriend("Colleague");
        // shared from this account's other phone
        colleagueUploads("owner@example.org", "colleague@example.org", "plan.pdf", "the plan".getBytes(StandardCharsets.UTF_8));
        // The server must hold exactly one file, plan.pdf, under this account before the delete
        // flow starts.
        assertEquals(Arrays.asList("plan.pdf"), phone.server.state().fileNames("owner@example.org"));

        // Ready once SwitchboardManager knows an X3 file whose name starts with plan.pdf.
        FileModeActivity list = chatX3List(colleague, 1, () -> SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix("plan.pdf") != null);
        list.findViewById(R.id.delete_x3_group).performClick();
        // The delete button must start FileModeActivity with extra_file_mode 28.
        Intent deleteMode = Phone.waitForStart(FileModeActivity.class);
        assertEquals(28, deleteMode.getIntExtra("extra_file_mode", 0));
        FileModeActivity delete = phone.open(FileModeActivity.class, deleteMode);
        RecyclerView rows = delete.findViewById(R.id.file_list_recycler_view);
        Phone.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        // The single row is selected through its text container, confirmed, and then confirmed
        // again in the dialog that Phone.dialogOf finds.
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.file_item_text_container).performClick();
        Phone.settle();
        delete.findViewById(R.id.confirm_button).performClick();
        Phone.settle();
        assertNotNull("no delete dialog", Phone.dialogOf(delete));
        Phone.dialogOf(delete).getView().findViewById(R.id.confirm_button).performClick();
        // The server deletes asynchronously, so the test waits until it lists no files for the
        // account.
        Phone.waitFor(() -> phone.server.state().fileNames("owner@example.org").isEmpty());
        assertEquals(Arrays.asList(), phone.server.state().fileNames("owner@example.org"));
    }

    /** Imports a document into the vault and uploads it for no one with the file operations screen's X3 button. */
    private void uploadToX3(MainActivity main, String name) throws Exception {
        // Reuses the vault import, then follows the share button into the file operations screen
        // and selects the single document. The X3 button then uploads it without naming a
        // recipient. The helper returns only once the server holds exactly one file for this
        // account.
        main.findViewById(R.id.file).performClick();
        Phone.settle();
        FileVaultTest.importDocument(phone, main, name, ("text of " + name).getBytes(StandardCharsets.UTF_8));
        main.findViewById(R.id.actionbar_file_document_view).findViewById(R.id.button_decrypt_share).performClick();
        FileModeActivity files = phone.open(FileModeActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView rows = files.findViewById(R.id.file_list_recycler_view);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Phone.settle();
        files.findViewById(R.id.x3_button).performClick();
        Phone.waitFor(() -> phone.server.state().fileNames(phone.email).size() == 1);
    }

    /** The file operations screen's X3 button uploads a vault document for no one; the X3 tab lists it in the own folder. */
    @Test
    public void anOwnUploadToX3IsListedInTheX3Tab() throws Exception {
        MainActivity main = phone.open(MainActivity.class, new Intent());
        uploadToX3(main, "plan.txt");
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        RecyclerView list = FileVaultTest.fileTabList(main, X3FileListFragment.class);
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        Phone.settle();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("plan.txt", ((TextView) row.itemView.findViewById(R.id.fileNameText)).getText().toString());
    }

    @Test
    public void anOwnX3FileIsSharedWithAColleagueFromTheChatsX3Picker() throws Exception {
        phone.otherPhoneSignsUp("colleague@example.org");
        ContactShortcut colleague = phone.addFriend("Colleague");
        MainActivity main = phone.open(MainActivity.class, new Intent());
        uploadToX3(main, "plan.txt");
        // SwitchboardManager must know the uploaded file before the chat picker can offer it.
        Phone.waitFor(() -> SwitchboardManager.getInstance().getX3FileInfoByFileNamePrefix("plan.txt") != null);

        HistoryActivity chat = phone.open(HistoryActivity.class, phone.chatWith(colleague));
        // buttonFile is expected to show HistoryPickerFragment. Its list is looked up among the
        // chat's fragments, and the last one found is used.
        chat.findViewById(R.id.buttonFile).performClick();
        Phone.settle();
        ListView picker = null;
        for (Fragment f : chat.getSupportFragmentManager().getFragments()) {
            if (f instanceof HistoryPickerFragment) {
                picker = f.getView().findViewById(R.id.picker_list);
            }
        }
        assertNotNull("no picker", picker);
        // The row is found by item id 3 rather than by position, so a change in row order does not
        // break the test. x3Row stays -1 if no row has that id.
        int x3Row = -1;
        for (int i = 0; i < picker.getAdapter().getCount(); i++) {
            if (picker.getAdapter().getItemId(i) == 3) {
                x3Row = i;
            }
        }
        assertTrue("no X3 document row", x3Row >= 0);
        // getView builds the row view from the adapter, so the click has a view whether or not the
        // row is laid out.
        picker.performItemClick(picker.getAdapter().getView(x3Row, null, picker), x3Row, 3);
        Intent x3ToGroup = Phone.waitForStart(FileModeActivity.class);
        // The picker's row must start FileModeActivity with extra_file_mode 29.
        assertEquals(29, x3ToGroup.getIntExtra("extra_file_mode", 0));
        FileModeActivity files = phone.open(FileModeActivity.class, x3ToGroup);
        RecyclerView rows = files.findViewById(R.id.file_list_recycler_view);
        Phone.waitFor(() -> rows.getAdapter().getItemCount() == 1);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.file_item_text_container).performClick();
        Phone.settle();
        files.findViewById(R.id.confirm_button).performClick();
        Phone.settle();
        assertNotNull("no send dialog", Phone.dialogOf(files));
        Phone.dialogOf(files).getView().findViewById(R.id.confirm_button).performClick();
        // the colleague's phone is told of the share
        String colleagueSip = phone.server.state().account("colleague@example.org").sipAccount;
        List<Map<String, Object>> told = new ArrayList<>();
        Phone.waitFor(() -> {
            // Pushes with code ext_s3p2p_share are collected in told across polls until at least
            // one arrives.
            for (Map<String, Object> push : phone.server.state().takePushes(colleagueSip)) {
                if ("ext_s3p2p_share".equals(push.get("code"))) told.add(push);
            }
            return !told.isEmpty();
        });
        assertEquals(1, told.size());
        // The single push must name this account as sender and carry a file_path ending in
        // /plan.txt.
        assertEquals("owner@example.org", told.get(0).get("from"));
        assertTrue(String.valueOf(told.get(0).get("file_path")).endsWith("/plan.txt"));
    }
}
