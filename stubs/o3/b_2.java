// Stands in for the socket.io client's entry point and its options under the short names the
// app's code imports (o3.b_2, o3.b_2.a_2); the work is handed on to the served
// io.socket:socket.io-client.
package o3;

import io.socket.client.IO;

import java.net.URISyntaxException;

public class b_2 {

    /** Connection options, as the app sets them. */
    public static class a_2 {
        /** force a new connection */
        public boolean r;
        /** reconnect after a drop */
        public boolean z = true;
        /** connect timeout, ms */
        public long y = 20000;
        /** transports, e.g. {"websocket"} */
        public String[] l;
        /** query text, e.g. "signalingUUID=..." */
        public String p;
    }

    /** A socket for the URL with the options given. */
    public static e_2 a(String url, a_2 options) throws URISyntaxException {
        IO.Options o = new IO.Options();
        o.forceNew = options.r;
        o.reconnection = options.z;
        o.timeout = options.y;
        if (options.l != null) {
            o.transports = options.l;
        }
        o.query = options.p;
        return new e_2(IO.socket(url, o));
    }
}
