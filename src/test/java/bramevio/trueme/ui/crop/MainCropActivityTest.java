/*
 * Checks the crop flow under Robolectric. A 200x100 PNG is written to the app cache and
 * MainCropActivity is opened on its file URI. The test waits for the load toast, triggers the crop
 * menu item, and waits for CropResultActivity's static croppedBitmap to be set. The result must be
 * square at the shorter side, and since the signed-in account is not RR2, the activity shows a
 * toast instead of finishing.
 */
package bramevio.trueme.ui.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import bramevio.trueme.Phone;
import r2keycard.ShadowR2KeyCardGatt;

/** The RR2 head crop: behind the key login, the picked image is cropped square; only an RR2 account stores it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class MainCropActivityTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    @Test
    public void pickedImageIsCroppedSquareAndKeptFromANonRr2Account() throws Exception {
        phone = Phone.start("user@example.org", 30);
        Context context = phone.app;
        File image = new File(context.getCacheDir(), "head.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // croppedBitmap is static and can outlive earlier tests; clearing it lets the wait below
        // detect only this run's result.
        CropResultActivity.croppedBitmap = null;

        Intent intent = new Intent(context, MainCropActivity.class).setData(Uri.fromFile(image));
        MainCropActivity activity = Robolectric.buildActivity(MainCropActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        // Image loading is asynchronous. The loop idles the main looper and sleeps 10 ms, up to
        // 100 times (about one second), until any toast appears; the assertEquals after it fails
        // if the wait timed out.
        for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("Image load successful", ShadowToast.getTextOfLatestToast());

        // clickMenuItem returns false when the item is not on the options menu, so this assertion
        // also checks that the menu was inflated.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.main_action_crop));
        for (int i = 0; i < 100 && CropResultActivity.croppedBitmap == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(CropResultActivity.croppedBitmap);
        // Square at the shorter side: a source 200 wide and 100 high crops to 100 by 100.
        assertEquals(100, CropResultActivity.croppedBitmap.getWidth());
        assertEquals(100, CropResultActivity.croppedBitmap.getHeight());
        // The latest toast is read after the crop, so the load toast must have been replaced by
        // the account check's message.
        assertEquals("Not RR2 account", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
