/*
 * Declares a Binder callback interface and the means to obtain it from an IBinder. asInterface
 * returns null for null. It returns the in-process object when the binder holds a local
 * implementation under the descriptor. Otherwise it returns a proxy that only wraps the remote
 * binder.
 */
package obtator;

/** Callback interface of the unused app restrictions backport service. */
public interface UnusedAppRestrictionsCallback extends android.os.IInterface {
  /** Local-side stub of the callback interface. */
  public abstract static class CallbackStub extends android.os.Binder
      implements obtator.UnusedAppRestrictionsCallback {

    /** Cast an IBinder object into an {@code UnusedAppRestrictionsCallback} interface. */
    public static obtator.UnusedAppRestrictionsCallback asInterface(
        android.os.IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      android.os.IInterface iin =
          obj.queryLocalInterface(
              "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportCallback");
      // A local match is returned as is, so calls within the process skip the proxy.
      if (((iin != null) && (iin instanceof obtator.UnusedAppRestrictionsCallback))) {
        return ((obtator.UnusedAppRestrictionsCallback) iin);
      }
      // The proxy's asBinder returns the wrapped binder, which lets callers pass the callback on.
      return new obtator.UnusedAppRestrictionsCallback.CallbackStub.CallbackProxy(obj);
    }

    private static class CallbackProxy
        implements obtator.UnusedAppRestrictionsCallback {
      private android.os.IBinder remote;

      CallbackProxy(android.os.IBinder remote) {
        this.remote = remote;
      }

      @Override
      public android.os.IBinder asBinder() {
        return remote;
      }
    }
  }
}
