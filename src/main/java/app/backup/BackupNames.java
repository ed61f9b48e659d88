/*
 * Integer codes used by the save helpers and their SyncCallback: error codes 1 to 4 and backup
 * type codes 1 to 6, plus lookups that turn a code back into its constant's name. The two ranges
 * overlap: 1 is both ERROR_FORMAT_HEADER and TYPE_ACCOUNT_SAVE, so each value must go to the
 * lookup for its own kind.
 */
package app.backup;

public abstract class BackupNames {

    // error code
    static final public int ERROR_FORMAT_HEADER = 1;
    static final public int ERROR_GET_RAW_KEY = 2;
    static final public int ERROR_RESTORE = 3;
    static final public int ERROR_IN_PROCESS = 4;

    // backup type
    static final public int TYPE_ACCOUNT_SAVE = 1;
    static final public int TYPE_ACCOUNT_RESTORE = 2;
    static final public int TYPE_LOG_SAVE = 3;
    static final public int TYPE_LOG_RESTORE = 4;
    static final public int TYPE_WEB_SAVE = 5;
    static final public int TYPE_WEB_RESTORE = 6;

    /**
     * Returns the constant name for a type code, or TYPE_UNKNOWN for any value outside 1 to 6; for
     * example, typeName(3) gives TYPE_LOG_SAVE.
     */
    static public String typeName(int value) {

        String name = "TYPE_UNKNOWN";
        switch (value) {
            case TYPE_ACCOUNT_SAVE:
                name = "TYPE_ACCOUNT_SAVE";
                break;
            case TYPE_ACCOUNT_RESTORE:
                name = "TYPE_ACCOUNT_RESTORE";
                break;
            case TYPE_LOG_SAVE:
                name = "TYPE_LOG_SAVE";
                break;
            case TYPE_LOG_RESTORE:
                name = "TYPE_LOG_RESTORE";
                break;
            case TYPE_WEB_SAVE:
                name = "TYPE_WEB_SAVE";
                break;
            case TYPE_WEB_RESTORE:
                name = "TYPE_WEB_RESTORE";
                break;
            default:
        }

        return name;
    }

    /**
     * The same lookup for error codes; any value other than 1 to 4 gives ERROR_UNKNOWN.
     */
    static public String errorMessage(int error) {

        String message = "ERROR_UNKNOWN";
        switch (error) {
            case ERROR_FORMAT_HEADER:
                message = "ERROR_FORMAT_HEADER";
                break;
            case ERROR_GET_RAW_KEY:
                message = "ERROR_GET_RAW_KEY";
                break;
            case ERROR_RESTORE:
                message = "ERROR_RESTORE";
                break;
            case ERROR_IN_PROCESS:
                message = "ERROR_IN_PROCESS";
                break;
            default:
        }
        return message;
    }
}
