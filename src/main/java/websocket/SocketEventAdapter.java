package websocket;

import com.neovisionaries.ws.client.WebSocketAdapter;

/**
 * The file-share sockets' listener base: every nv-websocket callback with an empty default, so a
 * sender or receiver overrides only the events it handles.
 */
public class SocketEventAdapter extends WebSocketAdapter {
}
