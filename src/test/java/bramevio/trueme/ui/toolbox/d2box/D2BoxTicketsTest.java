/*
 * Drives the D2 box ticket list and the PremiumActivity it starts, against the Phone's server,
 * with a new Phone for each test. A ticket passes between screens as Gson JSON in the
 * "PremiumActivity.R2BoxContent" extra. Each test either takes that intent from a click on a list
 * row or builds it by hand, opens the screen with it, and checks the tabs and what the buy button
 * starts. For the empty premium ticket that is a ticket-login shop link, for a commodity a server
 * payment page, and for an RR2 ticket the button is hidden.
 */
package bramevio.trueme.ui.toolbox.d2box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.util.WalletUtils;
import app.premium.exchange.RR2TicketExchangeFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.model.R2BoxContent;
import com.fiziico.r2.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** The D2 box ticket list (account tab) and the premium ticket screen it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class D2BoxTicketsTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = Phone.start("owner@example.org", 30);
    }

    @After
    public void tearDown() throws Exception {
        phone.stop();
    }

    /**
     * The first test relies on the first row of a new account's box being the premium ticket. The
     * intent is only recorded by the shadow, so the caller opens the next screen itself.
     */
    private Intent openFirstTicket() {
        D2BoxTicketsActivity box = phone.open(D2BoxTicketsActivity.class, new Intent());
        RecyclerView list = box.findViewById(R.id.history_recycler_view);
        // The rows arrive from the server after the activity opens. The adapter can still be null
        // then, so it is checked before its count.
        Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Robolectric does not lay views out by itself, so without this fixed 720x1280 pass the
        // RecyclerView has no child views and getChildAt(0) returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        assertTrue(list.getAdapter().getItemCount() > 0);
        list.getChildAt(0).findViewById(R.id.itemContainer).performClick();
        return shadowOf(box).getNextStartedActivity();
    }

    @Test
    public void theEmptyPremiumTicketOpensThePremiumScreenWhoseBuyGoesToTheTicketShop() {
        Intent premium = openFirstTicket();
        assertEquals(PremiumActivity.class.getName(), premium.getComponent().getClassName());
        // The extra is the ticket serialised as a JSON string, so it is read back with Gson to
        // check its category.
        R2BoxContent ticket = new Gson().fromJson(premium.getStringExtra("PremiumActivity.R2BoxContent"), R2BoxContent.class);
        assertEquals("R2 Premium", ticket.category);

        PremiumActivity screen = phone.open(PremiumActivity.class, premium);
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        screen.findViewById(R.id.buy_credits).performClick();
        Intent shop = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        // Passing the URL as the message shows it when the check fails. The shop link must carry
        // both the ticket-login path and this account's email.
        assertTrue(shop.getDataString(), shop.getDataString().contains("/ticket-login/"));
        assertTrue(shop.getDataString(), shop.getDataString().contains(phone.email));
    }

    /** A store's commodity held in the box: its buy button opens the payment page the server hands out. */
    @Test
    public void buyingMoreOfABoxCommodityOpensThePaymentPageTheServerReturns() {
        // Store "Cafe", item "Coffee", count 2. The wait then needs more than one row, so the
        // commodity row has loaded alongside the first row.
        phone.server.state().grantCommodity(phone.email, "Cafe", "Coffee", "", 2);
        D2BoxTicketsActivity box = phone.open(D2BoxTicketsActivity.class, new Intent());
        RecyclerView list = box.findViewById(R.id.history_recycler_view);
        // the box content comes from the server: wait for its rows
        Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        Intent premium = null;
        // Each click starts exactly one intent, which getNextStartedActivity then takes. This
        // keeps the intents in step with the rows until one carries the Coffee ticket JSON.
        for (int i = 0; i < list.getChildCount() && premium == null; i++) {
            list.getChildAt(i).findViewById(R.id.itemContainer).performClick();
            Intent opened = shadowOf(box).getNextStartedActivity();
            if (opened.getStringExtra("PremiumActivity.R2BoxContent").contains("Coffee")) {
                premium = opened;
            }
        }
        PremiumActivity screen = phone.open(PremiumActivity.class, premium);
        screen.findViewById(R.id.buy_credits).performClick();
        // The payment URL comes back from the server asynchronously, so the started intent only
        // exists after settling.
        Phone.settle();
        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pay.getAction());
        assertTrue(pay.getDataString(), pay.getDataString().startsWith(phone.server.baseUrl() + "pay/"));
    }

    /** The commodity redeem's finish screen shows the time the server answered (a long, in seconds). */
    @Test
    public void theCommodityRedeemFinishShowsTheServersTime() {
        R2BoxContent coffee = new R2BoxContent();
        coffee.category = "Cafe";
        coffee.type = "Coffee";
        coffee.counts = 1;
        // The extra holds seconds; for example 1700000000 should display as
        // formatDateTime(1700000000000). Comparing against WalletUtils keeps the check independent
        // of locale and time zone.
        long answered = System.currentTimeMillis() / 1000;
        Intent finish = new Intent()
                .putExtra("D2BoxCommodityExchangeFinishActivity.R2BoxContent", new Gson().toJson(coffee))
                .putExtra("D2BoxCommodityExchangeFinishActivity.Old.Expiry", answered)
                .putExtra("D2BoxCommodityExchangeFinishActivity.TransactionId", "tx-1");
        D2BoxCommodityExchangeFinishActivity screen = phone.open(D2BoxCommodityExchangeFinishActivity.class, finish);
        assertEquals(WalletUtils.formatDateTime(answered * 1000L),
                ((TextView) screen.findViewById(R.id.finish_summary)).getText().toString());
    }

    /** A creator's ticket (RR2, with its type) opens its own exchange and share tabs and has nothing to buy. */
    @Test
    public void anRR2TicketOpensItsExchangeAndShareTabsWithoutBuying() {
        R2BoxContent ticket = new R2BoxContent();
        ticket.category = "R2 Premium";
        ticket.type = "Club";
        // The rr2_uid and creator email make this an RR2 ticket rather than a plain premium one.
        ticket.rr2_uid = "creator-uid";
        ticket.email = "creator@example.org";
        ticket.counts = 2;
        PremiumActivity screen = phone.open(PremiumActivity.class,
                new Intent().putExtra("PremiumActivity.R2BoxContent", new Gson().toJson(ticket)));
        TabLayout tabs = screen.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals(View.GONE, screen.findViewById(R.id.buy_credits).getVisibility());
        boolean exchange = false;
        // The tab pages live in the child fragment manager of the activity's first fragment. The
        // OR lets the exchange page be found at any tab position.
        for (androidx.fragment.app.Fragment page : screen.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments()) {
            exchange |= page instanceof RR2TicketExchangeFragment;
        }
        assertTrue(exchange);
    }
}
