/*
 * Opens, builds, clears and migrates the app's single SQLite database, "ruby.db", at schema
 * version 39. getDatabase lazily opens one shared writable connection, and SQLiteOpenHelper then
 * calls onCreate for a new file or onUpgrade for an older stored version. onUpgrade replays
 * per-version table and column changes up to 39, or falls back to dropping and rebuilding
 * everything through recreateTables and onCreate. The two clear methods work only on that shared
 * connection once it is open, and share a class-wide lock with getDatabase. All schema work is
 * handed to the DAO classes' static table and column helpers, and their order matters.
 */
package app.database.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.DebugLog;
import bramevio.trueme.model.ApplicationContextHelper;
import bramevio.trueme.model.SharedPrefManager;

/**
 * Only the static getDatabase builds an instance itself, and it keeps just the resulting
 * SQLiteDatabase, not the helper object.
 */
public class RubyDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Prefix from DebugLog plus a fixed suffix, so every message from this class shares one tag.
     */
    private final static String logTag = DebugLog.getTagPrefix() + "RubyDBHelper";

    /**
     * Name and version pass straight to SQLiteOpenHelper; getDatabase supplies "ruby.db" and 39,
     * and any other caller choosing another version would get different create or upgrade
     * callbacks.
     */
    public RubyDatabaseHelper(final Context context, final String name, final SQLiteDatabase.CursorFactory factory, final int version) {
        super(context, name, factory, version);
    }

    /**
     * Shared connection for the whole process. It is read and replaced only while holding the
     * RubyDatabaseHelper.class monitor, which the synchronized static getDatabase and both clear
     * blocks all take, so opening and clearing cannot interleave.
     */
    private static SQLiteDatabase instance;

    /**
     * Returns the cached connection, reopening it when it has never been opened or has been closed
     * elsewhere. The context is used only when a new helper is built, so later calls with another
     * context still get the connection made from the earlier one.
     */
    public synchronized static SQLiteDatabase getDatabase(final Context context) {
        // A closed but non-null instance is replaced rather than returned, so callers never get a
        // closed handle from here.
        if (instance == null || !instance.isOpen()) {
            DebugLog.logInfo(logTag + "", "getDatabase(): open database");
            // getWritableDatabase is where SQLiteOpenHelper compares the stored version with 39
            // and runs onCreate or onUpgrade, so the first call after an app update can take as
            // long as the whole migration.
            instance = new RubyDatabaseHelper(context, "ruby.db", null, 39).getWritableDatabase();
        }
        return instance;
    }

    /**
     * Empties the credit data by removing and recreating its table, returning true on success. It
     * never opens the database itself: if getDatabase has not run yet, or the connection was
     * closed, nothing is changed and false is returned.
     */
    public static boolean clearCreditDatabase() {
        synchronized (RubyDatabaseHelper.class) {

            DebugLog.logInfo(logTag + "", "clearCreditDatabase()");
            // Working only on the cached instance keeps this on the same connection that
            // getDatabase hands out.
            if (instance != null && instance.isOpen()) {
                // Credit
                CreditDao.deleteTable(instance);

                // Creation must follow removal; calling createTable alone would leave existing
                // credit rows in place.
                CreditDao.createTable(instance);

            } else {
                DebugLog.logWarn(logTag + "", "clearCreditDatabase: database is null or closed");
                return false;
            }
            // True only means the DAO calls returned; failures inside them surface as exceptions,
            // not as false.
            return true;
        } // End of synchronized code block
    }

    /**
     * Resets every app table to an empty version-39 layout on the open shared connection,
     * returning false without change when there is none. All removals run first and all creations
     * after, so no table is rebuilt while a related one still holds old data.
     */
    public static boolean clearDatabase() {
        synchronized (RubyDatabaseHelper.class) {

            DebugLog.logInfo(logTag + "", "clearDatabase()");
            // As in clearCreditDatabase, a missing or closed connection is reported, not repaired;
            // call getDatabase first if a reset must happen.
            if (instance != null && instance.isOpen()) {

                // Removal phase: the Rr2 and R9 account tables are included here, so after the
                // reset they are empty as well as recreated.
                AccountDao.deleteTable(instance);
                LogDao.deleteTable(instance);
                Rr2AccountDao.deleteTable(instance);
                R9AccountDao.deleteTable(instance);
                WebDAO.deleteTable(instance);

                // Group, box-transaction and info-center tables go through dropTable while the
                // rest use deleteTable; keep each DAO's own method when adding tables here.
                GroupDao.dropTable(instance);

                CreditDao.deleteTable(instance);

                R2BoxTransactionDAO.dropTable(instance);
                InfoCenterDao.dropTable(instance);
                V2TreeNodeDAO.deleteTable(instance);

                // Creation phase, covering the same ten tables that onCreate creates; a table
                // added to onCreate needs matching delete and create lines here.
                AccountDao.createTable(instance);
                Rr2AccountDao.createTable(instance);
                R9AccountDao.createTable(instance);
                LogDao.createTable(instance);
                WebDAO.createTable(instance);

                GroupDao.createTable(instance);

                CreditDao.createTable(instance);

                R2BoxTransactionDAO.createTable(instance);
                InfoCenterDao.createTable(instance);
                V2TreeNodeDAO.createTable(instance);
            } else {
                DebugLog.logWarn(logTag + "", "clearDatabase: database is null or closed");
                // Leaves the database untouched, so callers must check the result rather than
                // assume the data is gone.
                return false;
            }
            return true;
        } // End of synchronized code block
    }

    /**
     * Fallback used by onUpgrade for versions it has no step path for: the listed tables are
     * removed and onCreate then builds the full version-39 schema on the same handle.
     */
    private void recreateTables(final SQLiteDatabase db) {
        // Delete old tables
        AccountDao.deleteTable(db);
        LogDao.deleteTable(db);
        WebDAO.deleteTable(db);

        // Group
        GroupDao.dropTable(db);

        // Credit
        CreditDao.deleteTable(db);

        // Box transaction
        R2BoxTransactionDAO.dropTable(db);

        // Info center
        InfoCenterDao.dropTable(db);

        // Tree node
        V2TreeNodeDAO.deleteTable(db);

        // Reusing onCreate keeps the rebuilt layout identical to a fresh install, so schema
        // changes need only be made once in onCreate.
        onCreate(db); // recreate tables
    }

    /**
     * Called by SQLiteOpenHelper when the database file has no stored version, and by
     * recreateTables. It creates all ten tables at the version-39 layout; the framework records
     * the version only after this returns normally.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The 39 here is a literal copy of the version passed in getDatabase, so a schema bump
        // must change both places and add a matching case in onUpgrade.
        DebugLog.logInfoFormat(logTag + "", "onCreate(): curVersion = %d", 39);

        AccountDao.createTable(db);
        Rr2AccountDao.createTable(db);
        R9AccountDao.createTable(db);
        LogDao.createTable(db);
        WebDAO.createTable(db);

        GroupDao.createTable(db);

        CreditDao.createTable(db);

        R2BoxTransactionDAO.createTable(db);
        InfoCenterDao.createTable(db);
        V2TreeNodeDAO.createTable(db);
    }

    /**
     * Brings a database stored at an older version up to 39. The framework runs it inside a
     * transaction, so a thrown exception leaves the old version recorded and the same path is
     * tried again on the next open.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // newVersion is only logged; the steps below are chosen by oldVersion alone and always
        // target version 39.
        DebugLog.logDebugFormat(logTag + "", "onUpgrade(): oldVersion = %d, newVersion = %d", oldVersion, newVersion);

        // Each case runs the one change for its own version and then every step of the next newer
        // case, in the same order. Tracing oldVersion 35: addGroupNameColumn on accounts, then
        // addCodeColumn and addCountsColumn on tree nodes, then addX3FileHashColumn on logs, which
        // is exactly case 36's list with one step in front. A new version 40 needs a new case plus
        // its step appended to every existing case.
        switch (oldVersion) {
            // Nothing to migrate, but break still falls through to the shared steps after the
            // switch.
            case 39: // already up to date
                break;
            // One step left: the log table gains the X3 file-hash column.
            case 38: {
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 37: {
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 36: {
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 35: {
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            // The tree-node table must exist before the two tree-node column steps that follow, so
            // creation is ordered ahead of them.
            case 34: {
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 33: {
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            // From here down each case is one line longer than the case above it; keep that shape
            // so no version skips a step.
            case 32: {
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 31: {
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 30: {
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 29: {
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 28: {
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 27: {
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            // Version 26 first adds the box-transaction type column, then continues with version
            // 27's path, which creates the info-center table.
            case 26: {
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 25: {
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 24: {
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            // Version 23 starts by creating the credit table, and the remaining credit steps, such
            // as the comment column, come later in the list.
            case 23: {
                CreditDao.createTable(db);
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            // The box-transaction table is created here ahead of the extra and transaction-type
            // columns that version 25 and 26 steps add to it.
            case 22: {
                R2BoxTransactionDAO.createTable(db);
                CreditDao.createTable(db);
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 21: {
                CreditDao.addExtraColumn(db);
                R2BoxTransactionDAO.createTable(db);
                CreditDao.createTable(db);
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 20: {
                AccountDao.addR9SupporterTypeColumn(db);
                CreditDao.addExtraColumn(db);
                R2BoxTransactionDAO.createTable(db);
                CreditDao.createTable(db);
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 19: {
                LogDao.addRepliedMessageIdColumn(db);
                AccountDao.addR9SupporterTypeColumn(db);
                CreditDao.addExtraColumn(db);
                R2BoxTransactionDAO.createTable(db);
                CreditDao.createTable(db);
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            // Version 18 begins with CreditDao.createTable, and version 23's step later in the
            // same list calls it again, so the credit table creation runs twice on this path.
            case 18: {
                CreditDao.createTable(db);
                LogDao.addRepliedMessageIdColumn(db);
                AccountDao.addR9SupporterTypeColumn(db);
                CreditDao.addExtraColumn(db);
                R2BoxTransactionDAO.createTable(db);
                CreditDao.createTable(db);
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 17: {
                LogDao.addAutoDeleteMsgTimestampColumn(db);
                AccountDao.addAutoDeleteMsgTimestampColumn(db);
                AccountDao.addAutoDeleteMsgEnableColumn(db);
                CreditDao.createTable(db);
                LogDao.addRepliedMessageIdColumn(db);
                AccountDao.addR9SupporterTypeColumn(db);
                CreditDao.addExtraColumn(db);
                R2BoxTransactionDAO.createTable(db);
                CreditDao.createTable(db);
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            case 16: {
                AccountDao.addAliasNameColumn(db);
                LogDao.addAutoDeleteMsgTimestampColumn(db);
                AccountDao.addAutoDeleteMsgTimestampColumn(db);
                AccountDao.addAutoDeleteMsgEnableColumn(db);
                CreditDao.createTable(db);
                LogDao.addRepliedMessageIdColumn(db);
                AccountDao.addR9SupporterTypeColumn(db);
                CreditDao.addExtraColumn(db);
                R2BoxTransactionDAO.createTable(db);
                CreditDao.createTable(db);
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            // Versions 14 and 15 share one path, so a version-15 database also runs the
            // app-platform and app-version column steps.
            case 14:
            case 15: {
                AccountDao.addAppPlatformColumn(db);
                AccountDao.addAppVersionColumn(db);
                AccountDao.addAliasNameColumn(db);
                LogDao.addAutoDeleteMsgTimestampColumn(db);
                AccountDao.addAutoDeleteMsgTimestampColumn(db);
                AccountDao.addAutoDeleteMsgEnableColumn(db);
                CreditDao.createTable(db);
                LogDao.addRepliedMessageIdColumn(db);
                AccountDao.addR9SupporterTypeColumn(db);
                CreditDao.addExtraColumn(db);
                R2BoxTransactionDAO.createTable(db);
                CreditDao.createTable(db);
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            // Version 13 creates the group table and adds the group-name column to logs before
            // continuing with the version 14 and 15 path.
            case 13: {
                GroupDao.createTable(db);
                LogDao.addGroupNameColumn(db);
                AccountDao.addAppPlatformColumn(db);
                AccountDao.addAppVersionColumn(db);
                AccountDao.addAliasNameColumn(db);
                LogDao.addAutoDeleteMsgTimestampColumn(db);
                AccountDao.addAutoDeleteMsgTimestampColumn(db);
                AccountDao.addAutoDeleteMsgEnableColumn(db);
                CreditDao.createTable(db);
                LogDao.addRepliedMessageIdColumn(db);
                AccountDao.addR9SupporterTypeColumn(db);
                CreditDao.addExtraColumn(db);
                R2BoxTransactionDAO.createTable(db);
                CreditDao.createTable(db);
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            // Adds the transfer-credit columns to the log table, then follows version 13's path.
            case 12: {
                LogDao.addTransferCreditColumns(db);
                GroupDao.createTable(db);
                LogDao.addGroupNameColumn(db);
                AccountDao.addAppPlatformColumn(db);
                AccountDao.addAppVersionColumn(db);
                AccountDao.addAliasNameColumn(db);
                LogDao.addAutoDeleteMsgTimestampColumn(db);
                AccountDao.addAutoDeleteMsgTimestampColumn(db);
                AccountDao.addAutoDeleteMsgEnableColumn(db);
                CreditDao.createTable(db);
                LogDao.addRepliedMessageIdColumn(db);
                AccountDao.addR9SupporterTypeColumn(db);
                CreditDao.addExtraColumn(db);
                R2BoxTransactionDAO.createTable(db);
                CreditDao.createTable(db);
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            // Only version 9 is handled below 12; stored versions 10 and 11 match no case and fall
            // to the full rebuild in default.
            case 9: {
                // The account column is added before the log and web tables are rebuilt; the later
                // log column steps then act on the freshly created log table.
                AccountDao.addMissCallTimeColumn(db);
                // Delete Log table
                LogDao.deleteTable(db);
                // Delete Web DAO
                WebDAO.deleteTable(db);
                // Log and web tables are recreated right after removal, so the column steps that
                // follow always find them present.
                LogDao.createTable(db);
                WebDAO.createTable(db);
                // Records the upgrade moment in whole seconds, not milliseconds: 5,000,123 ms
                // becomes 5000. It uses the application-wide context from
                // ApplicationContextHelper, not the one given to getDatabase.
                SharedPrefManager.getInstance(ApplicationContextHelper.getInstance().getContext()).saveLastMissCallCreateTime(System.currentTimeMillis() / 1000);
                // From here on the list is exactly version 12's path.
                LogDao.addTransferCreditColumns(db);
                GroupDao.createTable(db);
                LogDao.addGroupNameColumn(db);
                AccountDao.addAppPlatformColumn(db);
                AccountDao.addAppVersionColumn(db);
                AccountDao.addAliasNameColumn(db);
                LogDao.addAutoDeleteMsgTimestampColumn(db);
                AccountDao.addAutoDeleteMsgTimestampColumn(db);
                AccountDao.addAutoDeleteMsgEnableColumn(db);
                CreditDao.createTable(db);
                LogDao.addRepliedMessageIdColumn(db);
                AccountDao.addR9SupporterTypeColumn(db);
                CreditDao.addExtraColumn(db);
                R2BoxTransactionDAO.createTable(db);
                CreditDao.createTable(db);
                AccountDao.addAccountHeadIndexColumn(db);
                R2BoxTransactionDAO.addExtraColumn(db);
                R2BoxTransactionDAO.addTransactionTypeColumn(db);
                InfoCenterDao.createTable(db);
                AccountDao.addRr2FilePathColumn(db);
                AccountDao.addTwitterDataColumn(db);
                AccountDao.addFanCountsColumn(db);
                CreditDao.addCommentColumn(db);
                LogDao.addChecksumColumn(db);
                LogDao.addCoinNameColumn(db);
                V2TreeNodeDAO.createTable(db);
                AccountDao.addGroupNameColumn(db);
                V2TreeNodeDAO.addCodeColumn(db);
                V2TreeNodeDAO.addCountsColumn(db);
                LogDao.addX3FileHashColumn(db);
                break;
            }
            // Reached for versions below 9, for 10 and 11, and for any value above 39. It returns
            // early and skips the tail below, since onCreate inside recreateTables has already
            // created the Rr2 and R9 account tables.
            default: { // unsupported old version: rebuild everything
                // Data in the removed tables is lost on this path.
                this.recreateTables(db);
                return;
            }
        } //end switch-case
        // Create new tables
        Rr2AccountDao.createTable(db);
        // Runs after every case that breaks, including version 39, so the Rr2 and R9 account
        // tables are created whatever the starting version was.
        R9AccountDao.createTable(db);
        // System accounts
        AccountDao.deleteAllRr2(db);
        // Both Rr2 and Rr9 rows are removed from the account table on every non-default upgrade
        // path, after the tables above exist.
        AccountDao.deleteAllRr9(db);
    }
}
