// Stands in for the socket.io client's event emitter under the short name the app's code imports
// (p3.a_2, listener p3.a_2.a_3); the work is handed on to the served io.socket:socket.io-client.
package p3;

import io.socket.emitter.Emitter;

public class a_2 {

    /** An event listener: gets the event's arguments. */
    public interface a_3 {
        void call(Object... args);
    }

    private final Emitter emitter;

    protected a_2(Emitter emitter) {
        this.emitter = emitter;
    }

    /** Listens to an event; returns this emitter so calls chain. */
    public a_2 e(String event, final a_3 listener) {
        emitter.on(event, new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                listener.call(args);
            }
        });
        return this;
    }

    /** Drops every listener. */
    public a_2 b() {
        emitter.off();
        return this;
    }
}
