package bramevio.trueme;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/**
 * Test helper: the phone's network is this machine only. Connections to localhost go straight through (the
 * server stand-in lives there); every other host (Firebase's installations and Crashlytics settings servers)
 * is sent through a proxy port on localhost where nothing listens, so the connection is refused here.
 */
public final class LocalOnlyNetwork {
    private LocalOnlyNetwork() {
    }

    public static void install() {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                String host = uri.getHost();
                if (host == null || host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]")) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }
}
