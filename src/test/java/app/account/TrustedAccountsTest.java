/*
 * Sets two trusted accounts in settings, then recovers the user token with PINs those accounts
 * request from the server. Each trusted account must first sign up on the server and be added as a
 * friend. trust then picks that friend in the contact picker and hands the picker's result back to
 * the settings screen. FreemiumOobeActivity takes the two PINs and returns the token. The second
 * test covers the failures: a friend the server does not know is refused, and a PIN nobody issued
 * is called invalid.
 */
package app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import bramevio.trueme.Phone;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.VipManager;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.setup.FreemiumOobeActivity;
import bramevio.trueme.ui.toolbox.ToolboxActivity;
import bramevio.trueme.ui.toolbox.UserTokenVipRestoreActivity;
import com.fiziico.r2.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import r2keycard.ShadowR2KeyCardGatt;

/** Trusted recovery accounts: picked in settings, they give the PINs that recover the account's user token. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class TrustedAccountsTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /** Picks the friend in the slot's contact picker, as the slot's button opens it, and hands the pick back. */
    private void trust(UserTokenVipRestoreActivity screen, int pickerButton, String name) {
        // The slot's button starts ContactPickerActivity for a result; the same intent is used
        // both to open the picker and to route its result back.
        screen.findViewById(pickerButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        ContactPickerActivity picker = phone.open(ContactPickerActivity.class, pick.intent);
        RecyclerView rows = picker.findViewById(R.id.contact_picker_recycler_view);
        // RecyclerView creates its row views only on layout, so it is measured and laid out at a
        // fixed 360 by 640 before its children are searched; rows beyond that height would not
        // exist.
        rows.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 360, 640);
        for (int i = 0; i < rows.getChildCount(); i++) {
            // Every visible row whose target_text equals the name is clicked, not only the first.
            if (name.contentEquals(((TextView) rows.getChildAt(i).findViewById(R.id.target_text)).getText())) {
                rows.getChildAt(i).performClick();
            }
        }
        picker.findViewById(R.id.buttonSend).performClick();
        // Delivers the picker's own result code and intent to the screen, as if the picker had
        // returned.
        shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void theTwoTrustedAccountsPickedInSettingsGiveThePinsThatRecoverTheUserToken() throws Exception {
        String token = phone.addUserToken();
        for (String name : new String[]{"Vera", "Walt"}) {
            phone.otherPhoneSignsUp(name.toLowerCase() + "@example.org");
            phone.addFriend(name);
        }

        ToolboxActivity toolbox = phone.open(ToolboxActivity.class, new Intent());
        // Row 11 is the trusted-accounts row.
        Intent entry = ToolboxTest.clickRow(toolbox, 11);
        assertEquals(UserTokenVipRestoreActivity.class.getName(), entry.getComponent().getClassName());
        UserTokenVipRestoreActivity screen = phone.open(UserTokenVipRestoreActivity.class, entry);
        EditText slot1 = screen.findViewById(R.id.vip_invite_code);
        EditText slot2 = screen.findViewById(R.id.vip_invite_code2);
        // The slots start empty because no trusted account has been set yet.
        assertEquals("", slot1.getText().toString());

        trust(screen, R.id.button_picker_1, "Vera");
        // The slot shows the friend's name once the screen has handled the pick, while the
        // preferences keep the email.
        Phone.waitFor(() -> "Vera".contentEquals(slot1.getText()));
        trust(screen, R.id.button_picker_2, "Walt");
        Phone.waitFor(() -> "Walt".contentEquals(slot2.getText()));
        assertEquals("Vera", slot1.getText().toString());
        assertEquals("Walt", slot2.getText().toString());
        assertEquals("walt@example.org", SharedPrefManager.getInstance().loadVipAccount2());

        // the screen opened again shows what the server holds
        UserTokenVipRestoreActivity again = phone.open(UserTokenVipRestoreActivity.class, entry);
        Phone.waitFor(() -> "Walt".contentEquals(((EditText) again.findViewById(R.id.vip_invite_code2)).getText()));
        assertEquals("Vera", ((EditText) again.findViewById(R.id.vip_invite_code)).getText().toString());

        // each trusted account's phone asks for a recovery PIN for the owner; a new phone's setup takes both
        String[] pins = new String[2];
        // Index 0 asks as vera and index 1 as walt; both ask for the owner's email.
        for (int i = 0; i < 2; i++) {
            pins[i] = Phone.post(phone.server, "api/accounts/" + (i == 0 ? "vera" : "walt") + "@example.org/invitation-recovery-pin",
                    "{\"email\":\"" + phone.email + "\"}").get("pin").getAsString();
        }
        FreemiumOobeActivity recovery = phone.open(FreemiumOobeActivity.class, new Intent());
        ((EditText) recovery.findViewById(R.id.vip_invite_code)).setText(pins[1]);
        ((EditText) recovery.findViewById(R.id.vip_invite_code2)).setText(pins[0]);
        recovery.findViewById(R.id.button_verify).performClick();
        Phone.waitFor(recovery::isFinishing);
        // Success finishes the screen with RESULT_OK and puts the token added at the start in
        // "token_value".
        assertEquals(Activity.RESULT_OK, shadowOf(recovery).getResultCode());
        assertEquals(token, shadowOf(recovery).getResultIntent().getStringExtra("token_value"));
        assertEquals("vera@example.org", VipManager.oobe_vip_account_1);
    }

    @Test
    public void aContactTheServerDoesNotKnowIsRefusedAndAPinNoTrustedAccountIssuedRecoversNothing() throws Exception {
        phone.addUserToken();
        // Ghost is a friend but never signed up on the server.
        phone.addFriend("Ghost");
        UserTokenVipRestoreActivity screen = phone.open(UserTokenVipRestoreActivity.class,
                ToolboxTest.clickRow(phone.open(ToolboxActivity.class, new Intent()), 11));
        trust(screen, R.id.button_picker_1, "Ghost");
        Phone.waitFor(() -> Phone.dialogOf(screen) != null);
        // The failure dialog is identified by its "dialog_tag" argument; nothing is stored for the
        // slot.
        assertEquals("TAG_VIP_REPLACE_FAIL_DIALOG", Phone.dialogOf(screen).getArguments().getString("dialog_tag"));
        assertEquals("", ((EditText) screen.findViewById(R.id.vip_invite_code)).getText().toString());
        assertEquals("", SharedPrefManager.getInstance().loadVipAccount1());

        // a PIN of a trusted account, then one that nobody issued: the second is named invalid
        phone.otherPhoneSignsUp("vera@example.org");
        phone.addFriend("Vera");
        // Dismisses the failure dialog before the slot is tried again with Vera.
        Phone.dialogOf(screen).getView().findViewById(R.id.confirm_button).performClick();
        trust(screen, R.id.button_picker_1, "Vera");
        Phone.waitFor(() -> "vera@example.org".equals(SharedPrefManager.getInstance().loadVipAccount1()));
        String pin = Phone.post(phone.server, "api/accounts/vera@example.org/invitation-recovery-pin",
                "{\"email\":\"" + phone.email + "\"}").get("pin").getAsString();
        // The first field gets Vera's issued PIN, and the second gets a fixed six-digit value
        // chosen to differ from it: 654321 if the issued PIN happens to be 123456.
        FreemiumOobeActivity recovery = phone.open(FreemiumOobeActivity.class, new Intent());
        ((EditText) recovery.findViewById(R.id.vip_invite_code)).setText(pin);
        ((EditText) recovery.findViewById(R.id.vip_invite_code2)).setText(pin.equals("123456") ? "654321" : "123456");
        recovery.findViewById(R.id.button_verify).performClick();
        Phone.waitFor(() -> Phone.dialogOf(recovery) != null);
        // Verification fails, so the screen stays open and the dialog's description is the
        // ..._pin2_code_invalid string with a newline in front.
        assertFalse(recovery.isFinishing());
        assertEquals("\n" + recovery.getString(R.string.dialog_message_register_user_token_by_invitation_pin2_code_invalid),
                Phone.dialogOf(recovery).getArguments().getString("description_text"));
    }
}
