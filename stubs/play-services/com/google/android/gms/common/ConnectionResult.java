/*
 * Stand-in for Google Play services' ConnectionResult, which can't be had here: only the result
 * codes that GooglePlayServicesUtil of stubs/ gives.
 */
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
