/*
 * Holds an encrypted text with its transaction, alias and sender; strings start empty and
 * userJoined starts false.
 */
package bramevio.trueme.model.models;

import util.AppLogger;

public class NFCEncryptMessage {
    private static final String TAG = AppLogger.getTagPrefix() + NFCEncryptMessage.class.getSimpleName();
    public String transaction = "";
    public boolean userJoined = false;
    public String aliasName = "";
    public String encryptText = "";

    public String from = "";
}
