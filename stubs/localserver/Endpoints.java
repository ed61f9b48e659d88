/*
 * Part of the stand-in for the app's REST servers (see LocalServer): the entrance, version, string table,
 * push, auth, auth52, r2drop and share-file endpoints, the key server and the licence server (always refuses).
 */
package localserver;

import static localserver.Call.o;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class Endpoints {
    private Endpoints() {
    }

    static void register(LocalServer s) {
        entrance(s);
        pushes(s);
        auth(s);
        keyServer(s);
        // LicenseApi: the licence server's stand-in always refuses.
        s.on("POST", "license/key-server-certificate", c -> {
            throw new Call.Refusal(403, "no licence is issued here");
        });
        AccountEndpoints.register(s);
        WalletEndpoints.register(s);
        ContentEndpoints.register(s);
        CommerceEndpoints.register(s);
        DriveEndpoints.register(s);
    }

    private static void entrance(LocalServer s) {
        // EntranceApi: POST v3 with {email | userToken, token, version}; every URL points back at this server.
        s.on("POST", "v3", c -> {
            State st = c.state();
            String email = c.str("email");
            String userToken = c.str("userToken");
            State.Account a = st.find(userToken != null ? userToken : email);
            if (email == null && userToken != null) email = a != null ? a.email : st.userTokens.get(userToken);
            if (userToken != null && email == null) throw new Call.Refusal(404, Call.Refusal.INVALID_TOKEN, "unknown user token");
            String domain = email != null && email.contains("@") ? email.substring(email.indexOf('@') + 1) : "";
            JsonObject version = c.obj("version");
            String platform = version.has("app_platform") ? version.get("app_platform").getAsString() : "";
            // Without the trailing slash: the app both hands these to retrofit and appends "/v1/..." to them.
            String base = st.baseUrl.substring(0, st.baseUrl.length() - 1);
            Map<String, Object> e = new LinkedHashMap<>();
            e.put("keyServerURL", base);
            e.put("batch_push", true);
            e.put("compatible", "android".equals(platform) || "ios".equals(platform));
            e.put("reason", "android".equals(platform) || "ios".equals(platform) ? "" : "unknown platform " + platform);
            for (String k : new String[]{"r2-wallet", "r2enterprise", "v2org", "ninja", "ninjasignaling", "restful",
                    "signaling", "authentication", "authentication52", "rr2-service", "registration", "license",
                    "audioRelay", "signalingRestful", "eim", "eimFile", "webPortalUrl", "webMail"}) {
                e.put(k, base);
            }
            e.put("p2pfile", base + "/api/accounts/file/share");
            e.put("audioRelayList", new String[]{base});
            boolean keyServer = st.keyServerDomains.contains(domain.toLowerCase(Locale.ROOT));
            e.put("feature", o("keyServer", keyServer, "officeLicense", false, "keyServerLdap", false,
                    "alternativeEmailActivation", true, "windowsLogin", false));
            e.put("setting", o("keyServer", keyServer, "domainKey", domain.isEmpty() ? "" : st.domainKey(domain)[1],
                    "allowExternalDomainFriend", true, "enableP2P", true, "officeLicenseKey", "",
                    "twofaSessionExpiry", 1800, "jailbreak", 0));
            e.put("officeLicenseKey", "");
            e.put("twofaSessionExpiry", 1800);
            e.put("mode", version.has("type") ? version.get("type").getAsString() : "");
            e.put("voipCallerToCalleeCredits", 0);
            return e;
        });
        // CheckVersionLevelInfoApi
        s.on("GET", "api/APILevelVersionV2", c -> {
            String platform = c.need("app_platform");
            String stage = c.str("deploy_stage", "prod");
            String[] levels = c.state().versionLevels.getOrDefault(platform + "/" + stage, new String[]{"0", "0"});
            return o("miniumAPIlevel", levels[0], "targetAPIlevel", levels[1], "deploy_stage", stage);
        });
        s.on("POST", "api/getstringtable", c -> {
            String lang = c.str("lang", "en");
            Map<String, String> table = c.state().stringTables.getOrDefault(lang, new LinkedHashMap<>());
            return o("reqId", c.reqId(), "lang", lang, "deploy_stage", c.str("deploy_stage", "prod"), "table", table);
        });
    }

    private static void pushes(LocalServer s) {
        // PushSignalService: a message is queued for its receiver until the receiver fetches it.
        s.on("POST", "api/pushMessage", c -> {
            State st = c.state();
            String from = c.need("client_id");
            JsonObject msg = c.json();
            String to = msg.has("to") && !msg.get("to").isJsonNull() ? msg.get("to").getAsString() : null;
            if (to == null) throw new Call.Refusal(400, "message without receiver");
            State.Account sender = st.find(from);
            State.Account receiver = st.find(to);
            if (sender == null) throw Call.Refusal.noAccount("unknown sender " + from);
            if (!st.licensed(sender)) return o("status", 403, "code", 801, "message", "account expired");
            if (receiver != null && !st.licensed(receiver)) {
                return o("status", 403, "code", 802, "message", "receiver licence expired");
            }
            Map<String, Object> queued = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> en : msg.entrySet()) queued.put(en.getKey(), en.getValue());
            queued.put("from", sender.sipAccount);
            queued.put("receivedAt", System.currentTimeMillis());
            st.push(receiver != null ? receiver.sipAccount : to, queued);
            return o("status", 200, "code", 0, "message", "queued for " + to);
        });
        Handler token = (c, fake) -> {
            State.Account a = c.state().find(c.need("client_id"));
            if (a == null) throw Call.Refusal.noAccount("unknown account");
            JsonObject b = c.json();
            String t = b.has("device_token") ? b.get("device_token").getAsString()
                    : b.has("token") ? b.get("token").getAsString() : c.rawBody;
            if (fake) a.fakeModeDeviceToken = t; else a.deviceToken = t;
            return o("status", 200, "code", 0, "message", "device token saved");
        };
        s.on("PUT", "api/pushMessage/token", c -> token.handle(c, false));
        s.on("PUT", "api/devicetoken/fakemode", c -> token.handle(c, true));
        s.on("POST", "v1/token", c -> token.handle(c, false));
    }

    private interface Handler {
        Object handle(Call c, boolean flag) throws Exception;
    }

    private static void auth(LocalServer s) {
        // AuthApi: remote auth requests wait for the account's answer.
        s.on("POST", "api/remoteAuthCommands/auth_request", c -> {
            State.Account a = c.account("account");
            String id = UUID.randomUUID().toString();
            c.state().authRequests.put(id, o("id", id, "account", a.email, "action", c.str("action"),
                    "message", c.str("message"), "status", "pending"));
            c.state().push(a.sipAccount, o("code", "ext_auth_request", "id", id, "action", c.str("action"),
                    "data", c.str("message")));
            return o("status", 200, "message", id);
        });
        s.on("POST", "api/remoteAuthCommands/auth_response", c -> {
            State.Account a = c.account("account");
            int answered = 0;
            for (Map<String, Object> r : c.state().authRequests.values()) {
                if (a.email.equals(r.get("account")) && "pending".equals(r.get("status"))) {
                    r.put("status", c.str("status"));
                    r.put("response", c.str("response"));
                    answered++;
                }
            }
            if (answered == 0) throw new Call.Refusal(404, "no pending auth request");
            return o("status", 200, "message", answered + " answered");
        });
        s.on("POST", "call_log/api/users/auth", c -> o("status", 200, "message", "authorised " + c.need("IMEI")));
        s.on("POST", "call_log/api/users/reject", c -> o("status", 200, "message", "rejected " + c.need("IMEI")));

        // AccountApiAuth52: 2FA requests kept per account.
        s.on("POST", "auth52/{id}/request", c -> {
            State.Account a = c.account("id");
            JsonObject data = c.obj("auth_req").has("data") ? c.obj("auth_req").getAsJsonObject("data") : new JsonObject();
            String authId = UUID.randomUUID().toString();
            Map<String, Object> payload = o("authId", authId, "msg", str(data, "msg"), "payload", str(data, "payload"),
                    "client_account", str(data, "client_account"), "service", "x3", "expiredAt", State.now() + 300,
                    "timestamp", State.now(), "approver", a.email, "challenge", str(data, "challenge"), "domain", a.domain(),
                    "service_type", str(data, "service_type"), "requireCardSignature", false, "options", new String[]{"agree", "disagree"});
            Map<String, Object> req = o("uuid", authId, "account", a.email, "status", "pending", "payload", payload,
                    "createdAt", State.now());
            c.state().authRequests.put(authId, req);
            return o("reqId", str(data, "reqId"), "working_time_ms", 0, "status", "pending", "role", "initiator",
                    "ms_option", "", "timestamp", State.now(),
                    "payload", o("cmd", "auth52", "ext", o("type", "auth52", "typeData", o("payload", payload, "notifiName", "auth52", "version", "2"))));
        });
        s.on("POST", "auth52/{id}/request_list/v2", c -> {
            State.Account a = c.account("id");
            List<Object> list = new ArrayList<>();
            long since = c.num("startAt", 0);
            for (Map<String, Object> r : c.state().authRequests.values()) {
                if (a.email.equals(r.get("account")) && ((Number) r.getOrDefault("createdAt", 0L)).longValue() >= since) list.add(r);
            }
            int offset = (int) c.num("offset", 0), limit = (int) c.num("limit", 0);
            List<Object> page = page(list, offset, limit);
            return o("list", page, "reqId", c.reqId(), "timestamp", State.now(), "working_time_ms", 0, "fullcounts", list.size());
        });
        s.on("POST", "auth52/{id}/auth_request", c -> {
            State.Account a = c.account("id");
            Map<String, Object> r = c.state().authRequests.get(c.need("uuid"));
            if (r == null) throw new Call.Refusal(404, "unknown auth request");
            if (c.str("status") != null) r.put("status", c.str("status"));
            return o("role", a.email.equals(r.get("account")) ? "approver" : "initiator", "status", r.get("status"),
                    "ms_option", "", "payload", o("cmd", "auth52", "ext", o("type", "auth52",
                            "typeData", o("payload", r.get("payload"), "notifiName", "auth52", "version", "2"))),
                    "reqId", c.reqId(), "timestamp", State.now(), "working_time_ms", 0);
        });
        s.on("GET", "auth52/{id}/info_center/multi_sign", c -> {
            c.account("id");
            Map<String, Object> r = c.state().authRequests.get(c.need("authId"));
            if (r == null) throw new Call.Refusal(404, "unknown auth request");
            List<Object> participants = new ArrayList<>();
            int agree = 0, disagree = 0;
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> votes = (List<Map<String, Object>>) r.getOrDefault("votes", new ArrayList<>());
            for (Map<String, Object> v : votes) {
                participants.add(v);
                if ("agree".equals(v.get("option"))) agree++; else disagree++;
            }
            return o("agree_no", agree, "disagree_no", disagree, "auth_id", r.get("uuid"), "counts", r.get("counts"),
                    "expiry", ((Number) r.get("createdAt")).longValue() + 300, "goal_keeper_number", r.getOrDefault("goal", 1),
                    "initiator", r.get("account"), "issued_at", r.get("createdAt"), "note", r.getOrDefault("note", ""),
                    "participants", participants, "reqId", c.reqId(), "target_address", r.getOrDefault("to", ""),
                    "timestamp", State.now(), "token_display_name", r.getOrDefault("coin", ""), "topic", r.getOrDefault("topic", ""),
                    "withdraw_address", r.getOrDefault("from", ""), "withdraw_walletid", 0, "working_time_ms", 0);
        });

        // AccountApiR2drop and AccountApi's rooms: chat rooms by id.
        for (String prefix : new String[]{"r2drop/api/v1/rooms", "api/v1/rooms"}) {
            s.on("POST", prefix, c -> {
                // One web user a client seat, each with the link it opens the room by (R2DropCreateChatRoom).
                State.Account owner = c.caller();
                String id = UUID.randomUUID().toString();
                String domain = owner.email.substring(owner.email.indexOf('@') + 1);
                List<Object> clientInfos = new ArrayList<>();
                for (long i = 0; i < Math.max(1, c.num("clientCount", 2)); i++) {
                    String user = UUID.randomUUID().toString().replace("-", "");
                    clientInfos.add(o("userID", user, "userEmail", "web-" + user.substring(0, 12) + "@" + domain,
                            "URL", c.state().baseUrl + "r2drop/" + id + "/" + user));
                }
                Map<String, Object> room = o("roomID", id, "clientCount", clientInfos.size(), "createdAt", State.now(),
                        "clients", 0, "owner", owner.uid, "clientInfos", clientInfos);
                c.state().rooms.put(id, room);
                return room;
            });
            s.on("GET", prefix + "/{roomID}", c -> {
                Map<String, Object> room = c.state().rooms.get(c.str("roomID"));
                if (room == null) throw new Call.Refusal(404, "no such room");
                return room;
            });
            s.on("DELETE", prefix + "/{roomID}", c -> {
                Map<String, Object> room = c.state().rooms.remove(c.str("roomID"));
                if (room == null) throw new Call.Refusal(404, "no such room");
                return o("roomID", c.str("roomID"), "deleted", true);
            });
        }

        // ShareFileApi: a channel between the sender and the receivers of a file.
        s.on("POST", "v1/channels", c -> {
            String client = c.need("client_id");
            List<String> members = new ArrayList<>();
            members.add(client);
            JsonObject params = c.obj("params");
            if (params.has("receivers") && params.get("receivers").isJsonArray()) {
                for (JsonElement r : params.getAsJsonArray("receivers")) members.add(r.isJsonPrimitive() ? r.getAsString() : r.toString());
            }
            int count = (int) Math.max(1, c.num("numbers", 1));
            String type = c.str("chType", "file");
            List<String> names = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                String channel = type + "-" + UUID.randomUUID();
                c.state().channels.put(channel, members);
                names.add(c.bool("shortResult") ? channel : c.state().baseUrl + "v1/channels/" + channel);
            }
            return names;
        });
    }

    private static void keyServer(LocalServer s) {
        // KeyServerApi: ECDH on secp256k1 between the host key and the server's session key, AES-CTR on top.
        s.on("GET", "session/{account}", c -> {
            String[] session = c.state().keyServerSessions.computeIfAbsent(c.str("account"), k -> Crypto.newKeyPair());
            return o("data", o("serverPublicKey", session[1]));
        });
        s.on("PUT", "session/{account}", c -> {
            State st = c.state();
            String account = c.str("account");
            String[] session = st.keyServerSessions.get(account);
            if (session == null) throw new Call.Refusal(400, "You forgot to save keys");
            String hostPublic = c.need("publicKey");
            byte[] secret = Crypto.sharedSecret(session[0], hostPublic);
            String hostPrivate;
            String signature;
            try {
                hostPrivate = new String(Crypto.revert(secret, c.need("privateKey")), StandardCharsets.UTF_8);
                signature = new String(Crypto.revert(secret, c.need("signature")), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new Call.Refusal(400, "Shared-secret protected key validation error");
            }
            String privateHex = hostPrivate.replaceFirst("^(00)+(?=[0-9a-fA-F]{64}$)", "");
            if (!Crypto.publicOf(privateHex).equalsIgnoreCase(hostPublic)) {
                throw new Call.Refusal(400, "Shared-secret protected key validation error");
            }
            if (!certified(st, account, c.num("timestamp", 0), signature)) throw new Call.Refusal(400, "Key validation error");
            st.keyServerHostKeys.put(account, new String[]{privateHex, hostPublic, c.str("userPublicKey")});
            return o("key", true);
        });
        s.on("GET", "session", c -> {
            State st = c.state();
            String account = c.need("id");
            String[] session = st.keyServerSessions.get(account);
            String[] host = st.keyServerHostKeys.get(account);
            if (session == null || host == null) throw new Call.Refusal(400, "You forgot to save keys");
            byte[] ephemeral = Crypto.sharedSecret(session[0], c.need("publicKey"));
            String signature;
            try {
                signature = new String(Crypto.revert(ephemeral, c.need("signature")), StandardCharsets.UTF_8);
            } catch (Exception e) {
                throw new Call.Refusal(400, "Key validation error");
            }
            if (!certified(st, account, c.num("timestamp", 0), signature)) throw new Call.Refusal(400, "Key validation error");
            return o("data", o("publicKey", Crypto.protect(ephemeral, host[1].getBytes(StandardCharsets.UTF_8)),
                    "privateKey", Crypto.protect(ephemeral, host[0].getBytes(StandardCharsets.UTF_8))));
        });
        s.on("POST", "encrypt", c -> {
            State st = c.state();
            String account = c.need("id");
            String[] session = st.keyServerSessions.get(account);
            String[] host = st.keyServerHostKeys.get(account);
            if (session == null || host == null) throw new Call.Refusal(400, "You forgot to save keys");
            byte[] plain = Crypto.revert(Crypto.sharedSecret(session[0], host[1]), c.need("message"));
            return o("data", o("encrypted", Crypto.protect(st.keyServerStorageKey,
                    (account + "\n" + new String(plain, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8))));
        });
        s.on("POST", "decrypt", c -> {
            State st = c.state();
            String account = c.need("id");
            String[] session = st.keyServerSessions.get(account);
            String[] host = st.keyServerHostKeys.get(account);
            if (session == null || host == null) throw new Call.Refusal(400, "You forgot to save keys");
            String stored = new String(Crypto.revert(st.keyServerStorageKey, c.need("message")), StandardCharsets.UTF_8);
            if (!stored.startsWith(account + "\n")) throw new Call.Refusal(403, "not this account's data");
            byte[] tuple = stored.substring(account.length() + 1).getBytes(StandardCharsets.UTF_8);
            return o("data", o("decrypted", Crypto.protect(Crypto.sharedSecret(session[0], host[1]), tuple)));
        });
    }

    /**
     * A session needs the signature of a key-server certificate for the account and timestamp, as the account
     * server issues them (AccountEndpoints.certificate). The licence server's certificates would do too, but its
     * stand-in issues none.
     */
    private static boolean certified(State st, String account, long timestamp, String signature) throws Exception {
        return AccountEndpoints.certificateSignature(st, account, timestamp).equals(signature);
    }

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static <T> List<T> page(List<T> list, int offset, int limit) {
        int from = Math.max(0, Math.min(offset, list.size()));
        int to = limit > 0 ? Math.min(list.size(), from + limit) : list.size();
        return new ArrayList<>(list.subList(from, to));
    }
}
