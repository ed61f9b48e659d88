package bramevio.trueme.ui.rr2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;


import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.model.rr2.BulletinInfo;
import bramevio.trueme.model.RR2Manager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.SwitchboardManager;
import bramevio.trueme.ui.contact.RR2HistoryActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.cloud.ruby.model.rr2.SubscribeRR2Qrcode;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.contact.AddCreditOrContactQRCodeReaderActivity;
import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** The fan page of a creator contact, opened from the contact list as it opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class RR2FanPageTest {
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
    public void aCreatorContactOpensItsFanPage() {
        ContactShortcut creator = new ContactShortcut(ContactShortcut.TYPE_RR2, "creator-uid", "0", "Creator",
                "sip-creator", "creator@example.org", "", "04ef", true, "android", "1");
        Intent intent = new Intent()
                .putExtra("bearer_token", "")
                .putExtra("extra_contact_shortcut", new Gson().toJson(creator))
                .putExtra("extra_contact_action", 8);
        RR2ContactActivity fanPage = phone.open(RR2ContactActivity.class, intent);

        assertFalse(fanPage.isFinishing());
        assertEquals("Creator", ((TextView) fanPage.findViewById(R.id.accountEmail)).getText().toString());
        assertEquals(fanPage.getString(R.string.label_text_rr2_fan_page_followers, creator.getFanCounts()),
                ((TextView) fanPage.findViewById(R.id.second_line)).getText().toString());
    }

    /** The contact screen in add mode: the e-mail of an account, typed with a name and saved, is added as a contact. */
    @Test
    public void anAccountSavedOnTheAddScreenBecomesAContact() throws Exception {
        phone.otherPhoneSignsUp("bob@example.org");
        ContactShortcut me = SharedPrefManager.getInstance().loadSignUpContact();
        RR2ContactActivity add = phone.open(RR2ContactActivity.class, new Intent()
                .putExtra("extra_contact_shortcut", new Gson().toJson(me)).putExtra("extra_contact_action", 2));
        ((EditText) add.findViewById(R.id.name)).setText("Bob");
        ((EditText) add.findViewById(R.id.email_input_text)).setText("bob@example.org");
        add.findViewById(R.id.save_button).performClick();

        Phone.waitFor(() -> SwitchboardManager.getInstance().getContactByMailFromMap("bob@example.org") != null);
        assertNotNull("bob is a contact", SwitchboardManager.getInstance().getContactByMailFromMap("bob@example.org"));
    }

    /**
     * The vendor makes the account a creator; the toolbox's restore of its contacts reads the role from the kyc status
     * and lists the creator's own channel on the contacts tab, which opens its bulletin history.
     */
    @Test
    public void aCreatorReachesItsOwnChannelFromTheContactsTab() {
        phone.addFriend("Fan");
        phone.open(MainActivity.class, new Intent());
        phone.becomeCreator();
        String uid = phone.server.state().account(phone.email).uid;
        Phone.waitFor(() -> SwitchboardManager.getInstance().getRR2ContactFromMap(uid) != null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(phone.app, MainActivity.class)).setup().get();
        Phone.settle();
        View row = Phone.contactRow(main, "owner");
        assertNotNull("the creator's own row", row);
        while (shadowOf(phone.app).getNextStartedActivity() != null) {
            // the screens the main screen opened on its own
        }

        row.performClick();

        Intent channel = shadowOf(phone.app).getNextStartedActivity();
        assertEquals(RR2HistoryActivity.class.getName(), channel.getComponent().getClassName());
        assertEquals(uid, channel.getStringExtra("RR2HistoryActivity.TargetID"));
    }

    /** A creator's fan code, scanned by the main screen's scan: this account follows the creator, whose fan page opens. */
    @Test
    public void aFanCodeScannedOnTheMainScreenFollowsTheCreator() throws Exception {
        // the creator, on another phone, makes its fan code as RR2Manager.getRR2Qrcode asks for one
        phone.otherPhoneSignsUp("creator@example.org");
        String creator = phone.server.state().account("creator@example.org").uid;
        JsonObject made = Phone.send(phone.server, "PUT", "v1/qrcode/" + creator + "/rr2",
                "{\"pin_code\":\"123456\",\"type\":\"" + RR2Manager.rr2QroodeType + "\"}").getAsJsonObject("qrcode");
        SubscribeRR2Qrcode fanCode = new SubscribeRR2Qrcode();
        fanCode.type = made.get("type").getAsString();
        fanCode.qrcode = made.get("code").getAsString();

        MainActivity main = phone.open(MainActivity.class, new Intent());
        main.findViewById(R.id.r2_scan).performClick();
        AddCreditOrContactQRCodeReaderActivity scanner = phone.open(AddCreditOrContactQRCodeReaderActivity.class,
                shadowOf(main).getNextStartedActivity());
        phone.scan(scanner, new Gson().toJson(fanCode));

        Intent started = Phone.waitForStart(RR2ContactActivity.class);
        ContactShortcut shown = new Gson().fromJson(started.getStringExtra("extra_contact_shortcut"), ContactShortcut.class);
        assertEquals(creator, shown.getUid());
        assertNotNull("the creator is followed", SwitchboardManager.getInstance().getRR2ContactFromMap(creator));
        // the list the fan page's follower count is read from
        JsonObject followed = Phone.post(phone.server, "v1/role/" + phone.server.state().account(phone.email).uid
                + "/subscribed_rr2_list", "{}").getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals(creator, followed.get("uid").getAsString());
        assertEquals(1, followed.get("fan_count").getAsInt());
        // the fan page refreshes its follower count from that list
        RR2ContactActivity fanPage = phone.open(RR2ContactActivity.class, started);
        String count = fanPage.getString(R.string.label_text_rr2_fan_page_followers, 1);
        TextView followers = fanPage.findViewById(R.id.second_line);
        Phone.waitFor(() -> count.contentEquals(followers.getText()));
        assertEquals(count, followers.getText().toString());
    }

    /** A burned bulletin shown from the fan page's arguments while the bulletin cache is empty: confirming the leave closes the page. */
    @Test
    public void leavingWithNoCachedBulletinsClosesThePage() {
        RR2ContactActivity fanPage = fanPageCaching(bulletin("burned", 100, true));
        // the cache is gone, as when the page is restored with its arguments in a new process
        SwitchboardManager.getInstance().clearRR2BulletinMap();

        leave(fanPage);

        assertTrue(fanPage.isFinishing());
    }

    /** A creator's two cached bulletins, the older burned: leaving through the auto-delete dialog drops the burned one. */
    @Test
    public void leavingDropsABurnedFirstBulletinBeforeAPlainSecond() {
        BulletinInfo plain = bulletin("plain", 200, false);
        RR2ContactActivity fanPage = fanPageCaching(bulletin("burned", 100, true), plain);

        leave(fanPage);

        assertEquals(100000L, SharedPrefManager.getInstance().loadSignUpContact().getAutoDeleteMsgTimestamp());
        assertEquals(Arrays.asList(plain), SwitchboardManager.getInstance().getContactListRR2BulletinMap("creator-uid"));
        assertTrue(fanPage.isFinishing());
    }

    /** A fan opens a creator's page with no cached bulletins, likes the post the server shows and leaves: the like reaches that post. */
    @Test
    public void aLikeOnTheShownPostIsSentOnLeaving() throws Exception {
        phone.otherPhoneSignsUp("creator@example.org");
        String creator = phone.server.state().account("creator@example.org").uid;
        Phone.post(phone.server, "v1/bulletin/" + creator + "/upload", "{\"content\":\"hello fans\"}");
        ContactShortcut contact = new ContactShortcut(ContactShortcut.TYPE_RR2, creator, "0", "Creator",
                "sip-creator", "creator@example.org", "", "04ef", true, "android", "1");
        ActivityController<RR2ContactActivity> page = Robolectric.buildActivity(RR2ContactActivity.class, new Intent(phone.app, RR2ContactActivity.class)
                .putExtra("extra_contact_shortcut", new Gson().toJson(contact)).putExtra("extra_contact_action", 8)).setup();
        View post = page.get().findViewById(R.id.list_item_twitter_post1);
        TextView text = post.findViewById(R.id.twitter_post_edit_text);
        Phone.waitFor(() -> "hello fans".contentEquals(text.getText()));
        assertEquals("hello fans", text.getText().toString());

        post.findViewById(R.id.twitter_like_panel).performClick();
        page.pause().stop().destroy();

        Phone.settle();
        String fan = phone.server.state().account(phone.email).uid;
        JsonObject shown = Phone.post(phone.server, "v1/bulletin/" + fan + "/fan_get", "{\"rr2_uid\":\"" + creator + "\"}")
                .getAsJsonArray("list").get(0).getAsJsonObject().getAsJsonObject("bulletin_info");
        assertEquals(1, shown.getAsJsonObject("like_counts").get("like").getAsInt());
    }

    /** A fan page opened and closed: it leaves no receiver of bulletin updates behind. */
    @Test
    public void aClosedFanPageNoLongerListensForBulletins() {
        ContactShortcut creator = new ContactShortcut(ContactShortcut.TYPE_RR2, "creator-uid", "0", "Creator",
                "sip-creator", "creator@example.org", "", "04ef", true, "android", "1");
        Robolectric.buildActivity(RR2ContactActivity.class, new Intent(phone.app, RR2ContactActivity.class)
                .putExtra("extra_contact_shortcut", new Gson().toJson(creator)).putExtra("extra_contact_action", 8))
                .setup().pause().stop().destroy();

        assertEquals(0, shadowOf(phone.app).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction("rr2_bulletin")).count());
    }

    /** The fan page of a creator whose cached bulletins are {@code cached}, opened as a fan opens it. */
    private RR2ContactActivity fanPageCaching(BulletinInfo... cached) {
        ContactShortcut creator = new ContactShortcut(ContactShortcut.TYPE_RR2, "creator-uid", "0", "Creator",
                "sip-creator", "creator@example.org", "", "04ef", true, "android", "1");
        SwitchboardManager.getInstance().setContactListRR2BulletinMap("creator-uid", new ArrayList<>(Arrays.asList(cached)));
        return phone.open(RR2ContactActivity.class, new Intent()
                .putExtra("extra_contact_shortcut", new Gson().toJson(creator)).putExtra("extra_contact_action", 8));
    }

    private static BulletinInfo bulletin(String content, int createdAt, boolean burnIt) {
        BulletinInfo bulletin = new BulletinInfo();
        bulletin.content = content;
        bulletin.createdAt = createdAt;
        bulletin.burn_it = burnIt;
        return bulletin;
    }

    /** Presses the fan page's back and confirms the auto-delete dialog it shows. */
    private static void leave(RR2ContactActivity fanPage) {
        fanPage.getSupportFragmentManager().findFragmentById(R.id.base_container).getView().findViewById(R.id.back).performClick();
        Phone.waitFor(() -> Phone.dialogOf(fanPage) != null);
        Phone.dialogOf(fanPage).getView().findViewById(R.id.confirm_button).performClick();
    }
}
