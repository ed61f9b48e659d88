/*
 * Signal envelope with defaults: from is "Moderator" and toAll is true, cmd and transactionId
 * start empty, and to and cmdJsonString start null.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

public class NoSolveZaSignalMessage {
    private static final String TAG = AppLogger.getTagPrefix() + NoSolveZaSignalMessage.class.getSimpleName();
    public String[] to;
    public String from = "Moderator";
    public boolean toAll = true;
    public String cmd = "";
    public String cmdJsonString;
    public String transactionId = "";
}
