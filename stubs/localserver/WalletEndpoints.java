/*
 * Part of the stand-in for the app's REST servers (see LocalServer): account credit transfers, the
 * hd-wallet (MelreZaApi), the r2 wallet and its token transfers, QR-code transfers and stores. A transfer
 * moves its amount from the sender to the receiver, charges the coin's fee to the sender, and shows in both
 * accounts' histories.
 */
package localserver;

import static localserver.Call.o;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class WalletEndpoints {
    private static final long DAY_MS = 86400000L;

    private WalletEndpoints() {
    }

    static void register(LocalServer s) {
        credit(s);
        hdWallet(s);
        r2Wallet(s);
        stores(s);
    }

    // ---- amounts as the app's MelreZaBalanceCounts {value, valid, exp}: amount = value / 10^exp ----

    static Map<String, Object> counts(State st, String coin, double amount) {
        int exp = (int) st.coins.getOrDefault(coin, new double[]{0, 0, 1})[0];
        return o("value", BigDecimal.valueOf(amount).movePointRight(exp).toBigInteger().toString(), "valid", true, "exp", exp);
    }

    static double amount(JsonObject counts) {
        if (counts == null || !counts.has("value")) return 0;
        int exp = counts.has("exp") ? counts.get("exp").getAsInt() : 0;
        return new BigDecimal(counts.get("value").getAsString()).movePointLeft(exp).doubleValue();
    }

    static double fee(State st, String coin) throws Call.Refusal {
        if (!st.coins.containsKey(coin)) throw new Call.Refusal(400, "unsupported coin " + coin);
        return st.coins.get(coin)[1];
    }

    /** Moves amount + fee out of the sender and amount into the receiver, and records it in both histories. */
    static Map<String, Object> transfer(State st, State.Account from, State.Account to, String coin, double amount,
                                        String type, String comment) throws Call.Refusal {
        if (to == null) throw new Call.Refusal(404, "unknown receiver");
        if (to == from) throw new Call.Refusal(400, "sender and receiver are the same");
        Map<String, Object> tx = sendOut(st, from, to.email, coin, amount, type, comment);
        to.balances.merge(coin, amount, Double::sum);
        st.push(to.sipAccount, o("code", "ext_wallet_transfer", "to", to.sipAccount, "transaction_id", tx.get("transaction_id"),
                "from", from.email, "coin_name", coin, "amount", amount));
        return tx;
    }

    /** Moves amount + fee out of the sender to a receiver (an account's e-mail or an outside address), recorded in its history. */
    static Map<String, Object> sendOut(State st, State.Account from, String receiver, String coin, double amount,
                                       String type, String comment) throws Call.Refusal {
        if (amount <= 0) throw new Call.Refusal(400, "amount must be positive");
        double fee = fee(st, coin);
        double have = from.balances.getOrDefault(coin, 0.0);
        if (have < amount + fee) throw new Call.Refusal(402, 4020, "insufficient balance: " + have + " " + coin);
        from.balances.put(coin, have - amount - fee);
        long now = State.now();
        Map<String, Object> tx = o("transaction_id", "tx-" + UUID.randomUUID(), "type", type, "sender", from.email,
                "receiver", receiver, "coin_name", coin, "amount", amount, "fee", fee, "status", "done",
                "sqr_comment", comment == null ? "" : comment, "createdAt", now, "updatedAt", now);
        st.walletTx.add(tx);
        return tx;
    }

    static List<Map<String, Object>> history(State st, State.Account a, long startedAt, long endedAt, String type) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> tx : st.walletTx) {
            long t = ((Number) tx.get("createdAt")).longValue();
            boolean mine = a.email.equals(tx.get("sender")) || a.email.equals(tx.get("receiver"));
            if (mine && t >= startedAt && (endedAt <= 0 || t <= endedAt) && (type == null || type.isEmpty() || type.equals("all") || type.equals(tx.get("type")))) {
                out.add(tx);
            }
        }
        return out;
    }

    // ---- account credit: days of an existing licence moved between accounts ----

    private static void credit(LocalServer s) {
        s.on("POST", "api/accounts/{accountId}/credit-transfer", c -> {
            State st = c.state();
            State.Account a = c.account("accountId");
            long days = c.num("credit", 0);
            if (days <= 0) throw new Call.Refusal(400, "credit must be positive");
            long left = a.licenseExpiry - System.currentTimeMillis();
            if (left < days * DAY_MS) throw new Call.Refusal(402, 4021, "not enough licence days to transfer");
            a.licenseExpiry -= days * DAY_MS;
            String id = "ct-" + UUID.randomUUID();
            String receiver = c.str("receiveEmail");
            long now = State.now();
            Map<String, Object> row = o("extra", o("store_counts", 0, "type", "credit", "store", "", "uuid", id), "qrcodeID", "",
                    "senderID", a.uid, "senderToken", a.userToken, "senderEMail", a.email, "credits", days, "type", "transfer",
                    "status", "pending", "createdAt", String.valueOf(now), "transferExpiry", String.valueOf(now + c.num("seconds", 86400)),
                    "senderExpiredAt", String.valueOf(a.licenseExpiry), "senderCredits", days, "repliedAt", "",
                    "receiverID", "", "receiverToken", "", "receiverEMail", receiver == null ? "" : receiver,
                    "receiverExpiredAt", "", "receiverCredits", 0, "id", id);
            st.transfers.add(row);
            State.Account to = st.find(receiver);
            if (to != null) {
                st.push(to.sipAccount, o("code", "ext_credit_transfer", "to", to.sipAccount, "transferId", id, "from", a.email, "credit", days));
            }
            return o("expiry", a.licenseExpiry, "id", id, "qrcode", id);
        });
        s.on("PUT", "api/accounts/{accountId}/credit-transfer", c -> {
            State st = c.state();
            State.Account to = c.account("accountId");
            String id = c.str("transferId", c.str("qrcode"));
            Map<String, Object> row = null;
            for (Map<String, Object> r : st.transfers) if (r.get("id").equals(id) || id != null && id.equals(r.get("qrcodeID"))) row = r;
            if (row == null || !"pending".equals(row.get("status"))) throw new Call.Refusal(404, "no pending transfer " + id);
            String receiverEmail = (String) row.get("receiverEMail");
            if (!receiverEmail.isEmpty() && !receiverEmail.equalsIgnoreCase(to.email)) throw new Call.Refusal(403, "transfer is for another account");
            long days = ((Number) row.get("credits")).longValue();
            State.Account from = st.find((String) row.get("senderID"));
            boolean accept = c.str("accept") == null || c.bool("accept");
            if (accept) {
                to.licenseExpiry = Math.max(to.licenseExpiry, System.currentTimeMillis()) + days * DAY_MS;
            } else if (from != null) {
                from.licenseExpiry += days * DAY_MS;
            }
            row.put("status", accept ? "accepted" : "rejected");
            row.put("repliedAt", String.valueOf(State.now()));
            row.put("receiverID", to.uid);
            row.put("receiverEMail", to.email);
            row.put("receiverExpiredAt", String.valueOf(to.licenseExpiry));
            row.put("receiverCredits", accept ? days : 0);
            if (from != null) st.push(from.sipAccount, o("code", "ext_credit_transfer_reply", "to", from.sipAccount, "transferId", id, "status", row.get("status")));
            return o("expiry", to.licenseExpiry);
        });
        s.on("POST", "api/accounts/{accountId}/credit-transfer:create-QR-Code", c -> {
            State st = c.state();
            State.Account a = c.account("accountId");
            double credit = c.dbl("credit", 0);
            if (credit <= 0) throw new Call.Refusal(400, "credit must be positive");
            String code = "qr-" + UUID.randomUUID();
            st.qrcodes.put(code, o("id", code, "type", "credit", "owner", a.email, "credit", credit,
                    "expiry", State.now() + c.num("expireSeconds", 600), "status", "open"));
            return o("counts", counts(st, "TT", credit), "strData", code, "coin_name", "TT");
        });
        s.on("POST", "api/accounts/{accountId}/credit-transfer:receive-QR-Code", c -> {
            State st = c.state();
            State.Account to = c.account("accountId");
            Map<String, Object> q = openQr(st, c.need("strData"));
            State.Account from = st.find((String) q.get("owner"));
            Map<String, Object> tx = transfer(st, from, to, c.str("coin_name", "TT"), ((Number) q.get("credit")).doubleValue(), "QRCode", "");
            q.put("status", "used");
            return tx;
        });
        s.on("POST", "api/credit-transfer/return", c -> {
            State st = c.state();
            Map<String, Object> q = st.qrcodes.get(c.need("qrcodeId"));
            if (q == null || !"open".equals(q.get("status"))) throw new Call.Refusal(404, "no open QR code");
            q.put("status", "returned");
            return o("qrcodeId", q.get("id"), "status", "returned");
        });
        s.on("GET", "api/accounts/credit-transfer-history", c -> {
            State st = c.state();
            State.Account a = c.caller();
            String type = c.str("type");
            long started = c.num("started_at", 0);
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> r : st.transfers) {
                boolean mine = a.uid.equals(r.get("senderID")) || a.uid.equals(r.get("receiverID"))
                        || a.email.equalsIgnoreCase(String.valueOf(r.get("receiverEMail")));
                if (mine && Long.parseLong((String) r.get("createdAt")) >= started && (type == null || type.isEmpty() || type.equals(r.get("type")))) rows.add(r);
            }
            if ("false".equals(c.str("ascending"))) java.util.Collections.reverse(rows);
            int offset = (int) c.num("offset", 0), counts = (int) c.num("counts", 0);
            List<Object> page = Endpoints.page(rows, offset, counts);
            return o("reqID", c.str("reqID", ""), "total_rows", String.valueOf(rows.size()), "current_rows", String.valueOf(page.size()),
                    "offset", offset, "rows", page);
        });
    }

    private static Map<String, Object> openQr(State st, String code) throws Call.Refusal {
        if (code.startsWith("{")) code = JsonParser.parseString(code).getAsJsonObject().get("transactionID").getAsString();
        Map<String, Object> q = st.qrcodes.get(code);
        if (q == null) throw new Call.Refusal(404, "unknown QR code");
        if (!"open".equals(q.get("status"))) throw new Call.Refusal(410, "QR code already " + q.get("status"));
        if (((Number) q.get("expiry")).longValue() < State.now()) throw new Call.Refusal(410, "QR code expired");
        return q;
    }

    // ---- MelreZaApi: v1/hdwallet/{id}/* ----

    private static Map<String, Object> address(State st, State.Account a, String coin, int walletId) throws Call.Refusal {
        double rate = st.coins.getOrDefault(coin, new double[]{0, 0, 1})[2];
        double balance = a.balances.getOrDefault(coin, 0.0);
        return o("wallet_id", walletId, "d2_wallet_coin_name", coin, "deposit_address", a.walletAddress,
                "counts", counts(st, coin, balance), "transaction_fee", (int) fee(st, coin),
                "currency_equivalent", String.valueOf(balance * rate), "http_hdwallet_token", a.walletToken,
                "permissions", null, "createdAt", a.createdAt, "owner", a.email);
    }

    /** The account's own addresses, then those of the wallets shared with it, each with its share (permissions). */
    private static List<Object> addresses(State st, State.Account a) throws Call.Refusal {
        List<Object> out = new ArrayList<>();
        for (String coin : a.walletCoins) out.add(address(st, a, coin, walletId(st, coin)));
        for (State.Account owner : st.accountsByUid.values()) {
            for (Map<String, Object> share : shares(owner, owner.walletAddress)) {
                if (!a.email.equalsIgnoreCase((String) share.get("account"))) continue;
                for (String coin : owner.walletCoins) {
                    Map<String, Object> address = address(st, owner, coin, walletId(st, coin));
                    address.put("http_hdwallet_token", "");
                    address.put("permissions", new Object[]{share});
                    out.add(address);
                }
            }
        }
        return out;
    }

    /** The accounts a wallet address is shared with: {account, slot_id, view_only, is_shared, dao_vault, updatedAt}. */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> shares(State.Account owner, String address) {
        return (List<Map<String, Object>>) owner.extra.getOrDefault("shared:" + address, new ArrayList<>());
    }

    private static int walletId(State st, String coin) {
        return new ArrayList<>(st.coins.keySet()).indexOf(coin) + 1;
    }

    /** The e-mail a wallet is bound to: the mail of an e-mail binding, else the account's own. */
    private static String walletMail(State.Account a) {
        return (String) a.extra.getOrDefault("walletMail", a.email);
    }

    private static State.Account byAddress(State st, String address) {
        for (State.Account a : st.accountsByUid.values()) if (address != null && address.equalsIgnoreCase(a.walletAddress)) return a;
        return st.find(address);
    }

    private static void hdWallet(LocalServer s) {
        s.on("GET", "v1/hdwallet/{id}/supported_wallets", c -> {
            State st = c.state();
            c.account("id");
            List<Object> wallets = new ArrayList<>();
            int id = 1;
            for (Map.Entry<String, double[]> e : st.coins.entrySet()) {
                // TT is the account's own r2 wallet token, not a coin of the hd wallet
                if (e.getKey().equals("TT")) continue;
                wallets.add(o("decimals", (int) e.getValue()[0], "default", id == 1, "id", id, "name", e.getKey(),
                        "token_name", e.getKey(), "transaction_fee", e.getValue()[1], "transaction_fee_type", "fixed",
                        "type", id, "d2_wallet_coin_name", e.getKey()));
                id++;
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "wallets", wallets);
        });
        s.on("GET", "v1/hdwallet/{id}/create_permission", c -> {
            State.Account a = c.account("id");
            boolean licensed = c.state().licensed(a);
            return o("reqId", c.reqId(), "working_ms", 0, "is_RR2", "rr2".equals(a.role), "ever_month_redeem", a.monthRedeemed,
                    "create_permission", licensed, "available_months", licensed ? (int) ((a.licenseExpiry - System.currentTimeMillis()) / (30 * DAY_MS)) : 0,
                    "timestamp", State.now());
        });
        s.on("GET", "v1/hdwallet/{id}/address", c -> {
            State.Account a = c.account("id");
            return o("reqId", c.reqId(), "working_ms", 0, "email", walletMail(a),
                    "addresses", addresses(c.state(), a), "bind_mode", a.bindMode, "timestamp", State.now());
        });
        s.on("POST", "v1/hdwallet/{id}/create-address", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            if (!st.licensed(a)) throw new Call.Refusal(403, "no permission to create an address");
            if (a.walletCoins.isEmpty()) throw new Call.Refusal(409, "the wallet is not bound yet");
            String coin = c.need("d2_wallet_coin_name");
            if (!st.coins.containsKey(coin) || coin.equals("TT")) throw new Call.Refusal(400, "unsupported coin " + coin);
            if (!a.walletCoins.add(coin)) throw new Call.Refusal(409, "the wallet holds " + coin + " already");
            return o("reqId", c.reqId(), "working_ms", 0, "email", walletMail(a), "addresses", address(st, a, coin, walletId(st, coin)),
                    "mode", a.bindMode, "timestamp", State.now());
        });
        // The binding's phase 2: an active verification (vid) and its phase 2 token give the wallet its first
        // address (USDT-trc20) and the hd-wallet token the app then sends as X-Ruby-Hdwallet-Token.
        s.on("POST", "v1/hdwallet/{id}/init-address", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            Map<String, Object> binding = binding(a, c.need("verification_id"));
            if (!"active".equals(binding.get("status"))) throw new Call.Refusal(403, "binding is " + binding.get("status"));
            if (!c.need("phase2_token").equals(binding.get("phase2_token"))) throw new Call.Refusal(403, "wrong phase 2 token");
            binding.put("status", "done");
            a.bindMode = (String) binding.get("mode");
            a.extra.put("walletMail", binding.get("mail"));
            if (a.walletAddress == null) a.walletAddress = "0x" + Crypto.randomHex(20);
            a.walletToken = Crypto.randomHex(16);
            a.walletCoins.add("USDT-trc20");
            Map<String, Object> first = address(st, a, "USDT-trc20", walletId(st, "USDT-trc20"));
            return o("addresses", first, "email", walletMail(a), "http_hdwallet_token", a.walletToken, "mode", a.bindMode,
                    "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
        });
        s.on("POST", "v1/hdwallet/{id}/withdraw", c -> withdraw(c, false));
        s.on("POST", "v1/hdwallet/{id}/withdraw_multi_sign", c -> withdraw(c, true));
        // The app sends the whole share list of the address each time: it replaces the one held.
        s.on("POST", "v1/hdwallet/{id}/address_share", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            List<String> shared = new ArrayList<>();
            List<Map<String, Object>> shares = new ArrayList<>();
            for (JsonElement e : c.arr("accounts")) {
                JsonObject acc = e.getAsJsonObject();
                State.Account b = st.find(Endpoints.str(acc, "account"));
                if (b == null) continue;
                boolean viewOnly = !acc.has("view_only") || acc.get("view_only").getAsBoolean();
                st.push(b.sipAccount, o("code", "ext_wallet_share", "to", b.sipAccount, "address", a.walletAddress, "owner", a.email,
                        "view_only", viewOnly));
                shared.add(b.email);
                shares.add(o("account", b.email, "slot_id", shares.size() + 1, "updatedAt", (int) State.now(), "view_only", viewOnly,
                        "is_shared", true, "dao_vault", acc.has("dao_vault") && acc.get("dao_vault").getAsBoolean()));
            }
            a.extra.put("shared:" + c.str("address", a.walletAddress), shares);
            return o("accounts", shared, "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
        });
        s.on("GET", "v1/hdwallet/{id}/address/shared_accounts", c -> {
            State.Account a = c.account("id");
            return o("reqId", c.reqId(), "accounts", shares(a, c.str("address", a.walletAddress)), "working_ms", 0, "timestamp", State.now());
        });
        s.on("GET", "v1/hdwallet/{id}/get_currency_rate", c -> {
            State st = c.state();
            c.account("id");
            // one list for the asked currency, a rate for each crypto currency (a coin's name before its protocol)
            String currency = c.need("currencyEnum");
            Double perUsd = st.fiatPerUsd.get(currency);
            if (perUsd == null) throw new Call.Refusal(400, "unsupported currency " + currency);
            Map<String, Object> rates = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, double[]> e : st.coins.entrySet()) {
                String crypto = e.getKey().split("-")[0];
                rates.putIfAbsent(crypto, o("counts", o("value", BigDecimal.valueOf(e.getValue()[2] * perUsd).movePointRight(4).toBigInteger().toString(),
                        "valid", true, "exp", 4), "crypto_currency_name", crypto));
            }
            return o("currency_list", new Object[]{o("coin_name", currency, "exchange_rate_list", rates.values())}, "reqId", c.reqId());
        });
        s.on("GET", "v1/hdwallet/{id}/bind_mode", c -> {
            State.Account a = c.account("id");
            return o("reqId", c.reqId(), "working_ms", 0, "mode", a.bindMode, "status", a.bindMode.isEmpty() ? "unbound" : "bound", "timestamp", State.now());
        });
        // A binding starts a verification (vid): one by the signed-in account is active at once, one by e-mail
        // starts and waits for the link of its mail (State.confirmWalletMail).
        s.on("POST", "v1/hdwallet/{id}/bind_mode", c -> {
            State.Account a = c.account("id");
            if (!a.bindMode.isEmpty() && !c.bool("override")) throw new Call.Refusal(409, "already bound to " + a.bindMode);
            String mode = c.need("mode");
            if (!mode.equals("account") && !mode.equals("email")) throw new Call.Refusal(400, "unknown mode " + mode);
            String mail = mode.equals("email") ? c.need("mail") : a.email;
            String vid = UUID.randomUUID().toString();
            boolean byAccount = mode.equals("account");
            a.extra.put("bind:" + vid, o("mode", mode, "mail", mail, "status", byAccount ? "active" : "start",
                    "phase2_token", byAccount ? Crypto.randomHex(16) : ""));
            return o("email", mail, "expiry", (int) (State.now() + 600), "mode", mode, "reqId", c.reqId(),
                    "timestamp", State.now(), "vid", vid, "working_ms", 0);
        });
        s.on("GET", "v1/hdwallet/{id}/bind_mode_status", c -> {
            State.Account a = c.account("id");
            Map<String, Object> binding = binding(a, c.need("vid"));
            boolean active = "active".equals(binding.get("status"));
            return o("reqId", c.reqId(), "working_ms", 0, "email", binding.get("mail"), "status", binding.get("status"),
                    "mode", binding.get("mode"), "phase2_token", active ? binding.get("phase2_token") : "", "timestamp", State.now(),
                    "vid", c.str("vid"));
        });
        s.on("POST", "v1/hdwallet/{id}/melreza_bind_address", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            List<Object> out = new ArrayList<>();
            if (a.walletAddress != null && !a.bindMode.isEmpty()) {
                out.add(o("account", a.email, "mail", a.email, "mode", a.bindMode, "status", "bound", "deposit_address", a.walletAddress,
                        "hdwallet_address", a.walletAddress, "http_hdwallet_token", a.walletToken, "wallet_id", 1, "id", 1,
                        "aid", a.uid, "createdAt", String.valueOf(a.createdAt), "updatedAt", String.valueOf(State.now()),
                        "expiryAt", o("time", "", "valid", false)));
            }
            return o("reqId", c.reqId(), "working_ms", 0, "melreza_bind_addresses", out, "timestamp", State.now());
        });
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> binding(State.Account a, String vid) throws Call.Refusal {
        Object binding = a.extra.get("bind:" + vid);
        if (binding == null) throw new Call.Refusal(404, "unknown verification " + vid);
        return (Map<String, Object>) binding;
    }

    private static Object withdraw(Call c, boolean multiSign) throws Call.Refusal {
        State st = c.state();
        State.Account a = c.account("id");
        String coin = c.need("d2_wallet_coin_name");
        String address = c.need("to");
        State.Account to = byAddress(st, address);
        double amount = amount(c.obj("counts"));
        if (multiSign) {
            String authId = UUID.randomUUID().toString();
            List<String> participants = new ArrayList<>(a.vipAccounts);
            st.authRequests.put(authId, o("uuid", authId, "account", a.email, "status", "pending", "createdAt", State.now(),
                    "counts", counts(st, coin, amount), "to", c.str("to"), "from", c.str("from", ""), "coin", coin,
                    "topic", c.str("topic_2fa", ""), "note", c.str("notes_2fa", ""), "goal", Math.max(1, participants.size()),
                    "votes", new ArrayList<>()));
            for (String p : participants) {
                State.Account x = st.find(p);
                if (x != null) st.push(x.sipAccount, o("code", "ext_multi_sign", "to", x.sipAccount, "auth_id", authId, "from", a.email));
            }
            return o("auth_id", authId, "balance", counts(st, coin, a.balances.getOrDefault(coin, 0.0)), "charge_token_type", coin,
                    "client_account", a.email, "ikey", "", "ix_transaction_id", "", "mfa_issuedAt", (int) State.now(),
                    "participants", participants, "pending_time", 300, "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
        }
        // to an account's wallet on these servers, or out of them to an outside address
        Map<String, Object> tx = to != null ? transfer(st, a, to, coin, amount, "token-withdraw", c.str("notes_2fa"))
                : sendOut(st, a, address, coin, amount, "token-withdraw", c.str("notes_2fa"));
        return o("balance", counts(st, coin, a.balances.getOrDefault(coin, 0.0)), "charge_token_type", coin,
                "ix_transaction_id", tx.get("transaction_id"), "pending_time", 0, "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
    }

    // ---- r2 wallet: v1/r2v2/* ----

    private static void r2Wallet(LocalServer s) {
        s.on("GET", "v1/r2v2/{id}/r2_wallet_balance", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            List<Object> balances = new ArrayList<>();
            for (String coin : st.coins.keySet()) {
                balances.add(o("coin_name", coin, "counts", counts(st, coin, a.balances.getOrDefault(coin, 0.0))));
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "balance",
                    counts(st, "TT", a.balances.getOrDefault("TT", 0.0)), "balances", balances);
        });
        s.on("POST", "v1/r2v2/{id}/r2_wallet_history", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> tx : history(st, a, c.num("started_at", 0), c.num("ended_at", 0), c.str("type"))) {
                // counts as MelreZaCoinHistoryAdapter reads it: what the sender paid, amount and fee (the receiver's row
                // shows it less the fee); an X Point row carries the amount, to which the adapter adds the fee itself.
                // The coin and its fee in the row's extra, with what the receiver got and a store payment's store.
                State.Account from = st.find((String) tx.get("sender")), to = st.find((String) tx.get("receiver"));
                double amount = ((Number) tx.get("amount")).doubleValue();
                double paid = "X Point".equals(tx.get("coin_name")) ? amount : amount + ((Number) tx.get("fee")).doubleValue();
                Map<String, Object> row = o("transaction_id", tx.get("transaction_id"), "type", tx.get("type"), "sender", tx.get("sender"),
                        "receiver", tx.get("receiver"), "status", tx.get("status"), "sqr_comment", tx.get("sqr_comment"),
                        "counts", paid, "createdAt", iso(tx.get("createdAt")), "updatedAt", iso(tx.get("updatedAt")),
                        "extra", o("coin_name", tx.get("coin_name"), "transactionFee", tx.get("fee"), "received_credits", amount,
                                "store_name", tx.getOrDefault("store_name", ""),
                                "walletID", st.coins.containsKey(tx.get("coin_name")) ? walletId(st, (String) tx.get("coin_name")) : 0,
                                "senderAddress", from == null || from.walletAddress == null ? "" : from.walletAddress,
                                "receiverAddress", to == null || to.walletAddress == null ? "" : to.walletAddress));
                rows.add(row);
            }
            if (!c.bool("ascending")) java.util.Collections.reverse(rows);
            int offset = (int) c.num("offset", 0), size = (int) c.num("page_size", 0);
            return o("reqId", c.reqId(), "timestamp", State.now(), "total", rows.size(), "rows", Endpoints.page(rows, offset, size));
        });
        // Token transfer: started by the sender, then confirmed (or returned) by the receiver, or cancelled.
        s.on("PUT", "v1/r2v2/{id}/r2-transfer-ttoken", c -> {
            State st = c.state();
            State.Account a = c.caller();
            String coin = c.need("d2_wallet_coin_name");
            State.Account to = st.find(c.need("receiveEmail"));
            double amount = amount(c.obj("counts"));
            Map<String, Object> tx = transfer(st, a, to, coin, amount, "transfer", c.str("notes_2fa"));
            tx.put("status", "pending");
            return o("reqId", c.reqId(), "transaction_id", tx.get("transaction_id"), "auth_id", "",
                    "balance", counts(st, coin, a.balances.getOrDefault(coin, 0.0)), "timestamp", State.now());
        });
        s.on("POST", "v1/r2v2/{id}/r2-transfer-ttoken/confirm", c -> {
            State st = c.state();
            Map<String, Object> tx = pending(st, c.str("transaction_id", c.str("id")));
            tx.put("status", "done");
            tx.put("updatedAt", State.now());
            String coin = (String) tx.get("coin_name");
            return o("reqId", c.reqId(), "transaction_id", tx.get("transaction_id"), "confirmation", c.str("confirmation", ""),
                    "received_counts", counts(st, coin, ((Number) tx.get("amount")).doubleValue()), "timestamp", State.now());
        });
        s.on("POST", "v1/r2v2/{id}/r2-transfer-ttoken/return", c -> undo(c, "returned"));
        s.on("POST", "v1/r2v2/{id}/r2-transfer-ttoken/cancel", c -> undo(c, "cancelled"));
        s.on("POST", "v1/r2v2/qrcode/{id}/create-for-transfer", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            String coin = c.need("coin_display_name");
            fee(st, coin);
            double amount = c.obj("credits").has("value") ? amount(c.obj("credits")) : c.dbl("credits", 0);
            if (amount <= 0) throw new Call.Refusal(400, "amount must be positive");
            String code = "qr-" + UUID.randomUUID();
            st.qrcodes.put(code, o("id", code, "type", "token", "owner", a.email, "credit", amount, "coin", coin,
                    "expiry", State.now() + 600, "status", "open"));
            // the data the payer's key signs and the QR carries: a JSON text with the code as its transactionID
            JsonObject data = new JsonObject();
            data.addProperty("transactionID", code);
            data.addProperty("sender", a.email);
            data.addProperty("credits", amount);
            data.addProperty("coin_name", coin);
            return o("counts", counts(st, coin, amount), "strData", data.toString(), "coin_name", coin);
        });
        s.on("POST", "v1/r2v2/qrcode/{id}/receive", c -> {
            State st = c.state();
            State.Account to = c.account("id");
            Map<String, Object> q = openQr(st, c.need("strData"));
            String coin = (String) q.getOrDefault("coin", c.str("coin_name", "TT"));
            Map<String, Object> tx = transfer(st, st.find((String) q.get("owner")), to, coin, ((Number) q.get("credit")).doubleValue(), "PQRCode", "");
            q.put("status", "used");
            return o("transaction_id", tx.get("transaction_id"), "counts", counts(st, coin, ((Number) tx.get("amount")).doubleValue()),
                    "sender", tx.get("sender"), "coin_name", coin, "timestamp", State.now());
        });
        s.on("POST", "v1/accounts/{id}/charge-QR-Code", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            Map<String, Object> store = storeByQr(st, c.need("qrcode"));
            String coin = c.str("coin_name", (String) store.get("coin_name"));
            double amount = amount(c.obj("counts"));
            transfer(st, a, st.find((String) store.get("owner")), coin, amount, "SQRCode", c.str("comment")).put("store_name", store.get("store"));
            return o("counts", counts(st, coin, amount), "counts_left", counts(st, coin, a.balances.getOrDefault(coin, 0.0)),
                    "reqId", c.reqId(), "type", c.str("type", "charge"), "timestamp", State.now());
        });
    }

    /** A time in seconds as the app parses the history's times: UTC, milliseconds and a literal Z. */
    private static String iso(Object seconds) {
        return java.time.Instant.ofEpochSecond(((Number) seconds).longValue()).toString().replace("Z", ".000Z");
    }

    private static Map<String, Object> pending(State st, String id) throws Call.Refusal {
        for (Map<String, Object> tx : st.walletTx) {
            if (tx.get("transaction_id").equals(id)) {
                if (!"pending".equals(tx.get("status"))) throw new Call.Refusal(409, "transaction is " + tx.get("status"));
                return tx;
            }
        }
        throw new Call.Refusal(404, "unknown transaction " + id);
    }

    /** Returns a pending transfer's amount to the sender (the fee stays charged). */
    private static Object undo(Call c, String status) throws Call.Refusal {
        State st = c.state();
        Map<String, Object> tx = pending(st, c.str("transaction_id", c.str("id")));
        State.Account from = st.find((String) tx.get("sender"));
        State.Account to = st.find((String) tx.get("receiver"));
        String coin = (String) tx.get("coin_name");
        double amount = ((Number) tx.get("amount")).doubleValue();
        to.balances.merge(coin, -amount, Double::sum);
        from.balances.merge(coin, amount, Double::sum);
        tx.put("status", status);
        tx.put("updatedAt", State.now());
        return o("reqId", c.reqId(), "transaction_id", tx.get("transaction_id"), "status", status,
                "balance", counts(st, coin, from.balances.get(coin)), "timestamp", State.now());
    }

    // ---- stores ----

    private static Map<String, Object> storeByQr(State st, String qr) throws Call.Refusal {
        for (Map<String, Object> store : st.stores.values()) if (qr.equals(store.get("uuid"))) return store;
        throw new Call.Refusal(404, "unknown store QR code");
    }

    private static void stores(LocalServer s) {
        s.on("POST", "v1/accounts/{id}/create-store-qrcode", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            int id = st.nextId();
            String coin = c.need("coin_name");
            fee(st, coin);
            // the store's uuid is what its payment QR carries; its number counts the owner's stores (key spelled as the app reads it)
            // an owner's store names are unique, refused as the server's database refuses them
            int number = 1;
            for (Map<String, Object> other : st.stores.values()) {
                if (!a.email.equals(other.get("owner"))) continue;
                if (c.need("store").equals(other.get("store"))) throw new Call.Refusal(409, "pq: duplicate key value violates unique constraint \"store\"");
                number++;
            }
            String qr = UUID.randomUUID().toString();
            Map<String, Object> store = o("id", id, "uuid", qr, "store", c.need("store"), "company", c.str("company", ""),
                    "login_id", c.str("login_id", a.email), "owner", a.email, "coin_name", coin, "type", c.str("type", "store"),
                    "counts", c.obj("counts").has("value") ? c.obj("counts") : counts(st, coin, 0), "store_couts", number, "extra", o("created_by", a.email),
                    "notify", new ArrayList<String>(), "createdAt", State.now());
            st.stores.put(id, store);
            return o("qrcode", o("uuid", qr, "r2d2_store", store.get("store"), "store_counts", number),
                    "reqId", c.reqId(), "type", store.get("type"), "timestamp", State.now());
        });
        s.on("POST", "v1/accounts/{id}/stores", c -> {
            State st = c.state();
            State.Account a = c.state().find(c.str("rr2_uid")) != null ? c.state().find(c.str("rr2_uid")) : c.account("id");
            String name = c.str("store");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> store : st.stores.values()) {
                if (a.email.equals(store.get("owner")) && (name == null || name.isEmpty() || name.equals(store.get("store")))) out.add(store);
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "stores", out);
        });
        s.on("DELETE", "v1/accounts/{id}/delete-store", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            int deleted = 0;
            for (JsonElement e : c.arr("list")) {
                int id = e.getAsJsonObject().get("id").getAsInt();
                Map<String, Object> store = st.stores.get(id);
                if (store != null && a.email.equals(store.get("owner"))) {
                    st.stores.remove(id);
                    deleted++;
                }
            }
            if (deleted == 0) throw new Call.Refusal(404, "sql: no rows in result set");
            return o("timestamp", State.now(), "reqId", c.reqId());
        });
        s.on("PUT", "v1/accounts/{id}/store_name", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            // the body's id (the path's {id} is the account); the new name and amount, and the store's QR as it now reads
            Map<String, Object> store = st.stores.get(c.json().has("id") ? c.json().get("id").getAsInt() : -1);
            if (store == null || !a.email.equals(store.get("owner"))) throw new Call.Refusal(404, "sql: no rows in result set");
            store.put("store", c.need("store"));
            if (c.obj("counts").has("value")) store.put("counts", c.obj("counts"));
            return o("reqId", c.reqId(), "qrcode", o("uuid", store.get("uuid"), "r2d2_store", store.get("store"),
                    "store_counts", store.get("store_couts")), "timestamp", State.now());
        });
        // whether an account a store notifies can be told: 15104 when no such account is known
        s.on("GET", "api/accounts/{email}/r2User", c -> {
            if (c.state().find(c.str("email")) == null) throw new Call.Refusal(404, 15104, "account not found");
            return o("reqId", c.reqId(), "disable", false);
        });
        s.on("POST", "v1/accounts/{id}/store/get-notify-contact", c -> {
            Map<String, Object> store = c.state().stores.get((int) c.num("store_id", -1));
            if (store == null) throw new Call.Refusal(404, "no such store");
            return o("reqId", c.reqId(), "accounts", slots(store), "timestamp", State.now());
        });
        s.on("POST", "v1/accounts/{id}/store/notify-contact", c -> {
            Map<String, Object> store = c.state().stores.get((int) c.num("store_id", -1));
            if (store == null) throw new Call.Refusal(404, "no such store");
            store.put("notify", c.strings("accounts"));
            return o("reqId", c.reqId(), "accounts", slots(store), "timestamp", State.now());
        });
    }

    /** A store's notified accounts in the screen's two slots, an empty slot as "". */
    @SuppressWarnings("unchecked")
    private static List<String> slots(Map<String, Object> store) {
        List<String> out = new ArrayList<>((List<String>) store.get("notify"));
        while (out.size() < 2) out.add("");
        return out;
    }
}
