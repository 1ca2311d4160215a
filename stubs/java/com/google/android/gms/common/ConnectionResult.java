// Stand-in for Google Play services' ConnectionResult: only a type for OnConnectionFailedListener; the stand-in
// clients always connect, so none is ever made.
package com.google.android.gms.common;

/**
 * Carries no error code, unlike the real class.
 */
public final class ConnectionResult {
}
