/* Stand-in for Google Play services' Cast.Listener; the stand-in device sends it no events. */
package com.google.android.gms.cast;

public abstract class j {
}
