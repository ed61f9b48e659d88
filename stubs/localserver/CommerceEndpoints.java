/*
 * Part of the stand-in for the app's REST servers (see LocalServer): recharge by a pending credit transfer,
 * service credentials, 2FA answers, commodities of the r2 box (list, delete, QR codes, redeem, transfer,
 * purchase start), r2 box content and history, NFT swaps and their on-chain status, month_to_wows, scratch
 * cards, promote-QR codes, store comments, the credit report and shared redeem URLs.
 * Commodities, tickets and licence days only move between accounts; none is made here.
 */
package localserver;

import static localserver.Call.o;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class CommerceEndpoints {
    private static final long DAY_MS = 86400000L;

    private CommerceEndpoints() {
    }

    static Map<String, Object> commodity(int id, String owner, String category, String type, String subType, int counts) {
        return o("id", id, "commodity_list_id", id, "email", owner, "category", category, "type", type, "sub_type", subType,
                "premium_type", type, "unit_name", type, "counts", counts, "sub_counts", 0, "status", "available",
                "available_to_buy", 1, "available_since", State.now(), "restriction", "", "tag_x3", false,
                "uuid", UUID.randomUUID().toString(), "createdAt", State.now(), "updatedAt", State.now(),
                "picture_url", o("small", "", "medium", "", "large", "")); // the stand-in's stores have no pictures
    }

    static void register(LocalServer s) {
        accounts(s);
        commodities(s);
        box(s);
        swaps(s);
        promotion(s);
    }

    // ---- account server: recharge, service credentials, 2FA answers, the credit report ----

    private static void accounts(LocalServer s) {
        // A recharge code is a pending credit transfer's id (the days leave the sender when it is made);
        // any other code is one only the licence issuer could sign, and its stand-in issues none.
        s.on("POST", "api/accounts/{id}/recharge", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            String code = c.need("code");
            Map<String, Object> row = null;
            for (Map<String, Object> r : st.transfers) if (code.equals(r.get("id"))) row = r;
            if (row == null) throw new Call.Refusal(400, 902, "recharge code signature invalid");
            if (!"pending".equals(row.get("status"))) throw new Call.Refusal(409, 901, "recharge code used");
            if (Long.parseLong((String) row.get("transferExpiry")) < State.now()) throw new Call.Refusal(410, 903, "recharge code expired");
            long days = ((Number) row.get("credits")).longValue();
            a.licenseExpiry = Math.max(a.licenseExpiry, System.currentTimeMillis()) + days * DAY_MS;
            row.put("status", "accepted");
            row.put("repliedAt", String.valueOf(State.now()));
            row.put("receiverID", a.uid);
            row.put("receiverEMail", a.email);
            row.put("receiverExpiredAt", String.valueOf(a.licenseExpiry));
            row.put("receiverCredits", days);
            a.recharges.add(o("type", "recharge", "days", days, "expiry", a.licenseExpiry, "time", State.now()));
            return o("origin", row.get("senderEMail"), "days", days, "expiredTime", a.licenseExpiry, "issueTime", String.valueOf(State.now()));
        });
        // One credential per key given: the account server's MAC over account, service, data and key. The caller
        // names its account by its user token, or while it registers (a card paired at setup) by the registration token.
        s.on("POST", "api/accounts/service-credential", c -> {
            State st = c.state();
            State.Account a = st.find(c.need("userToken"));
            if (a == null) a = st.byRegistrationToken(c.need("userToken"));
            if (a == null) throw Call.Refusal.noAccount("unknown user token");
            String service = c.str("serviceName", ""); // the card binding asks with none
            List<Object> out = new ArrayList<>();
            for (String k : new String[]{c.str("serviceKey"), c.str("userKey"), c.str("seKey")}) {
                if (k == null || k.isEmpty()) continue;
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(st.certificateKey, "HmacSHA256"));
                String text = a.email + "+" + service + "+" + c.str("serviceData", "") + "+" + k;
                out.add(o("publicKey", k, "credential", Crypto.hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)))));
            }
            if (out.isEmpty()) throw new Call.Refusal(400, "no key given");
            return out;
        });
        s.on("POST", "api/accounts/{id}/2fa/response", c -> {
            State.Account a = c.account("id");
            Map<String, Object> r = c.state().authRequests.get(c.need("authId"));
            if (r == null || !a.email.equals(r.get("account"))) throw new Call.Refusal(404, "unknown auth request");
            if (r.get("otp") == null) {
                r.put("status", c.need("response"));
                return o("status", 200, "message", r.get("status"));
            }
            // an approve request: the answer carries the otp and YES or NO, signed by one of the account's keys
            JsonObject answer = com.google.gson.JsonParser.parseString(c.need("response")).getAsJsonObject();
            boolean agree = answer.has("agree") && answer.get("agree").getAsBoolean();
            String error = Endpoints.str(answer, "error");
            if (!error.isEmpty()) {
                r.put("status", "refused: " + error);
            } else {
                String signed = r.get("otp") + (agree ? ":YES" : ":NO");
                boolean verified = a.publicKey != null && Crypto.verify(a.publicKey, signed, Endpoints.str(answer, "signedOtp"));
                for (Map<String, Object> k : a.keys.values()) {
                    verified |= Crypto.verify(String.valueOf(k.get("userKey")), signed, Endpoints.str(answer, "signedOtp"));
                }
                if (!verified) throw new Call.Refusal(401, "signature does not verify");
                r.put("status", agree ? "approved" : "rejected");
            }
            return o("status", 200, "message", r.get("status"));
        });
        // The credit report: credit transfers the account sent or received, one row per page.
        s.on("GET", "api/accounts/{accountId}/credit-transfer", c -> {
            State.Account a = c.account("accountId");
            long from = c.num("started_at", 0), to = c.num("ended_at", Long.MAX_VALUE);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> r : c.state().transfers) {
                long t = Long.parseLong((String) r.get("createdAt"));
                if ((a.uid.equals(r.get("senderID")) || a.uid.equals(r.get("receiverID"))) && t >= from && t <= to) rows.add(r);
            }
            if (!"true".equals(c.str("ascending"))) Collections.reverse(rows);
            int count = (int) Math.max(1, c.num("count", 1)), page = (int) Math.max(1, c.num("page", 1));
            int i = (page - 1) * count;
            Map<String, Object> r = i < rows.size() ? rows.get(i) : null;
            Object data = r == null ? null : o("status", "pending".equals(r.get("status")) ? 0 : "accepted".equals(r.get("status")) ? 1 : 2,
                    "credit", r.get("credits"), "createdAt", Integer.parseInt((String) r.get("createdAt")),
                    "repliedAt", r.get("repliedAt").toString().isEmpty() ? 0 : Integer.parseInt((String) r.get("repliedAt")),
                    "id", r.get("id"), "senderExpiry", (int) (Long.parseLong((String) r.get("senderExpiredAt")) / 1000));
            return o("total", rows.size(), "pages", (rows.size() + count - 1) / count, "data", data);
        });
        s.on("GET", "v1/accounts/{id}/store/tx_comment", c -> {
            String tx = c.need("transaction_id");
            for (Map<String, Object> t : c.state().walletTx) {
                if (tx.equals(t.get("transaction_id"))) return o("reqId", c.reqId(), "comment", t.get("sqr_comment"));
            }
            throw new Call.Refusal(404, "unknown transaction " + tx);
        });
        s.on("PUT", "r2ticket/v1/rr2/{id}/redeem_url", c -> {
            State.Account a = c.account("id");
            String link = c.need("url_link");
            Map<String, Object> q = c.state().qrcodes.get(link.replaceFirst(".*/", ""));
            if (q == null || !a.email.equals(q.get("owner"))) throw new Call.Refusal(404, "unknown redeem link");
            q.put("shared", true);
            return o("reqId", c.reqId(), "url_link", link);
        });
    }

    // ---- commodities ----

    private static Map<String, Object> held(State st, State.Account a, int id) throws Call.Refusal {
        Map<String, Object> m = st.commodities.get(id);
        if (m == null || !a.email.equals(m.get("email"))) throw new Call.Refusal(404, "no commodity " + id + " held");
        return m;
    }

    /** Takes counts out of a held commodity (refused if fewer are held). */
    private static Map<String, Object> take(State st, State.Account a, int id, int counts) throws Call.Refusal {
        Map<String, Object> m = held(st, a, id);
        int have = ((Number) m.get("counts")).intValue();
        if (counts <= 0) throw new Call.Refusal(400, "counts must be positive");
        if (have < counts) throw new Call.Refusal(402, 8641, "only " + have + " held");
        m.put("counts", have - counts);
        return m;
    }

    /** Adds counts of a commodity's kind to an account, to its entry of the same kind or a new one. */
    private static int give(State st, String email, Map<String, Object> kind, int counts) {
        for (Map<String, Object> m : st.commodities.values()) {
            if (email.equals(m.get("email")) && m.get("category").equals(kind.get("category")) && m.get("type").equals(kind.get("type"))
                    && m.get("sub_type").equals(kind.get("sub_type"))) {
                m.put("counts", ((Number) m.get("counts")).intValue() + counts);
                return (Integer) m.get("id");
            }
        }
        int id = st.nextId();
        st.commodities.put(id, commodity(id, email, (String) kind.get("category"), (String) kind.get("type"), (String) kind.get("sub_type"), counts));
        return id;
    }

    /** Premium tickets as a box row's item names them (months), as the app sends them in a swap. */
    private static Map<String, Object> premium() {
        return o("category", "R2 Premium", "type", "premium_ticket", "sub_type", "month");
    }

    /**
     * Records a box transaction as the app reads its row (R2BoxTransactionItem): type, the kind of transaction
     * (transfer, redeem, scratch-card), whose names and amounts the list shows; transactionType, how it was made
     * (transfer, qrcode, redeem, r2tzswap); the item, what moved.
     */
    private static Map<String, Object> record(State st, String type, String transactionType, String sender, String receiver,
                                              Map<String, Object> kind, int counts, String status) {
        String id = "bx-" + UUID.randomUUID();
        long now = State.now(); // seconds, as the app reads a box transaction's times
        Map<String, Object> tx = o("createdAt", now, "updatedAt", now, "items", Collections.singletonList(o("counts", counts,
                        "category", kind.get("category"), "type", kind.get("type"), "sub_type", kind.get("sub_type"))),
                "receiver_email", receiver, "sender_email", sender, "status", status, "transaction_id", id, "transaction_type", transactionType,
                "type", type, "extra", null, "commodity_list_id", kind.get("id"), "counts", counts);
        st.boxHistory.add(tx);
        return tx;
    }

    private static Map<String, Object> boxTx(State st, String id, String status) throws Call.Refusal {
        for (Map<String, Object> t : st.boxHistory) {
            if (t.get("transaction_id").equals(id)) {
                if (!status.equals(t.get("status"))) throw new Call.Refusal(409, "transaction is " + t.get("status"));
                return t;
            }
        }
        throw new Call.Refusal(404, "unknown transaction " + id);
    }

    /** Settles a pending transaction: done gives the counts to the receiver, cancel back to the sender. */
    private static Map<String, Object> settle(State st, Map<String, Object> t, boolean done) {
        int counts = (Integer) t.get("counts");
        Map<String, Object> kind = st.commodities.get((Integer) t.get("commodity_list_id"));
        String to = done ? (String) t.get("receiver_email") : (String) t.get("sender_email");
        if (!to.isEmpty()) give(st, to, kind, counts);
        t.put("status", done ? "done" : "cancel"); // the status names the app reads
        t.put("updatedAt", State.now());
        return t;
    }

    private static void commodities(LocalServer s) {
        s.on("POST", "v1/r2v2/commodity/{id}/r2_commodity", c -> {
            State st = c.state();
            State.Account a = st.find(c.str("accountid")) != null ? st.find(c.str("accountid"))
                    : st.find(c.str("email")) != null ? st.find(c.str("email")) : c.account("id");
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> m : st.commodities.values()) {
                if (a.email.equals(m.get("email")) && ((Number) m.get("counts")).intValue() > 0) list.add(m);
            }
            return o("list", list, "reqId", c.reqId(), "timestamp", State.now());
        });
        s.on("DELETE", "v1/r2v2/commodity/{id}/r2_commodity", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            int asked = 0, deleted = 0;
            for (JsonElement e : c.arr("commodity_list_ids")) {
                asked++;
                Map<String, Object> m = st.commodities.get(e.getAsInt());
                if (m != null && a.email.equals(m.get("email"))) {
                    st.commodities.remove(e.getAsInt());
                    deleted++;
                }
            }
            return o("counts_to_delete", asked, "deleted_counts", deleted, "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
        });
        // A commodity QR code is its own content; performing it moves the quantities from the code's maker.
        s.on("POST", "v1/r2v2/commodity/{id}/create-commodity-qrcode", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            int id = (int) c.num("commodity_list_id", -1), quantities = (int) c.num("quantities", 1);
            if (((Number) held(st, a, id).get("counts")).intValue() < quantities) throw new Call.Refusal(402, 8641, "not enough held");
            long expiry = c.num("expiry_epoch", State.now() + 600);
            st.qrcodes.put("cq-" + id + "-" + expiry, o("id", "cq-" + id + "-" + expiry, "type", "commodity", "owner", a.email,
                    "credit", quantities, "expiry", expiry, "status", "open"));
            return o("qrcode", o("type", c.str("type", "commodity"), "commodity_list_id", id, "quantities", quantities,
                    "r2d2_store_id", c.num("r2d2_store_id", 0), "expiry_epoch", expiry), "reqId", c.reqId(), "timestamp", State.now(), "working_time_ms", 0);
        });
        s.on("POST", "v1/r2v2/commodity/{id}/perform-qrcode", c -> {
            State st = c.state();
            State.Account to = c.account("id");
            int id = (int) c.num("commodity_list_id", -1);
            Map<String, Object> q = st.qrcodes.get("cq-" + id + "-" + c.num("expiry_epoch", 0));
            if (q == null || !"open".equals(q.get("status"))) throw new Call.Refusal(410, 11321, "commodity QR code unknown or used");
            if (((Number) q.get("expiry")).longValue() < State.now()) throw new Call.Refusal(410, "QR code expired");
            State.Account from = st.find((String) q.get("owner"));
            int n = ((Number) q.get("credit")).intValue();
            Map<String, Object> kind = take(st, from, id, n);
            give(st, to.email, kind, n);
            q.put("status", "used");
            record(st, "transfer", "qrcode", from.email, to.email, kind, n, "done");
            return c.json();
        });
        // A purchase only starts here: the payment page would complete it (State.grantCommodity).
        s.on("POST", "v1/r2v2/commodity/{id}/buy-start", c -> {
            State.Account a = c.account("id");
            String order = UUID.randomUUID().toString();
            a.extra.put("order:" + order, o("commodity_list_id", c.num("commodity_list_id", 0), "store_id", c.num("store_id", 0)));
            return o("url", c.state().baseUrl + "pay/" + order + "?lang=" + c.str("language", "en"));
        });
        s.on("POST", "v1/r2v2/commodity/{id}/redeem_ticket", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            int n = (int) c.num("counts", 1);
            Map<String, Object> kind = take(st, a, (int) c.num("commodity_list_id", -1), n);
            Map<String, Object> t = record(st, "redeem", "redeem", a.email, "", kind, n, "pending");
            t.put("extra", c.obj("logistic_info"));
            return o("reqId", c.reqId(), "transaction_id", t.get("transaction_id"), "timestamp", State.now());
        });
        s.on("PUT", "v1/r2v2/commodity/{id}/redeem_ticket", c -> {
            State st = c.state();
            Map<String, Object> t = boxTx(st, c.need("transaction_id"), "pending");
            String action = c.str("action", "confirm");
            if ("cancel".equalsIgnoreCase(action) || "reject".equalsIgnoreCase(action)) settle(st, t, false);
            else t.put("status", "redeemed");
            return o("reqId", c.reqId(), "transaction_id", t.get("transaction_id"), "timestamp", State.now());
        });
        s.on("POST", "v1/r2v2/commodity_transfer/{id}/premium_ticket", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            String receiver = c.need("receiverEmail");
            int n = (int) c.num("counts", 1);
            Map<String, Object> kind = take(st, a, (int) c.num("commodity_list_id", -1), n);
            Map<String, Object> t = record(st, "transfer", "transfer", a.email, receiver.toLowerCase(), kind, n, "pending");
            State.Account to = st.find(receiver);
            if (to != null) st.push(to.sipAccount, o("code", "ext_commodity_transfer", "to", to.sipAccount, "transaction_id", t.get("transaction_id")));
            String url = st.baseUrl + "commodity/" + t.get("transaction_id");
            return o("reqId", c.reqId(), "transaction_ids", new String[]{(String) t.get("transaction_id")}, "html_urls", url,
                    "shared_urls", new String[]{url}, "category", kind.get("category"), "type", kind.get("type"),
                    "sub_type", kind.get("sub_type"), "transfer_expiry", (int) State.now() + 86400);
        });
        s.on("PUT", "v1/r2v2/commodity_transfer/{id}/premium_ticket", c -> {
            State st = c.state();
            State.Account to = c.account("id");
            Map<String, Object> t = boxTx(st, c.need("transaction_id"), "pending");
            if (!to.email.equalsIgnoreCase((String) t.get("receiver_email"))) throw new Call.Refusal(403, "transfer is for another account");
            settle(st, t, true);
            return o("reqId", c.reqId(), "transaction_id", t.get("transaction_id"));
        });
    }

    // ---- the r2 box: content, history, month_to_wows, scratch cards ----

    private static void box(LocalServer s) {
        s.on("POST", "v1/r2v2/r2_premium/{id}/r2_box", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            JsonObject list = new JsonObject();
            JsonObject mine = new JsonObject();
            JsonObject premium = new JsonObject();
            premium.addProperty("month", a.tickets);
            premium.addProperty("week", 0);
            mine.add("premium_ticket", premium);
            mine.addProperty("wows", ((Number) a.extra.getOrDefault("wows", 0)).intValue());
            list.add(a.email, mine);
            List<String> emails = new ArrayList<>(Collections.singletonList(a.email));
            // RR2 creators' tickets held, one entry a creator ("rr2:" and its e-mail), as parseRR2PremiumTickets reads
            // it: the creator's uid and store, and a child named by the ticket type with the tickets held (and the
            // vouchers under a key with "count")
            for (Map<String, Object> t : a.rr2Tickets) {
                State.Account r = st.find((String) t.get("rr2"));
                if (list.has("rr2:" + r.email)) continue;
                list.add("rr2:" + r.email, LocalServer.GSON.toJsonTree(o("rr2_uid", r.uid,
                        "rr2_store", o("name", r.rr2Alias.isEmpty() ? r.email.replaceFirst("@.*", "") : r.rr2Alias),
                        "self_redeem", r.extra.getOrDefault("selfRedeem", false), "type", t.get("type"), "sub_type", t.get("sub_type"),
                        (String) t.get("type"), o("tickets", t.get("counts"), "voucher_counts", 0))));
                emails.add("rr2:" + r.email);
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "list", list, "email_list", emails);
        });
        s.on("POST", "v1/r2v2/{id}/r2_box_history_v2", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            long start = c.num("startAt", 0), end = c.num("endAt", 0);
            List<Map<String, Object>> rows = new ArrayList<>();
            for (Map<String, Object> t : st.boxHistory) {
                long at = (Long) t.get("createdAt");
                if ((a.email.equals(t.get("sender_email")) || a.email.equals(t.get("receiver_email"))) && at >= start && (end <= 0 || at <= end)) {
                    rows.add(t);
                }
            }
            return o("reqId", c.reqId(), "total", rows.size(), "timestamp", State.now(),
                    "list", Endpoints.page(rows, (int) c.num("offset", 0), (int) c.num("limit", 0)));
        });
        // Months of held premium tickets become as many wows; nothing is added that was not held.
        s.on("POST", "v1/r2v2/r2_premium/{id}/month_to_wows", c -> {
            State.Account a = c.account("id");
            int months = (int) c.num("months", 0);
            if (months <= 0) throw new Call.Refusal(400, 8640, "no months asked");
            if (a.tickets < months) throw new Call.Refusal(402, 8641, "only " + a.tickets + " months held");
            a.tickets -= months;
            a.monthRedeemed = true;
            int wows = ((Number) a.extra.getOrDefault("wows", 0)).intValue() + months;
            a.extra.put("wows", wows);
            // a redeem of months, as the app's exchange tab calls it; tag_x3 marks a deduction for the X3 service
            record(c.state(), "redeem", "redeem", a.email, a.email, premium(), months, "done").put("extra", o("tag_x3", c.str("tag_x3", "false")));
            return o("months", months, "wows", wows, "reqId", c.reqId());
        });
        // A scratch card is one an issuer made from its own tickets (State.issueScratchCard); {id} is its PIN.
        s.on("POST", "v1/r2v2/recharge-scratch-card/{id}/premium_ticket", c -> {
            State st = c.state();
            State.Account a = c.caller();
            Map<String, Object> q = st.qrcodes.get(c.str("id"));
            if (q == null || !"scratch".equals(q.get("type"))) throw new Call.Refusal(400, 11350, "scratch card format invalid");
            if (!"open".equals(q.get("status"))) throw new Call.Refusal(409, 11321, "scratch card used");
            int months = ((Number) q.get("credit")).intValue();
            a.tickets += months;
            q.put("status", "used");
            record(st, "scratch-card", "scratch-card", (String) q.get("owner"), a.email, premium(), months, "done");
            return o("reqId", c.reqId(), "result", o("type", "month", "counts", months, "category", "R2 Premium", "sub_type", ""), "timestamp", State.now());
        });
    }

    // ---- NFT swaps (r2tz_swap) and their on-chain status ----

    private static void swaps(LocalServer s) {
        s.on("POST", "v1/r2v2/r2tz_swap/{id}/start", c -> {
            State st = c.state();
            State.Account a = c.caller();
            List<String> ids = new ArrayList<>();
            for (JsonElement e : c.arr("list")) {
                JsonObject item = e.getAsJsonObject();
                int n = item.get("counts").getAsInt();
                Map<String, Object> kind = take(st, a, item.get("commodity_list_id").getAsInt(), n);
                ids.add((String) record(st, "transfer", "r2tzswap", a.email, Endpoints.str(item, "receiverEmail").toLowerCase(), kind, n, "pending").get("transaction_id"));
            }
            if (ids.isEmpty()) throw new Call.Refusal(400, "nothing to swap");
            return o("reqId", c.reqId(), "transaction_id", String.join(",", ids));
        });
        // A V2 swap: the source side is what the sender gives, the dest side what the receiver gives for it; each a
        // ticket of the box (premium tickets or a held commodity, by counts) or coins (swapPrice in layer2). The
        // sender's ticket is held until the receiver confirms; coins move at the confirm, as a wallet transfer.
        s.on("POST", "v1/r2v2/r2tz_swap/{id}/start_v2", c -> {
            State st = c.state();
            JsonObject src = c.obj("source"), dest = c.obj("dest");
            State.Account a = st.find(Endpoints.str(src, "email")) != null ? st.find(Endpoints.str(src, "email")) : c.caller();
            State.Account to = st.find(Endpoints.str(dest, "email"));
            if (to == null || to == a) throw new Call.Refusal(404, "no such receiver");
            boolean ticket = !Endpoints.str(src, "r2premiumCategory").isEmpty();
            int n = ticket ? src.get("counts").getAsInt() : 1;
            if (n <= 0) throw new Call.Refusal(400, "counts must be positive");
            Map<String, Object> kind = swapLeg(st, a, src, true);
            Map<String, Object> t = record(st, "transfer", "r2tzswap", a.email, to.email, kind, n, "pending");
            t.put("swap", o("source", src, "dest", dest, "held", kind));
            return o("reqId", c.reqId(), "transactionId", t.get("transaction_id"), "totalItems", n, "transferExpiry", (int) State.now() + 86400);
        });
        Handler confirm = c -> {
            State st = c.state();
            String id = c.str("transaction_id", c.str("id"));
            Map<String, Object> t = boxTx(st, id, "pending");
            State.Account to = c.caller();
            if (!to.email.equalsIgnoreCase((String) t.get("receiver_email"))) throw new Call.Refusal(403, "swap is for another account");
            @SuppressWarnings("unchecked")
            Map<String, Object> swap = (Map<String, Object>) t.get("swap");
            if (swap == null) {
                settle(st, t, true);
            } else {
                State.Account from = st.find((String) t.get("sender_email"));
                JsonObject src = (JsonObject) swap.get("source"), dest = (JsonObject) swap.get("dest");
                @SuppressWarnings("unchecked")
                Map<String, Object> held = swapTicket(src) ? (Map<String, Object>) swap.get("held") : null;
                swapLeg(st, to, dest, false); // both sides are checked before either moves
                if (held == null) swapLeg(st, from, src, false);
                swapPay(st, to, from, dest, null, id);
                swapPay(st, from, to, src, held, id);
                t.put("status", "done");
                t.put("updatedAt", State.now());
            }
            st.swapsOnChain++;
            t.put("extra", o("BNSID", String.valueOf(st.swapsOnChain), "BNSIndex", Crypto.hex(Crypto.sha256(id.getBytes(StandardCharsets.UTF_8)))));
            return o("reqId", c.reqId(), "transaction_id", id);
        };
        s.on("POST", "v1/r2v2/r2tz_swap/{id}/confirm", confirm::handle);
        s.on("POST", "v1/r2v2/r2tz_swap/{id}/confirm_v2", confirm::handle);
        Handler cancel = c -> {
            State st = c.state();
            Map<String, Object> t = boxTx(st, c.need("transaction_id"), "pending");
            if (!c.caller().email.equals(t.get("sender_email"))) throw new Call.Refusal(403, "only the sender cancels");
            @SuppressWarnings("unchecked")
            Map<String, Object> swap = (Map<String, Object>) t.get("swap");
            if (swap == null) {
                settle(st, t, false);
            } else {
                State.Account from = st.find((String) t.get("sender_email"));
                JsonObject src = (JsonObject) swap.get("source");
                @SuppressWarnings("unchecked")
                Map<String, Object> held = (Map<String, Object>) swap.get("held");
                if (swapTicket(src)) swapPay(st, from, from, src, held, (String) t.get("transaction_id"));
                t.put("status", "cancel");
                t.put("updatedAt", State.now());
            }
            return o("reqId", c.reqId(), "transaction_id", t.get("transaction_id"));
        };
        s.on("DELETE", "v1/r2v2/r2tz_swap/{id}/cancel", cancel::handle);
        s.on("DELETE", "v1/r2v2/r2tz_swap/{id}/cancel_v2", cancel::handle);
        s.on("GET", "v1/r2v2/r2tz_swap/{id}/bns", c -> {
            Map<String, Object> t = boxTx(c.state(), c.need("transaction_id"), "done");
            @SuppressWarnings("unchecked")
            Map<String, Object> extra = (Map<String, Object>) t.get("extra");
            return o("reqId", c.reqId(), "bnsId", extra.get("BNSID"), "bnsIndex", extra.get("BNSIndex"), "timestamp", State.now());
        });
        s.on("GET", "v1/r2v2/bns/{id}/onchain_status", c -> {
            int order = (int) c.num("clearance_order", 0), done = c.state().swapsOnChain;
            return o("doneClearanceOrder", done, "on_chain", order > 0 && order <= done, "timestamp", (int) State.now(), "reqId", c.reqId());
        });
        s.on("POST", "v1/r2v2/bns/{id}/verification_check", c -> {
            long order = c.num("clearanceOrder", 0);
            if (order <= 0 || order > c.state().swapsOnChain) throw new Call.Refusal(404, "clearance order not on chain");
            return o("url", c.state().baseUrl + "bns/verify?clearanceOrder=" + order + "&indexValue=" + c.need("indexValue"));
        });
    }

    private interface Handler {
        Object handle(Call c) throws Exception;
    }

    /** Whether a swap side is a ticket of the box (else coins). */
    private static boolean swapTicket(JsonObject leg) {
        return !Endpoints.str(leg, "r2premiumCategory").isEmpty();
    }

    /**
     * Checks that an account holds a swap side: its tickets (taken out and held when {@code hold}), or its coins
     * with the transfer fee. Returns the kind of a ticket side, or of coins as their name.
     */
    private static Map<String, Object> swapLeg(State st, State.Account a, JsonObject leg, boolean hold) throws Call.Refusal {
        String type = Endpoints.str(leg, "r2premiumType"), sub = Endpoints.str(leg, "r2premiumSubType");
        if (!swapTicket(leg)) {
            String coin = Endpoints.str(leg, "layer2");
            double amount = WalletEndpoints.amount(leg.getAsJsonObject("swapPrice"));
            if (amount <= 0) throw new Call.Refusal(400, "swap price must be positive");
            if (a.balances.getOrDefault(coin, 0.0) < amount + WalletEndpoints.fee(st, coin)) {
                throw new Call.Refusal(402, 4020, "insufficient balance of " + a.email + ": " + coin);
            }
            return o("category", coin, "type", coin, "sub_type", "", "id", null);
        }
        int n = leg.get("counts").getAsInt();
        if ("premium_ticket".equals(type)) {
            if (a.tickets < n) throw new Call.Refusal(402, 8641, "only " + a.tickets + " months held");
            if (hold) a.tickets -= n;
            return o("category", "R2 Premium", "type", type, "sub_type", sub, "id", null);
        }
        for (Map<String, Object> m : st.commodities.values()) {
            if (a.email.equals(m.get("email")) && m.get("type").equals(type) && m.get("sub_type").equals(sub)) {
                if (((Number) m.get("counts")).intValue() < n) throw new Call.Refusal(402, 8641, "not enough held");
                return hold ? take(st, a, (Integer) m.get("id"), n) : m;
            }
        }
        throw new Call.Refusal(404, "no such commodity held");
    }

    /** Pays a swap side: coins as a wallet transfer; a ticket given, taken from the payer first unless held already. */
    private static void swapPay(State st, State.Account from, State.Account to, JsonObject leg, Map<String, Object> held,
                                String id) throws Call.Refusal {
        if (!swapTicket(leg)) {
            WalletEndpoints.transfer(st, from, to, Endpoints.str(leg, "layer2"), WalletEndpoints.amount(leg.getAsJsonObject("swapPrice")), "r2tzswap", id);
            return;
        }
        Map<String, Object> kind = held != null ? held : swapLeg(st, from, leg, true);
        if ("premium_ticket".equals(kind.get("type"))) to.tickets += leg.get("counts").getAsInt();
        else give(st, to.email, kind, leg.get("counts").getAsInt());
    }

    // ---- promote-QR codes: the reward days come out of the inviter's licence ----

    private static void promotion(LocalServer s) {
        s.on("POST", "api/accounts/promote-qrcode", c -> {
            State st = c.state();
            State.Account a = c.caller();
            int days = (int) c.num("reward_days", 0), max = (int) c.num("max_accounts", 1);
            if (a.licenseExpiry - System.currentTimeMillis() < 30 * DAY_MS) {
                throw new Call.Refusal(403, 13803, "inviter's licence has less than 30 days left");
            }
            String uuid = UUID.randomUUID().toString();
            long expiry = State.now() + 30 * 86400;
            st.qrcodes.put(uuid, o("id", uuid, "type", "promote", "owner", a.email, "credit", days, "max", max, "used", 0,
                    "expiry", expiry, "status", "open", "kind", c.str("type", "")));
            return o("reqId", c.reqId(), "type", c.str("type", ""), "uuid", uuid, "email", a.email, "expiry", (int) expiry,
                    "reward_days", days, "max_accounts", max, "timestamp", (int) State.now());
        });
        s.on("POST", "api/accounts/create-by-qrcode", c -> {
            State st = c.state();
            Map<String, Object> q = st.qrcodes.get(c.need("uuid"));
            if (q == null || !"promote".equals(q.get("type"))) throw new Call.Refusal(404, 13827, "QR code record not found");
            if (((Number) q.get("expiry")).longValue() < State.now()) throw new Call.Refusal(410, 13829, "QR code record expired");
            int used = (Integer) q.get("used"), max = (Integer) q.get("max"), days = ((Number) q.get("credit")).intValue();
            if (used >= max) throw new Call.Refusal(409, 13807, "invitation reaches max counts");
            State.Account inviter = st.find((String) q.get("owner"));
            if (inviter == null || inviter.licenseExpiry - System.currentTimeMillis() < days * DAY_MS) {
                throw new Call.Refusal(403, 13801, "inviter invalid");
            }
            String email = c.need("email").toLowerCase();
            if (st.find(email) != null) throw new Call.Refusal(409, "account exists: " + email);
            String token = st.createUserToken(email);
            State.Account a = st.findOrCreate(st.userTokens.remove(token));
            a.userToken = token;
            inviter.licenseExpiry -= days * DAY_MS;
            a.licenseExpiry = System.currentTimeMillis() + days * DAY_MS;
            q.put("used", used + 1);
            return o("reqId", c.reqId(), "type", q.get("kind"), "r9usertoken_uuid", token, "r9usertoken_email", email,
                    "inviter_email", inviter.email, "reward_days", days, "used_counts", used + 1, "max_accounts", max, "timestamp", (int) State.now());
        });
    }
}
