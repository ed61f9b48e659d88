/*
 * Covers the invitation screen's generate button and its recovery tab, with Phone.start given 60,
 * -1 and 30 as its second argument in the three tests. One test confirms generation and expects
 * the promote-code QR screen to start with its code. Another, with a run-out licence, expects the
 * expiry dialog and no QR screen. The third closes the screen right after pressing the recovery
 * picker and expects no contact picker to open afterwards. Dialogs are found by walking fragment
 * managers and told apart by their dialog_tag argument.
 */
package bramevio.trueme.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.calllog.FreeInviteRecoveryFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.setup.FreeInviteQRCodeActivity;

import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class FreemiumActivityTest {
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * Opens the screen with an explicit intent and settles so its startup work finishes. It then
     * taps generate and settles again, so whichever dialog generate chooses is already added when
     * the caller looks.
     */
    private FreemiumActivity openAndGenerate() throws Exception {
        // the contact menu's invitation entry
        FreemiumActivity screen = Robolectric.buildActivity(FreemiumActivity.class,
                new Intent(phone.app, FreemiumActivity.class)).setup().get();
        Phone.settle();
        screen.findViewById(R.id.generate_button).performClick();
        Phone.settle();
        return screen;
    }

    /**
     * Depth-first search: within a manager, the first added DialogFragment is returned. Each
     * fragment's child manager is searched before its later siblings. Null comes back only when no
     * manager in the tree holds an added dialog.
     */
    private static DialogFragment dialog(FragmentManager manager) {
        for (Fragment f : manager.getFragments()) {
            if (f instanceof DialogFragment && f.isAdded()) {
                return (DialogFragment) f;
            }
            DialogFragment inner = dialog(f.getChildFragmentManager());
            if (inner != null) {
                return inner;
            }
        }
        return null;
    }

    /** Generate, then OK in the confirm dialog: the server makes a promote code and its QR screen opens. */
    @Test
    public void generatingMakesAPromoteCodeAndShowsItsQr() throws Exception {
        // the server asks the inviter for more than 30 days of licence
        phone = Phone.start("me@example.org", 60);
        FreemiumActivity screen = openAndGenerate();
        DialogFragment confirm = dialog(screen.getSupportFragmentManager());
        assertEquals("generate_confirm_dialog", confirm.getArguments().getString("dialog_tag"));
        // Emptied so that the single read after the confirm click sees only what the click
        // started.
        while (shadowOf(phone.app).getNextStartedActivity() != null) {
            // what the screen opened before
        }

        confirm.getDialog().findViewById(R.id.confirm_button).performClick();
        Phone.settle();

        // The very next started activity must be the QR screen, with the code in its
        // FreeInviteQRCodeActivity.Qrcode extra.
        Intent qr = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(FreeInviteQRCodeActivity.class.getName(), qr.getComponent().getClassName());
        assertNotNull(qr.getStringExtra("FreeInviteQRCodeActivity.Qrcode"));
    }

    /** With a run-out licence and no large wallet, generating shows the expiry dialog and asks the server nothing. */
    @Test
    public void aRunOutLicenceShowsTheExpiryDialogInstead() throws Exception {
        phone = Phone.start("me@example.org", -1);
        FreemiumActivity screen = openAndGenerate();
        DialogFragment shown = dialog(screen.getSupportFragmentManager());
        assertEquals("TAG_EXPIRED_DIALOG", shown.getArguments().getString("dialog_tag"));
        // Every activity queued after generate is checked, not just the next one, since none of
        // them may be the QR screen.
        for (Intent next; (next = shadowOf(phone.app).getNextStartedActivity()) != null; ) {
            assertNotEquals(FreeInviteQRCodeActivity.class.getName(), next.getComponent().getClassName());
        }
    }

    /** The recovery tab's picker is pressed and the screen closes: the invitation list that comes after opens nothing. */
    @Test
    public void anInvitationListAfterTheScreenClosedOpensNoPicker() throws Exception {
        phone = Phone.start("me@example.org", 30);
        // another account names this one as its trusted account, so this one's invitation list holds it
        phone.otherPhoneSignsUp("pal@example.org");
        // Through the server's replace-vip-account call, pal names this account as its trusted one
        // with an empty origin. This puts pal in this account's invitation list, so the recovery
        // tab has an entry.
        Phone.post(phone.server, "api/accounts/" + phone.server.state().account("pal@example.org").uid
                + "/replace-vip-account", "{\"origin_email\":\"\",\"new_email\":\"me@example.org\"}");
        ActivityController<FreemiumActivity> screen = Robolectric.buildActivity(FreemiumActivity.class,
                new Intent(phone.app, FreemiumActivity.class)).setup();
        Phone.settle();
        // The invitation fragment sits in base_container and the recovery tab is one of its child
        // fragments. get() throws if that tab is absent.
        Fragment invites = screen.get().getSupportFragmentManager().findFragmentById(R.id.base_container);
        Fragment recovery = invites.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FreeInviteRecoveryFragment).findFirst().get();

        recovery.getView().findViewById(R.id.picker_button).performClick();
        // The screen is paused, stopped and destroyed right after the tap and before settle, so
        // the invitation list reply arrives only after the screen is gone.
        screen.pause().stop().destroy();
        Phone.settle();

        // Reading the whole queue checks that no started activity at all is the contact picker.
        for (Intent next; (next = shadowOf(phone.app).getNextStartedActivity()) != null; ) {
            assertNotEquals(ContactPickerActivity.class.getName(), next.getComponent().getClassName());
        }
    }
}
