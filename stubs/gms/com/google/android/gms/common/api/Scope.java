// Stand-in for Google Play services (a sign-in service not served here): only what the app calls.
package com.google.android.gms.common.api;

public final class Scope {
    private final String uri;

    public Scope(String uri) { this.uri = uri; }

    public String getScopeUri() { return uri; }
}
