/*
 * Tests a bound wallet's merchant-store flows from end to end: creating a store, listing it,
 * refusing a duplicate name, deleting, keeping a notified friend, and paying another account's
 * store. A before-hook binds a wallet into the shared phone field and the after-hook stops it, so
 * each test starts from a new bound phone. The helpers build on each other. toStores returns the
 * account tab's intent for the store list. create fills in the new-store screen. createAStore
 * reopens the list with that same intent and returns the new row. createAStoreAndOpenItsQrCode
 * clicks that row through to the payment QR screen. For payments, hanksStall creates a store under
 * a second account and funds this wallet. pay8 then pays from whichever screen opened the pay
 * screen and checks the store owner's history on the server.
 */
package bramevio.trueme.ui.toolbox.melreza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaQRCode;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.newfile.ContactPickerActivity;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.rr2.RR2ContactActivity;
import bramevio.trueme.ui.widget.GenericDialogFragment;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import r2keycard.ShadowR2KeyCardGatt;

/** A wallet's merchant stores, opened from the account tab as the app opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class MelreZaStoreTest {
    /**
     * Set by the before-hook for each test. Every helper uses it to open screens and to reach the
     * server.
     */
    private Phone phone;

    @Before
    public void bindTheWallet() throws Exception {
        phone = MelreZaTransferTest.phoneWithABoundWallet("gina@example.org");
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /** The store list as the account tab opens it. */
    private Intent toStores() {
        MainActivity main = phone.open(MainActivity.class, new Intent());
        main.findViewById(R.id.account_license).performClick();
        // Settling lets the account tab finish switching before its store button is looked up and
        // clicked.
        Phone.settle();
        main.findViewById(R.id.receive_agent_by_qrcode_button).performClick();
        Intent toStores = shadowOf(main).getNextStartedActivity();
        // The intent is returned rather than opened, so callers can open the store list from it
        // more than once.
        assertEquals(MelreZaStoreHistoryActivity.class.getName(), toStores.getComponent().getClassName());
        return toStores;
    }

    /** Fills in the list's new-store screen and creates the store. */
    private MelreZaCUDPaymentStoreActivity create(MelreZaStoreHistoryActivity stores, String name) {
        // add_store starts the new-store screen. Its intent is read from the list's shadow and
        // opened here.
        stores.findViewById(R.id.add_store).performClick();
        MelreZaCUDPaymentStoreActivity create = phone.open(MelreZaCUDPaymentStoreActivity.class, shadowOf(stores).getNextStartedActivity());
        ((EditText) create.findViewById(R.id.store)).setText(name);
        ((EditText) create.findViewById(R.id.point)).setText("12.5");
        // Waits for the screen to enable the create button after the name and the amount of 12.5
        // are typed. The QR screen later shows that amount as 12.50.
        Phone.waitFor(() -> create.findViewById(R.id.create_store_button).isEnabled());
        create.findViewById(R.id.create_store_button).performClick();
        return create;
    }

    /** Creates a store from the store list; returns the list's row of it, once the list synced from the server again. */
    private View createAStore(Intent toStores) {
        // The helper waits for the create screen to finish after the click before it reads the
        // list.
        MelreZaCUDPaymentStoreActivity create = create(phone.open(MelreZaStoreHistoryActivity.class, toStores), "Corner Cafe");
        Phone.waitFor(create::isFinishing);
        assertTrue(create.isFinishing());

        // back on the list: a divider, the store, a divider
        MelreZaStoreHistoryActivity listed = phone.open(MelreZaStoreHistoryActivity.class, toStores);
        RecyclerView list = listed.findViewById(R.id.history_recycler_view);
        Phone.waitFor(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(3, list.getAdapter().getItemCount());
        // Measuring with unspecified specs and laying out at 1000 by 2000 makes the RecyclerView
        // create its children. Child 1 is then the store row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        View row = list.getChildAt(1);
        assertEquals("Corner Cafe", ((TextView) row.findViewById(R.id.store_name)).getText().toString());
        return row;
    }

    /** Creates a store, and opens its payment QR from the list's row. */
    private MelreZaPaymentQRCodeActivity createAStoreAndOpenItsQrCode() {
        // The row starts the QR screen through the application, not the list activity, so the next
        // started intent is read from the app's shadow.
        createAStore(toStores()).findViewById(R.id.textContainer).performClick();
        Intent toQr = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(MelreZaPaymentQRCodeActivity.class.getName(), toQr.getComponent().getClassName());
        return phone.open(MelreZaPaymentQRCodeActivity.class, toQr);
    }

    /**
     * Returns the first GenericDialogFragment among the screen's fragments, or null while none is
     * shown. This makes it usable as a poll condition.
     */
    private static GenericDialogFragment dialogOf(FragmentActivity screen) {
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof GenericDialogFragment) return (GenericDialogFragment) f;
        }
        return null;
    }

    @Test
    public void aNewStoreIsListedWithItsPaymentQrCode() {
        MelreZaPaymentQRCodeActivity qr = createAStoreAndOpenItsQrCode();
        View image = qr.findViewById(R.id.upload_qr_code_image);
        Phone.waitFor(() -> image.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, image.getVisibility());
        // The QR screen shows "0001" before the store's name, and shows the 12.5 typed at creation
        // with two decimals.
        assertEquals("0001 Corner Cafe", ((TextView) qr.findViewById(R.id.d2_wallet_store_payment_spot)).getText().toString());
        assertEquals("12.50", ((TextView) qr.findViewById(R.id.createdQRCredit)).getText().toString());
    }

    @Test
    public void aSecondStoreOfTheSameNameIsRefusedAndADeletedStoreLeavesTheList() {
        Intent toStores = toStores();
        View row = createAStore(toStores);

        // A second create with the same name. The screen shows the name-exists message in a
        // GenericDialogFragment, read from its description_text argument, and stays open.
        MelreZaCUDPaymentStoreActivity again = create(phone.open(MelreZaStoreHistoryActivity.class, toStores), "Corner Cafe");
        Phone.waitFor(() -> dialogOf(again) != null);
        assertEquals(again.getString(R.string.dialog_message_d2_wallet_add_store_fail_by_store_name_already_exist),
                dialogOf(again).getArguments().getString("description_text"));
        assertFalse(again.isFinishing());

        // the row's edit button opens the store's screen, whose delete the user confirms
        row.findViewById(R.id.editMelreZaStore).performClick();
        MelreZaCUDPaymentStoreActivity edit = phone.open(MelreZaCUDPaymentStoreActivity.class, shadowOf(phone.app).getNextStartedActivity());
        edit.findViewById(R.id.delete_button).performClick();
        Phone.waitFor(() -> dialogOf(edit) != null);
        // Delete asks for confirmation in a dialog, and the edit screen finishes after its confirm
        // button is clicked.
        dialogOf(edit).getView().findViewById(R.id.confirm_button).performClick();
        Phone.waitFor(edit::isFinishing);
        assertTrue(edit.isFinishing());
        // Reopened from the same intent, the list has no store left and shows its empty view.
        MelreZaStoreHistoryActivity emptied = phone.open(MelreZaStoreHistoryActivity.class, toStores);
        View empty = emptied.findViewById(R.id.empty_history);
        Phone.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    @Test
    public void aFriendPickedForTheStoreIsKeptAsItsNotifiedAccount() throws Exception {
        // A second account that is also a friend, so the contact picker's first row is that
        // friend.
        phone.otherPhoneSignsUp("ivy@example.org");
        phone.addFriend("Ivy");
        MelreZaPaymentQRCodeActivity qr = createAStoreAndOpenItsQrCode();
        // notified_set starts the notified-account screen. The intent is kept so the same screen
        // can be opened again at the end.
        qr.findViewById(R.id.notified_set).performClick();
        Intent toNotified = shadowOf(qr).getNextStartedActivity();
        MelreZaNotifiedAccountActivity notified = phone.open(MelreZaNotifiedAccountActivity.class, toNotified);
        notified.findViewById(R.id.button_picker_1).performClick();
        ShadowActivity.IntentForResult toPicker = shadowOf(notified).getNextStartedActivityForResult();
        ContactPickerActivity picker = phone.open(ContactPickerActivity.class, toPicker.intent);
        RecyclerView rows = picker.findViewById(R.id.contact_picker_recycler_view);
        // Clicks the first contact and then Send, which finishes the picker with the choice in its
        // result intent.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        picker.findViewById(R.id.buttonSend).performClick();
        assertTrue(picker.isFinishing());
        // Passes the picker's result back with RESULT_OK, the way the notified screen receives it
        // when the picker finishes.
        shadowOf(notified).receiveResult(toPicker.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        EditText first = notified.findViewById(R.id.vip_invite_code);
        int known = notified.getColor(R.color.status_bar_background_group);
        // The test waits for the first field to turn the status_bar_background_group color, and
        // treats that as the sign the picked account was applied.
        Phone.waitFor(() -> first.getCurrentTextColor() == known);
        assertEquals(known, first.getCurrentTextColor());

        // the screen opened again shows the account the server keeps for the store
        MelreZaNotifiedAccountActivity again = phone.open(MelreZaNotifiedAccountActivity.class, toNotified);
        TextView kept = again.findViewById(R.id.vip_invite_code);
        // Waits for the loaded text, then expects the friend's display name rather than the email.
        Phone.waitFor(() -> kept.getText().length() > 0);
        assertEquals("Ivy", kept.getText().toString());
    }

    /** A store the creator hank, signed up on another phone, made there; this wallet holds 30. Returns hank's uid. */
    private String hanksStall() throws Exception {
        phone.otherPhoneSignsUp("hank@example.org");
        // The creator's uid as the server state records it. The server paths below take this uid,
        // not the email.
        String hankId = phone.server.state().account("hank@example.org").uid;
        // Creates the store directly on the server under the creator's account, with empty counts.
        Phone.post(phone.server, "v1/accounts/" + hankId + "/create-store-qrcode",
                "{\"coin_name\":\"USDT-trc20\",\"store\":\"Hank's Stall\",\"counts\":{}}");
        // Depositing 30 in this wallet covers the payment of 8 that pay8 makes.
        phone.server.state().deposit(phone.email, "USDT-trc20", 30);
        return hankId;
    }

    /** Pays 8 on the store-pay screen; hank's wallet history, as the other phone reads it, shows them. */
    private void pay8(Intent toPay, String hankId) throws Exception {
        // Whichever screen started it, the intent must target the store-pay screen.
        assertEquals(MelreZaTransferCoinByStoreQrcodeActivity.class.getName(), toPay.getComponent().getClassName());
        MelreZaTransferCoinByStoreQrcodeActivity pay = phone.open(MelreZaTransferCoinByStoreQrcodeActivity.class, toPay);
        assertEquals("0001 Hank's Stall", ((TextView) pay.findViewById(R.id.d2_wallet_store_payment_spot)).getText().toString());
        ((EditText) pay.findViewById(R.id.point)).setText("8");
        // Typing 8 enables save. The click must then lead to the payment-finish screen being
        // started, which waitForStart waits for.
        Phone.waitFor(() -> pay.findViewById(R.id.save_button).isEnabled());
        pay.findViewById(R.id.save_button).performClick();
        Phone.waitForStart(MelreZaPaymentFinishActivity.class);
        // Reads the creator's history from the server, posted the way the other phone would read
        // it. Row 0 must be this payment, from this account to the creator.
        JsonObject paid = Phone.post(phone.server, "v1/r2v2/" + hankId + "/r2_wallet_history", "{\"type\":\"all\"}")
                .getAsJsonArray("rows").get(0).getAsJsonObject();
        assertEquals(phone.email, paid.get("sender").getAsString());
        assertEquals("hank@example.org", paid.get("receiver").getAsString());
        // counts is what the payer paid; the owner's row shows it less the fee
        assertEquals(8, paid.get("counts").getAsDouble() - paid.getAsJsonObject("extra").get("transactionFee").getAsDouble(), 1e-9);
    }

    @Test
    public void payingACreatorsStoreByItsQrCodeGivesTheAmountToTheStoresOwner() throws Exception {
        String hankId = hanksStall();
        // the creator's fan page, as the contact list opens it
        ContactShortcut hank = new ContactShortcut(ContactShortcut.TYPE_RR2, hankId, "0", "Hank",
                "hank@example.org", "hank@example.org", "", Phone.SERVICE_KEY, true, "android", "3.0-300-1");
        RR2ContactActivity fanPage = phone.open(RR2ContactActivity.class, new Intent()
                .putExtra("bearer_token", "").putExtra("extra_contact_shortcut", new Gson().toJson(hank))
                .putExtra("extra_contact_action", 8));
        fanPage.findViewById(R.id.receive_agent_by_qrcode_button).performClick();
        // Peeks without consuming, so the poll can see that the pay screen was started. The intent
        // is then taken and handed to pay8.
        Phone.waitFor(() -> shadowOf(fanPage).peekNextStartedActivity() != null);
        pay8(shadowOf(fanPage).getNextStartedActivity(), hankId);
    }

    @Test
    public void aStoresQrCodeScannedByTheWalletOpensItsPayScreen() throws Exception {
        String hankId = hanksStall();
        // the store's QR as hank's store list shows it
        JsonObject store = Phone.post(phone.server, "v1/accounts/" + hankId + "/stores", "{}").getAsJsonArray("stores").get(0).getAsJsonObject();
        String shown = new Gson().toJson(new MelreZaQRCode(store.get("uuid").getAsString(), store.get("store").getAsString(),
                store.get("store_couts").getAsInt(), new Gson().fromJson(store.get("counts"), MelreZaBalanceCounts.class), "USDT-trc20"));

        MelreZaCoinHistoryActivity wallet = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        wallet.findViewById(R.id.r2_scan_img).performClick();
        Intent toScanner = shadowOf(wallet).getNextStartedActivityForResult().intent;
        // The scan icon starts the reader for a result and sets extra_qrcode_action to 1010.
        assertEquals(1010, toScanner.getIntExtra("extra_qrcode_action", 0));
        AddCreditOrContactQRCodeReaderActivity scanner = phone.open(AddCreditOrContactQRCodeReaderActivity.class, toScanner);
        // Feeds the text to the reader as a scan. The reader then starts the store-pay screen, and
        // waitForStart returns that intent for pay8.
        phone.scan(scanner, shown);
        pay8(Phone.waitForStart(MelreZaTransferCoinByStoreQrcodeActivity.class), hankId);
    }

    @Test
    public void aStoresQrCodeWithoutAnAmountOpensItsPayScreenForTheAmountToBeTyped() throws Exception {
        // a store's payment QR that asks no fixed amount: it carries no counts
        String shown = new Gson().toJson(new MelreZaQRCode("store-qr-1", "Hank's Stall", 1, null, "USDT-trc20"));
        MelreZaCoinHistoryActivity wallet = phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        wallet.findViewById(R.id.r2_scan_img).performClick();
        AddCreditOrContactQRCodeReaderActivity scanner = phone.open(AddCreditOrContactQRCodeReaderActivity.class,
                shadowOf(wallet).getNextStartedActivityForResult().intent);
        phone.scan(scanner, shown);
        MelreZaTransferCoinByStoreQrcodeActivity pay = phone.open(MelreZaTransferCoinByStoreQrcodeActivity.class,
                Phone.waitForStart(MelreZaTransferCoinByStoreQrcodeActivity.class));
        assertEquals("0001 Hank's Stall", ((TextView) pay.findViewById(R.id.d2_wallet_store_payment_spot)).getText().toString());
        // With no fixed amount in the QR, the amount field stays enabled for typing.
        assertTrue(pay.findViewById(R.id.point).isEnabled());
    }
}
