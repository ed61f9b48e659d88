package bramevio.trueme.newfile.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.filelist.FileFragment;
import app.filelist.FileGridFragment;
import app.files.FileManager;
import bramevio.trueme.Phone;
import bramevio.trueme.model.listeners.OnImportFileCallback;
import bramevio.trueme.ui.main.MainActivity;
import com.fiziico.r2.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import r2keycard.ShadowR2KeyCardGatt;
import uk.co.senab.photoview.PhotoView;

/** The file viewer: a photo of the vault, tapped in the media tab, opens decrypted in the photo viewer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the viewer draws its watermark text and decodes the photo
public class FileViewerTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    private static PhotoView shownPhoto(View view) {
        if (view instanceof PhotoView && ((PhotoView) view).getDrawable() != null) {
            return (PhotoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                PhotoView found = shownPhoto(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aVaultPhotoTappedInTheMediaTabOpensDecrypted() throws Exception {
        File photo = new File(phone.app.getCacheDir(), "beach.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = phone.open(MainActivity.class, new Intent());
        // imported into the vault's media folder (which the start lays out) as the media tab's import does
        File media = new File(FileManager.getMediaFolderPath(phone.app));
        FileManager.getInstance(phone.app).storeFiles(Collections.singletonList(photo.getPath()), media.getPath() + "/",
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
        Phone.waitFor(() -> media.list() != null && media.list().length > 0);
        main.findViewById(R.id.file).performClick();
        Phone.settle();
        RecyclerView grid = null;
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof FileFragment) {
                for (Fragment page : tab.getChildFragmentManager().getFragments()) {
                    if (page instanceof FileGridFragment) {
                        grid = page.getView().findViewById(R.id.file_list_recycler_view);
                    }
                }
            }
        }
        assertNotNull(grid);
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), view.getComponent().getClassName());

        FileViewerActivity viewer = phone.open(FileViewerActivity.class, view);
        View container = viewer.findViewById(R.id.file_view_container);
        Phone.waitFor(() -> shownPhoto(container) != null);
        PhotoView shown = shownPhoto(container);
        assertNotNull("no photo shown", shown);
        Bitmap decrypted = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        assertEquals(3 * decrypted.getHeight(), 2 * decrypted.getWidth());
        int middle = decrypted.getPixel(decrypted.getWidth() / 2, decrypted.getHeight() / 2);
        assertTrue(Color.blue(middle) > 250 && Color.red(middle) < 5 && Color.green(middle) < 5);
    }
}
