/* Stand-in for Google Play services' GoogleApiClient.OnConnectionFailedListener. */
package com.google.android.gms.common.api;

public interface p {
    /** The connection failed with this error code. */
    void a(int errorCode);
}
