package util.reflect;

import util.text.Holder;

/**
 * An object that can describe itself as text.
 */
public interface ProviderSource {
    Holder getProvider();
}
