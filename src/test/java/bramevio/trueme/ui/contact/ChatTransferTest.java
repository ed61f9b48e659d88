/*
 * Two chat flows in which a friend's extended command reaches VoipService and is answered from its
 * row in the chat screen. In one, the receiver accepts a premium ticket transfer; in the other,
 * the sender agrees to a request to store a file. Each test starts the service through the main
 * screen with voipService and delivers the command as a voip_service_on_ext intent with the JSON
 * in send_text. It then opens the chat, finds the row with Phone.chatRow, and confirms through a
 * LostFoundDialogFragment. Results are read back from the test server: pushes queued for the
 * friend and, for tickets, the box content the API returns.
 */
package bramevio.trueme.ui.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.progress.LostFoundDialogFragment;
import bramevio.trueme.Phone;
import bramevio.trueme.cloud.ruby.RubyCloudApi;
import bramevio.trueme.cloud.ruby.model.d2.r2d2.GetR2BoxContentResp;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.SharedPrefManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;
import bramevio.trueme.model.models.ContactShortcut;
import bramevio.trueme.model.models.R2BoxPremiumTransferItem;
import bramevio.trueme.service.VoipService;
import bramevio.trueme.ui.main.MainActivity;


import com.fiziico.r2.R;
import com.google.gson.Gson;
import com.google.gson.JsonPrimitive;


import holder.LogItemViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import r2keycard.ShadowR2KeyCardGatt;

/** Transfers a contact offers in the chat, answered from the chat's row. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowR2KeyCardGatt.class)
public class ChatTransferTest {
    /**
     * The signed-in account: the offer is addressed to it, and the box content is read under this
     * key.
     */
    private static final String ME = "me@example.org";
    private Phone phone;

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.stop();
        }
    }

    /**
     * The friend shares premium tickets to me: its message reaches VoipService, the offer's row shows in our chat,
     * a tap and "accept" confirm it, and the server then holds the tickets for me and tells the friend.
     */
    @Test
    public void aPremiumTicketOfferAcceptedInTheChatGoesToTheReceiver() throws Exception {
        phone = Phone.start(ME, 30);
        ContactShortcut friend = phone.addFriend("Friend");
        phone.otherPhoneSignsUp(friend.getEmail());
        // The friend is granted 3 tickets and opens a transfer of 2 to ME on the server. This way
        // the transaction id in the offer exists there before the accept is sent.
        phone.server.state().grantTickets(friend.getEmail(), 3);
        // The server returns the transfer's id under transaction_id. The offer and the command
        // both carry it, and the chat row is later found by it.
        String tx = Phone.post(phone.server, "v1/r2v2/r2_transfer/" + friend.getEmail() + "/premium_ticket",
                "{\"receiverEmail\":\"" + ME + "\",\"counts\":2,\"type\":\"R2 Premium\"}").get("transaction_id").getAsString();

        // the friend's share screen sends the offer encrypted for both ends, with the transfer's id
        R2BoxPremiumTransferItem offer = new R2BoxPremiumTransferItem();
        // The offer's status and the command's r2PremiumTransferStatus both carry 1.
        offer.status = 1;
        offer.receiverEmail = ME;
        offer.r2PremiumCounts = 2;
        offer.r2PremiumTransferTransactionId = tx;
        // sealedBy seals the offer's JSON as the friend, and the same JSON also goes in plain form
        // in inputString.
        String sealed = Phone.sealedBy(friend, new Gson().toJson(offer));
        JSONObject message = new JSONObject().put("cmd", "ext_d2_box_r2_premium_transfer").put("text", sealed)
                .put("from", friend.getEmail()).put("inputString", new Gson().toJson(offer))
                .put("r2PremiumTransferStatus", 1).put("r2PremiumTransferTransactionId", tx);
        // Start id 2 follows the create done in voipService. settle lets the service finish
        // handling the command before the chat opens.
        voipService().withIntent(new Intent("voip_service_on_ext").putExtra("send_text", message.toString())).startCommand(0, 2);
        Phone.settle();

        HistoryActivity history = phone.open(HistoryActivity.class, phone.chatWith(friend));
        // The offer's row is matched by plain text containing the transaction id, so its position
        // in the list does not matter.
        LogItemViewHolder row = Phone.chatRow(history, r -> r.plainText != null && r.plainText.contains(tx));
        row.borderContainer.performClick();
        Phone.settle();
        LostFoundDialogFragment accept = null;
        // Keeps the last LostFoundDialogFragment in the list; other fragments leave accept
        // unchanged.
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            accept = f instanceof LostFoundDialogFragment ? (LostFoundDialogFragment) f : accept;
        }
        accept.getView().findViewById(R.id.yes_text).performClick();

        List<Map<String, Object>> pushes = new ArrayList<>();
        // Each poll adds the friend's newly taken pushes to the list. Waiting stops once one of
        // them has the code ext_premium_ticket_done.
        Phone.waitFor(() -> {
            pushes.addAll(phone.server.state().takePushes(friend.getEmail()));
            return pushes.stream().anyMatch(p -> "ext_premium_ticket_done".equals(p.get("code")));
        });
        assertEquals(tx, pushes.stream().filter(p -> "ext_premium_ticket_done".equals(p.get("code"))).findFirst()
                .orElseThrow(AssertionError::new).get("transaction_id"));
        // Answer collects the API callback and await blocks until it arrives. The month count
        // under ME's premium_ticket must then equal the 2 tickets offered.
        Phone.Answer<GetR2BoxContentResp> box = new Phone.Answer<>();
        RubyCloudApi.getInstance().getR2BoxContent("", "", false, 0, 0, box);
        int held = box.await().value.list.getAsJsonObject(ME).getAsJsonObject("premium_ticket").get("month").getAsInt();
        assertEquals(2, held);
    }

    /**
     * The friend asks to store a file I sent it: its request reaches VoipService, the request's row in our chat
     * shows its agree and cancel footer, "agree" and the dialog's confirm send the friend the answer (status 2).
     */
    @Test
    public void aStoreRequestAgreedInTheChatAnswersTheRequester() throws Exception {
        phone = Phone.start(ME, 30);
        ContactShortcut friend = phone.addFriend("Friend");
        // a file I sent the friend, logged as the chat logs a sent file
        AtomicReference<LogItem> file = new AtomicReference<>();
        // The sent file is logged first so the request can name its message id. onPostLog hands
        // back the saved LogItem, and the test waits for it because the callback may come later.
        RubyLogManager.getInstance().addSendFileLog(SharedPrefManager.getInstance().loadSignUpContact(), friend,
                "secretFiles/documentFiles/plan.pdf", new OnRubyLogCallback() {
                    @Override
                    public void onLogList(List<LogItem> list) {
                    }

                    @Override
                    public void onPostLog(LogItem logItem) {
                        file.set(logItem);
                    }

                    @Override
                    public void onDeleteLog(LogItem logItem) {
                    }
                });
        Phone.waitFor(() -> file.get() != null);

        // the friend's request, as its chat's save sheet sends it for the file's message
        JSONObject request = new JSONObject().put("cmd", "ext_secure_file_request_store")
                .put("text", Phone.sealedBy(friend, "secretFiles/documentFiles/plan.pdf")).put("inputString", "plan.pdf")
                .put("from", friend.getEmail()).put("messageId", "request-1").put("storeRequestId", "request-1")
                .put("securefileMessageId", file.get().getMessageId()).put("storeRequestStatus", 1);
        ServiceController<VoipService> voip = voipService();
        voip.withIntent(new Intent("voip_service_on_ext").putExtra("send_text", request.toString())).startCommand(0, 2);
        Phone.settle();

        HistoryActivity history = phone.open(HistoryActivity.class, phone.chatWith(friend));
        // The request's row is the one whose holder has an agree button, and its footer must be
        // visible before the button is used.
        LogItemViewHolder row = Phone.chatRow(history, r -> r.agreeButton != null);
        assertEquals(View.VISIBLE, row.footerView.getVisibility());
        row.agreeButton.performClick();
        Phone.settle();
        LostFoundDialogFragment agree = null;
        for (Fragment f : history.getSupportFragmentManager().getFragments()) {
            agree = f instanceof LostFoundDialogFragment ? (LostFoundDialogFragment) f : agree;
        }
        agree.getView().findViewById(R.id.yes_text).performClick();
        // Agreeing queues a voip_send_text service intent instead of sending directly. It is
        // delivered to the same service with start id 3, and only then does the answer reach the
        // server.
        voip.withIntent(HistoryActivityTest.nextSent(phone, "voip_send_text")).startCommand(0, 3);

        List<Map<String, Object>> pushes = new ArrayList<>();
        // addAll returns true once any push for the friend's SIP account has arrived, which ends
        // the wait. The first push is taken as the answer.
        Phone.waitFor(() -> pushes.addAll(phone.server.state().takePushes(friend.getSipAccount())));
        // The push's data field holds a JSON string inside a Gson primitive, so it is unwrapped
        // before parsing.
        JSONObject answer = new JSONObject(((JsonPrimitive) pushes.get(0).get("data")).getAsString());
        assertEquals("ext_secure_file_request_store", answer.getString("cmd"));
        assertEquals(2, answer.getInt("storeRequestStatus"));
        assertEquals(file.get().getMessageId(), answer.getString("securefileMessageId"));
    }

    /** The main screen as the app reaches it first starts VoipService; it runs here. */
    private ServiceController<VoipService> voipService() {
        phone.open(MainActivity.class, new Intent());
        Intent service;
        // There is no null check: the main screen must have queued the VoipService intent, which
        // is searched for past any other started services.
        do {
            service = shadowOf(phone.app).getNextStartedService();
        } while (!VoipService.class.getName().equals(service.getComponent().getClassName()));
        // Only create runs here, so each caller picks the intent and start id of the first
        // command.
        return Robolectric.buildService(VoipService.class, service).create();
    }
}
