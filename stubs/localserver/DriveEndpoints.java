/*
 * Part of the stand-in for the app's REST servers (see LocalServer): Google Drive's v3 REST API, only the calls
 * the Drive client of drivesync.GoogleDriveManager makes (the app's server setting is its root URL). Every call
 * carries the bearer token the Play services stand-in (gmscore.AuthTokenService) gave the Google account; each
 * token sees its own Drive. Files and folders: id, name, mimeType, parents (the Drive's root when none is given),
 * appProperties, modifiedTime and content. files.list filters by the query forms the app writes (terms joined by
 * "and": trashed = false, name = '...', mimeType = '...', appProperties has { key='...' and value='...' }),
 * sorted by modifiedTime, in pages; files.create takes metadata, or metadata and then the bytes in a resumable
 * upload; files.get with alt=media answers the bytes; files.update (sent as POST with X-HTTP-Method-Override: PATCH)
 * renames; files.delete removes a file, or a folder with all it holds.
 */
package localserver;

import com.google.gson.JsonElement;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DriveEndpoints {
    private static final String FILES = "drive/v3/files";
    private static final String UPLOAD = "upload/drive/v3/files";
    private static final Pattern TERM = Pattern.compile(
            "(trashed) = (true|false)|(name|mimeType) = '((?:[^'\\\\]|\\\\.)*)'"
                    + "|appProperties has \\{ *key *= *'((?:[^'\\\\]|\\\\.)*)' and value *= *'((?:[^'\\\\]|\\\\.)*)' *\\}");

    private DriveEndpoints() {
    }

    static void register(LocalServer s) {
        s.on("GET", FILES, DriveEndpoints::list);
        s.on("POST", FILES, c -> create(c, metadata(c), null));
        s.on("GET", FILES + "/{id}", c -> {
            Map<String, Object> f = file(c);
            return "media".equals(c.str("alt")) ? f.get("content") : answer(f);
        });
        s.on("POST", FILES + "/{id}", c -> {
            if (!"PATCH".equalsIgnoreCase(c.header("X-HTTP-Method-Override"))) throw new Call.Refusal(405, "POST on a file");
            return update(c);
        });
        s.on("DELETE", FILES + "/{id}", c -> {
            delete(c.state(), (String) file(c).get("id"));
            return "";
        });
        // a resumable upload: the metadata first, whose answer's Location takes the bytes
        s.on("POST", UPLOAD, c -> {
            if (!"resumable".equals(c.str("uploadType"))) throw new Call.Refusal(400, "upload type " + c.str("uploadType"));
            Map<String, Object> pending = metadata(c);
            pending.put("content", new byte[0]);
            String id = UUID.randomUUID().toString();
            c.state().driveUploads.put(id, pending);
            c.answerHeader("Location", c.state().baseUrl + UPLOAD + "?uploadType=resumable&upload_id=" + id);
            return "";
        });
        s.on("PUT", UPLOAD, c -> {
            Map<String, Object> pending = c.state().driveUploads.get(c.str("upload_id"));
            if (pending == null || !owner(c).equals(pending.get("owner"))) throw new Call.Refusal(404, "no such upload");
            byte[] had = (byte[]) pending.get("content");
            byte[] content = new byte[had.length + c.rawBytes.length];
            System.arraycopy(had, 0, content, 0, had.length);
            System.arraycopy(c.rawBytes, 0, content, had.length, c.rawBytes.length);
            pending.put("content", content);
            // Content-Range: "bytes FIRST-LAST/TOTAL", or "bytes */TOTAL" for nothing more
            String range = c.header("Content-Range");
            String total = range == null ? String.valueOf(content.length) : range.replaceFirst(".*/", "");
            if (!total.equals(String.valueOf(content.length))) {
                c.answerHeader("Range", "bytes=0-" + (content.length - 1));
                throw new Call.Refusal(308, "resume incomplete");
            }
            c.state().driveUploads.remove(c.str("upload_id"));
            return create(c, pending, content);
        });
    }

    /** The caller's Drive: the bearer token the account was given. */
    private static String owner(Call c) throws Call.Refusal {
        String auth = c.header("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) throw new Call.Refusal(401, "Login Required");
        return auth.substring(7);
    }

    private static Map<String, Object> file(Call c) throws Call.Refusal {
        Map<String, Object> f = c.state().drive.get(c.str("id"));
        if (f == null || !owner(c).equals(f.get("owner"))) throw new Call.Refusal(404, "File not found: " + c.str("id"));
        return f;
    }

    /** A new file's metadata from the request body. */
    private static Map<String, Object> metadata(Call c) throws Call.Refusal {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("owner", owner(c));
        f.put("name", c.str("name", "Untitled"));
        f.put("mimeType", c.str("mimeType", "application/octet-stream"));
        List<String> parents = c.strings("parents");
        f.put("parents", parents.isEmpty() ? Collections.singletonList("root-" + Integer.toHexString(owner(c).hashCode())) : parents);
        Map<String, String> props = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : c.obj("appProperties").entrySet()) props.put(e.getKey(), e.getValue().getAsString());
        f.put("appProperties", props);
        return f;
    }

    private static Map<String, Object> create(Call c, Map<String, Object> f, byte[] content) throws Call.Refusal {
        String id = UUID.randomUUID().toString().replace("-", "");
        f.put("id", id);
        f.put("content", content == null ? new byte[0] : content);
        f.put("modifiedTime", modified(c.state()));
        c.state().drive.put(id, f);
        return answer(f);
    }

    private static Object update(Call c) throws Call.Refusal {
        Map<String, Object> f = file(c);
        if (c.str("name") != null) f.put("name", c.str("name"));
        f.put("modifiedTime", modified(c.state()));
        return answer(f);
    }

    /** Removes a file, or a folder and everything in it. */
    private static void delete(State st, String id) {
        st.drive.remove(id);
        for (Map<String, Object> child : new ArrayList<>(st.drive.values())) {
            if (((List<?>) child.get("parents")).contains(id)) delete(st, (String) child.get("id"));
        }
    }

    private static Object list(Call c) throws Call.Refusal {
        String owner = owner(c);
        List<String[]> terms = new ArrayList<>();
        String q = c.str("q", "").trim();
        Matcher m = TERM.matcher(q);
        int at = 0;
        while (at < q.length()) {
            if (!m.find(at) || m.start() != at) throw new Call.Refusal(400, "Invalid Value: q at " + q.substring(at));
            terms.add(new String[]{m.group(1) != null ? "trashed" : m.group(3) != null ? m.group(3) : "appProperties",
                    m.group(2) != null ? m.group(2) : m.group(4) != null ? unquote(m.group(4)) : unquote(m.group(5)),
                    m.group(6) == null ? null : unquote(m.group(6))});
            at = m.end();
            if (q.startsWith(" and ", at)) at += 5;
            else if (at < q.length()) throw new Call.Refusal(400, "Invalid Value: q at " + q.substring(at));
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> f : c.state().drive.values()) {
            boolean match = owner.equals(f.get("owner"));
            for (String[] t : terms) {
                if ("trashed".equals(t[0])) match &= "false".equals(t[1]);
                else if ("appProperties".equals(t[0])) match &= t[2].equals(((Map<?, ?>) f.get("appProperties")).get(t[1]));
                else match &= t[1].equals(f.get(t[0]));
            }
            if (match) found.add(f);
        }
        found.sort(Comparator.comparing(f -> Instant.parse((String) f.get("modifiedTime"))));
        int from = (int) c.num("pageToken", 0);
        int size = (int) c.num("pageSize", 100);
        List<Object> page = new ArrayList<>();
        for (int i = from; i < Math.min(found.size(), from + size); i++) page.add(answer(found.get(i)));
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("kind", "drive#fileList");
        if (from + size < found.size()) out.put("nextPageToken", String.valueOf(from + size));
        out.put("files", page);
        return out;
    }

    private static String unquote(String s) {
        return s.replaceAll("\\\\(.)", "$1");
    }

    /** A modifiedTime later than every other of this Drive, as RFC 3339. */
    private static String modified(State st) {
        Instant t = Instant.ofEpochMilli(System.currentTimeMillis());
        for (Map<String, Object> f : st.drive.values()) {
            Instant other = Instant.parse((String) f.get("modifiedTime"));
            if (!t.isAfter(other)) t = other.plusMillis(1);
        }
        return t.toString();
    }

    /** The file as Drive describes it: its metadata without the owner and the bytes. */
    private static Map<String, Object> answer(Map<String, Object> f) {
        Map<String, Object> out = new LinkedHashMap<>(f);
        out.remove("owner");
        out.put("size", String.valueOf(((byte[]) out.remove("content")).length));
        out.put("kind", "drive#file");
        return out;
    }
}
