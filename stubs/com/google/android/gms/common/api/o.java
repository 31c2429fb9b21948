/* Stand-in for Google Play services' GoogleApiClient.ConnectionCallbacks. */
package com.google.android.gms.common.api;

import android.os.Bundle;

public interface o {
    /** Connected. */
    void a(Bundle hint);
}
