// Stand-in for Google Play services common.GooglePlayServicesNotAvailableException (the stand-in services never throw it).
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
