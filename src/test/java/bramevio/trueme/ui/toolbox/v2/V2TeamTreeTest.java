/*
 * Builds a team before any test runs. The owner invites BOB and CAROL, only BOB signs up, and the
 * owner is given a V2 quota of 1,000,000. The app is then walked from SplashActivity through
 * MainActivity's account tab to V2TreeActivity, which is kept in the field tree. The tests read
 * the team through member and rowView, which pull nodes and row views from the tree screen's
 * ExpandableListView adapter. They then open the quota screen, the QR reader or the team summary
 * from those rows. until repeatedly settles the app so that delayed steps and the server's replies
 * get to run.
 */
package bramevio.trueme.ui.toolbox.v2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;


import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.RestfulError;
import bramevio.trueme.cloud.ruby.model.Status;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.TransferR2TTokenResp;
import bramevio.trueme.database.model.V2TreeNodeItem;
import bramevio.trueme.model.KeyDeviceManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.KeyDeviceItem;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.main.SplashActivity;

import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.ix.r2.ruby.keyclient.KeyClientManager;
import com.ix.sdk.key.KeyProxyManager;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/**
 * The team tree, from the account tab's team icon: whom the account invited hangs under it as the server keeps it,
 * a quota the app gives a member is what the server then answers, and the team summary counts the month's transfers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class V2TeamTreeTest {
    private static final String BOB = "bob@example.org";
    private static final String CAROL = "carol@example.org";
    private Phone phone;
    private V2TreeActivity tree;

    @Before
    public void theOwnerInvitesBobWhoSignsUpAndOpensTheTeam() throws Exception {
        phone = Phone.start("owner@example.org", 30);
        // the service the app's start runs, which readies the cloud manager's tree store
        Phone.startVoipService(phone.app);
        // Both invitations must succeed before the sign-up, so that CAROL stays invited but has no
        // account.
        invite(BOB);
        invite(CAROL);
        phone.otherPhoneSignsUp(BOB);
        // This 1,000,000 is the owner's own quota: the most a member can be given, and the credits
        // figure the tree screen shows.
        phone.server.state().setV2Quota(phone.email, 1_000_000);

        // the app's start: the splash logs in with the paired card and opens the main screen, reading the team tree
        KeyDeviceItem card = KeyDeviceManager.getInstance().getKeyDeviceInfo().activatedKeyDevice;
        // The card is marked verified and paired before the splash runs, so the splash can log in
        // with it.
        card.bR2KeyVerified = true;
        KeyDeviceManager.getInstance().appendPairedKeyDevice(card);
        KeyClientManager.getKeyClientInstance().disconnect();
        // The key client is disconnected and the test waits for the proxy login to end, so the
        // splash starts with no active login left from registration.
        Phone.waitFor(() -> !KeyProxyManager.getInstance().isActiveKeyProxyLogin());
        Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash keeps the owner's tree node in SharedPrefManager before the main screen has
        // any team to show.
        until(() -> SharedPrefManager.getInstance().loadMyV2TreeNode() != null);
        Intent start = Phone.waitForStart(MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        // The account tab must be opened and settled first; only then is the team icon present and
        // visible.
        main.findViewById(R.id.account_license).performClick();
        Phone.settle();
        View team = main.findViewById(R.id.ix_portal);
        assertEquals(View.VISIBLE, team.getVisibility());
        team.performClick();
        tree = Robolectric.buildActivity(V2TreeActivity.class, Phone.waitForStart(V2TreeActivity.class)).setup().get();
    }

    /** The invitation mail ContactActivity sends for an e-mail that has no account yet. */
    private static void invite(String email) {
        // A one-slot array lets the anonymous callback record its result: 0 while pending, 1 on
        // success, -1 on failure.
        int[] invited = new int[1];
        RubyCloudApi.getInstance().invite(email, new Callback.InviteCallback() {
            @Override
            public void onSucceeded(Status status) {
                invited[0] = 1;
            }

            @Override
            public void onFailed(RestfulError error) {
                invited[0] = -1;
            }
        });
        Phone.waitFor(() -> invited[0] != 0);
        // A failed invitation stops the setup here, not later as a missing team member.
        assertEquals(1, invited[0]);
    }

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void whomTheAccountInvitedHangsUnderItWithTheQuotaTheDomainAdminGaveIt() throws Exception {
        // BOB's node may appear before the server has marked his sign-up, so the test waits for
        // oobed too.
        until(() -> member(BOB) != null && member(BOB).oobed);
        V2TreeNodeItem bob = member(BOB);
        assertEquals(2, bob.level);
        assertEquals(tree.getString(R.string.xcoin_name), row(bob, R.id.v2_tree_upper_limit).getText().toString());
        // The owner's 1,000,000 from setup, shown with grouping commas inside the credits text.
        assertEquals(tree.getString(R.string.v2_team_balance_credit_amount, "1,000,000"),
                ((TextView) tree.findViewById(R.id.v2_credits)).getText().toString());

        // carol has not signed up yet: her row's QR is the activation token her phone signs up with
        V2TreeNodeItem carol = member(CAROL);
        // CAROL never signed up, so her node is not oobed, and her row's QR button opens the
        // reader with her node as JSON.
        assertFalse(carol.oobed);
        rowView(carol).findViewById(R.id.v2_tree_qrcode).performClick();
        String shown = new Gson().fromJson(Phone.waitForStart(AddCreditOrContactQRCodeReaderActivity.class)
                .getStringExtra("extra_v2_tree_item"), V2TreeNodeItem.class).code;
        // The server's registration-token endpoint maps the node's code back to CAROL's account,
        // which shows the code is her activation token.
        assertEquals(CAROL, Phone.post(phone.server, "api/accounts/registration/token",
                "{\"userToken\":\"" + shown + "\"}").get("account").getAsString());
    }

    @Test
    public void aQuotaWithinTheOwnersOwnIsWhatTheServerThenAnswersOneBeyondItIsRefused() {
        V2SetQuotaActivity quota = quotaScreenOf(BOB);
        EditText amount = quota.findViewById(R.id.name);
        // The screen opens on 300,000; 299,999 turns save off, so 300,000 is the least quota
        // allowed.
        assertEquals("300,000", amount.getText().toString());

        amount.setText("299,999");
        assertFalse("below the least quota", quota.findViewById(R.id.save_button).isEnabled());
        // 1,200,000 passes the screen's check but is above the owner's 1,000,000, so saving ends
        // in the dialog_message_v2_quota dialog.
        amount.setText("1,200,000");
        quota.findViewById(R.id.save_button).performClick();
        until(() -> Phone.dialogOf(quota) != null);
        assertEquals(quota.getString(R.string.dialog_message_v2_quota), Phone.dialogOf(quota).getArguments().getString("description_text"));

        // Confirming the dialog leaves the screen open for a second try.
        Phone.dialogOf(quota).getView().findViewById(R.id.confirm_button).performClick();
        amount.setText("400,000");
        assertTrue(quota.findViewById(R.id.save_button).isEnabled());
        quota.findViewById(R.id.save_button).performClick();
        until(quota::isFinishing);
        // Once the screen finishes, the tree list reloads and BOB's node must carry 400000, drawn
        // in his row as "400,000".
        until(() -> member(BOB).quota == 400000);
        assertEquals("400,000", row(member(BOB), R.id.v2_tree_upper_limit).getText().toString());
    }

    @Test
    public void aQuotaTooLongForANumberLeavesSaveOff() {
        V2SetQuotaActivity quota = quotaScreenOf(BOB);
        ((EditText) quota.findViewById(R.id.name)).setText("12,345,678,901");
        assertFalse(quota.findViewById(R.id.save_button).isEnabled());
    }

    @Test
    public void aQuotaUpdateThatFailsGivesTheSaveButtonBack() {
        V2SetQuotaActivity quota = quotaScreenOf(BOB);
        ((EditText) quota.findViewById(R.id.name)).setText("400,000");
        // the phone loses its connection to the server
        phone.server.stop();
        quota.findViewById(R.id.save_button).performClick();
        until(() -> quota.findViewById(R.id.button_panel).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, quota.findViewById(R.id.button_panel).getVisibility());
        assertEquals(View.GONE, quota.findViewById(R.id.progress).getVisibility());
        assertTrue(quota.findViewById(R.id.save_button).isEnabled());
    }

    @Test
    public void theTeamSummaryCountsTheMonthsTransfersOfTheAccount() {
        // The account gets 1000 X Points so it can send 250 of them to BOB; the awaited answer
        // must carry a value.
        phone.server.state().deposit(phone.email, "X Point", 1000);
        MelreZaBalanceCounts counts = new MelreZaBalanceCounts();
        counts.value = "250";
        Phone.Answer<TransferR2TTokenResp> sent = new Phone.Answer<>();
        RubyCloudApi.getInstance().transferR2TToken("", "", counts, BOB, "X Point", "transfer", sent);
        assertNotNull(sent.await().value);

        tree.findViewById(R.id.d2_wallet_balance).performClick();
        V2MyTeamSummary summary = Robolectric.buildActivity(V2MyTeamSummary.class, Phone.waitForStart(V2MyTeamSummary.class)).setup().get();
        TextView fee = summary.findViewById(R.id.label_text_v2_team_summary_xcoin_fee_amount);
        // The fee line is awaited first, and its "1" is the sign the summary is loaded. Then: 250
        // sent, 0 received, and 1 transaction this month.
        until(() -> "1".equals(fee.getText().toString()));
        assertEquals("250", ((TextView) summary.findViewById(R.id.label_text_v2_team_summary_xcoin_send_amount)).getText().toString());
        assertEquals("0", ((TextView) summary.findViewById(R.id.label_text_v2_team_summary_xcoin_receive_amount)).getText().toString());
        assertEquals("1", ((TextView) summary.findViewById(R.id.label_text_v2_team_summary_xcoin_total_transactions_amount)).getText().toString());
    }

    /** The quota screen of the member's row, opened from its settings. */
    private V2SetQuotaActivity quotaScreenOf(String email) {
        // The row is only clickable once the list holds the member.
        until(() -> member(email) != null);
        rowView(member(email)).findViewById(R.id.v2_tree_settings_layout).performClick();
        return Robolectric.buildActivity(V2SetQuotaActivity.class, Phone.waitForStart(V2SetQuotaActivity.class)).setup().get();
    }

    /** The member's node in the team list the tree screen shows, or null. */
    private V2TreeNodeItem member(String email) {
        ExpandableListView list = tree.findViewById(R.id.expandableListView);
        // No adapter yet means the tree has not loaded, which reads the same as a missing member.
        if (list.getExpandableListAdapter() == null) return null;
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            V2TreeNodeItem node = (V2TreeNodeItem) list.getExpandableListAdapter().getGroup(i);
            if (email.equals(node.email)) return node;
        }
        return null;
    }

    /** The member's row as the team list draws it. */
    private View rowView(V2TreeNodeItem node) {
        ExpandableListView list = tree.findViewById(R.id.expandableListView);
        // Groups are matched by identity, so node must be the very object member returned from
        // this adapter, not a copy.
        for (int i = 0; ; i++) {
            if (list.getExpandableListAdapter().getGroup(i) == node) {
                return list.getExpandableListAdapter().getGroupView(i, false, null, list);
            }
        }
    }

    private TextView row(V2TreeNodeItem node, int id) {
        return rowView(node).findViewById(id);
    }

    /** Lets the screens' delayed steps and the server's answers run until the condition holds. */
    private static void until(BooleanSupplier condition) {
        // Settles at most 60 times and returns without failing, even if the condition never held.
        // The assertions that follow are what report it.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) Phone.settle();
    }
}
