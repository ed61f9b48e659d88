/*
 * Holds the success-or-failure listener that receives asynchronous API results.
 */
package com.ix.r2.ruby.keyclient.cloud;

public class Callback {
    public interface DefaultCallback<T> {
        void onSucceeded(T data);
        void onFailed(String errorMessage);
    }
}
