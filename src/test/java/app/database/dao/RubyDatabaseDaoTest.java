/*
 * Exercises the data-access classes over the shared SQLite helper. The tests cover log insert,
 * query, upsert by message id and expiry by time; ack deletion through the log manager's callback;
 * separate storage for three account DAOs; and opening a version 38 file. Opening it must raise
 * the version to 39 and add the x3_file_hash column. Before every test the application context is
 * registered with the context singleton, and the helper's static connection is closed. That way
 * each test opens the database again rather than reusing a connection left by an earlier one.
 */
package app.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import bramevio.trueme.database.model.AccountItem;
import bramevio.trueme.Phone;
import bramevio.trueme.database.model.LogItem;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.RubyLogManager;
import bramevio.trueme.model.listeners.OnRubyLogCallback;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RubyDatabaseDaoTest {
    /**
     * Application context from Robolectric, set fresh before each test and passed to every DAO.
     */
    private Context context;

    @Before
    public void freshDatabase() {
        context = RuntimeEnvironment.getApplication();
        // The context is registered before any DAO or manager runs in a test.
        ApplicationContextHelper.getInstance().setContext(context);
        // The helper keeps one static connection; close the one an earlier test left open.
        RubyDatabaseHelper.getDatabase(context).close();
    }

    /**
     * Builds a sent text log whose targetId is also used as receiverId. messageId is the key the
     * upsert test relies on, and content "hello" is what the round-trip check reads back.
     */
    private static LogItem log(String targetId, String messageId, long created) {
        LogItem item = new LogItem("text", "text_sent", targetId, "me", targetId, "", created, 1, 0);
        item.setMessageId(messageId);
        item.setContent("hello");
        return item;
    }

    /**
     * Builds an account whose uid sets the username ("user " + uid), so lookups can be checked by
     * name.
     */
    private static AccountItem account(int type, String uid) {
        return new AccountItem(type, uid, "0", "user " + uid, "sip" + uid, uid + "@example.test", "", "04ab", true,
                "android", "1", "");
    }

    @Test
    public void logsRoundTripUpsertByMessageIdAndExpireByTime() {
        LogDao dao = new LogDao(context);
        // Three rows: "peer" at created 1000 and 2000, "other" at 1500.
        dao.insertLogItem(log("peer", "m1", 1000));
        dao.insertLogItem(log("peer", "m2", 2000));
        dao.insertLogItem(log("other", "m3", 1500));

        List<LogItem> peer = dao.getAllLogsByTargetId("peer");
        assertEquals(2, peer.size());
        // The earlier row (m1, created 1000) is expected first in the per-target list.
        assertEquals("m1", peer.get(0).getMessageId());
        assertEquals("hello", peer.get(0).getContent());

        LogItem edited = log("peer", "m2", 2000);
        edited.setContent("edited");
        // m2 already exists, so the upsert replaces its content rather than adding a second row.
        // The message-id query below must return exactly one row, reading "edited".
        dao.insertOrUpdateLogItem(edited);
        List<LogItem> m2 = dao.getAllLogsByMessageId("m2");
        assertEquals(1, m2.size());
        assertEquals("edited", m2.get(0).getContent());

        // Rows created at or before the time go; later ones stay.
        dao.autoDeleteByTargetId("peer", 1000);
        // With the cutoff 1000, peer's m1 at 1000 is deleted and m2 at 2000 stays. In total 2 rows
        // remain: m2 and "other"'s m3 at 1500, which a delete keyed on "peer" does not touch.
        assertEquals(1, dao.getAllLogsByTargetId("peer").size());
        assertEquals(2, dao.getAllLogs().size());

        // clearDatabase is static and acts on the shared database, so the DAO made earlier sees it
        // empty.
        RubyDatabaseHelper.clearDatabase();
        assertEquals(0, dao.getAllLogs().size());
    }

    @Test
    public void deletingPreviousAcksOfOneConversationKeepsTheOtherConversationsAcks() {
        LogDao dao = new LogDao(context);
        for (String target : new String[]{"peer", "other"}) {
            LogItem ack = log(target, "ack-" + target, 1000);
            // Both conversations get one row with the ack subtype, so the test can tell whether
            // the delete is limited to one target.
            ack.setSubtype("received_ack_sent");
            dao.insertLogItem(ack);
        }
        // A one-element array lets the anonymous callback set the flag, since a captured local
        // cannot be reassigned.
        boolean[] done = new boolean[1];
        RubyLogManager.getInstance(context).deletePreviousMessageAckByTargetId("peer", new OnRubyLogCallback() {
            @Override public void onPostLog(LogItem log) { }
            @Override public void onDeleteLog(LogItem log) { done[0] = true; }
            @Override public void onLogList(List<LogItem> list) { }
        });
        // The assertions below rely on onDeleteLog having run before them.
        Phone.waitFor(() -> done[0]);

        // Only "peer"'s ack is gone; "other" keeps its one row.
        assertEquals(0, dao.getAllLogsByTargetId("peer").size());
        assertEquals(1, dao.getAllLogsByTargetId("other").size());
    }

    @Test
    public void eachAccountKindKeepsItsOwnTable() {
        // Each account DAO gets one account with its own uid.
        new AccountDao(context).insertAccount(account(2, "a1"));
        new R9AccountDao(context).insertAccount(account(10, "r9"));
        new Rr2AccountDao(context).insertAccount(account(11, "rr2"));

        assertEquals("user a1", new AccountDao(context).findByUid("a1").getUsername());
        // The "r9" account, stored through R9AccountDao, must not be found by AccountDao, and
        // R9AccountDao must not see "rr2". This shows the three DAOs keep their rows apart.
        assertNull(new AccountDao(context).findByUid("r9"));
        assertNotNull(new R9AccountDao(context).getByUid("r9"));
        assertNull(new R9AccountDao(context).getByUid("rr2"));
        assertNotNull(new Rr2AccountDao(context).getByUid("rr2"));

        AccountItem renamed = account(10, "r9");
        renamed.setUsername("renamed");
        // The uid already exists, so insertOrUpdate must report true and replace the stored
        // username.
        assertTrue(new R9AccountDao(context).insertOrUpdate(renamed));
        assertEquals("renamed", new R9AccountDao(context).getByUid("r9").getUsername());
    }

    @Test
    public void version38DatabaseGainsTheX3FileHashColumn() {
        // The helper's static connection is closed first, so the file can be deleted and rebuilt
        // without an open handle.
        RubyDatabaseHelper.getDatabase(context).close();
        File file = context.getDatabasePath("ruby.db");
        context.deleteDatabase("ruby.db");
        // The file is rebuilt by hand at the path the helper uses, with a Log table that has every
        // column except x3_file_hash.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE Log (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL, subtype TEXT NOT NULL, "
                + "targetId TEXT NOT NULL, senderId TEXT NOT NULL, receiverId TEXT NOT NULL, created INTEGER NOT NULL, "
                + "read_status INTEGER NOT NULL, content TEXT NOT NULL, filepath TEXT NOT NULL, miss_call_time TEXT NOT NULL, "
                + "credi_Transfer_id TEXT, message_id TEXT, groupName TEXT, auto_delete_msg_timestamp INTEGER, "
                + "replied_message_id TEXT, checksum TEXT, coin_name TEXT)");
        // Version 38 makes the helper treat the file as older than its own schema when it next
        // opens it.
        old.setVersion(38);
        old.close();

        // Reopening through the helper must leave the file at version 39.
        SQLiteDatabase db = RubyDatabaseHelper.getDatabase(context);
        assertEquals(39, db.getVersion());
        boolean found = false;
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(Log)", null)) {
            while (cursor.moveToNext()) {
                // The |= keeps found true once the column has been seen on any row.
                found |= "x3_file_hash".equals(cursor.getString(1));
            }
        }
        assertTrue(found);

        LogItem item = log("peer", "m1", 1000);
        // A value written to the new column must come back unchanged through the DAO.
        item.setX3FileHash("abc");
        new LogDao(context).insertLogItem(item);
        List<LogItem> stored = new LogDao(context).getAllLogsByTargetId("peer");
        assertEquals("abc", stored.get(0).getX3FileHash());
    }
}
