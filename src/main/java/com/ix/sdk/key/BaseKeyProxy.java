/*
 * Wraps a KeyServerProxy that subclasses must assign to serverProxy, and exposes attach, detach
 * and state checks through the KeyProxy interface. The attach method stores the context, builds a
 * subclass-supplied Bundle and relays each server attach event to the caller's listener. The
 * context is cleared again on detach or an attach timeout. Detach listeners are kept in a plain
 * list that register and unregister edit.
 */
package com.ix.sdk.key;

import android.content.Context;
import android.os.Bundle;

import com.ix.r2.ruby.keyclient.interfaces.KeyServerProxy;

import keyproxy.KeyProxy;
import util.Logger2;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public abstract class BaseKeyProxy implements KeyProxy {
    protected Context context = null;

    protected ArrayList<DetachListener> detachCallbacks;

    protected KeyServerProxy serverProxy = null;

    protected KeyServerProxy.DetachCallback detachCallback;
    protected ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);

    public BaseKeyProxy() {
        detachCallbacks = new ArrayList<>();
    }


    @Override
    public void attach(final Context context, String serialNumber, final AttachListener listener) {
        Logger2.debug("BaseKeyProxy", "attach");
        this.context = context;
        // A keyserver-type proxy is detached before every attach. Other types skip attaching when
        // already attached and report onAttached to the listener at once.
        if ("keyserver".equalsIgnoreCase(serverProxy.getType())) {
            // a keyserver connection is always detached and attached again
            serverProxy.detach();
        } else if (isAttached()) {
            Logger2.warn("BaseKeyProxy", "attach, already attached");
            if(listener != null) {
                listener.onAttached();
            }
            return;
        }

        // The bundle content comes entirely from the subclass, so the server sees whatever
        // buildAttachBundle returns.
        Bundle mapBundle = buildAttachBundle();

        // Each callback checks the listener for null, so attach may be called with no listener.
        serverProxy.attach(context, mapBundle, new KeyServerProxy.AttachCallback() {
            @Override
            public void onAttached() {
                if (listener != null) {
                    listener.onAttached();
                }
            }

            @Override
            public void onDetached() {
                if(listener != null) {
                    listener.onDetached();
                }
            }

            @Override
            public void onAttaching() {
                if (listener != null) {
                    listener.onAttaching();
                }
            }

            @Override
            public void onAttachTimeout(KeyServerProxy.Error error) {
                if (listener != null) {
                    // keyserver timeouts are reported from 6000 upward, others from 5000
                    if ("keyserver".equalsIgnoreCase(serverProxy.getType())) {
                        // For example, error code 3 becomes 6003 for a keyserver and 5003
                        // otherwise.
                        listener.onAttachTimeout(6000 + error.getError());
                    } else {
                        listener.onAttachTimeout(5000 + error.getError());
                    }
                }

                // Dropping the context after a timeout keeps a failed attach from holding it.
                BaseKeyProxy.this.context = null;
            }
        });
    }


    @Override
    public KeyServerProxy getServerProxy() {
        return serverProxy;
    }

    @Override
    public void detach() {
        serverProxy.detach();
        context = null;
    }

    @Override
    public void unregisterDetachCallback(DetachListener listener) {
        if (listener != null) {
            // Only one matching entry is removed per call, and register adds duplicates without
            // checking.
            if (detachCallbacks.remove(listener)) {
                Logger2.debug("BaseKeyProxy", "unRegisterDetachCallback: " + listener);
            }
        }
    }

    @Override
    public void registerDetachCallback(DetachListener listener) {
        Logger2.debug("BaseKeyProxy", "registerDetachCallback: " + listener);
        detachCallbacks.add(listener);
    }

    @Override
    public boolean isAttached() {
        return serverProxy.isAttached();
    }

    @Override
    public boolean isLogin() {
        return serverProxy.isLogin();
    }

    /**
     * Package-private, so only subclasses in this package can implement it.
     */
    abstract Bundle buildAttachBundle();

}
