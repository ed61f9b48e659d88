/*
 * Checks that the QR reader activity returns the first code it sees to its caller. A fresh Phone
 * is started before each test and stopped after it. The test opens the reader with an empty intent
 * and shows it a URL through the camera. It then reads the finished activity's result code and its
 * QR_code_value extra through the Robolectric shadow.
 */
package bramevio.trueme.ui.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import bramevio.trueme.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** The QR reader that R2Drop opens: the camera's first frame holding a QR code goes back as QR_code_value. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class QRCodeReaderTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    @Test
    public void theFirstQrCodeTheCameraSeesGoesBackToTheCaller() throws Exception {
        QRCodeReaderActivity reader = phone.open(QRCodeReaderActivity.class, new Intent());

        Phone.showToCamera(reader, "https://drop.example.org/r/42");

        // The reader must finish on its own after one frame, because Android hands the result set
        // on an activity back to its caller only when that activity finishes.
        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals("https://drop.example.org/r/42", shadowOf(reader).getResultIntent().getStringExtra("QR_code_value"));
    }
}
