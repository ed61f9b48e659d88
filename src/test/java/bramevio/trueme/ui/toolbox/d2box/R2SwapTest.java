package bramevio.trueme.ui.toolbox.d2box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.premium.exchange.PremiumShareFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.model.d2.MelreZaBalanceCounts;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.R2TZSwapStartV2Payload;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.SwapV2Detail;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.HDWalletInfo;
import bramevio.trueme.model.models.R2SwapNFTTransferItem;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.contact.HistoryActivity;
import bramevio.trueme.ui.main.MainActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaCoinHistoryActivity;
import bramevio.trueme.ui.toolbox.melreza.MelreZaTransferTest;
import bramevio.trueme.ui.toolbox.v2.R2SwapTokenSelectActivity;
import com.fiziico.r2.R;
import com.google.gson.Gson;

import holder.LogItemViewHolder;
import app.util.WalletUtils;
import util.FileUtils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** The NFT swap: a ticket of the box offered to a contact for coins, and the contact's payment of it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class R2SwapTest {
    private static final String ME = "me@example.org";
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /** Hands the result the given screen set back to the screen that started it with {@code request}. */
    private static void answer(Activity caller, Intent request, Activity screen) {
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        Phone.settle();
    }

    /** Waits for the swap message the app hands VoipService for a contact, and returns it. */
    private JSONObject sentTo(ContactShortcut contact) throws Exception {
        Intent[] sent = new Intent[1];
        Phone.waitFor(() -> {
            for (Intent next; sent[0] == null && (next = shadowOf(phone.app).getNextStartedService()) != null; ) {
                sent[0] = "voip_send_r2_box_premium_transfer".equals(next.getAction()) ? next : null;
            }
            return sent[0] != null;
        });
        assertNotNull("no swap message sent", sent[0]);
        assertEquals(contact.getSipAccount(), sent[0].getStringExtra("account"));
        return new JSONObject(sent[0].getStringExtra("send_text"));
    }

    /** Waits for the chat's row of the given swap, as the chat lays its rows out. */
    private static LogItemViewHolder row(HistoryActivity history, String tx) {
        return Phone.chatRow(history, r -> r.plainText != null && r.plainText.contains(tx));
    }

    /** Months of premium tickets an account holds, as the server lists its box. */
    private int months(String email) throws Exception {
        String id = phone.server.state().account(email).uid;
        return Phone.post(phone.server, "v1/r2v2/r2_premium/" + id + "/r2_box", "{}").getAsJsonObject("list")
                .getAsJsonObject(email).getAsJsonObject("premium_ticket").get("month").getAsInt();
    }

    /** An account's USDT, as the server answers its wallet balance. */
    private double usdt(String email) throws Exception {
        String id = phone.server.state().account(email).uid;
        try (InputStream in = new URL(phone.server.baseUrl() + "v1/r2v2/" + id + "/r2_wallet_balance").openStream()) {
            for (JsonElement coin : JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("balances")) {
                if ("USDT-trc20".equals(coin.getAsJsonObject().get("coin_name").getAsString())) {
                    return FileUtils.getBalanceValue(new Gson().fromJson(coin.getAsJsonObject().get("counts"), MelreZaBalanceCounts.class));
                }
            }
        }
        return 0;
    }

    /**
     * From the box of a chat (as HistoryActivity opens it), its swap button: token A set to a ticket on the token
     * select, two months picked from the box, five USDT asked of the contact. The server holds the tickets for the
     * swap, the offer goes to the contact's chat, and its sender can still take it back.
     */
    @Test
    public void aTicketOfferedForCoinsReachesTheServerAndTheContactsChat() throws Exception {
        phone = MelreZaTransferTest.phoneWithABoundWallet(ME);
        ContactShortcut erin = phone.addFriend("erin");
        phone.otherPhoneSignsUp(erin.getEmail());
        phone.server.state().grantTickets(ME, 3);

        D2BoxTicketsActivity box = phone.open(D2BoxTicketsActivity.class,
                new Intent().putExtra("D2BoxTicketsActivity.Share.Contact", new Gson().toJson(erin)));
        box.findViewById(R.id.r2_swap_button).performClick();
        R2SwapTransferNFTActivity swap = phone.open(R2SwapTransferNFTActivity.class, TicketTransfersTest.started(box));

        // token A: a ticket, chosen on the token select
        swap.findViewById(R.id.nft_select_contact).performClick();
        Intent select = TicketTransfersTest.started(swap);
        R2SwapTokenSelectActivity tokens = phone.open(R2SwapTokenSelectActivity.class, select);
        tokens.findViewById(R.id.coin_radio_button_3).performClick();
        answer(swap, select, tokens);

        // its two months, picked from the box in swap mode
        swap.findViewById(R.id.point).performClick();
        Intent pick = TicketTransfersTest.started(swap);
        D2BoxTicketsActivity swapBox = phone.open(D2BoxTicketsActivity.class, pick);
        RecyclerView list = swapBox.findViewById(R.id.history_recycler_view);
        Phone.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        list.getChildAt(0).findViewById(R.id.itemContainer).performClick();
        PremiumActivity premium = phone.open(PremiumActivity.class, TicketTransfersTest.started(swapBox));
        View share = null;
        for (Fragment host : premium.getSupportFragmentManager().getFragments()) {
            for (Fragment page : host.getChildFragmentManager().getFragments()) {
                share = page instanceof PremiumShareFragment ? page.getView() : share;
            }
        }
        share.findViewById(R.id.redeem_ticket_radio_button).performClick();
        ((EditText) share.findViewById(R.id.exchange_ticket)).setText("2");
        Phone.settle();
        share.findViewById(R.id.exchange_button).performClick();
        answer(swap, pick, premium);

        // token B: five USDT
        ((EditText) swap.findViewById(R.id.point1)).setText("5");
        Phone.waitFor(() -> swap.findViewById(R.id.save_button).isEnabled());
        assertTrue("the offer is not ready", swap.findViewById(R.id.save_button).isEnabled());
        swap.findViewById(R.id.save_button).performClick();

        JSONObject offer = sentTo(erin);
        assertEquals("ext_d2_box_r2_swap_nft_transfer", offer.getString("cmd"));
        R2SwapNFTTransferItem item = new Gson().fromJson(offer.getString("inputString"), R2SwapNFTTransferItem.class);
        assertEquals(offer.getString("r2PremiumTransferTransactionId"), item.r2PremiumTransferTransactionId);
        assertEquals(2, item.source.counts);
        assertEquals("USDT-trc20", item.dest.layer2);
        assertEquals(5, FileUtils.getBalanceValue(item.dest.swapPrice), 1e-9);
        // the two months are held on the server for the swap, and our chat with erin shows the offer
        assertEquals(1, months(ME));
        HistoryActivity chat = phone.open(HistoryActivity.class, phone.chatWith(erin));
        LogItemViewHolder sent = row(chat, item.r2PremiumTransferTransactionId);
        assertEquals(chat.getString(R.string.label_text_r2_swap_selected_ticket) + " "
                        + chat.getString(R.string.cell_text_d2_box_r2_premium_transfer_ticket_mount_counts, 2),
                sent.borderContainerText.getText().toString());

        // taken back from that row: the offer's screen (send mode) and its cancel give the held months back
        sent.borderContainer.performClick();
        Intent view = TicketTransfersTest.started(chat);
        assertTrue(view.getBooleanExtra("R2SwapNFTPaymentActivity.Send", false));
        R2SwapNFTPaymentActivity offered = phone.open(R2SwapNFTPaymentActivity.class, view);
        offered.findViewById(R.id.cancel_button).performClick();
        answer(chat, view, offered);
        for (int i = 0; i < 50 && months(ME) != 3; i++) {
            Phone.settle();
        }
        assertEquals(3, months(ME));
    }

    /** The swap's token select of a phone whose wallet the app has not read (none stored) opens with a zero total. */
    @Test
    public void theTokenSelectOpensWithoutAStoredWallet() throws Exception {
        R2SwapTokenSelectActivity tokens = tokenSelectOfANewAccount(false);
        assertEquals(WalletUtils.formatAmountForCurrency("", 0.0) + " " + SharedPrefManager.getInstance().getCurrency(),
                ((TextView) tokens.findViewById(R.id.coin_balance_total_counts)).getText().toString());
    }

    /** The token select's deposit and withdraw buttons, with no wallet row of it picked, leave it open. */
    @Test
    public void theTokenSelectsDepositAndWithdrawButtonsNeedAPickedWallet() throws Exception {
        R2SwapTokenSelectActivity tokens = tokenSelectOfANewAccount(true);
        tokens.findViewById(R.id.exchange_button).performClick();
        tokens.findViewById(R.id.cancel_button).performClick();
        assertFalse(tokens.isFinishing());
    }

    /** A new account's token select for token A, from the swap button of its box shared with a contact. */
    private R2SwapTokenSelectActivity tokenSelectOfANewAccount(boolean walletStored) throws Exception {
        phone = Phone.start(ME, 30);
        ContactShortcut erin = phone.addFriend("erin");
        D2BoxTicketsActivity box = phone.open(D2BoxTicketsActivity.class,
                new Intent().putExtra("D2BoxTicketsActivity.Share.Contact", new Gson().toJson(erin)));
        box.findViewById(R.id.r2_swap_button).performClick();
        R2SwapTransferNFTActivity swap = phone.open(R2SwapTransferNFTActivity.class, TicketTransfersTest.started(box));
        swap.findViewById(R.id.nft_select_contact).performClick();
        if (!walletStored) {
            SharedPrefManager.getInstance().clearMelreZaInfo();
        }
        return phone.open(R2SwapTokenSelectActivity.class, TicketTransfersTest.started(swap));
    }

    /**
     * Erin offers me two months of tickets for five USDT: her message reaches VoipService, its row in our chat opens
     * the payment screen, and paying there moves the tickets to me and the coins (with the fee) to her.
     */
    @Test
    public void payingAnOfferedSwapInTheChatMovesTheTicketsAndTheCoins() throws Exception {
        phone = MelreZaTransferTest.phoneWithABoundWallet(ME);
        ContactShortcut erin = phone.addFriend("erin");
        phone.otherPhoneSignsUp(erin.getEmail());
        phone.server.state().grantTickets(erin.getEmail(), 3);
        phone.server.state().deposit(ME, "USDT-trc20", 10);
        // the wallet home, where the deposit shows
        phone.open(MelreZaCoinHistoryActivity.class, new Intent());
        Phone.waitFor(() -> new Gson().fromJson(SharedPrefManager.getInstance().getMelreZaInfo(), HDWalletInfo.class).getD2Balance() == 10);

        // erin's swap screen starts the swap on the server and sends the offer to our chat
        SwapV2Detail give = new SwapV2Detail();
        give.email = erin.getEmail();
        give.r2premiumCategory = "R2 Premium";
        give.r2premiumType = "premium_ticket";
        give.r2premiumSubType = "month";
        give.counts = 2;
        SwapV2Detail ask = new SwapV2Detail();
        ask.email = ME;
        ask.blockchain = "TRX";
        ask.layer2 = "USDT-trc20";
        ask.swapPrice = new MelreZaBalanceCounts();
        ask.swapPrice.value = "5000000";
        ask.swapPrice.exp = 6;
        R2TZSwapStartV2Payload start = new R2TZSwapStartV2Payload();
        start.source = give;
        start.dest = ask;
        String tx = Phone.post(phone.server, "v1/r2v2/r2tz_swap/" + phone.server.state().account(erin.getEmail()).uid + "/start_v2",
                new Gson().toJson(start)).get("transactionId").getAsString();
        R2SwapNFTTransferItem offer = new R2SwapNFTTransferItem();
        offer.status = 1;
        offer.r2PremiumTransferTransactionId = tx;
        offer.r2PremiumCategory = "R2Swap";
        offer.r2PremiumType = "premium_ticket";
        offer.r2PremiumSubtype = "month";
        offer.r2PremiumCounts = 5;
        offer.receiverEmail = ME;
        offer.coin_name = "USDT-trc20";
        offer.source = give;
        offer.dest = ask;
        String sealed = Phone.sealedBy(erin, new Gson().toJson(offer));
        JSONObject message = new JSONObject().put("cmd", "ext_d2_box_r2_swap_nft_transfer").put("text", sealed)
                .put("from", erin.getSipAccount()).put("inputString", new Gson().toJson(offer)).put("coin_name", "USDT-trc20")
                .put("r2PremiumTransferStatus", 1).put("r2PremiumTransferTransactionId", tx);
        phone.open(MainActivity.class, new Intent());
        Intent service;
        do {
            service = shadowOf(phone.app).getNextStartedService();
        } while (!VoipService.class.getName().equals(service.getComponent().getClassName()));
        Robolectric.buildService(VoipService.class, service).create()
                .withIntent(new Intent("voip_service_on_ext").putExtra("send_text", message.toString())).startCommand(0, 2);
        Phone.settle();

        HistoryActivity history = phone.open(HistoryActivity.class, phone.chatWith(erin));
        LogItemViewHolder row = row(history, tx);
        row.borderContainer.performClick();
        Intent pay = TicketTransfersTest.started(history);
        assertEquals(R2SwapNFTPaymentActivity.class.getName(), pay.getComponent().getClassName());
        R2SwapNFTPaymentActivity payment = phone.open(R2SwapNFTPaymentActivity.class, pay);
        Phone.waitFor(() -> payment.findViewById(R.id.save_button).isEnabled());
        assertTrue("the payment is not ready", payment.findViewById(R.id.save_button).isEnabled());
        payment.findViewById(R.id.save_button).performClick();
        answer(history, pay, payment);

        // the chat tells erin that the swap is paid, once the server has settled it
        JSONObject paid = sentTo(erin);
        assertEquals("ext_d2_box_r2_swap_nft_confirmed", paid.getString("cmd"));
        assertEquals(tx, paid.getString("r2PremiumTransferTransactionId"));
        assertEquals(2, months(ME));
        assertEquals(1, months(erin.getEmail()));
        assertEquals(10 - 5 - 1, usdt(ME), 1e-9);
        assertEquals(5, usdt(erin.getEmail()), 1e-9);
    }
}
