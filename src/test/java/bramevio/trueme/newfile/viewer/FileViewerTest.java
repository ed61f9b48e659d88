/*
 * Imports files into the vault, opens them from the file tabs in FileViewerActivity, and checks
 * what the viewer shows once they are decrypted. Each test builds its source file in the cache,
 * imports it with importInto, taps its list row or grid cell and opens the viewer with the started
 * intent. shownPhoto, shownPage and shownPlayer each search the viewer's container depth first for
 * the first view that holds content, and the tests poll them because decryption and rendering
 * finish later. The cases are a generated one-page PDF, a bundled MP4 clip, a solid blue PNG, and
 * a green PNG that a creator crops into an avatar the server receives.
 */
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
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.filelist.FileFragment;
import app.filelist.FileGridFragment;
import app.filelist.FileListFragment;
import app.filelist.FileVaultTest;
import app.files.FileManager;
import bramevio.trueme.Phone;
import bramevio.trueme.ui.crop.MainCropActivity;
import bramevio.trueme.model.listeners.OnImportFileCallback;
import bramevio.trueme.ui.main.MainActivity;
import com.fiziico.r2.R;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.util.MimeTypes;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import r2keycard.ShadowR2KeyCardGatt;
import uk.co.senab.photoview.PhotoView;

/** The file viewer: a photo of the vault, tapped in the media tab, opens decrypted in the photo viewer; a PDF of the document tab in the PDF viewer. */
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

    /**
     * Depth-first search that returns the first PhotoView with a drawable set, so an empty
     * PhotoView does not count; returns null if there is none.
     */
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

    /**
     * Same walk, but accepts any ImageView whose drawable is a BitmapDrawable; PhotoView extends
     * ImageView, so a shown photo would match here too.
     */
    private static ImageView shownPage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            return (ImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageView found = shownPage(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Imports the file into the vault's folder as the tabs' import does, and waits until it lies there. */
    private void importInto(File file, String folder) {
        // The import gets the folder path with a "/" added; the callbacks are left empty because
        // the wait below watches the folder itself.
        FileManager.getInstance(phone.app).storeFiles(Collections.singletonList(file.getPath()), folder + "/",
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
        // list() returns null while the folder cannot be listed, so that is checked first. Any
        // entry ends the wait, so the folder must be empty before the import for the wait to mean
        // this file has arrived.
        Phone.waitFor(() -> new File(folder).list() != null && new File(folder).list().length > 0);
    }

    @Test
    public void aVaultPdfTappedInTheDocumentTabShowsItsPage() throws Exception {
        File pdf = new File(phone.app.getCacheDir(), "report.pdf");
        // PdfBox-Android needs its resource loader set up with a context before a document uses a
        // standard font such as Helvetica.
        PDFBoxResourceLoader.init(phone.app);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(PDRectangle.A4);
            document.addPage(page);
            try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                content.setNonStrokingColor(1f, 0f, 0f);
                // PDF coordinates start at the bottom left, so a rectangle from half the height
                // upwards fills the top half of the A4 page (about 595 by 842 points) with red.
                // The text, drawn at y = 200, falls in the bottom half.
                content.addRect(0, PDRectangle.A4.getHeight() / 2, PDRectangle.A4.getWidth(), PDRectangle.A4.getHeight() / 2);
                content.fill();
                content.beginText();
                content.setNonStrokingColor(0f, 0f, 0f);
                content.setFont(PDType1Font.HELVETICA, 36);
                content.newLineAtOffset(60, 200);
                content.showText("Quarterly report");
                content.endText();
            }
            document.save(pdf);
        }
        MainActivity main = phone.open(MainActivity.class, new Intent());
        importInto(pdf, FileManager.getDocumentsFolderPath(phone.app));
        main.findViewById(R.id.file).performClick();
        Phone.settle();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        Phone.settle();
        // Waits until the document page's list shows the one imported PDF, then taps it.
        RecyclerView list = FileVaultTest.fileTabList(main, FileListFragment.class);
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 1);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), view.getComponent().getClassName());

        FileViewerActivity viewer = phone.open(FileViewerActivity.class, view);
        View container = viewer.findViewById(R.id.file_view_container);
        Phone.waitFor(() -> shownPage(container) != null);
        ImageView shown = shownPage(container);
        assertNotNull("no page shown", shown);
        Bitmap page = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // A4 is 210 by 297 mm, so the rendered page must keep a height-to-width ratio of about
        // 1.414, within 0.01.
        assertEquals(297f / 210f, page.getHeight() / (float) page.getWidth(), 0.01f);
        // Bitmap rows run downwards, so a pixel a quarter of the way down lies in the red half and
        // must be almost pure red.
        int top = page.getPixel(page.getWidth() / 2, page.getHeight() / 4);
        assertTrue(Color.red(top) > 250 && Color.green(top) < 5 && Color.blue(top) < 5);
        // Counts exactly black pixels in the bitmap's bottom half, where the text is; more than
        // 100 shows that text was drawn and not only a blank area.
        int text = 0;
        for (int x = 0; x < page.getWidth(); x++) {
            for (int y = page.getHeight() / 2; y < page.getHeight(); y++) {
                text += page.getPixel(x, y) == Color.BLACK ? 1 : 0;
            }
        }
        assertTrue("no text drawn", text > 100);
    }

    /** Opens the media tab's only file in the viewer, as a tap on its grid cell does. */
    private FileViewerActivity openFromMediaTab(MainActivity main) {
        // The test does not move the pager, so the grid is taken from the FileGridFragment among
        // the file tab's child fragments; if several match, the last one found is used.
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
        // Exactly one cell is required, so tapping position 0 opens the imported file.
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(FileViewerActivity.class.getName(), view.getComponent().getClassName());
        return phone.open(FileViewerActivity.class, view);
    }

    /**
     * A player view counts as shown only once a player is attached to it.
     */
    private static SimpleExoPlayerView shownPlayer(View view) {
        if (view instanceof SimpleExoPlayerView && ((SimpleExoPlayerView) view).getPlayer() != null) {
            return (SimpleExoPlayerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                SimpleExoPlayerView found = shownPlayer(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aVaultVideoTappedInTheMediaTabPlaysDecrypted() throws Exception {
        File video = new File(phone.app.getCacheDir(), "clip.mp4");
        // Loads clip.mp4 from the test resources next to this class; Files.copy throws if the
        // target file already exists.
        try (InputStream in = getClass().getResourceAsStream("clip.mp4")) {
            java.nio.file.Files.copy(in, video.toPath());
        }
        MainActivity main = phone.open(MainActivity.class, new Intent());
        importInto(video, FileManager.getMediaFolderPath(phone.app));
        FileViewerActivity viewer = openFromMediaTab(main);
        View container = viewer.findViewById(R.id.file_view_container);
        Phone.waitFor(() -> shownPlayer(container) != null);
        SimpleExoPlayerView shown = shownPlayer(container);
        assertNotNull("no player shown", shown);
        // the player reads the decrypted clip through the app's data source (Robolectric has no video decoder to draw it)
        Phone.waitFor(() -> shown.getPlayer().getPlaybackState() == Player.STATE_READY || shown.getPlayer().getPlayerError() != null);
        assertEquals(null, shown.getPlayer().getPlayerError());
        assertEquals(Player.STATE_READY, shown.getPlayer().getPlaybackState());
        // A 1000 ms duration and an H.264 track of 64 by 48 pixels match the bundled clip, so the
        // player has read the right decrypted bytes.
        assertEquals(1000, shown.getPlayer().getDuration());
        Format format = shown.getPlayer().getCurrentTrackGroups().get(0).getFormat(0);
        assertEquals(MimeTypes.VIDEO_H264, format.sampleMimeType);
        assertEquals(64, format.width);
        assertEquals(48, format.height);
    }

    @Test
    public void aVaultPhotoTappedInTheMediaTabOpensDecrypted() throws Exception {
        File photo = new File(phone.app.getCacheDir(), "beach.png");
        // A 300 by 200 solid blue bitmap saved as PNG; PNG is lossless, so the colours survive
        // encryption and decryption unchanged.
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = phone.open(MainActivity.class, new Intent());
        // imported into the vault's media folder (which the start lays out) as the media tab's import does
        importInto(photo, FileManager.getMediaFolderPath(phone.app));
        FileViewerActivity viewer = openFromMediaTab(main);
        View container = viewer.findViewById(R.id.file_view_container);
        Phone.waitFor(() -> shownPhoto(container) != null);
        PhotoView shown = shownPhoto(container);
        assertNotNull("no photo shown", shown);
        Bitmap decrypted = ((BitmapDrawable) shown.getDrawable()).getBitmap();
        // Checks the 3:2 shape even if the viewer scaled the image: 300 by 200 gives 3 × 200 = 600
        // = 2 × 300.
        assertEquals(3 * decrypted.getHeight(), 2 * decrypted.getWidth());
        int middle = decrypted.getPixel(decrypted.getWidth() / 2, decrypted.getHeight() / 2);
        assertTrue(Color.blue(middle) > 250 && Color.red(middle) < 5 && Color.green(middle) < 5);
    }

    @Test
    public void aCreatorCropsAVaultPhotoIntoItsAvatar() throws Exception {
        File photo = new File(phone.app.getCacheDir(), "portrait.png");
        Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MainActivity main = phone.open(MainActivity.class, new Intent());
        // The crop button is expected only for a creator, so the account becomes one before the
        // photo is opened.
        phone.becomeCreator();
        importInto(photo, FileManager.getMediaFolderPath(phone.app));
        FileViewerActivity viewer = openFromMediaTab(main);
        View crop = viewer.findViewById(R.id.crop_photo_floating_button);
        // Waits until the crop button is enabled and the photo is shown before pressing it.
        Phone.waitFor(() -> crop.isEnabled() && shownPhoto(viewer.findViewById(R.id.file_view_container)) != null);
        assertEquals(View.VISIBLE, crop.getVisibility());
        assertTrue(crop.isEnabled());
        // Counts the server's files for this email before cropping, so that exactly one new upload
        // can be expected afterwards.
        List<String> before = phone.server.state().fileNames(phone.email);
        crop.performClick();
        Intent cropping = Phone.waitForStart(MainCropActivity.class);
        MainCropActivity cropScreen = phone.open(MainCropActivity.class, cropping);
        // The crop action is clicked only after the crop screen has shown its "Image load
        // successful" toast; clickMenuItem returns whether the item was handled.
        Phone.waitFor(() -> "Image load successful".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shadowOf(cropScreen).clickMenuItem(R.id.main_action_crop));
        // uploaded as the creator's avatar; the crop screen closes once the server has it
        Phone.waitFor(cropScreen::isFinishing);
        assertEquals(before.size() + 1, phone.server.state().fileNames(phone.email).size());
        assertTrue(cropScreen.isFinishing());
    }
}
