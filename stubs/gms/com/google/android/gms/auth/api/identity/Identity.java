// Stand-in for Google Play services (a sign-in service not served here): only what the app calls.
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private static final AuthorizationClient CLIENT = new AuthorizationClient();

    private Identity() { }

    public static AuthorizationClient getAuthorizationClient(Context context) { return CLIENT; }
}
