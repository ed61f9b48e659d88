package keyproxy;

/** The connection state of a key proxy. */
public interface AbstractKeyProxy {
    boolean isAttached();

    boolean isLogin();
}
