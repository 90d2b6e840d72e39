/*
 * Plain stand-in for Google Play services (the device's Play services app is not here). It only
 * lets the app's own code compile and run.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
