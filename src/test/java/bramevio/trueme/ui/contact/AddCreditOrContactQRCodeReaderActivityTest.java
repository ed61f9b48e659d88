/*
 * Adds a contact by scanning its account code. Activities started for result do not run by
 * themselves under Robolectric, so results are passed by hand between three screens. The main
 * screen starts the add-contact screen, whose QR button starts the reader for result, and the
 * reader's scan button starts the camera screen for result. The test feeds a camera result into
 * the reader, forwards the reader's own result to the add-contact screen, and then looks the
 * contact up by e-mail in the switchboard's map.
 */
package bramevio.trueme.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import bramevio.trueme.Phone;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.toolbox.QRCodeReaderActivity;

import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import r2keycard.ShadowR2KeyCardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class AddCreditOrContactQRCodeReaderActivityTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Add a contact by its QR code: the add-contact screen's code button opens the QR screen, which scans;
     * the scanned e-mail comes back through the activity results and the contact is saved from the server.
     */
    @Test
    public void aScannedAccountCodeAddsThatContact() throws Exception {
        phone = Phone.start("me@example.org", 30);
        // The other account must exist on the test server, because the scanned contact is saved
        // from the server.
        phone.otherPhoneSignsUp("pal@example.org");
        // the people tab's add button, on the main screen
        ContactActivity.startAddContact(Robolectric.buildActivity(MainActivity.class,
                new Intent(phone.app, MainActivity.class)).setup().get());
        Phone.settle();
        Intent next;
        // The add-contact intent must be queued: there is no null check, so the loop reads until
        // that class comes up.
        do {
            next = shadowOf(phone.app).getNextStartedActivity();
        } while (!ContactActivity.class.getName().equals(next.getComponent().getClassName()));
        ContactActivity add = Robolectric.buildActivity(ContactActivity.class,
                next).setup().get();

        add.findViewById(R.id.add_contact_qr_code_image).performClick();
        // The click leaves an intent-for-result on the add screen's shadow. The same toQr intent
        // is used later to deliver the reader's answer back.
        ShadowActivity.IntentForResult toQr = shadowOf(add).getNextStartedActivityForResult();
        assertEquals(AddCreditOrContactQRCodeReaderActivity.class.getName(), toQr.intent.getComponent().getClassName());
        AddCreditOrContactQRCodeReaderActivity qr = Robolectric.buildActivity(AddCreditOrContactQRCodeReaderActivity.class,
                toQr.intent).setup().get();
        qr.findViewById(R.id.scan_qr_code_button).performClick();
        ShadowActivity.IntentForResult toCamera = shadowOf(qr).getNextStartedActivityForResult();
        assertEquals(QRCodeReaderActivity.class.getName(), toCamera.intent.getComponent().getClassName());
        // the camera read the other phone's account code
        shadowOf(qr).receiveResult(toCamera.intent, Activity.RESULT_OK,
                new Intent().putExtra("QR_code_value", "pal@example.org"));

        // The reader must already have turned the camera's value into RESULT_OK. Its result intent
        // is then handed to the add screen, as Android would on returning to the caller.
        assertEquals(Activity.RESULT_OK, shadowOf(qr).getResultCode());
        shadowOf(add).receiveResult(toQr.intent, Activity.RESULT_OK, shadowOf(qr).getResultIntent());
        Phone.settle();

        // After settle lets the server lookup and save finish, the contact must be in the map
        // under the scanned e-mail.
        assertNotNull(SwitchboardManager.getInstance().getContactByMailFromMap("pal@example.org"));
    }
}
