// Stands in for the socket.io client socket under the short name the app's code imports (o3.e_2);
// the work is handed on to the served io.socket:socket.io-client.
package o3;

import io.socket.client.Socket;

public class e_2 extends p3.a_2 {
    private final Socket socket;

    e_2(Socket socket) {
        super(socket);
        this.socket = socket;
    }

    /** Opens the connection. */
    public e_2 y() {
        socket.connect();
        return this;
    }

    /** Whether the socket is connected. */
    public boolean z() {
        return socket.connected();
    }

    /** Emits an event with its arguments. */
    public e_2 a(String event, Object... args) {
        socket.emit(event, args);
        return this;
    }

    /** Disconnects. */
    public e_2 B() {
        socket.disconnect();
        return this;
    }

    /** Closes the socket (same as a disconnect). */
    public e_2 x() {
        socket.close();
        return this;
    }
}
