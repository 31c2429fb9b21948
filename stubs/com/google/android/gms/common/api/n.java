/* Stand-in for Google Play services' GoogleApiClient.Builder. */
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.cast.i;

/**
 * Builds a client bound to the options' device, ignoring the context and the API argument.
 */
public final class n {
    private i options;
    private o callbacks;
    private p failureListener;

    public n(Context context) {
    }

    public n a(Object api, i options) {
        this.options = options;
        return this;
    }

    public n a(o callbacks) {
        this.callbacks = callbacks;
        return this;
    }

    public n a(p failureListener) {
        this.failureListener = failureListener;
        return this;
    }

    public m a() {
        return new m(options.device, callbacks, failureListener);
    }
}
