package bramevio.trueme.ui.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import bramevio.trueme.Phone;
import cn.bingoogolapple.qrcode.core.QRCodeView;
import com.fiziico.r2.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;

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
    private static final int SIDE = 240;
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /** A camera preview frame (NV21) showing the QR code of the text. */
    private static byte[] frameOf(String text) throws Exception {
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIDE, SIDE);
        byte[] frame = new byte[SIDE * SIDE * 3 / 2];
        for (int y = 0; y < SIDE; y++) {
            for (int x = 0; x < SIDE; x++) {
                frame[y * SIDE + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return frame;
    }

    @Test
    public void theFirstQrCodeTheCameraSeesGoesBackToTheCaller() throws Exception {
        QRCodeReaderActivity reader = phone.open(QRCodeReaderActivity.class, new Intent());
        Field opened = QRCodeView.class.getDeclaredField("camera");
        opened.setAccessible(true);
        Camera camera = (Camera) opened.get(reader.findViewById(R.id.zbarview));
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(SIDE, SIDE);
        camera.setParameters(parameters);

        shadowOf(camera).invokePreviewCallback(frameOf("https://drop.example.org/r/42"));

        assertTrue(reader.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals("https://drop.example.org/r/42", shadowOf(reader).getResultIntent().getStringExtra("QR_code_value"));
    }
}
