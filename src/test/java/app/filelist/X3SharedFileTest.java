package app.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import bramevio.trueme.Phone;
import bramevio.trueme.newfile.FileModeActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.toolbox.AboutX3FileInfoActivity;
import com.fiziico.r2.R;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Shared cloud documents: a file a colleague put in X3 for the account, or the account's own upload, shows in the X3 tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class X3SharedFileTest {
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
        String boundary = "x3boundary";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"email_list[]\"\r\n\r\n" + to + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"files\"; filename=\"" + name + "\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(bytes);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        HttpURLConnection http = (HttpURLConnection) new URL(phone.server.baseUrl() + "v1/s3p2p/" + from + "/upload").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toByteArray());
        }
        assertEquals(200, http.getResponseCode());
    }

    @Test
    public void aFileSharedInX3IsListedAndItsInfoShown() throws Exception {
        phone.otherPhoneSignsUp("colleague@example.org");
        colleagueUploads("colleague@example.org", "owner@example.org", "budget.pdf",
                "budget for the next quarter".getBytes(StandardCharsets.UTF_8));

        MainActivity main = phone.open(MainActivity.class, new Intent());
        main.findViewById(R.id.file).performClick();
        Phone.settle();
        ViewPager pager = main.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        pager.setCurrentItem(2);
        RecyclerView list = FileVaultTest.fileTabList(main, X3FileListFragment.class);
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        Phone.settle();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("budget.pdf", ((TextView) row.itemView.findViewById(R.id.fileNameText)).getText().toString());

        row.itemView.findViewById(R.id.file_item_text_container).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertNotNull("no info screen", info);
        assertEquals(AboutX3FileInfoActivity.class.getName(), info.getComponent().getClassName());
    }

    /** The file operations screen's X3 button uploads a vault document for no one; the X3 tab lists it in the own folder. */
    @Test
    public void anOwnUploadToX3IsListedInTheX3Tab() throws Exception {
        MainActivity main = phone.open(MainActivity.class, new Intent());
        main.findViewById(R.id.file).performClick();
        Phone.settle();
        FileVaultTest.importDocument(phone, main, "plan.txt", "plan for the launch".getBytes(StandardCharsets.UTF_8));
        main.findViewById(R.id.actionbar_file_document_view).findViewById(R.id.button_decrypt_share).performClick();
        FileModeActivity files = phone.open(FileModeActivity.class, shadowOf(main).getNextStartedActivity());
        RecyclerView rows = files.findViewById(R.id.file_list_recycler_view);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Phone.settle();
        files.findViewById(R.id.x3_button).performClick();
        Phone.waitFor(() -> phone.server.state().fileNames(phone.email).size() == 1);

        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        RecyclerView list = FileVaultTest.fileTabList(main, X3FileListFragment.class);
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        Phone.settle();
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        assertEquals("plan.txt", ((TextView) row.itemView.findViewById(R.id.fileNameText)).getText().toString());
    }
}
