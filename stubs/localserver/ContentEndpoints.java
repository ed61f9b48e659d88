/*
 * Part of the stand-in for the app's REST servers (see LocalServer): file slots for uploads and downloads
 * (p2p, s3p2p with groups, shares and secret tuples), conference channels, RR2 QR codes, bulletins, avatars,
 * fans, premium tickets and the v2org tree.
 */
package localserver;

import static localserver.Call.o;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ContentEndpoints {
    private ContentEndpoints() {
    }

    static void register(LocalServer s) {
        fileSlots(s);
        s3p2p(s);
        groups(s);
        conCalls(s);
        rr2(s);
        premium(s);
        ticketTransfers(s);
        v2org(s);
    }

    // ---- uploads and downloads ----

    /** Stores an uploaded file under a fresh path and returns its record. */
    private static Map<String, Object> store(State st, State.Account owner, Object[] file, String group, List<String> targets) {
        String name = (String) file[0];
        byte[] bytes = (byte[]) file[1];
        String sha1;
        try {
            sha1 = Crypto.hex(java.security.MessageDigest.getInstance("SHA-1").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String path = "files/" + UUID.randomUUID() + "/" + name;
        long now = State.now();
        Map<String, Object> f = o("id", st.nextId(), "file_path", path, "p2p_file_name", name, "file_sha1", sha1,
                "link_to_sha1", "", "file_name", name, "file_size", bytes.length, "upload_bytes", bytes.length, "download_bytes", 0,
                "file_expire_at", now + 30 * 86400, "file_timestamp", now, "x3_batch_status", o("status", "", "redis_key", ""),
                "owner", owner == null ? "" : owner.email, "group_id", group == null ? "" : group, "is_owner", true,
                "storage_class", "STANDARD", "mobile_preview", o("preview", false, "file_extenstion", name.replaceFirst(".*\\.", "")),
                "target_emails", targets, "decrypt_out", false, "remove_copy", false, "type", "x3", "download_counts", 0,
                "url", st.baseUrl + "download/" + path);
        f.put("bytes", bytes);
        st.files.put(path, f);
        return f;
    }

    /** A file record as the app reads it (without its bytes). */
    private static Map<String, Object> view(Map<String, Object> f, State.Account viewer) {
        Map<String, Object> v = new LinkedHashMap<>(f);
        v.remove("bytes");
        v.put("is_owner", viewer != null && viewer.email.equals(f.get("owner")));
        // a file shared with no one carries no target_emails: X3Manager lists such a file in its owner's own folder
        if (((List<?>) f.get("target_emails")).isEmpty()) v.remove("target_emails");
        return v;
    }

    private static byte[] download(State st, String path, State.Account who) throws Call.Refusal {
        Map<String, Object> f = st.files.get(path);
        if (f == null) throw new Call.Refusal(404, "no such file " + path);
        f.put("download_counts", ((Number) f.get("download_counts")).intValue() + 1);
        f.put("download_bytes", ((Number) f.get("download_bytes")).longValue() + ((byte[]) f.get("bytes")).length);
        f.put("download_at", State.now());
        f.put("last_downloader", who == null ? "" : who.email);
        return (byte[]) f.get("bytes");
    }

    private static State.Account caller(Call c) {
        return c.state().find(c.header("X-Ruby-ID"));
    }

    private static void fileSlots(LocalServer s) {
        Handler upload = (c, field) -> {
            Object[] file = c.files.get(field);
            if (file == null) throw new Call.Refusal(400, "no file part " + field);
            List<String> to = new ArrayList<>();
            if (c.str("receiver") != null) to.add(c.str("receiver"));
            Map<String, Object> f = store(c.state(), caller(c), file, c.str("group_id"), to);
            if (c.str("x3_hash") != null) f.put("link_to_sha1", c.str("x3_hash"));
            return o("url", f.get("url"), "file_path", f.get("file_path"), "file_sha1", f.get("file_sha1"), "file_name", f.get("file_name"));
        };
        // p2p file share: the entrance's p2pfile URL is <base>api/accounts/file/share.
        s.on("POST", "api/accounts/file/share", c -> upload.handle(c, "fileUploaded"));
        s.on("POST", "api/accounts/file/share/s3", c -> upload.handle(c, "fileUploaded"));
        s.on("GET", "api/accounts/file/share/s3/{name}", c -> {
            // the caller's own file of that name, the latest one it put there
            State.Account me = caller(c);
            String path = null;
            for (Map<String, Object> f : c.state().files.values()) {
                if (c.str("name").equals(f.get("file_name")) && me != null && me.email.equals(f.get("owner"))) path = (String) f.get("file_path");
            }
            if (path == null) throw new Call.Refusal(404, "no such file");
            return download(c.state(), path, me);
        });
        s.on("GET", "download/files/{dir}/{name}", c -> download(c.state(), "files/" + c.str("dir") + "/" + c.str("name"), caller(c)));
        s.on("POST", "v1/s3p2p/{id}/upload", c -> {
            State.Account a = c.account("id");
            Object[] file = c.files.get("files");
            if (file == null) throw new Call.Refusal(400, "no file part files");
            List<String> to = new ArrayList<>();
            String emails = c.form.get("email_list[]");
            if (emails != null) for (String e : emails.split(",")) to.add(e);
            Map<String, Object> f = store(c.state(), a, file, c.str("group_id"), to);
            f.put("private_only", c.bool("private_only"));
            f.put("type", "primary"); // an uploaded original, which the app's info screen opens
            f.put("domain", c.str("domain", a.domain()));
            return view(f, a);
        });
        s.on("POST", "v1/s3p2p/{id}/download", c -> {
            State.Account a = c.account("id");
            String path = c.str("file_path");
            if (path == null || !c.state().files.containsKey(path)) {
                for (Map<String, Object> f : c.state().files.values()) if (f.get("file_sha1").equals(c.str("hash_code"))) path = (String) f.get("file_path");
            }
            Map<String, Object> f = c.state().files.get(path);
            if (f == null) throw new Call.Refusal(404, "no such file");
            if (!mayRead(f, a)) throw new Call.Refusal(403, "file not shared with " + a.email);
            return download(c.state(), path, a);
        });
        // RR2 ticket icons and avatars.
        s.on("POST", "v1/ticket/{id}/icon/upload", c -> {
            State.Account a = c.account("id");
            Map<String, Object> f = store(c.state(), a, need(c, "file"), "ticket-icon", new ArrayList<>());
            f.put("ticket_type", c.str("ticket_type", ""));
            f.put("ticket_sub_type", c.str("ticket_sub_type", ""));
            return o("file_name", f.get("file_path"), "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
        });
        s.on("GET", "v1/ticket/{id}/icon/download", c -> {
            State.Account owner = c.account("id");
            Map<String, Object> icon = lastIcon(c.state(), owner, c.str("ticket_type"));
            if (icon == null) throw new Call.Refusal(404, "no ticket icon");
            return download(c.state(), (String) icon.get("file_path"), caller(c));
        });
        s.on("DELETE", "v1/ticket/{id}/icon", c -> {
            State.Account owner = c.account("id");
            Map<String, Object> icon = lastIcon(c.state(), owner, null);
            if (icon == null) throw new Call.Refusal(404, "no ticket icon");
            c.state().files.remove(icon.get("file_path"));
            return o("file_path", icon.get("file_path"), "file_name", icon.get("file_name"), "file_size", icon.get("file_size"),
                    "ticket_type", icon.get("ticket_type"), "timestamp", State.now(), "working_ms", 0);
        });
        s.on("POST", "v1/avatar/{id}/upload", c -> {
            State.Account a = c.account("id");
            Map<String, Object> f = store(c.state(), a, need(c, "file"), "avatar", new ArrayList<>());
            a.avatarFiles.add((String) f.get("file_path"));
            return o("file_name", f.get("file_path"), "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
        });
    }

    private interface Handler {
        Object handle(Call c, String field) throws Exception;
    }

    private static Object[] need(Call c, String field) throws Call.Refusal {
        Object[] f = c.files.get(field);
        if (f == null) throw new Call.Refusal(400, "no file part " + field);
        return f;
    }

    private static Map<String, Object> lastIcon(State st, State.Account owner, String type) {
        Map<String, Object> icon = null;
        for (Map<String, Object> f : st.files.values()) {
            if ("ticket-icon".equals(f.get("group_id")) && owner.email.equals(f.get("owner"))
                    && (type == null || type.equals(f.get("ticket_type")))) icon = f;
        }
        return icon;
    }

    private static boolean mayRead(Map<String, Object> f, State.Account a) {
        if (a.email.equals(f.get("owner"))) return true;
        @SuppressWarnings("unchecked")
        List<String> targets = (List<String>) f.get("target_emails");
        return targets.contains(a.email) || !Boolean.TRUE.equals(f.get("private_only")) && a.domain().equals(f.get("domain"));
    }

    // ---- s3p2p: file lists, infos, shares, links, secret tuples ----

    private static Map<String, Object> file(State st, String path, String hash) {
        if (path != null && st.files.containsKey(path)) return st.files.get(path);
        for (Map<String, Object> f : st.files.values()) if (hash != null && hash.equals(f.get("file_sha1"))) return f;
        return null;
    }

    private static void s3p2p(LocalServer s) {
        s.on("POST", "v1/s3p2p/{id}/list_all", c -> {
            State.Account a = c.account("id");
            String group = c.str("group_id");
            List<Object> infos = new ArrayList<>(), removed = new ArrayList<>();
            for (Map<String, Object> f : c.state().files.values()) {
                if (!f.containsKey("domain") || !mayRead(f, a)) continue;
                if (group != null && !group.isEmpty() && !group.equals(f.get("group_id"))) continue;
                if (c.bool("private_only") && !a.email.equals(f.get("owner"))) continue;
                (Boolean.TRUE.equals(f.get("remove_copy")) ? removed : infos).add(view(f, a));
            }
            return o("timestamp", State.now(), "working_ms", 0, "total_files", infos.size(), "aws_s3_bucket", "local",
                    "file_infos", infos, "remove_copys", removed);
        });
        s.on("POST", "v1/s3p2p/info/{id}/files", c -> {
            State.Account a = c.account("id");
            List<Object> out = new ArrayList<>();
            for (JsonElement e : c.arr("requests")) {
                Map<String, Object> f = file(c.state(), null, Endpoints.str(e.getAsJsonObject(), "file_hash"));
                if (f == null || !mayRead(f, a)) continue;
                out.add(o("file_path", f.get("file_path"), "file_sha1", f.get("file_sha1"), "decrypt_out", f.get("decrypt_out"),
                        "remove_copy", f.get("remove_copy"), "download_counts", f.get("download_counts"),
                        "download_at", f.getOrDefault("download_at", 0L), "sharedAt", f.getOrDefault("sharedAt", 0L),
                        "file_timestamp", f.get("file_timestamp"), "shared_counts", ((List<?>) f.get("target_emails")).size(),
                        "file_owner", f.get("owner"), "last_downloader", f.getOrDefault("last_downloader", ""),
                        "shared_to", String.join(",", strings(f.get("target_emails"))), "p2p_file_name", f.get("p2p_file_name")));
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "total", out.size(), "files", out);
        });
        s.on("DELETE", "v1/s3p2p/{id}/files", c -> {
            State.Account a = c.account("id");
            Map<String, Object> f = file(c.state(), c.str("file_path"), c.str("hash_code"));
            List<Object> out = new ArrayList<>();
            if (f != null) {
                if (!a.email.equals(f.get("owner"))) throw new Call.Refusal(403, "only the owner deletes a file");
                c.state().files.remove(f.get("file_path"));
                out.add(view(f, a));
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "total_files", out.size(), "aws_s3_bucket", "local", "files", out);
        });
        s.on("PUT", "v1/s3p2p/{id}/share", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            List<Object> shared = new ArrayList<>();
            for (JsonElement e : c.arr("share_files")) {
                JsonObject sf = e.getAsJsonObject();
                Map<String, Object> f = file(st, Endpoints.str(sf, "file_path"), Endpoints.str(sf, "hash"));
                if (f == null) throw new Call.Refusal(404, "no such file " + Endpoints.str(sf, "file_path"));
                if (!mayRead(f, a)) throw new Call.Refusal(403, "file not readable by " + a.email);
                String target = Endpoints.str(sf, "target_email");
                strings(f.get("target_emails")).add(target);
                f.put("sharedAt", State.now());
                if (sf.has("receiver_secret_tuple")) f.put("tuple:" + target, sf.get("receiver_secret_tuple"));
                State.Account to = st.find(target);
                if (to != null) st.push(to.sipAccount, o("code", "ext_s3p2p_share", "to", to.sipAccount, "file_path", f.get("file_path"), "from", a.email));
                shared.add(sf);
            }
            return o("reqId", c.reqId(), "working_ms", 0, "timestamp", State.now(), "total_shares", shared.size(),
                    "aws_s3_bucket", "local", "share_files", shared);
        });
        s.on("POST", "v1/s3p2p/{id}/secret_tuple", c -> {
            State.Account a = c.account("id");
            List<String> hashes = new ArrayList<>();
            Map<String, Object> tuples = new LinkedHashMap<>();
            for (JsonElement e : c.arr("files")) {
                JsonObject item = e.getAsJsonObject();
                Map<String, Object> f = file(c.state(), null, Endpoints.str(item, "hash_code"));
                if (f == null) continue;
                String receiver = Endpoints.str(item, "receiver_uid");
                State.Account r = c.state().find(receiver);
                Object tuple = f.get("tuple:" + (r != null ? r.email : a.email));
                if (tuple == null) continue;
                hashes.add((String) f.get("file_sha1"));
                tuples.put((String) f.get("file_sha1"), tuple);
            }
            return o("reqId", c.reqId(), "working_ms", 0, "timestamp", State.now(), "total_tuples", tuples.size(),
                    "hash_keys", hashes, "secret_tuples", tuples);
        });
        s.on("POST", "v1/s3p2p/{id}/link_to_x3", c -> {
            State.Account a = c.account("id");
            Map<String, Object> linked = file(c.state(), null, c.need("file_sha"));
            Map<String, Object> primary = null;
            for (Map<String, Object> f : c.state().files.values()) if (c.need("p2p_file_name").equals(f.get("p2p_file_name")) && f != linked) primary = f;
            if (linked == null || primary == null) throw new Call.Refusal(404, "no such file");
            linked.put("link_to_sha1", primary.get("file_sha1"));
            return o("working_ms", 0, "reqId", c.reqId(), "timestamp", State.now(), "primary_file", details(primary), "linked_file", details(linked));
        });
        s.on("POST", "v1/s3p2p/{id}/batch_download", c -> {
            State.Account a = c.account("id");
            String batch = "batch-" + UUID.randomUUID();
            int n = 0;
            // the files named by id, or (as the app asks) those of the owner in the group
            JsonArray ids = c.arr("file_ids");
            for (Map<String, Object> f : c.state().files.values()) {
                boolean asked = ids.size() > 0 ? ids.contains(new JsonPrimitive(((Number) f.get("id")).intValue()))
                        : f.get("owner").equals(c.str("owner")) && f.get("group_id").equals(c.str("group_id", ""));
                if (asked && f.containsKey("domain") && mayRead(f, a)) {
                    f.put("x3_batch_status", o("status", "ready", "redis_key", batch));
                    n++;
                }
            }
            if (n == 0) throw new Call.Refusal(404, "no readable file in the batch");
            return o("x3_batch_id", batch, "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
        });
        s.on("POST", "v1/s3p2p/url/{id}/create", c -> {
            State.Account a = c.account("id");
            List<Object> urls = new ArrayList<>();
            for (JsonElement e : c.arr("files")) {
                JsonObject item = e.getAsJsonObject();
                Map<String, Object> f = file(c.state(), Endpoints.str(item, "file_path"), Endpoints.str(item, "file_hash"));
                if (f == null || !mayRead(f, a)) throw new Call.Refusal(404, "no such file");
                String code = Crypto.randomHex(6);
                urls.add(o("url", f.get("url") + "?code=" + code, "tll", item.has("tll") ? item.get("tll").getAsInt() : 86400,
                        "file_path", f.get("file_path"), "code", code, "file_hash", f.get("file_sha1"), "group_id", f.get("group_id"),
                        "s3p2p_id", f.get("id")));
            }
            return o("reqId", c.reqId(), "working_ms", 0, "timestamp", State.now(), "urls", urls);
        });
        s.on("PUT", "v1/s3p2p/{id}/remove_copy", c -> flags(c, "remove_copy", "remove_copys"));
        s.on("PUT", "v1/s3p2p/{id}/decrypt_out", c -> flags(c, "decrypt_out", "decrypt_outs"));
    }

    @SuppressWarnings("unchecked")
    private static List<String> strings(Object o) {
        return (List<String>) o;
    }

    private static Map<String, Object> details(Map<String, Object> f) {
        return o("id", f.get("id"), "path", f.get("file_path"), "link_id", 0, "type", f.get("type"), "hmac_sha1", f.get("file_sha1"),
                "domain", f.getOrDefault("domain", ""), "owner", f.get("owner"), "group_id", f.get("group_id"), "bucket", "local",
                "disable", false, "ikey", "", "createdAt", String.valueOf(f.get("file_timestamp")), "updatedAt", String.valueOf(State.now()),
                "decrypt_out", f.get("decrypt_out"), "mobile_preview", f.get("mobile_preview"), "ixf_header", "");
    }

    /** Sets remove_copy or decrypt_out on the owner's files that match each condition. */
    private static Object flags(Call c, String flag, String listName) throws Call.Refusal {
        State.Account a = c.account("id");
        List<Object> changed = new ArrayList<>();
        for (JsonElement e : c.arr("files")) {
            JsonObject item = e.getAsJsonObject();
            JsonObject cond = item.has("condition") ? item.getAsJsonObject("condition") : new JsonObject();
            Map<String, Object> f = file(c.state(), Endpoints.str(cond, "path"), Endpoints.str(cond, "file_hash"));
            if (f == null) continue;
            if (!a.email.equals(f.get("owner"))) throw new Call.Refusal(403, "only the owner changes " + flag);
            boolean value = item.has(flag) && item.get(flag).getAsBoolean();
            f.put(flag, value);
            changed.add(o("file_hash", f.get("file_sha1"), flag, value));
        }
        return o("reqId", c.reqId(), "working_ms", 0, "timestamp", State.now(), "counts", changed.size(), listName, changed);
    }

    // ---- s3p2p groups ----

    private static void groups(LocalServer s) {
        s.on("POST", "v1/s3p2p/group/{id}/update", c -> {
            State st = c.state();
            State.Account a = caller(c);
            String gid = c.str("group_id", c.str("id"));
            Map<String, Object> g = st.groups.get(gid);
            if (g == null) {
                g = o("id", st.nextId(), "group_id", gid, "group_name", c.str("group_name", gid), "class", c.str("class", "x3"),
                        "extra", o(), "creator", a != null ? a.email : c.str("creator", ""), "disable", false,
                        "createdAt", State.now(), "updatedAt", State.now(), "members", new ArrayList<Map<String, Object>>());
                st.groups.put(gid, g);
            }
            g.put("group_name", c.str("group_name", (String) g.get("group_name")));
            g.put("disable", c.bool("disable"));
            g.put("updatedAt", State.now());
            List<Map<String, Object>> members = members(g);
            for (String email : c.strings("members")) {
                boolean known = false;
                for (Map<String, Object> m : members) known |= email.equals(m.get("email"));
                if (!known) members.add(o("id", st.nextId(), "group_id", gid, "email", email, "createdAt", State.now()));
            }
            return o("reqId", c.reqId(), "working_ms", 0, "timestamp", State.now(), "id", g.get("id"), "group_id", gid, "members", members.size());
        });
        s.on("POST", "v1/s3p2p/group/{id}/owner_member", c -> {
            String email = c.str("email");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> g : c.state().groups.values()) {
                if (email == null || email.equals(g.get("creator"))) out.add(g);
            }
            List<Object> page = Endpoints.page(out, (int) c.num("offset", 0), (int) c.num("limit", 0));
            return o("reqId", c.reqId(), "working_ms", 0, "timestamp", State.now(), "total", out.size(), "groups", c.bool("countsOnly") ? new ArrayList<>() : page);
        });
        s.on("POST", "v1/s3p2p/group/{id}/member", c -> {
            String email = c.str("email");
            String gid = c.str("group_id");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> g : c.state().groups.values()) {
                if (gid != null && !gid.isEmpty() && !gid.equals(g.get("group_id"))) continue;
                for (Map<String, Object> m : members(g)) if (email == null || email.isEmpty() || email.equals(m.get("email"))) out.add(m);
            }
            List<Object> page = Endpoints.page(out, (int) c.num("offset", 0), (int) c.num("limit", 0));
            return o("reqId", c.reqId(), "working_ms", 0, "timestamp", State.now(), "total", out.size(), "groups", page);
        });
        s.on("DELETE", "v1/s3p2p/group/{id}/member", c -> {
            Map<String, Object> g = c.state().groups.get(c.need("group_id"));
            if (g == null) throw new Call.Refusal(404, "no such group");
            List<String> emails = c.strings("emails");
            int before = members(g).size();
            members(g).removeIf(m -> emails.contains(m.get("email")));
            List<Object> deleted = new ArrayList<>();
            if (c.bool("delete_group")) {
                c.state().groups.remove(g.get("group_id"));
                deleted.add(g);
            }
            return o("reqId", c.reqId(), "working_ms", 0, "timestamp", State.now(), "deleted_counts", before - members(g).size(), "deleted_groups", deleted);
        });
        s.on("DELETE", "v1/s3p2p/group/{id}/delete", c -> {
            State.Account a = caller(c);
            Map<String, Object> g = c.state().groups.get(c.need("group_id"));
            if (g == null) throw new Call.Refusal(404, "no such group");
            if (a != null && !a.email.equals(g.get("creator"))) throw new Call.Refusal(403, "only the creator deletes a group");
            c.state().groups.remove(g.get("group_id"));
            return o("reqId", c.reqId(), "working_ms", 0, "timestamp", State.now(), "total", 1, "group_ids", new String[]{(String) g.get("group_id")});
        });
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> members(Map<String, Object> g) {
        return (List<Map<String, Object>>) g.get("members");
    }

    // ---- conference channels (v1/concall) ----

    private static void conCalls(LocalServer s) {
        s.on("POST", "v1/concall", c -> {
            State st = c.state();
            State.Account a = caller(c);
            String transaction = "tx-" + UUID.randomUUID();
            // a new channel comes with empty region, channel and appID: the server assigns them
            String region = c.str("region", ""), channel = c.str("channel", ""), appId = c.str("appID", "");
            Map<String, Object> ch = o("reqID", c.str("reqID", ""), "transaction", transaction, "createdAt", State.now(),
                    "region", region.isEmpty() ? "local" : region, "certificate", Crypto.randomHex(16),
                    "channel", channel.isEmpty() ? "ch-" + st.nextId() : channel,
                    "token", Crypto.randomHex(24), "media", c.str("media", "audio"), "ttl", 3600, "uid", (int) c.num("uid", st.nextId()),
                    "counts", (int) c.num("counts", 0), "appID", appId.isEmpty() ? "local" : appId, "platform", c.str("platform", "android"));
            Map<String, Object> record = new LinkedHashMap<>(ch);
            record.put("owner", a == null ? "" : a.email);
            record.put("status", "open");
            record.put("members", new LinkedHashMap<String, Object>());
            st.conCalls.put(transaction, record);
            return ch;
        });
        s.on("PUT", "v1/concall/transaction/{transaction}", c -> {
            State st = c.state();
            Map<String, Object> ch = st.conCalls.get(c.str("transaction"));
            if (ch == null || !"open".equals(ch.get("status"))) throw new Call.Refusal(404, "no open channel");
            @SuppressWarnings("unchecked")
            Map<String, Object> members = (Map<String, Object>) ch.get("members");
            String action = c.str("action", "invite");
            for (String who : c.strings("list")) {
                State.Account m = st.find(who);
                if ("leave".equals(action) || "kick".equals(action)) {
                    members.remove(who);
                    continue;
                }
                members.put(who, o("alias", m == null ? who : m.alias, "uid", m == null ? who : m.uid,
                        "url", st.baseUrl + "v1/concall/" + ch.get("channel") + "?uid=" + (m == null ? who : m.uid)));
                if (m != null && "invite".equals(action)) {
                    st.push(m.sipAccount, o("code", "ext_concall_invite", "to", m.sipAccount, "transaction", ch.get("transaction"),
                            "channel", ch.get("channel"), "role", c.str("role", "")));
                }
            }
            if (!ch.containsKey("startAt") && !members.isEmpty()) ch.put("startAt", State.now());
            return o("reqID", c.str("reqID", ""), "list", new ArrayList<>(members.values()));
        });
        s.on("DELETE", "v1/concall/reqID/{reqID}/transaction/{transaction}", c -> {
            Map<String, Object> ch = c.state().conCalls.get(c.str("transaction"));
            if (ch == null || !"open".equals(ch.get("status"))) throw new Call.Refusal(404, "no open channel");
            ch.put("status", "closed");
            ch.put("endAt", State.now());
            return summary(ch, c.str("reqID"));
        });
        s.on("POST", "v1/concall/list", c -> {
            List<String> wanted = c.strings("list");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> ch : c.state().conCalls.values()) {
                if (wanted.isEmpty() || wanted.contains(ch.get("transaction")) || wanted.contains(ch.get("channel"))) {
                    Map<String, Object> row = summary(ch, c.str("reqID", ""));
                    row.put("channel", ch.get("channel"));
                    row.put("status", ch.get("status"));
                    out.add(row);
                }
            }
            return o("reqID", c.str("reqID", ""), "list", out);
        });
    }

    private static Map<String, Object> summary(Map<String, Object> ch, String reqId) {
        long start = ((Number) ch.getOrDefault("startAt", ch.get("createdAt"))).longValue();
        long end = ((Number) ch.getOrDefault("endAt", State.now())).longValue();
        return o("reqID", reqId, "transaction", ch.get("transaction"), "region", ch.get("region"), "charged", 0,
                "initial_counts", ch.get("counts"), "final_counts", ch.get("counts"), "startAt", String.valueOf(start),
                "endAt", String.valueOf(end), "duration", (int) (end - start), "media", ch.get("media"));
    }

    // ---- RR2: QR codes, subscriptions, bulletins, avatars, alias, twitter ----

    private static Map<String, Object> rr2Info(State st, State.Account r) {
        return o("id", Math.abs(r.uid.hashCode()), "uid", r.uid, "rr2_uid", r.uid, "is_RR2", "rr2".equals(r.role), "rr2_alias", r.rr2Alias,
                "rr2_email", r.email, "kyc_id", 0, "verified", false, "tweeter_verified", false,
                "fan_count", st.fans.getOrDefault(r.uid, new ArrayList<>()).size(), "public_key", r.publicKey,
                "keyserver", "", "email", r.email, "createdAt", (int) r.createdAt, "updatedAt", (int) State.now());
    }

    private static void rr2(LocalServer s) {
        s.on("PUT", "v1/qrcode/{id}/rr2", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            String code = Crypto.randomHex(8);
            Map<String, Object> q = o("code", code, "createdAt", (int) State.now(), "expiry", (int) State.now() + 30 * 86400,
                    "id", st.nextId(), "max_accounts", 100, "pin_code", c.str("pin_code", ""), "reward_days", 0,
                    "sender_email", a.email, "sender_uid", a.uid, "status", "open", "type", c.str("type", "subscribe"),
                    "updatedAt", (int) State.now(), "used_accounts", 0);
            st.qrcodes.put(code, q);
            return o("qrcode", q, "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
        });
        s.on("POST", "v1/qrcode/{id}/rr2", c -> {
            State.Account a = c.account("id");
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> q : c.state().qrcodes.values()) {
                if (a.uid.equals(q.get("sender_uid")) && (c.str("status") == null || c.str("status").isEmpty() || c.str("status").equals(q.get("status")))) out.add(q);
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0,
                    "list", Endpoints.page(out, (int) c.num("offset", 0), (int) c.num("limit", 0)));
        });
        s.on("POST", "v1/qrcode/{id}/subscribe_rr2", c -> {
            State st = c.state();
            State.Account fan = c.account("id");
            Map<String, Object> q = st.qrcodes.get(c.need("qrcode"));
            if (q == null || !"open".equals(q.get("status"))) throw new Call.Refusal(404, "unknown QR code");
            State.Account r = st.find((String) q.get("sender_uid"));
            List<String> fans = st.fans.computeIfAbsent(r.uid, k -> new ArrayList<>());
            if (!fans.contains(fan.uid)) fans.add(fan.uid);
            q.put("used_accounts", ((Number) q.get("used_accounts")).intValue() + 1);
            fan.contacts.put(r.uid, State.now());
            r.contacts.put(fan.uid, State.now());
            return o("cap", caps(), "fan_id", Math.abs(fan.uid.hashCode()), "fan_status", "subscribed", "r9_domain_name", r.domain(),
                    "r9_domain_uuid", "", "r9_usertoken_id", fan.userToken, "reqId", c.reqId(), "rr2_alias", r.rr2Alias,
                    "rr2_email", r.email, "rr2_uid", r.uid, "timestamp", State.now(), "working_ms", 0);
        });
        s.on("DELETE", "v1/qrcode/{id}/subscribe_rr2", c -> {
            State st = c.state();
            State.Account fan = caller(c);
            State.Account r = st.find(c.need("rr2_uid"));
            if (r == null || fan == null) throw new Call.Refusal(404, "unknown account");
            List<String> fans = st.fans.computeIfAbsent(r.uid, k -> new ArrayList<>());
            if (!fans.remove(fan.uid)) throw new Call.Refusal(404, "not subscribed");
            return o("fan_count", fans.size());
        });
        s.on("POST", "v1/qrcode/{id}/subscribe_rr2s", c -> {
            State st = c.state();
            State.Account fan = c.account("id");
            List<Object> out = new ArrayList<>();
            List<String> wanted = c.strings("rr2_list");
            for (Map.Entry<String, List<String>> e : st.fans.entrySet()) {
                State.Account r = st.find(e.getKey());
                if (r == null || !e.getValue().contains(fan.uid) || !wanted.isEmpty() && !wanted.contains(r.uid)) continue;
                out.add(o("fan_id", Math.abs(fan.uid.hashCode()), "rr2_uid", r.uid, "fan_status", "subscribed", "rr2_alias", r.rr2Alias,
                        "rr2_email", r.email, "verified", false, "fan_count", e.getValue().size(), "r9_domain_name", r.domain(),
                        "r9_domain_uuid", "", "r9_usertoken_id", fan.userToken, "cap", caps()));
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "list", out);
        });
        s.on("GET", "v1/qrcode/{id}/auto_subscribe_rr2s", c -> {
            State st = c.state();
            State.Account fan = c.account("id");
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : st.fans.entrySet()) {
                State.Account r = st.find(e.getKey());
                if (r != null && e.getValue().contains(fan.uid)) out.add(rr2Info(st, r));
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "list", out);
        });
        s.on("POST", "v1/role/{id}/subscribed_rr2", c -> {
            State st = c.state();
            State.Account r = st.find(c.need("rr2_uid"));
            if (r == null) throw new Call.Refusal(404, "unknown rr2");
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "rr2_info", rr2Info(st, r));
        });
        s.on("POST", "v1/role/{id}/subscribed_rr2_list", c -> {
            State st = c.state();
            State.Account fan = c.account("id");
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, List<String>> e : st.fans.entrySet()) {
                State.Account r = st.find(e.getKey());
                if (r != null && e.getValue().contains(fan.uid)) out.add(rr2Info(st, r));
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0,
                    "list", Endpoints.page(out, (int) c.num("offset", 0), (int) c.num("limit", 0)));
        });
        s.on("POST", "v1/role/{id}/subscribed_fan", c -> {
            State st = c.state();
            State.Account r = c.account("id");
            List<Object> out = new ArrayList<>();
            for (String uid : st.fans.getOrDefault(r.uid, new ArrayList<>())) {
                State.Account f = st.find(uid);
                if (f == null) continue;
                out.add(o("id", Math.abs(uid.hashCode()), "rr2_uid", r.uid, "fan_uid", f.uid, "fan_uuid", f.uid, "status", "subscribed",
                        "platform", f.appPlatform, "send_text_msg", true, "send_voice_msg", true, "make_voicecall", true,
                        "make_videocall", true, "read_bulletin", true, "app_type", "r2", "app_version", f.appVersion,
                        "device_id", "", "public_key", f.publicKey, "email", f.email, "createdAt", (int) f.createdAt, "updatedAt", (int) State.now()));
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0,
                    "list", Endpoints.page(out, (int) c.num("offset", 0), (int) c.num("limit", 0)));
        });
        s.on("GET", "v1/role/{id}/rr2_info", c -> {
            State st = c.state();
            State.Account r = c.account("id");
            int used = 0;
            for (Map<String, Object> q : st.qrcodes.values()) if (r.uid.equals(q.get("sender_uid"))) used += ((Number) q.get("used_accounts")).intValue();
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "alias", r.rr2Alias, "kyc_status", "none",
                    "fan_count", st.fans.getOrDefault(r.uid, new ArrayList<>()).size(), "used_accounts", used, "max_accounts", 100,
                    "qrcode_expiry", (int) State.now() + 30 * 86400);
        });
        s.on("GET", "v1/kyc/{id}/kyc_status", c -> {
            State.Account a = c.account("id");
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "is_RR2", "rr2".equals(a.role), "alias", a.rr2Alias,
                    "email", a.email, "kyc_id", 0, "kyc_status", "none", "created_at", (int) a.createdAt, "updated_at", (int) State.now());
        });
        s.on("PUT", "v1/role/{id}/rr2_alias", c -> {
            State.Account a = c.str("accountId") != null ? c.account("accountId") : caller(c);
            if (a == null) throw new Call.Refusal(401, Call.Refusal.TOKEN_NULL, "Authentication token null");
            a.rr2Alias = c.need("alias");
            return o("alias", a.rr2Alias, "reqId", c.reqId());
        });
        // bulletins
        s.on("POST", "v1/bulletin/{id}/upload", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            int id = st.nextId();
            int iid = 0;
            for (Map<String, Object> b : st.bulletins.values()) if (a.uid.equals(b.get("rr2_uid"))) iid++;
            Map<String, Object> b = o("id", id, "rr2_uid", a.uid, "iid", iid + 1, "subject", c.str("subject", ""), "content", c.str("content", ""),
                    "createdAt", (int) State.now(), "updatedAt", (int) State.now(), "expiry", (int) State.now() + 30 * 86400, "status", "posted",
                    "like_counts", o("like", 0), "my_like", o("action", "", "updatedAt", 0), "fs_urls", new ArrayList<>(),
                    "burn_it", c.bool("burn_it"), "likers", new ArrayList<String>());
            st.bulletins.put(id, b);
            for (String fan : st.fans.getOrDefault(a.uid, new ArrayList<>())) {
                State.Account f = st.find(fan);
                if (f != null) st.push(f.sipAccount, o("code", "ext_rr2_bulletin", "to", f.sipAccount, "rr2_uid", a.uid, "bulletin_id", id));
            }
            return o("id", id, "iid", iid + 1, "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
        });
        s.on("POST", "v1/bulletin/{id}/list", c -> posts(c, c.state().find(c.str("rr2_uid")) != null ? c.state().find(c.str("rr2_uid")) : c.account("id"), caller(c)));
        s.on("POST", "v1/bulletin/{id}/fan_get", c -> {
            State.Account r = c.state().find(c.need("rr2_uid"));
            if (r == null) throw new Call.Refusal(404, "unknown rr2");
            return posts(c, r, c.account("id"));
        });
        s.on("POST", "v1/bulletin/{id}/fan_get/posts", c -> {
            State st = c.state();
            State.Account fan = c.account("id");
            List<Object> out = new ArrayList<>();
            for (JsonElement e : c.arr("query_conditions")) {
                State.Account r = st.find(Endpoints.str(e.getAsJsonObject(), "rr2_uid"));
                if (r == null) continue;
                List<Object> bs = new ArrayList<>();
                for (Map<String, Object> b : st.bulletins.values()) if (r.uid.equals(b.get("rr2_uid"))) bs.add(o("bulletin_info", bulletin(b, fan), "my_like", myLike(b, fan)));
                out.add(o("rr2_uid", r.uid, "bulletins", bs));
            }
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "list", out);
        });
        s.on("PUT", "v1/bulletin/{id}/like_action", c -> {
            State st = c.state();
            State.Account who = caller(c);
            Map<String, Object> b = st.bulletins.get((int) c.num("bulletin_id", c.num("id", -1)));
            if (b == null) throw new Call.Refusal(404, "no such bulletin");
            List<String> likers = strings(b.get("likers"));
            JsonObject action = c.obj("action");
            boolean like = !action.has("toggle") || action.get("toggle").getAsBoolean();
            String me = who == null ? "" : who.uid;
            if (like && !likers.contains(me)) likers.add(me);
            if (!like) likers.remove(me);
            b.put("like_counts", o("like", likers.size()));
            return o("like_counts", b.get("like_counts"), "my_like", myLike(b, who));
        });
        // avatars (v1)
        s.on("GET", "v1/avatar/{id}/list", c -> o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "files", c.account("id").avatarFiles));
        s.on("GET", "v1/avatar/{id}/set", c -> {
            State.Account a = c.account("id");
            String name = c.need("file_name");
            if (!a.avatarFiles.contains(name)) throw new Call.Refusal(404, "no such avatar file");
            a.avatarFile = name;
            return o("icon_file", name, "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
        });
        s.on("GET", "v1/avatar/{id}/get", c -> avatar(c, c.account("id")));
        s.on("GET", "v1/avatar/{id}/fan_get", c -> avatar(c, c.account("rr2_uid")));
        s.on("GET", "v1/avatar/{id}/download", c -> avatarFile(c, c.account("id"), c.str("file")));
        s.on("GET", "v1/avatar/{id}/fan_download", c -> avatarFile(c, c.account("rr2_uid"), null));
        s.on("POST", "v1/qrcode/create_account", c -> {
            State st = c.state();
            Map<String, Object> q = st.qrcodes.get(c.need("qrcode"));
            if (q == null || !"open".equals(q.get("status"))) throw new Call.Refusal(404, "unknown QR code");
            if (!String.valueOf(q.get("pin_code")).isEmpty() && !q.get("pin_code").equals(c.str("pin_code"))) throw new Call.Refusal(403, "wrong PIN");
            int used = ((Number) q.get("used_accounts")).intValue();
            if (used >= ((Number) q.get("max_accounts")).intValue()) throw new Call.Refusal(410, "QR code used up");
            State.Account r = st.find((String) q.get("sender_uid"));
            State.Account fan = st.findOrCreate("fan" + st.nextId() + "@" + r.domain());
            fan.userToken = "ut-" + UUID.randomUUID();
            fan.appPlatform = c.str("platform", "");
            fan.appVersion = c.str("app_version", "");
            st.fans.computeIfAbsent(r.uid, k -> new ArrayList<>()).add(fan.uid);
            fan.contacts.put(r.uid, State.now());
            r.contacts.put(fan.uid, State.now());
            q.put("used_accounts", used + 1);
            return o("cap", caps(), "fan_email", fan.email, "fan_id", Math.abs(fan.uid.hashCode()), "fan_status", "subscribed",
                    "r9_domain_name", r.domain(), "r9_domain_uuid", "", "r9_usertoken_id", fan.userToken, "reqId", c.reqId(),
                    "rr2EMail", r.email, "rr2UID", r.uid, "timestamp", State.now(), "working_ms", 0);
        });
        s.on("GET", "v1/clubme/{id}/url", c -> o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0,
                "clubme_url", c.state().baseUrl + "clubme/" + c.account("id").uid));
        // twitter profile kept per account
        s.on("GET", "v1/oauth2/{id}/twitter/auth_url", c -> {
            State.Account a = c.account("id");
            String state = Crypto.randomHex(8), verifier = Crypto.randomHex(16);
            a.extra.put("state", state);
            return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "account_id", a.uid, "state", state, "code", "",
                    "code_verifier", verifier, "challenge", Crypto.hex(Crypto.sha256(verifier.getBytes())), "method", "S256",
                    "redirect_uri", c.state().baseUrl + "oauth2/callback", "twitter_client_id", "local",
                    "twitter_auth_url", c.state().baseUrl + "oauth2/authorize?state=" + state, "url_scheme_ios", "", "url_scheme_and", "");
        });
        s.on("POST", "v1/twitter/{id}/user_info", c -> {
            State.Account a = c.account("id");
            a.extra.put("twitter", c.json());
            return o("twitter", c.json(), "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
        });
        s.on("GET", "v1/twitter/{id}/user_info", c -> {
            State.Account a = c.str("rr2_uid") != null ? c.account("rr2_uid") : c.account("id");
            return o("rr2_uid", a.uid, "twitter", a.extra.get("twitter"), "reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0);
        });
    }

    private static Object caps() {
        return o("canMakeVoiceCall", true, "canReadBulletin", true, "canTextMessage", true, "canVieoMessage", true, "canVoiceMessage", true);
    }

    private static Map<String, Object> bulletin(Map<String, Object> b, State.Account viewer) {
        Map<String, Object> v = new LinkedHashMap<>(b);
        v.remove("likers");
        v.put("my_like", myLike(b, viewer));
        return v;
    }

    private static Map<String, Object> myLike(Map<String, Object> b, State.Account viewer) {
        boolean liked = viewer != null && strings(b.get("likers")).contains(viewer.uid);
        return o("action", liked ? "like" : "", "updatedAt", (int) State.now());
    }

    private static Object posts(Call c, State.Account r, State.Account viewer) {
        List<Object> list = new ArrayList<>(), burned = new ArrayList<>();
        long start = c.num("start_at", 0), end = c.num("end_at", 0);
        for (Map<String, Object> b : c.state().bulletins.values()) {
            long t = ((Number) b.get("createdAt")).longValue();
            if (!r.uid.equals(b.get("rr2_uid")) || t < start || end > 0 && t > end) continue;
            (Boolean.TRUE.equals(b.get("burn_it")) ? burned : list).add(o("bulletin_info", bulletin(b, viewer), "my_like", myLike(b, viewer)));
        }
        return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0,
                "list", Endpoints.page(list, (int) c.num("offset", 0), (int) c.num("limit", 0)), "burn_list", burned);
    }

    private static Object avatar(Call c, State.Account a) {
        return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0,
                "avatar", a.avatarFile == null ? null : o("name", a.avatarFile.replaceFirst(".*/", ""), "path", a.avatarFile));
    }

    private static Object avatarFile(Call c, State.Account a, String file) throws Call.Refusal {
        String path = file != null && !file.isEmpty() ? file : a.avatarFile;
        Map<String, Object> f = path == null ? null : c.state().files.get(path);
        if (f == null) throw new Call.Refusal(404, "no avatar");
        return o("reqId", c.reqId(), "timestamp", State.now(), "working_ms", 0, "size", f.get("file_size"), "name", f.get("file_name"));
    }

    // ---- premium tickets and the r2 box ----

    private static void premium(LocalServer s) {
        s.on("GET", "v1/r2v2/{id}/premium_policy", c -> o("policy", c.account("id").premiumPolicy, "timestamp", State.now(), "reqId", c.reqId()));
        s.on("POST", "v1/r2v2/{id}/premium_policy", c -> {
            State.Account a = c.account("id");
            a.premiumPolicy = c.need("policy");
            return o("reqId", c.reqId(), "policy", a.premiumPolicy, "timestamp", State.now());
        });
        s.on("GET", "v1/r2v2/r2_premium/{id}/premium_notice", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            return o("v1_expiry", (int) (a.licenseExpiry / 1000), "upgrade_tickets", a.ticketsGranted, "current_tickets", a.tickets,
                    "confirm", a.premiumNoticeConfirmed, "timestamp", State.now(), "reqId", c.reqId());
        });
        s.on("POST", "v1/r2v2/r2_premium/{id}/premium_notice", c -> {
            State.Account a = c.account("id");
            a.premiumNoticeConfirmed = c.bool("confirm");
            return o("confirm", a.premiumNoticeConfirmed, "reqId", c.reqId(), "timestamp", State.now());
        });
        // Redeem QR codes and links: a fan makes one for tickets of an RR2 it holds; the RR2 scans it (PUT redeem_qrcode),
        // or the fan redeems it itself where the RR2's store lets it (self_redeem). The tickets leave the fan then.
        s.on("POST", "r2ticket/v1/rr2/{id}/redeem_qrcode", c -> {
            int counts = (int) c.num("counts", 0), ttl = c.num("ttl", 0) > 0 ? (int) c.num("ttl", 0) : 600; // the app asks with ttl 0
            return o("qrcode", redeemCode(c, rr2Held(c, counts, 8641), "rq-", counts, State.now() + ttl), "reqId", c.reqId(),
                    "working_ms", 0, "ttl", ttl);
        });
        s.on("PUT", "r2ticket/v1/rr2/{id}/redeem_qrcode", c -> redeem(c, false));
        s.on("PUT", "r2ticket/v1/rr2/{id}/self_redeem", c -> redeem(c, true));
        s.on("POST", "r2ticket/v1/rr2/{id}/redeem_url", c -> {
            State st = c.state();
            int n = (int) c.num("counts", 0);
            Map<String, Object> held = rr2Held(c, n, 8507);
            List<Object> urls = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                String code = redeemCode(c, held, "ru-", 1, State.now() + 30 * 86400);
                urls.add(o("no", String.valueOf(i + 1), "url", st.baseUrl + "redeem/" + code, "ticket_expiry", (int) State.now() + 30 * 86400));
            }
            return o("urls", urls, "shared_link_counts", n, "reqId", c.reqId(), "timestamp", State.now());
        });
    }

    /** The caller's held tickets of the RR2 (rr2_uid), type and sub type the request names; refused if fewer than counts. */
    private static Map<String, Object> rr2Held(Call c, int counts, int fewerCode) throws Call.Refusal {
        State.Account r = c.account("rr2_uid");
        Map<String, Object> t = State.rr2Held(c.account("id"), r.email, c.str("type", ""), c.str("sub_type", ""), false);
        int have = t == null ? 0 : (Integer) t.get("counts");
        if (counts <= 0) throw new Call.Refusal(400, 8640, "no counts asked");
        if (have < counts) throw new Call.Refusal(402, fewerCode, "only " + have + " held");
        return t;
    }

    private static String redeemCode(Call c, Map<String, Object> held, String prefix, int counts, long expiry) throws Call.Refusal {
        String code = prefix + UUID.randomUUID();
        c.state().qrcodes.put(code, o("id", code, "type", "redeem", "owner", c.account("id").email, "held", held, "credit", counts,
                "expiry", expiry, "status", "open"));
        return code;
    }

    /** Takes premium tickets from an account's stock; tickets are never made from nothing. */
    private static void reserve(State.Account issuer, int counts) throws Call.Refusal {
        if (counts <= 0) throw new Call.Refusal(400, "counts must be positive");
        if (issuer.tickets < counts) throw new Call.Refusal(402, 4022, "only " + issuer.tickets + " tickets held");
        issuer.tickets -= counts;
    }

    private static Object redeem(Call c, boolean self) throws Call.Refusal {
        State st = c.state();
        State.Account a = c.account("id");
        Map<String, Object> q = openQr(st, c.need("qrcode"));
        if (!"redeem".equals(q.get("type"))) throw new Call.Refusal(400, "not a redeem code");
        @SuppressWarnings("unchecked")
        Map<String, Object> held = (Map<String, Object>) q.get("held");
        State.Account rr2 = st.find((String) held.get("rr2"));
        if (self ? !a.email.equals(q.get("owner")) || !Boolean.TRUE.equals(rr2.extra.get("selfRedeem")) : a != rr2) {
            throw new Call.Refusal(403, self ? "the RR2's store has its fans redeem at its scanner" : "only the RR2 redeems its tickets");
        }
        int counts = ((Number) q.get("credit")).intValue(), have = (Integer) held.get("counts");
        if (have < counts) throw new Call.Refusal(402, 8641, "only " + have + " held");
        held.put("counts", have - counts);
        q.put("status", "used");
        Map<String, Object> r = o("redeemed_tickets", o("category", "R2 Premium", "counts", counts, "owner", q.get("owner"), "sub_type", held.get("sub_type"),
                "Valid Date", "", "timestamp", State.now(), "ttl", 0, "type", held.get("type")),
                "reqId", c.reqId(), "left_counts_of_owner", have - counts, "timestamp", State.now(), "total_redeemed_count", counts);
        if (self) r.put("r2box_transaction_id", st.nextId());
        return r;
    }

    /** Premium ticket transfers: the sender's tickets are held until the receiver confirms, or go back on cancel. */
    private static void ticketTransfers(LocalServer s) {
        Handler start = (c, mode) -> {
            State st = c.state();
            State.Account a = c.account("id");
            int counts = (int) c.num("counts", 0);
            // an RR2's tickets where rr2_uid names one, else premium tickets
            Map<String, Object> held = c.str("rr2_uid", "").isEmpty() ? null : rr2Held(c, counts, 8507);
            if (held == null) reserve(a, counts);
            else held.put("counts", (Integer) held.get("counts") - counts);
            String tx = "pt-" + UUID.randomUUID();
            String signature = Crypto.randomHex(16);
            Map<String, Object> t = o("transaction_id", tx, "sender", a.email, "receiver", c.str("receiverEmail", ""), "counts", counts,
                    "type", c.str("type", ""), "sub_type", c.str("sub_type", ""), "status", "pending", "signature", signature,
                    "expiry", State.now() + 86400, "rr2", held == null ? "" : held.get("rr2"));
            st.ticketTransfers.put(tx, t);
            State.Account to = st.find(c.str("receiverEmail"));
            if (to != null) st.push(to.sipAccount, o("code", "ext_premium_ticket_transfer", "to", to.sipAccount, "transaction_id", tx, "from", a.email, "counts", counts));
            List<Object> urls = new ArrayList<>();
            urls.add(o("url", st.baseUrl + "ticket/" + tx));
            return o("reqId", c.reqId(), "transaction_id", tx, "transfer_expiry", (int) State.now() + 86400, "urls", urls,
                    "qrcode", o("signature", signature, "transfer", tx), "timestamp", State.now());
        };
        s.on("POST", "v1/r2v2/r2_transfer/{id}/premium_ticket", c -> start.handle(c, "email"));
        s.on("POST", "v1/r2v2/r2_transfer/{id}/premium_ticket_qrcode", c -> start.handle(c, "qrcode"));
        s.on("POST", "v1/r2v2/r2_transfer/{id}/premium_ticket_qrcode_recive", c -> {
            Map<String, Object> t = ticketTransfer(c.state(), c.need("transfer"));
            if (!t.get("signature").equals(c.str("signature"))) throw new Call.Refusal(403, "signature does not match the transfer");
            State.Account to = caller(c) != null ? caller(c) : c.account("id");
            return settle(c, t, to, true);
        });
        s.on("PUT", "v1/r2v2/r2_transfer/{id}/premium_ticket", c -> {
            Map<String, Object> t = ticketTransfer(c.state(), c.need("transaction_id"));
            State.Account to = caller(c) != null ? caller(c) : c.state().find((String) t.get("receiver"));
            if (to == null) throw new Call.Refusal(401, Call.Refusal.TOKEN_NULL, "Authentication token null");
            String receiver = (String) t.get("receiver");
            if (!receiver.isEmpty() && !receiver.equalsIgnoreCase(to.email)) throw new Call.Refusal(403, "transfer is for another account");
            return settle(c, t, to, !"reject".equals(c.str("confirmation")));
        });
        s.on("DELETE", "v1/r2v2/r2_transfer/{id}/cancel_ticket", c -> {
            Map<String, Object> t = ticketTransfer(c.state(), c.need("transaction_id"));
            return settle(c, t, c.state().find((String) t.get("sender")), false);
        });
        // Redeeming premium tickets turns held months into licence time.
        s.on("POST", "v1/r2v2/{id}/premium_redeem", c -> {
            State.Account a = c.account("id");
            int months = (int) c.num("counts", 0);
            reserve(a, months);
            a.monthRedeemed = true;
            a.licenseExpiry = Math.max(a.licenseExpiry, System.currentTimeMillis()) + months * 30L * 86400000L;
            return o("new_expiry", a.licenseExpiry, "timestamp", State.now(), "reqId", c.reqId());
        });
    }

    private static Map<String, Object> ticketTransfer(State st, String tx) throws Call.Refusal {
        Map<String, Object> t = st.ticketTransfers.get(tx);
        if (t == null) throw new Call.Refusal(404, "unknown transfer " + tx);
        if (!"pending".equals(t.get("status"))) throw new Call.Refusal(409, "transfer is " + t.get("status"));
        return t;
    }

    /** Gives held tickets to the receiver, or back to the sender. */
    private static Object settle(Call c, Map<String, Object> t, State.Account to, boolean accept) throws Call.Refusal {
        State st = c.state();
        int counts = ((Number) t.get("counts")).intValue();
        State.Account sender = st.find((String) t.get("sender"));
        State.Account target = accept ? to : sender;
        if (target == null) throw new Call.Refusal(404, "unknown account");
        if ("".equals(t.get("rr2"))) target.tickets += counts;
        else State.rr2Held(target, (String) t.get("rr2"), (String) t.get("type"), (String) t.get("sub_type"), true).merge("counts", counts, (x, y) -> (Integer) x + (Integer) y);
        t.put("status", accept ? "done" : "cancelled");
        t.put("receiver", accept ? to.email : t.get("receiver"));
        if (sender != null && accept) st.push(sender.sipAccount, o("code", "ext_premium_ticket_done", "to", sender.sipAccount, "transaction_id", t.get("transaction_id")));
        return o("reqId", c.reqId(), "transaction_id", t.get("transaction_id"), "status", t.get("status"),
                "received_counts", o("value", String.valueOf(counts), "valid", true, "exp", 0), "timestamp", State.now());
    }

    private static Map<String, Object> openQr(State st, String code) throws Call.Refusal {
        Map<String, Object> q = st.qrcodes.get(code);
        if (q == null) throw new Call.Refusal(404, "unknown QR code");
        if (!"open".equals(q.get("status"))) throw new Call.Refusal(410, "QR code already " + q.get("status"));
        if (((Number) q.get("expiry")).longValue() < State.now()) throw new Call.Refusal(410, "QR code expired");
        return q;
    }

    // ---- v2org: the invitation tree of a domain ----
    // An account no one of the tree invited is a root (level 1). One that an account invited by e-mail (invite/email)
    // hangs under its inviter, a level lower, or past the tree's depth in its inviter's invited list (parent_id the
    // negative inviter's node); its node is oobed once its account registered a key, and until then shows the invitee's
    // activation token (its user token) as code. Quotas: the domain admin gives a root its own (State.setV2Quota); a
    // parent gives each child one out of its own. counts is what a node holds in X Point, subtotal its downline's.

    static final int V2_MAX_DEPTH = 5;

    /** invite/email: the invitee joins the inviter's tree, if it is in none yet and has no key. */
    static void v2Invited(State st, State.Account inviter, State.Account invitee) {
        if (invitee.publicKey != null || invitee.extra.containsKey("v2parent") || !inviter.domain().equals(invitee.domain())) return;
        invitee.extra.put("v2parent", inviter.uid);
        if (invitee.userToken == null) invitee.userToken = UUID.randomUUID().toString();
    }

    private static void v2org(LocalServer s) {
        s.on("POST", "v1/v2org/{id}/quota", c -> {
            State st = c.state();
            State.Account n = v2Node(st, c.account("id"), (int) c.num("node_id", 0));
            List<Object> out = new ArrayList<>();
            out.add(quota(st, n));
            for (State.Account x : v2Children(st, n, false)) out.add(quota(st, x));
            return o("quotas", out);
        });
        s.on("PUT", "v1/v2org/{id}/quota", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            Map<State.Account, Integer> given = new LinkedHashMap<>();
            for (State.Account x : v2Children(st, a, false)) given.put(x, v2Quota(x));
            for (JsonElement e : c.arr("quotas")) {
                JsonObject q = e.getAsJsonObject();
                State.Account x = v2Node(st, a, q.get("node_id").getAsInt());
                if (!given.containsKey(x)) throw new Call.Refusal(403, "node " + q.get("node_id") + " is not a child of " + a.email);
                int quota = q.get("quota").getAsInt();
                if (quota < 0) throw new Call.Refusal(400, "quota must not be negative");
                given.put(x, quota);
            }
            int used = 0;
            for (int q : given.values()) used += q;
            if (used > v2Quota(a)) throw new Call.Refusal(400, 90590, "quota exceeding: " + used + " of " + v2Quota(a));
            List<Object> out = new ArrayList<>();
            for (Map.Entry<State.Account, Integer> e : given.entrySet()) {
                e.getKey().extra.put("v2quota", e.getValue());
                out.add(quota(st, e.getKey()));
            }
            return o("quotas", out, "my_quota", v2Quota(a), "my_used_quota", used);
        });
        s.on("POST", "v1/v2org/{id}/tree_summary", c -> {
            State st = c.state();
            State.Account a = c.account("id"), root = a;
            while (v2Parent(st, root) != null) root = v2Parent(st, root);
            return o("root_node", node(st, root), "v2tree", tree(st, a), "my_node", node(st, a));
        });
        s.on("POST", "v1/v2org/{id}/sub_tree", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            State.Account n = v2Node(st, a, (int) c.num("my_node_id", 0));
            State.Account parent = v2Parent(st, n);
            return o("v2tree", tree(st, a), "nodes_bfs", bfs(st, n), "parent_node", parent == null ? null : node(st, parent),
                    "my_invited_nodes", nodes(st, v2Children(st, n, true)));
        });
        s.on("POST", "v1/v2org/{id}/sub_total", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            State.Account n = v2Node(st, a, (int) c.num("my_node_id", 0));
            return o("v2tree", tree(st, a), "bfs_subtotal", bfs(st, n), "my_invited_subtotal", nodes(st, v2Children(st, n, true)));
        });
        s.on("POST", "v1/r2v2/v2org/{id}/transaction", c -> {
            State st = c.state();
            State.Account a = c.account("id");
            List<Object> out = new ArrayList<>();
            int total = 0, sent = 0, received = 0, timesSent = 0, timesReceived = 0, fees = 0;
            for (Map<String, Object> tx : WalletEndpoints.history(st, a, c.num("start_at", 0), c.num("end_at", 0), null)) {
                int amount = (int) ((Number) tx.get("amount")).doubleValue();
                total += amount;
                if (a.email.equals(tx.get("sender"))) {
                    sent += amount;
                    timesSent++;
                    fees += (int) ((Number) tx.get("fee")).doubleValue();
                } else {
                    received += amount;
                    timesReceived++;
                }
                out.add(o("sender", tx.get("sender"), "type", tx.get("type"), "id", Math.abs(tx.get("transaction_id").hashCode()),
                        "receiver", tx.get("receiver"), "counts", amount, "status", tx.get("status"), "transaction_id", tx.get("transaction_id"),
                        "createdAt", tx.get("createdAt"), "updatedAt", tx.get("updatedAt")));
            }
            Map<String, Object> tree = tree(st, a);
            Map<String, Object> summary = o("v2_tree_id", tree.get("id"), "domain", a.domain(), "total_sent_amount", sent,
                    "total_received_amount", received, "times_of_total_sent_amount", timesSent,
                    "times_of_total_received_amount", timesReceived, "total_transaction_fee", fees, "total_transaction_amount", total);
            return o("total_x_points", total, "v2org_transactions", c.bool("list_detail") ? out : new ArrayList<>(),
                    "v2org_transaction_fees", o(String.valueOf(tree.get("id")), summary));
        });
    }

    static int v2NodeId(State.Account a) {
        return a.uid.hashCode() & 0x7fffffff;
    }

    static int v2Quota(State.Account a) {
        return (Integer) a.extra.getOrDefault("v2quota", 0);
    }

    private static State.Account v2Parent(State st, State.Account a) {
        Object p = a.extra.get("v2parent");
        return p == null ? null : st.accountsByUid.get(p);
    }

    private static int v2Level(State st, State.Account a) {
        State.Account p = v2Parent(st, a);
        return p == null ? 1 : Math.min(v2Level(st, p) + 1, V2_MAX_DEPTH);
    }

    /** Whom the account invited: its children in the tree, or (invited) those past the tree's depth. */
    private static List<State.Account> v2Children(State st, State.Account a, boolean invited) {
        boolean past = v2Level(st, a) >= V2_MAX_DEPTH;
        List<State.Account> out = new ArrayList<>();
        if (past != invited) return out;
        for (State.Account x : st.accountsByUid.values()) if (v2Parent(st, x) == a) out.add(x);
        return out;
    }

    /** The node a call names: the caller's own (0), or one of its downline. */
    private static State.Account v2Node(State st, State.Account a, int nodeId) throws Call.Refusal {
        if (nodeId == 0 || nodeId == v2NodeId(a)) return a;
        for (State.Account x : st.accountsByUid.values()) {
            if (v2NodeId(x) != nodeId) continue;
            for (State.Account up = v2Parent(st, x); up != null; up = v2Parent(st, up)) if (up == a) return x;
            throw new Call.Refusal(403, "node " + nodeId + " is not in the downline of " + a.email);
        }
        throw new Call.Refusal(404, "unknown node " + nodeId);
    }

    private static List<Object> bfs(State st, State.Account from) {
        List<State.Account> order = new ArrayList<>(List.of(from));
        for (int i = 0; i < order.size(); i++) order.addAll(v2Children(st, order.get(i), false));
        return nodes(st, order);
    }

    private static List<Object> nodes(State st, List<State.Account> accounts) {
        List<Object> out = new ArrayList<>();
        for (State.Account x : accounts) out.add(node(st, x));
        return out;
    }

    private static int v2Counts(State.Account a) {
        return (int) (double) a.balances.getOrDefault("X Point", 0.0);
    }

    private static int v2Subtotal(State st, State.Account a) {
        int sum = 0;
        for (boolean invited : new boolean[]{false, true}) {
            for (State.Account x : v2Children(st, a, invited)) sum += v2Counts(x) + v2Subtotal(st, x);
        }
        return sum;
    }

    private static Map<String, Object> quota(State st, State.Account a) {
        State.Account p = v2Parent(st, a);
        int used = 0;
        for (State.Account x : v2Children(st, a, false)) used += v2Quota(x);
        boolean past = p != null && v2Level(st, p) >= V2_MAX_DEPTH;
        return o("node_id", v2NodeId(a), "quota", v2Quota(a), "used_quota", used,
                "ordinal", p == null ? 0 : v2Children(st, p, past).indexOf(a),
                "parent_id", p == null ? 0 : past ? -v2NodeId(p) : v2NodeId(p));
    }

    private static Map<String, Object> tree(State st, State.Account a) {
        return o("id", Math.abs(a.domain().hashCode()), "tree_name", a.domain(), "uuid", a.domain(), "domain", a.domain(),
                "tree_admin", a.email, "domain_admin", a.email, "nary", 10, "quota", 0, "quota_used", a.contacts.size(),
                "max_depth", V2_MAX_DEPTH, "max_children", 10, "coin_name", "X Point", "currency_equivalent", "USD",
                // the tree's coin is the X Point the app sends in a V2 transfer; its fee is the one a transfer is charged
                "transaction_fee", (int) st.coins.get("X Point")[1],
                "createdAt", (int) a.createdAt, "updatedAt", State.now());
    }

    private static Map<String, Object> node(State st, State.Account a) {
        State.Account p = v2Parent(st, a);
        int level = v2Level(st, a), oobedChildren = 0;
        List<Integer> childIds = new ArrayList<>();
        for (State.Account x : v2Children(st, a, false)) {
            childIds.add(v2NodeId(x));
            if (x.publicKey != null) oobedChildren++;
        }
        Map<String, Object> node = o("email", a.email, "account_id", a.uid, "uuid", a.uid, "r9_account_uuid", "", "id", v2NodeId(a),
                "node_id", v2NodeId(a), "level", level, "counts", v2Counts(a), "subtotal", v2Subtotal(st, a),
                "child_oobe_counts", oobedChildren, "children_id", childIds, "height", 0,
                "v2_wallet_address", a.walletAddress == null ? "" : a.walletAddress, "coin_name", "X Point",
                "currency_equivalent", "USD", "is_root_node", p == null, "oobed", a.publicKey != null, "disable", false,
                "tree_id", Math.abs(a.domain().hashCode()), "code", a.userToken == null ? "" : a.userToken,
                "createdAt", String.valueOf(a.createdAt), "updatedAt", String.valueOf(State.now()));
        node.putAll(quota(st, a));
        node.put("quota_used", node.remove("used_quota"));
        return node;
    }
}
