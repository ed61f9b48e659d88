/*
 * Mutable holder of a log message's fields; autoDelete starts false, missCallTime and creditStatus
 * start 0, and every other field starts null.
 */
package bramevio.trueme.model.models;

import bramevio.trueme.database.model.GroupItem;

public class LogMessageInfo {
    public String type;
    public String messageId;
    public String creditTransferId;
    public String subType;
    public boolean autoDelete = false;
    public String content;
    public String x3_file_hash;
    public String filePath;
    public String replyMsg;
    public ContactShortcut senderContact;
    public ContactShortcut receiverContact;
    public GroupItem groupItem;
    public long missCallTime = 0;
    public int creditStatus = 0;
    public String coin_name;
}
