package app.res;

/**
 * Resource ids that are kept as raw values.
 */

public abstract class ResourceIds {

    /**
     * A raw literal, so the compiler does not check it against any resource.
     */
    public static final int RESOURCE_ID = 2131231970;

}
