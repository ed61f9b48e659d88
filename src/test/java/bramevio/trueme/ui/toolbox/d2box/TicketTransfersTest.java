package bramevio.trueme.ui.toolbox.d2box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.premium.exchange.PremiumExchangeFragment;
import app.premium.exchange.PremiumShareFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxCommodityResp;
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
}
