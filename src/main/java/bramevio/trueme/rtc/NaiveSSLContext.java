/*
 * Static factory for SSLContext objects that come back already initialized. Each getInstance
 * overload looks up a context for the protocol, optionally from a given provider, and passes it to
 * init.
 */
package bramevio.trueme.rtc;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;

import javax.net.ssl.SSLContext;

public class NaiveSSLContext {

    private NaiveSSLContext() {
        // prevent from instantiation
    }

    public static SSLContext getInstance(String protocol) throws NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance(protocol);
        return init(context);
    }

    private static SSLContext init(SSLContext context) {
        try {
            // Null key managers, trust managers and random source make SSLContext use the
            // installed defaults for all three.
            context.init(null, null, null);
        } catch (KeyManagementException e) {
            // Rethrown unchecked, so the overloads declare only the lookup exceptions.
            throw new RuntimeException("Failed to initialize an SSLContext.", e);
        }
        return context;
    }

    public static SSLContext getInstance(String protocol, Provider provider) throws NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance(protocol, provider);
        return init(context);
    }

    public static SSLContext getInstance(String protocol, String provider) throws NoSuchAlgorithmException,
                                                                           NoSuchProviderException {
        SSLContext context = SSLContext.getInstance(protocol, provider);
        return init(context);
    }

}
