// Stand-in for Google Play services' exception of that name (no registry serves Play services here).
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
