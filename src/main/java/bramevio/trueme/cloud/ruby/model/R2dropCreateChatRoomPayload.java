/*
 * Request payload carrying only a client count for creating a chat room.
 */
package bramevio.trueme.cloud.ruby.model;

public class R2dropCreateChatRoomPayload {

	public int clientCount;

	public R2dropCreateChatRoomPayload(int clientCount) {
		this.clientCount = clientCount;
	}

}
