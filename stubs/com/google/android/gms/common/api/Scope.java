// Stand-in for Google Play services common.api.Scope: an OAuth scope a GoogleApiClient asks for (the stand-in checks none).
package com.google.android.gms.common.api;

public final class Scope {
}
