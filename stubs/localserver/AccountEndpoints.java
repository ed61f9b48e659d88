/*
 * Part of the stand-in for the app's REST servers (see LocalServer): registration, login, the account,
 * its keys, contacts, avatar, logs, PIN recovery, invitations and key-server certificates (AccountApi).
 */
package localserver;

import static localserver.Call.o;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Installs route handlers on a LocalServer through register. Each handler works on the shared
 * State: it reads its parameters from the Call, looks up or creates State.Account records and
 * changes them in place, then returns maps built with o() or throws Call.Refusal with a status
 * code. Some steps rely on state left by earlier calls. The email or token route issues a
 * registration token that POST registration then clears. A challenge from login/request is cleared
 * by the next login whose cid matches, even when the signature fails. Several routes also queue
 * signalling messages for other accounts through State.push.
 */
final class AccountEndpoints {
    private AccountEndpoints() {
    }

    static void register(LocalServer s) {
        registration(s);
        login(s);
        keys(s);
        contacts(s);
        profile(s);
        recovery(s);
    }

    // ---- registration (RubyCloudApi's accountRequestRegistration, accountTokenRequestRegistration,
    // accountDoRegisterR2Key / accountDoRegisterServerKey) ----

    private static void registration(LocalServer s) {
        s.on("POST", "api/accounts/registration/email", c -> {
            State st = c.state();
            String email = c.need("email");
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Call.Refusal(400, 4001, "invalid email " + email);
            State.Account a = st.findOrCreate(email);
            a.deviceToken = c.str("deviceToken", a.deviceToken);
            startRegistration(a);
            // The e-mail's link (opened as the account itself) would deliver the token and challenge; here they
            // are queued as the signalling message the app reads (VoipService "ext_ruby_register"), with the
            // account's cards (their key tuples) when it has some.
            List<Object> r2Keys = cards(a);
            st.push(a.sipAccount, o("from", a.sipAccount, "to", a.sipAccount, "id", UUID.randomUUID().toString(),
                    "type", "req", "code", "msg", "token", a.registrationToken, "challenge", a.registrationChallenge,
                    "data", LocalServer.GSON.toJson(o("cmd", "ext_ruby_register", "r2Keys", r2Keys,
                    "token", a.registrationToken, "challenge", a.registrationChallenge, "role", a.role,
                    "traceId", UUID.randomUUID().toString(), "notifyType", c.str("notifyType", "")))));
            return o("sipAccount", a.sipAccount, "token", a.registrationToken);
        });
        s.on("POST", "api/accounts/registration/token", c -> {
            State st = c.state();
            String userToken = c.need("userToken");
            State.Account a = st.find(userToken);
            if (a == null) {
                String email = st.userTokens.remove(userToken);
                if (email == null) throw new Call.Refusal(404, Call.Refusal.INVALID_TOKEN, "unknown user token");
                a = st.findOrCreate(email);
                a.userToken = userToken;
            }
            a.deviceToken = c.str("deviceToken", a.deviceToken);
            startRegistration(a);
            List<Object> r2Keys = cards(a);
            Object softKey = null;
            for (Map<String, Object> k : a.keys.values()) {
                if ("key_server".equals(k.get("name"))) softKey = o("tupleString", k.get("tupleString"));
            }
            Map<String, Object> answer = o("role", a.role, "token", a.registrationToken, "userToken", userToken, "softKey", softKey,
                    "r2Keys", r2Keys, "keyServerURL", st.baseUrl.substring(0, st.baseUrl.length() - 1),
                    "challenge", a.registrationChallenge,
                    "account", a.email, "traceId", UUID.randomUUID().toString(), "reOOBENeedPin", a.reOobePin != null,
                    "avatarIdx", a.avatarIdx);
            // a key-server certificate only for an account licensed for one
            if (a.keyServerCertificate) answer.put("certificate", certificate(st, a.email, State.now()));
            return answer;
        });
        // RegistrationPayload: token, key (account public key), userToken, softKeyData or cardKeyData, device data.
        s.on("POST", "api/accounts/registration", c -> {
            State st = c.state();
            String token = c.need("token");
            State.Account a = st.byRegistrationToken(token);
            if (a == null) throw new Call.Refusal(401, Call.Refusal.INVALID_TOKEN, "registration token unknown or used");
            boolean newAccount = a.publicKey == null;
            String key = c.need("key");
            a.publicKey = key;
            a.appPlatform = c.str("platform", a.appPlatform);
            a.appVersion = c.str("app_version", a.appVersion);
            if (c.str("password") != null) a.password = c.str("password");
            boolean newCard = false;
            JsonObject card = c.obj("cardKeyData");
            if (card.has("keyName")) {
                String name = card.get("keyName").getAsString();
                newCard = !a.keys.containsKey(name);
                a.keys.put(name, o("name", name, "userKey", Endpoints.str(card, "keyPublic"), "tupleString", Endpoints.str(card, "keyData")));
            }
            JsonObject soft = c.obj("softKeyData");
            if (soft.has("keyData")) {
                a.keys.put("key_server", o("name", "key_server", "userKey", key, "tupleString", Endpoints.str(soft, "keyData")));
            }
            a.registrationToken = null;
            a.registrationComplete = false;
            Map<String, Object> t = accessToken(a);
            t.put("timestamp", State.now());
            t.put("isNewAccount", newAccount);
            t.put("isNewCard", newCard);
            return t;
        });
        s.on("PUT", "api/accounts/{id}/registration/complete", c -> {
            State.Account a = c.account("id");
            String userToken = c.str("userToken");
            if (userToken != null && a.userToken != null && !userToken.equals(a.userToken)) {
                throw new Call.Refusal(403, "user token does not belong to this account");
            }
            a.registrationComplete = true;
            return o("status", 200, "message", "registration complete");
        });
    }

    /** The account's cards (every key but the key server's soft key) as a registration answer lists them. */
    private static List<Object> cards(State.Account a) {
        List<Object> r2Keys = new ArrayList<>();
        for (Map<String, Object> k : a.keys.values()) {
            if (!"key_server".equals(k.get("name"))) r2Keys.add(o("name", k.get("name"), "userKey", k.get("userKey"), "tupleString", k.get("tupleString")));
        }
        return r2Keys;
    }

    private static void startRegistration(State.Account a) {
        a.registrationToken = UUID.randomUUID().toString();
        a.registrationChallenge = Crypto.randomHex(16);
    }

    /** The app reads licenseExpiry in seconds (ExpiredTimeInfo.setExpireTime); the state keeps milliseconds. */
    static Map<String, Object> accessToken(State.Account a) {
        a.accessToken = Crypto.randomHex(24);
        a.refreshToken = Crypto.randomHex(24);
        a.accessExpiry = State.now() + 3600;
        return o("uid", a.uid, "token", a.accessToken, "refreshToken", a.refreshToken, "expiry", a.accessExpiry,
                "keyValid", a.keyValid(), "domainId", a.domain(), "licenseExpiry", a.licenseExpiry / 1000);
    }

    /** A key-server certificate: the server's HMAC over "email+timestamp", which the key server checks. */
    static Map<String, Object> certificate(State st, String email, long timestamp) throws Exception {
        return o("content", o("email", email, "timestamp", timestamp), "signature", certificateSignature(st, email, timestamp));
    }

    static String certificateSignature(State st, String email, long timestamp) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(st.certificateKey, "HmacSHA256"));
        return Crypto.hex(mac.doFinal((email.toLowerCase() + "+" + timestamp).getBytes(StandardCharsets.UTF_8)));
    }

    // ---- login ----

    private static void login(LocalServer s) {
        s.on("GET", "api/accounts/login/request", c -> {
            State.Account a = c.account("uid");
            a.pendingChallenge = Crypto.randomHex(32);
            a.pendingChallengeId = UUID.randomUUID().toString();
            return o("challenge", a.pendingChallenge, "id", a.pendingChallengeId);
        });
        s.on("POST", "api/accounts/login", c -> {
            State.Account a = c.account("uid");
            if (a.pendingChallenge == null || !c.need("cid").equals(a.pendingChallengeId)) {
                throw new Call.Refusal(401, 4011, "no such login challenge");
            }
            String challenge = a.pendingChallenge;
            a.pendingChallenge = null;
            String response = c.need("challengeResponse");
            String kid = c.str("kid");
            boolean ok = false;
            for (String pub : keysOf(a, kid)) ok |= Crypto.verify(pub, challenge, response);
            if (!ok) throw new Call.Refusal(401, 4012, "challenge response does not verify");
            return accessToken(a);
        });
        s.on("GET", "accounts/me", c -> {
            State.Account a = c.caller();
            boolean expired = !c.state().licensed(a);
            return o("keyValid", a.keyValid(), "domainId", a.domain(), "licenseExpiry", a.licenseExpiry / 1000,
                    "timestamp", State.now(), "x3", o("is_expired", expired, "account_x3_support", !expired,
                            "domain_tag_x3", !expired, "account_x3_license_expiry", a.licenseExpiry));
        });
    }

    /** The public keys a login may be signed with: the key named kid, else the account key and every r2 key. */
    private static List<String> keysOf(State.Account a, String kid) {
        List<String> out = new ArrayList<>();
        if (kid != null && a.keys.containsKey(kid)) {
            out.add(String.valueOf(a.keys.get(kid).get("userKey")));
            return out;
        }
        if (a.publicKey != null) out.add(a.publicKey);
        for (Map<String, Object> k : a.keys.values()) out.add(String.valueOf(k.get("userKey")));
        return out;
    }

    // ---- keys ----

    private static void keys(LocalServer s) {
        s.on("GET", "api/accounts/{id}/key/{uid}", c -> key(c.state(), c.account("uid")));
        s.on("POST", "api/accounts/{id}/getKeys", c -> {
            List<Object> out = new ArrayList<>();
            for (String uid : c.need("uids").split("[,;\\s]+")) {
                State.Account a = c.state().find(uid);
                if (a != null) out.add(key(c.state(), a));
            }
            return out;
        });
        s.on("GET", "api/accounts/{id}/domainKey", c -> {
            State.Account a = c.account("id");
            return o("uid", a.domain(), "publicKey", c.state().domainKey(a.domain())[1], "app_platform", "",
                    "app_version", "", "keyValid", true, "avatar_idx", 1);
        });
        s.on("POST", "api/accounts/{id}/key/add", c -> {
            State.Account a = c.account("id");
            String key = c.need("key");
            a.keys.put(key, o("name", key, "userKey", key, "tupleString", c.str("data", "")));
            return o("status", 200, "message", a.keys.size() + " keys");
        });
        s.on("POST", "api/accounts/{id}/key/remove", c -> {
            State.Account a = c.account("id");
            String key = c.need("key");
            boolean removed = a.keys.remove(key) != null || a.keys.values().removeIf(k -> key.equals(k.get("userKey")));
            if (!removed) throw new Call.Refusal(404, "no such key");
            return o("status", 200, "message", a.keys.size() + " keys");
        });
        s.on("POST", "api/accounts/{id}/soft-key", c -> {
            State.Account a = c.account("id");
            String content = c.need("content");
            if (a.publicKey == null || !Crypto.verify(a.publicKey, content, c.need("signature"))) {
                throw new Call.Refusal(401, "signature does not verify");
            }
            JsonObject op = JsonParser.parseString(content).getAsJsonObject();
            a.softKey = Endpoints.str(op, "keyData");
            a.keys.put("key_server", o("name", "key_server", "userKey", a.publicKey, "tupleString", a.softKey));
            return o("status", 200, "message", "soft key saved");
        });
        s.on("POST", "api/accounts/{id}/keys", c -> {
            State.Account a = c.account("id");
            String name = c.need("name");
            a.keys.put(name, o("name", name, "userKey", c.need("pub"), "tupleString", c.str("data", "")));
            if (c.str("sname") != null) {
                a.keys.put(c.str("sname"), o("name", c.str("sname"), "userKey", c.str("spub"), "tupleString", c.str("sdata", "")));
            }
            return o("status", 200, "licenseExpiry", a.licenseExpiry / 1000, "message", a.keys.size() + " keys");
        });
        // keys_v3: a signed JSON array of AuthOP {op, keyName, userPublicKey, tupleString}.
        s.on("PUT", "api/accounts/{id}/keys_v3", c -> {
            State.Account a = c.account("id");
            String content = c.need("content");
            if (a.publicKey == null || !Crypto.verify(a.publicKey, content, c.need("signature"))) {
                throw new Call.Refusal(401, "signature does not verify");
            }
            for (JsonElement e : JsonParser.parseString(content).getAsJsonArray()) {
                JsonObject op = e.getAsJsonObject();
                String name = Endpoints.str(op, "keyName");
                if ("del".equals(Endpoints.str(op, "op"))) {
                    a.keys.remove(name);
                } else if ("add".equals(Endpoints.str(op, "op"))) {
                    a.keys.put(name, o("name", name, "userKey", Endpoints.str(op, "userPublicKey"),
                            "tupleString", Endpoints.str(op, "tupleString")));
                } else {
                    throw new Call.Refusal(400, "unknown op " + Endpoints.str(op, "op"));
                }
            }
            return o("licenseExpiry", a.licenseExpiry / 1000);
        });
        s.on("POST", "api/accounts/getkeycards", c -> {
            State.Account a = c.account("email");
            List<Object> cards = new ArrayList<>();
            for (Map<String, Object> k : a.keys.values()) {
                if ("key_server".equals(k.get("name"))) continue;
                cards.add(o("uid", a.uid, "createdAt", String.valueOf(a.createdAt), "name", k.get("name"),
                        "publicKey", k.get("userKey"), "lastLogon", ""));
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "cards", cards);
        });
        s.on("POST", "api/accounts/keystatus", c -> {
            // valid: the card is not paired with another person's account (a new card or one of this account's)
            State.Account a = c.account("email");
            boolean other = false;
            for (State.Account x : c.state().accountsByUid.values()) other |= x != a && x.keys.containsKey(c.need("keyName"));
            return o("valid", !other, "timestamp", State.now(), "reqId", c.reqId());
        });
        // Key-server certificate: the request is signed ("nonce+timestamp") by one of the account's keys.
        s.on("POST", "api/key-service/certificate", c -> {
            State st = c.state();
            String pub = c.need("userPublicKey");
            String text = c.need("nonce") + "+" + c.need("timestamp");
            State.Account owner = null;
            for (State.Account a : st.accountsByUid.values()) {
                if (pub.equalsIgnoreCase(String.valueOf(a.publicKey))) owner = a;
                for (Map<String, Object> k : a.keys.values()) if (pub.equalsIgnoreCase(String.valueOf(k.get("userKey")))) owner = a;
            }
            if (owner == null) throw new Call.Refusal(404, "key not registered");
            if (!Crypto.verify(pub, text, c.need("signature"))) throw new Call.Refusal(401, "signature does not verify");
            if (!owner.keyServerCertificate) throw new Call.Refusal(403, "no key-server licence for " + owner.email);
            return certificate(st, owner.email, c.num("timestamp", 0));
        });
    }

    static Map<String, Object> key(State st, State.Account a) {
        return o("uid", a.uid, "publicKey", a.publicKey, "app_platform", a.appPlatform, "app_version", a.appVersion,
                "keyValid", a.keyValid(), "avatar_idx", a.avatarIdx);
    }

    // ---- contacts ----

    static Map<String, Object> account(State.Account a, State.Account viewer) {
        return o("group_name", "", "avatar_idx", a.avatarIdx, "code", a.rr2Alias, "uid", a.uid, "username", a.email,
                "aliasname", a.alias, "photo", a.avatarFile == null ? "" : a.avatarFile, "keyValid", a.keyValid(),
                "publicKey", a.publicKey, "email", a.email, "sipAccount", a.sipAccount, "domainId", a.domain(),
                "app_platform", a.appPlatform, "app_version", a.appVersion);
    }

    private static List<Object> contactsOf(State st, State.Account a, long since, int offset, int count, boolean ascending) {
        List<Object> out = new ArrayList<>();
        List<Map.Entry<String, Long>> entries = new ArrayList<>(a.contacts.entrySet());
        entries.sort((x, y) -> ascending ? Long.compare(x.getValue(), y.getValue()) : Long.compare(y.getValue(), x.getValue()));
        for (Map.Entry<String, Long> e : entries) {
            State.Account x = st.accountsByUid.get(e.getKey());
            if (x != null && e.getValue() >= since) out.add(account(x, a));
        }
        return Endpoints.page(out, offset, count);
    }

    private static void contacts(LocalServer s) {
        s.on("GET", "api/accounts/{id}/contacts", c -> {
            State.Account a = c.account("id");
            return contactsOf(c.state(), a, seconds(c.str("date")), (int) c.num("offset", 0), (int) c.num("count", 0), true);
        });
        s.on("GET", "api/accounts/{id}/contacts/v2", c -> {
            State.Account a = c.account("id");
            int offset = (int) c.num("offset", 0), count = (int) c.num("count", 0);
            List<Object> all = contactsOf(c.state(), a, c.num("date", 0), 0, 0, c.bool("ascending"));
            return o("total", all.size(), "offset", offset, "count", count, "contacts", Endpoints.page(all, offset, count));
        });
        s.on("GET", "api/accounts/{id}/userToken/{userToken}/contacts", c -> {
            State.Account a = c.account("id");
            State.Account owner = c.state().find(c.str("userToken"));
            if (owner == null) throw Call.Refusal.noAccount("unknown user token");
            List<Object> all = contactsOf(c.state(), owner, seconds(c.str("date")), 0, 0, true);
            return o("total", all.size(), "offset", 0, "count", all.size(), "contacts", all,
                    "avatar_idx", owner.avatarIdx, "code", owner.rr2Alias);
        });
        // An invitation makes the two accounts each other's contacts and tells the invitee.
        s.on("POST", "api/accounts/{id}/invite/email", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            String email = c.need("email");
            State.Account b = st.findOrCreate(email);
            if (b == a) throw new Call.Refusal(400, "cannot invite yourself");
            a.contacts.put(b.uid, State.now());
            b.contacts.put(a.uid, State.now());
            ContentEndpoints.v2Invited(st, a, b);
            st.push(b.sipAccount, o("code", "ext_add_account", "from", a.sipAccount, "to", b.sipAccount, "email", a.email));
            return o("status", 200, "message", "invited " + b.email);
        });
        s.on("POST", "api/accounts/{id}/checkExist", c -> {
            State st = c.state();
            State.Account b = st.find(c.need("email"));
            return o("code", b == null ? "" : b.rr2Alias, "account", b == null ? null : account(b, c.account("id")),
                    "exist", b != null && b.publicKey != null, "expired", b != null && !st.licensed(b),
                    "avatar_idx", b == null ? 1 : b.avatarIdx);
        });
        s.on("GET", "api/accounts/{id}/userToken/{userToken}/supporter", c -> {
            State st = c.state();
            State.Account owner = st.find(c.str("userToken"));
            if (owner == null) throw Call.Refusal.noAccount("unknown user token");
            List<Object> out = new ArrayList<>();
            for (String uid : owner.contacts.keySet()) {
                State.Account x = st.accountsByUid.get(uid);
                if (x == null || !"r9".equals(x.role)) continue;
                out.add(o("id", x.uid, "username", x.email, "email", x.email, "sipAccount", x.sipAccount,
                        "publicKey", x.publicKey, "licenseExpiry", String.valueOf(x.licenseExpiry), "keyValid", x.keyValid(),
                        "aliasname", x.alias, "app_platform", x.appPlatform, "app_version", x.appVersion,
                        "createdAt", String.valueOf(x.createdAt)));
            }
            return out;
        });
        s.on("POST", "api/accounts/{id}/request-supporter", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            State.Account supporter = st.find(c.need("supporterId"));
            if (supporter == null) throw new Call.Refusal(404, "unknown supporter");
            st.push(supporter.sipAccount, o("code", "ext_request_supporter", "from", a.sipAccount, "to", supporter.sipAccount));
            return o("reqId", c.reqId(), "userAgree", "pending", "timestamp", State.now());
        });
    }

    private static long seconds(String date) {
        if (date == null || date.isEmpty()) return 0;
        try {
            long v = (long) Double.parseDouble(date);
            return v > 100000000000L ? v / 1000 : v;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- profile, avatar, app info, logs, history ----

    private static void profile(LocalServer s) {
        s.on("GET", "api/accounts/{id}", c -> {
            State.Account a = c.account("id");
            return account(a, a);
        });
        s.on("GET", "api/accounts/profile/me", c -> {
            State.Account a = c.caller();
            return o("licenses", o("polaris", c.state().licensed(a) ? String.valueOf(a.licenseExpiry) : ""));
        });
        s.on("GET", "api/accounts/{id}/avatar", c -> {
            State.Account a = c.str("email") != null ? c.account("email") : c.account("id");
            return o("reqId", c.reqId(), "avatar_idx", a.avatarIdx, "timestamp", State.now());
        });
        s.on("POST", "api/accounts/{id}/avatar", c -> {
            State.Account a = c.account("id");
            int idx = (int) c.num("avatar_idx", 1);
            if (idx < 1) throw new Call.Refusal(400, "avatar index must be positive");
            a.avatarIdx = idx;
            return o("reqId", c.reqId(), "avatar_idx", a.avatarIdx, "timestamp", State.now());
        });
        s.on("PUT", "api/appInfo/{id}", c -> {
            State.Account a = c.account("id");
            a.appVersion = c.str("app_version", a.appVersion);
            a.appPlatform = c.str("app_platform", a.appPlatform);
            return o("status", 200, "message", a.appPlatform + " " + a.appVersion);
        });
        s.on("PUT", "api/accounts/{accountId}/password", c -> {
            State.Account a = c.account("accountId");
            // the web portal's PIN, as the app sets it (4 digits); the registration path keeps a password as given too
            a.password = c.need("password");
            return o();
        });
        s.on("POST", "api/accounts/{id}/log", c -> {
            State.Account a = c.account("id");
            Map<String, Object> log = o("AppName", "r2", "createdAt", (double) System.currentTimeMillis(),
                    "created", System.currentTimeMillis(), "result", true, "senderId", a.uid, "receiverId", "",
                    "senderName", a.email, "receiverName", "", "content", c.str("data", ""), "type", c.str("type", ""));
            a.logs.add(log);
            return log;
        });
        s.on("GET", "api/accounts/{id}/logs", c -> {
            State.Account a = c.account("id");
            String type = c.str("type");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> l : a.logs) if (type == null || type.equals(l.get("type"))) out.add(l);
            return out;
        });
        s.on("GET", "api/accounts/{id}/phonecall", c -> {
            State.Account a = c.account("id");
            long start = c.num("start", 0), end = c.num("end", Long.MAX_VALUE), count = c.num("count", 0);
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : a.phoneCalls) {
                long t = ((Number) p.get("createdAt")).longValue();
                if (t >= start && (end <= 0 || t <= end) && (count <= 0 || out.size() < count)) out.add(p);
            }
            return out;
        });
        s.on("GET", "api/accounts/{id}/recharge", c -> c.account("id").recharges);
        s.on("GET", "api/accounts/{id}/webList", c -> {
            State.Account a = c.account("id");
            List<Object> out = new ArrayList<>();
            out.add(o("name", "portal", "url", c.state().baseUrl + "portal/" + a.domain()));
            return out;
        });
        s.on("GET", "v1/permission/{id}", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            State.Account r = st.find(c.str("receiver"));
            return o("timestamp", State.now(), "working_ms", 0, "sender", permissions(st, a), "receiver", r == null ? null : permissions(st, r));
        });
        s.on("DELETE", "api/account/{id}", c -> deleteAccount(c, true));
        s.on("DELETE", "api/account/{id}/request", c -> deleteAccount(c, false));
    }

    private static Map<String, Object> permissions(State st, State.Account a) {
        boolean licensed = st.licensed(a);
        return o("account", a.email, "domain", a.domain(), "group", a.role, "batch_push", true, "tag_x3", licensed,
                "p2p_backup", licensed, "permissions_ext", o("p2p_ttl", 7 * 86400),
                "permissions", o("decrypt_out", licensed ? "allow" : "deny", "fake_mode", "allow"));
    }

    private static Object deleteAccount(Call c, boolean now) throws Call.Refusal {
        State st = c.state();
        State.Account a = c.account("id");
        State.Account r9 = st.find(c.str("r9_usertoken"));
        if (r9 == null) throw Call.Refusal.noAccount("unknown user token");
        // The request answers a one-time 4-digit password; the deletion must send it back.
        String password = "";
        if (now) {
            if (!c.str("password", "").equals(r9.extra.remove("deletePassword"))) throw new Call.Refusal(403, "wrong password");
            st.accountsByUid.remove(r9.uid);
            for (State.Account x : st.accountsByUid.values()) x.contacts.remove(r9.uid);
        } else {
            password = String.format("%04d", Crypto.RANDOM.nextInt(10000));
            r9.extra.put("deletePassword", password);
            st.push(a.sipAccount, o("code", "ext_delete_request", "to", a.sipAccount, "account", r9.email));
        }
        return o("r9_usertoken", c.str("r9_usertoken"), "password", password);
    }

    // ---- re-OOBE PIN, recovery by PINs, VIP invitations ----

    private static void recovery(LocalServer s) {
        // A trusted (VIP) account's phone asks for a recovery PIN for an account that trusts it; the PIN also
        // serves as the account's re-setup PIN.
        s.on("POST", "api/accounts/{id}/invitation-recovery-pin", c -> {
            State.Account a = c.account("id");
            State.Account target = c.state().find(c.str("email", a.email));
            if (target == null) throw new Call.Refusal(404, "unknown account");
            if (!target.vipAccounts.contains(a.email)) throw new Call.Refusal(403, a.email + " is not a trusted account of " + target.email);
            String pin = String.valueOf(100000 + Crypto.RANDOM.nextInt(900000));
            target.reOobePin = pin;
            target.reOobePinTries = 0;
            target.extra.put("recoveryPin:" + a.email, pin);
            long now = State.now();
            return o("pin", Integer.parseInt(pin), "pin_expiry", now + 600, "nextPinTime", now + 60,
                    "timestamp", now, "reqId", c.reqId());
        });
        s.on("POST", "api/accounts/{userToken}/check-pin", c -> {
            State.Account a = c.account("userToken");
            int max = 5;
            if (a.reOobePin == null) throw new Call.Refusal(404, "no PIN issued");
            if (a.reOobePinTries >= max) return o("reqId", c.reqId(), "max_try", max, "pass", false, "tries", a.reOobePinTries);
            a.reOobePinTries++;
            boolean pass = a.reOobePin.equals(c.str("reOOBEPin"));
            if (pass) a.reOobePin = null;
            return o("reqId", c.reqId(), "max_try", max, "pass", pass, "tries", a.reOobePinTries);
        });
        s.on("POST", "api/accounts/{id}/pin-eula", c -> {
            State.Account a = c.account("id");
            a.pinEula = c.bool("flag");
            return o("reqId", c.reqId(), "flag", a.pinEula, "timestamp", State.now());
        });
        s.on("POST", "api/accounts/recovery/query", c -> {
            State.Account a = c.state().find(c.str("email"));
            String userKey = c.str("userKey");
            boolean keyKnown = false;
            if (a != null) for (Map<String, Object> k : a.keys.values()) keyKnown |= String.valueOf(k.get("userKey")).equalsIgnoreCase(userKey);
            return o("email", a != null, "userKey", keyKnown);
        });
        s.on("POST", "api/accounts/{id}/vip-invite-code", c -> {
            State.Account a = c.account("id");
            String code = Crypto.randomHex(4);
            a.invitations.add(code);
            c.state().userTokens.put(code, "vip-" + code + "@" + a.domain());
            return o("reqId", c.reqId(), "key", code);
        });
        // keypair: two VIP invitation codes whose owners vouch for the new account.
        s.on("POST", "api/accounts/create-by-invitation", c -> vouched(c, true));
        s.on("POST", "api/accounts/recover-by-pins", c -> {
            // the recovery PINs that two trusted accounts asked for, else two invitation codes
            List<String> pins = c.strings("keypair");
            for (State.Account a : c.state().accountsByUid.values()) {
                if (pins.size() == 2 && a.vipAccounts.size() == 2
                        && (pinsOf(a, 0, 1).equals(pins) || pinsOf(a, 1, 0).equals(pins))) {
                    for (String vip : a.vipAccounts) a.extra.remove("recoveryPin:" + vip);
                    if (a.userToken == null) a.userToken = UUID.randomUUID().toString();
                    return o("reqId", c.reqId(), "account", a.userToken, "vip_accounts", a.vipAccounts, "timestamp", State.now());
                }
            }
            List<String> issued = new ArrayList<>(), codes = new ArrayList<>();
            for (State.Account a : c.state().accountsByUid.values()) {
                for (Map.Entry<String, Object> e : a.extra.entrySet()) if (e.getKey().startsWith("recoveryPin:")) issued.add((String) e.getValue());
                codes.addAll(a.invitations);
            }
            if (!pins.isEmpty() && codes.containsAll(pins)) return vouched(c, false);
            // which PIN of the pair no trusted account issued and no VIP's invitation code is, as the app reads it from the
            // message (a right code beside a wrong one is not named)
            issued.addAll(codes);
            throw new Call.Refusal(400, 13420, LocalServer.GSON.toJson(o("vipPairError", o(
                    "vip1NotFound", pins.isEmpty() || !issued.contains(pins.get(0)), "vip2NotFound", pins.size() < 2 || !issued.contains(pins.get(1))))));
        });
        // An account's two trusted-account slots, the empty ones "".
        s.on("GET", "api/accounts/{id}/vip-accounts", c -> o("list", vipSlots(c.account("id")), "reqId", c.reqId(), "timestamp", State.now()));
        // The accounts that trust the caller.
        s.on("GET", "api/accounts/{id}/vip-invitation-list", c -> {
            State.Account vip = c.account("id");
            List<String> list = new ArrayList<>();
            for (State.Account a : c.state().accountsByUid.values()) if (a.vipAccounts.contains(vip.email)) list.add(a.email);
            return o("list", list, "reqId", c.reqId(), "timestamp", State.now());
        });
        // origin_email "" (or none) fills an empty slot, new_email "" empties the slot.
        s.on("POST", "api/accounts/{id}/replace-vip-account", c -> {
            State.Account a = c.account("id");
            String from = c.str("origin_email", ""), to = c.str("new_email", "");
            if (!to.isEmpty() && c.state().find(to) == null) throw new Call.Refusal(404, "unknown account " + to);
            if (!to.isEmpty() && (to.equalsIgnoreCase(a.email) || a.vipAccounts.contains(to))) throw new Call.Refusal(409, to + " cannot be added");
            List<String> slots = vipSlots(a);
            int i = slots.indexOf(from);
            if (i < 0) throw new Call.Refusal(404, from + " is not a VIP account");
            slots.set(i, to.isEmpty() ? "" : c.state().find(to).email);
            a.vipAccounts.clear();
            for (String vip : slots) if (!vip.isEmpty()) a.vipAccounts.add(vip);
            return o("reqId", c.reqId(), "origin_email", from, "new_email", slots.get(i), "timestamp", State.now());
        });
        s.on("POST", "api/accounts/{id}/oobe-reward", c -> {
            State.Account a = c.account("id");
            for (State.Account v : c.state().accountsByUid.values()) {
                if (a.vipAccounts.contains(v.email)) {
                    c.state().push(v.sipAccount, o("code", "ext_oobe_reward", "to", v.sipAccount, "account", a.email, "feature", c.str("feature")));
                }
            }
            return o("vip_accounts", a.vipAccounts, "reqId", c.reqId(), "account", a.email);
        });
    }

    private static List<String> vipSlots(State.Account a) {
        List<String> slots = new ArrayList<>(a.vipAccounts);
        while (slots.size() < 2) slots.add("");
        return slots;
    }

    private static List<String> pinsOf(State.Account a, int first, int second) {
        return java.util.Arrays.asList((String) a.extra.get("recoveryPin:" + a.vipAccounts.get(first)),
                (String) a.extra.get("recoveryPin:" + a.vipAccounts.get(second)));
    }

    private static Object vouched(Call c, boolean create) throws Call.Refusal {
        State st = c.state();
        List<String> pair = c.strings("keypair");
        if (pair.size() < 2) throw new Call.Refusal(400, "two codes are needed");
        List<String> vips = new ArrayList<>();
        for (String code : pair) {
            State.Account owner = null;
            for (State.Account a : st.accountsByUid.values()) if (a.invitations.contains(code)) owner = a;
            if (owner == null) throw new Call.Refusal(404, "unknown code " + code);
            vips.add(owner.email);
        }
        String email = st.userTokens.remove(pair.get(0));
        State.Account a = create ? st.findOrCreate(email != null ? email : "vip-" + pair.get(0) + "@" + st.find(vips.get(0)).domain())
                : st.find(vips.get(0));
        if (!create) {
            a = null;
            for (State.Account x : st.accountsByUid.values()) if (x.vipAccounts.containsAll(vips) && !vips.contains(x.email)) a = x;
            if (a == null) throw new Call.Refusal(404, "no account is vouched for by these codes");
        }
        a.vipAccounts.clear();
        a.vipAccounts.addAll(vips);
        if (a.userToken == null) a.userToken = UUID.randomUUID().toString();
        st.userTokens.remove(pair.get(1));
        return o("reqId", c.reqId(), "account", a.userToken, "vip_accounts", a.vipAccounts, "timestamp", State.now());
    }
}
