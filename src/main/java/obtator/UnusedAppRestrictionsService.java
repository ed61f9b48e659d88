package obtator;

import android.os.IBinder;

/** Binder interface of the unused app restrictions backport service. */
public interface UnusedAppRestrictionsService
    extends android.os.IInterface {
  /** Registers a callback with the unused app restrictions service. */
  public void registerCallback(
      final obtator.UnusedAppRestrictionsCallback callback);

  /** Local-side stub of the service interface. */
  public abstract static class ServiceStub extends android.os.Binder
      implements obtator.UnusedAppRestrictionsService {

    /** Construct the stub and attach it to the interface. */
    public ServiceStub()
    {
      // Attaching under this descriptor lets queryLocalInterface on this binder return the stub
      // itself to in-process callers.
      this.attachInterface(this,
          "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService"
      );
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(
        int code,
        android.os.Parcel data,
        android.os.Parcel reply,
        int flags)
            throws android.os.RemoteException
    {
      // This code is answered with the descriptor string before any token check. It lies above
      // LAST_CALL_TRANSACTION, so no token is enforced for it.
      if (code == IBinder.INTERFACE_TRANSACTION)
      {
        reply.writeString(
            "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService"
        );
        return true;
      }

      if (code >= IBinder.FIRST_CALL_TRANSACTION &&
          code <= IBinder.LAST_CALL_TRANSACTION)
      {
        // Calls in the user transaction range must carry the interface token
        data.enforceInterface(
            "androidx.core.app.unusedapprestrictions.IUnusedAppRestrictionsBackportService"
        );
      }

      // Only FIRST_CALL_TRANSACTION is handled here; every other code falls through to
      // Binder.onTransact.
      switch (code) {
        // registerCallback
        case (IBinder.FIRST_CALL_TRANSACTION):
        {
          // A null binder in the parcel yields a null callback, which is passed to
          // registerCallback as is. No reply is written for this call.
          UnusedAppRestrictionsCallback callback = UnusedAppRestrictionsCallback.CallbackStub.asInterface(data.readStrongBinder());
          this.registerCallback(callback);
          return true;
        }
      }

      return super.onTransact(code, data, reply, flags);
    }
  }
}
