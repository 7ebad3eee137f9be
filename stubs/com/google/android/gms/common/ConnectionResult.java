// Stand-in for Google Play services' ConnectionResult (no registry serves Play services here): the one member FPActivity uses.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;
}
