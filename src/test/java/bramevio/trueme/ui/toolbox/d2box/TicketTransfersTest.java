package bramevio.trueme.ui.toolbox.d2box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.database.dao.R2BoxTransactionDAO;
import app.premium.exchange.PremiumExchangeFragment;
import app.premium.exchange.PremiumShareFragment;
import app.premium.exchange.RR2TicketExchangeFragment;
import app.premium.exchange.RR2TicketShareFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.Callback;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.ExchangePremiumTicketToVoucherResp;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxCommodityResp;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.RedeemR2CommodityTicketResp;
import bramevio.trueme.database.model.R2BoxTransactionItem;
import bramevio.trueme.model.RubyCloudManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.ui.widget.MessageDialogFragment;
import com.fiziico.r2.R;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Tickets of the D2 box exchanged, redeemed and shared, each from the box list as the app opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class TicketTransfersTest {
    private static final String EMAIL = "owner@example.org";
    private static final String CREATOR = "creator@example.org";
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start(EMAIL, 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /** Opens the box list with the given Intent, waits for its rows, and opens the first row the test picks. */
    private Intent openRow(Intent boxIntent, Predicate<R2BoxContent> pick) {
        D2BoxTicketsActivity box = phone.open(D2BoxTicketsActivity.class, boxIntent);
        RecyclerView list = box.findViewById(R.id.history_recycler_view);
        for (int round = 0; round < 50; round++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2560, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 2560);
            for (int i = 0; i < list.getChildCount(); i++) {
                list.getChildAt(i).findViewById(R.id.itemContainer).performClick();
                Intent opened = shadowOf(box).getNextStartedActivity();
                if (opened != null && pick.test(new Gson().fromJson(
                        opened.getStringExtra("PremiumActivity.R2BoxContent"), R2BoxContent.class))) {
                    return opened;
                }
            }
            Phone.settle();
        }
        throw new AssertionError("no such row in the box");
    }

    private static <T extends Fragment> T page(PremiumActivity screen, Class<T> type) {
        for (Fragment host : screen.getSupportFragmentManager().getFragments()) {
            for (Fragment page : host.getChildFragmentManager().getFragments()) {
                if (type.isInstance(page)) {
                    return type.cast(page);
                }
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Confirms the dialog the screen shows with the given tag. */
    static void confirm(FragmentActivity screen, String tag) {
        MessageDialogFragment[] shown = new MessageDialogFragment[1];
        Phone.waitFor(() -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof MessageDialogFragment && f.getArguments() != null
                        && tag.equals(f.getArguments().getString("dialog_tag")) && f.getView() != null) {
                    shown[0] = (MessageDialogFragment) f;
                }
            }
            return shown[0] != null;
        });
        assertNotNull("no dialog " + tag, shown[0]);
        shown[0].getView().findViewById(R.id.confirm_button).performClick();
        Phone.settle();
    }

    /** Another account on the server, and the phone's contact for it. */
    private ContactShortcut otherAccount(String name) throws Exception {
        ContactShortcut friend = phone.addFriend(name);
        phone.otherPhoneSignsUp(friend.getEmail());
        return friend;
    }

    /** Waits for the next screen the given one starts. */
    static Intent started(android.app.Activity screen) {
        Intent[] next = new Intent[1];
        Phone.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertNotNull("nothing started", next[0]);
        return next[0];
    }

    /** Waits for the server's push of the given code to an account, and returns it. */
    private Map<String, Object> pushTo(String account, String code) {
        List<Map<String, Object>> seen = new ArrayList<>();
        Phone.waitFor(() -> {
            seen.addAll(phone.server.state().takePushes(account));
            return seen.stream().anyMatch(p -> code.equals(p.get("code")));
        });
        return seen.stream().filter(p -> code.equals(p.get("code"))).findFirst()
                .orElseThrow(() -> new AssertionError("no push " + code + " to " + account));
    }

    /** How many of a commodity type the account holds now, as the server lists the box. */
    private static int held(String type) {
        Phone.Answer<GetR2BoxCommodityResp> box = new Phone.Answer<>();
        RubyCloudApi.getInstance().getR2BoxCommodityList("", box);
        int counts = 0;
        for (R2BoxContent item : box.await().value.list) {
            counts += type.equals(item.type) ? item.counts : 0;
        }
        return counts;
    }

    @Test
    public void premiumTicketsExchangeToWowsOnTheServer() {
        phone.server.state().grantTickets(EMAIL, 3);
        Intent premium = openRow(new Intent(), t -> "R2 Premium".equals(t.category) && t.counts == 3);
        PremiumActivity screen = phone.open(PremiumActivity.class, premium);
        PremiumExchangeFragment exchange = page(screen, PremiumExchangeFragment.class);
        View view = exchange.getView();
        view.findViewById(R.id.redeem_ticket_radio_button).performClick();
        exchange.ticketInput.setText("2");
        Phone.settle();
        view.findViewById(R.id.exchange_button).performClick();
        confirm(screen, "exchange_key_dialog");

        TextView tickets = view.findViewById(R.id.redeem_ticket_text);
        String left = screen.getString(R.string.label_text_r2_premium_exchange_input_redeem_ticket, 1);
        Phone.waitFor(() -> left.equals(tickets.getText().toString()));
        assertEquals(left, tickets.getText().toString());
    }

    /** The box opened from a contact's chat (as HistoryActivity opens it) shares tickets to that contact. */
    @Test
    public void premiumTicketsSharedFromAChatAwaitTheContactOnTheServer() throws Exception {
        ContactShortcut bob = otherAccount("bob");
        phone.server.state().grantTickets(EMAIL, 3);
        Intent premium = openRow(new Intent().putExtra("D2BoxTicketsActivity.Share.Contact", new Gson().toJson(bob)),
                t -> "R2 Premium".equals(t.category) && t.counts == 3);
        PremiumActivity screen = phone.open(PremiumActivity.class, premium);
        View view = page(screen, PremiumShareFragment.class).getView();
        view.findViewById(R.id.redeem_ticket_radio_button).performClick();
        ((EditText) view.findViewById(R.id.exchange_ticket)).setText("2");
        Phone.settle();
        view.findViewById(R.id.exchange_button).performClick();
        confirm(screen, "button_ok_dialog");
        confirm(screen, "getShareSuccessAndWaitReply");

        Map<String, Object> offer = pushTo(bob.getEmail(), "ext_premium_ticket_transfer");
        assertEquals(2, ((Number) offer.get("counts")).intValue());
        assertEquals(EMAIL, offer.get("from"));
    }

    /** A store's commodity redeemed: its QR screen confirms the redeem and the finish screen follows. */
    @Test
    public void aCommodityRedeemedIsConfirmedOnItsQRCodeScreen() {
        phone.server.state().grantCommodity(EMAIL, "Cafe", "Coffee", "cup", 3);
        PremiumActivity screen = phone.open(PremiumActivity.class, openRow(new Intent(), t -> "Coffee".equals(t.type)));
        View view = page(screen, D2BoxCommodityExchangeFragment.class).getView();
        ((EditText) view.findViewById(R.id.exchange_ticket)).setText("2");
        Phone.settle();
        view.findViewById(R.id.exchange_button).performClick();
        Intent qrcode = started(screen);
        assertEquals(D2BoxConfirmRedeemQRCodeActivity.class.getName(), qrcode.getComponent().getClassName());

        D2BoxConfirmRedeemQRCodeActivity confirm = phone.open(D2BoxConfirmRedeemQRCodeActivity.class, qrcode);
        confirm.findViewById(R.id.confirm_button).performClick();
        Intent finish = started(confirm);
        assertEquals(D2BoxCommodityExchangeFinishActivity.class.getName(), finish.getComponent().getClassName());
        assertEquals(qrcode.getStringExtra("D2BoxConfirmRedeemQRCodeActivity.TransactionId"),
                finish.getStringExtra("D2BoxCommodityExchangeFinishActivity.TransactionId"));
        assertEquals(1, held("Coffee"));
    }

    /** A commodity shared to the contact of a chat leaves the box and awaits that contact on the server. */
    @Test
    public void aCommoditySharedFromAChatAwaitsTheContact() throws Exception {
        ContactShortcut bob = otherAccount("bob");
        phone.server.state().grantCommodity(EMAIL, "Cafe", "Coffee", "cup", 3);
        Intent box = new Intent().putExtra("D2BoxTicketsActivity.Share.Contact", new Gson().toJson(bob));
        PremiumActivity screen = phone.open(PremiumActivity.class, openRow(box, t -> "Coffee".equals(t.type)));
        View view = page(screen, D2BoxCommodityShareFragment.class).getView();
        ((EditText) view.findViewById(R.id.exchange_ticket)).setText("2");
        Phone.settle();
        view.findViewById(R.id.exchange_button).performClick();
        confirm(screen, "button_ok_dialog");

        assertNotNull(pushTo(bob.getEmail(), "ext_commodity_transfer").get("transaction_id"));
        assertEquals(1, held("Coffee"));
    }

    /**
     * The info center (as the app's notification opens it) lists the box transactions the server holds, each row
     * named as the app names its kind: months exchanged to wows as a ticket redeem.
     */
    @Test
    public void theInfoCenterListsTheBoxTransactions() {
        int coffee = phone.server.state().grantCommodity(EMAIL, "Cafe", "Coffee", "cup", 3);
        phone.server.state().grantTickets(EMAIL, 3);
        RubyCloudManager.getInstance().init(); // as VoipService does when it starts, which the phone here does not run
        Phone.Answer<RedeemR2CommodityTicketResp> redeemed = new Phone.Answer<>();
        RubyCloudApi.getInstance().redeemR2CommodityTicket(coffee, 1, new String[]{""}, new String[]{""}, "", redeemed);
        assertNotNull(redeemed.await().value.transaction_id);
        Phone.Answer<ExchangePremiumTicketToVoucherResp> exchanged = new Phone.Answer<>();
        RubyCloudApi.getInstance().exchangeMonthToWows(false, "", 2, exchanged);
        assertEquals(2, exchanged.await().value.months);

        InfoCenterTransactionActivity info = phone.open(InfoCenterTransactionActivity.class,
                new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        RecyclerView list = info.findViewById(R.id.history_recycler_view);
        // the screen syncs with the server a second after it read its database
        for (int i = 0; i < 30 && list.getAdapter().getItemCount() == 0; i++) {
            Phone.settle();
        }
        assertEquals("the two rows and their dividers", 4, list.getAdapter().getItemCount());
        assertEquals(View.GONE, info.findViewById(R.id.empty_history).getVisibility());
        layOut(list);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.contact_name);
            if (name != null) names.add(name.getText().toString());
        }
        assertTrue(names.toString(), names.contains(info.getString(R.string.d2_box_history_cell_name_redeem_ticket)));
    }

    /** Lays the list out on a 360x1280 screen, which binds its rows. */
    private static void layOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 1280);
    }

    /** A box transaction kept with no items (its server row had an empty items list) is listed, the info center stays up. */
    @Test
    public void theInfoCenterListsATransactionWithNoItems() {
        long now = System.currentTimeMillis() / 1000L;
        new R2BoxTransactionDAO(phone.app).insert(new R2BoxTransactionItem(now, "[]", EMAIL, CREATOR, "done", "bx-1", "transfer", "transfer", now));
        InfoCenterTransactionActivity info = phone.open(InfoCenterTransactionActivity.class, new Intent());
        RecyclerView list = info.findViewById(R.id.history_recycler_view);
        Phone.waitFor(() -> list.getAdapter().getItemCount() > 0);
        layOut(list);
        assertEquals("the row and its divider", 2, list.getChildCount());
    }

    /** How many of an RR2's ticket type the account holds now, as the app reads its box from the server. */
    private static int heldRR2(String type) {
        boolean[] read = new boolean[1];
        RubyCloudManager.getInstance().getR2BoxContent("", new Callback.NormalCallback() {
            @Override
            public void onSucceeded() {
                read[0] = true;
            }

            @Override
            public void onFail() {
            }
        });
        Phone.waitFor(() -> read[0]);
        for (String item : SharedPrefManager.getInstance().loadR2BoxContentList()) {
            R2BoxContent ticket = new Gson().fromJson(item, R2BoxContent.class);
            if (type.equals(ticket.type)) {
                return ticket.counts;
            }
        }
        return 0;
    }

    /** Opens the row of an RR2's tickets that a fan holds (3 of them), and enters 2 in the given tab. */
    private PremiumActivity twoRR2Tickets(Class<? extends Fragment> tab, boolean selfRedeem) throws Exception {
        phone.otherPhoneSignsUp(CREATOR);
        phone.server.state().grantRR2Tickets(EMAIL, CREATOR, "VIP", "gold", 3, selfRedeem);
        PremiumActivity screen = phone.open(PremiumActivity.class, openRow(new Intent(), t -> "VIP".equals(t.type)));
        View view = page(screen, tab).getView();
        view.findViewById(R.id.redeem_ticket_radio_button).performClick();
        EditText tickets = view.findViewById(R.id.exchange_ticket);
        View qrcode = view.findViewById(R.id.share_button_qrcode);
        tickets.setText("4");
        Phone.settle();
        assertFalse("more tickets than held", qrcode.isEnabled());
        tickets.setText("2");
        Phone.settle();
        assertTrue(qrcode.isEnabled());
        qrcode.performClick();
        return screen;
    }

    /** An RR2's tickets redeemed from the exchange tab: its QR code screen, where the fan redeems them itself. */
    @Test
    public void rr2TicketsRedeemedOnTheirQRCodeScreen() throws Exception {
        Intent qrcode = started(twoRR2Tickets(RR2TicketExchangeFragment.class, true));
        assertEquals(RR2Type2TicketRedeemQRCodeActivity.class.getName(), qrcode.getComponent().getClassName());

        RR2Type2TicketRedeemQRCodeActivity shown = phone.open(RR2Type2TicketRedeemQRCodeActivity.class, qrcode);
        View image = shown.findViewById(R.id.upload_qr_code_image);
        Phone.waitFor(() -> image.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, image.getVisibility());
        shown.findViewById(R.id.actionbar_status).performClick();
        for (int i = 0; i < 20 && heldRR2("VIP") != 1; i++) {
            Phone.settle(); // the redeem's answer comes back after the screen closed
        }
        assertEquals(1, heldRR2("VIP"));
    }

    /** An RR2's tickets shared as a QR code from the share tab leave the box while the code awaits a scan. */
    @Test
    public void rr2TicketsSharedAsAQRCodeLeaveTheBox() throws Exception {
        Intent qrcode = started(twoRR2Tickets(RR2TicketShareFragment.class, false));
        assertEquals(RR2Type2TicketShareQRCodeActivity.class.getName(), qrcode.getComponent().getClassName());

        RR2Type2TicketShareQRCodeActivity shown = phone.open(RR2Type2TicketShareQRCodeActivity.class, qrcode);
        View image = shown.findViewById(R.id.upload_qr_code_image);
        Phone.waitFor(() -> image.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(1, heldRR2("VIP"));
    }
}
