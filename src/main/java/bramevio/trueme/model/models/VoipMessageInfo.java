/*
 * A mutable set of public fields for handling one message: flags, text or file input, target
 * contacts and a peer group. Strings start empty and flags start false, except
 * bNeedAddContactsToDatabase, which starts true; the list and object references start null.
 */
package bramevio.trueme.model.models;

import bramevio.trueme.database.model.GroupItem;

import java.util.List;

public class VoipMessageInfo {

    public boolean bNeedAddContactsToDatabase = true;
    public String messageDataBatchId = "";
    public boolean bSentForSupporter = false;
    public boolean decryptedMsg = false;
    public String replyMsg = "";
    public boolean autoDelete = false;
    public boolean r2Drop = false;
    public String inputString = "";
    public String filePath = "";
    public String fileHash = "";
    public List<ContactShortcut> targetContactList;
    public ContactShortcut receiverContact;
    public GroupItem mPeerGroup;
    public String messageDataCat2 = "";
    public int PUSH_RELAY_SIZE = 5;
    public String PUSH_RELAY = "push_relay";

    public String UUID_START = "start.uuid";
    public String UUID_CONT = "cont.uuid";
    public String UUID_END = "end.uuid";
}
